/*
 * Holds one route instruction: its type, a path index, an indicator and translatable text. The
 * JSON constructor maps the "indicator" string to an enum value and parses the nested "text"
 * object recursively into a MovinTranslatableString. The second constructor takes already built
 * values.
 */
package com.dalrovex.routing;

import com.dalrovex.i18n.MovinTranslatableString;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovinRouteInstruction {

    private static final Logger logger = LoggerFactory.getLogger(MovinRouteInstruction.class);

    public static final String MovinRouteInstructionFeatureFloors = "floors";

    public static final String MovinRouteInstructionFeatureToDestinationRoom = "toDestinationRoom";

    public static final String MovinRouteInstructionFeatureToFloorChanger = "toFloorChanger";

    private String type;

    private MovinRouteInstructionIndicator indicator;

    private int pathIndex;

    private MovinTranslatableString text;

    public MovinRouteInstruction(JSONObject json) throws JSONException {
        this.type = json.getString("type");
        this.pathIndex = json.getInt("pathIndex");
        // A missing indicator key yields null and takes the None branch below; matching is
        // case-sensitive, so any unlisted string such as "GoTo" also ends up as None.
        String indicator = json.optString("indicator", null);
        if(indicator != null) {
            if(indicator.equals("goTo")) {
                this.indicator = MovinRouteInstructionIndicator.MovinRouteInstructionIndicatorGoTo;
            } else if(indicator.equals("elevatorUp")) {
                this.indicator = MovinRouteInstructionIndicator.MovinRouteInstructionIndicatorElevatorUp;
            } else if(indicator.equals("elevatorDown")) {
                this.indicator = MovinRouteInstructionIndicator.MovinRouteInstructionIndicatorElevatorDown;
            } else if(indicator.equals("stairsUp")) {
                this.indicator = MovinRouteInstructionIndicator.MovinRouteInstructionIndicatorStairsUp;
            } else if(indicator.equals("stairsDown")) {
                this.indicator = MovinRouteInstructionIndicator.MovinRouteInstructionIndicatorStairsDown;
            } else {
                this.indicator = MovinRouteInstructionIndicator.MovinRouteInstructionIndicatorNone;
            }
        } else {
            this.indicator = MovinRouteInstructionIndicator.MovinRouteInstructionIndicatorNone;
        }

        // "text" is required, so a missing or non-object value throws JSONException and
        // construction fails.
        JSONObject textJson = json.getJSONObject("text");
        this.text = parseText(textJson);
    }

    public MovinRouteInstruction(String type,
                                 MovinRouteInstructionIndicator indicator,
                                 int pathIndex,
                                 MovinTranslatableString text) {
        this.type = type;
        this.indicator = indicator;
        this.pathIndex = pathIndex;
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public MovinRouteInstructionIndicator getIndicator() {
        return indicator;
    }

    public int getPathIndex() {
        return pathIndex;
    }

    public MovinTranslatableString getText() {
        return text;
    }

    private MovinTranslatableString parseText(JSONObject text) throws JSONException {
        // Every text object must carry "type"; when it is "distance" in any case, key and
        // parameters are read from the nested "value" object instead of this one.
        if(text.getString("type").equalsIgnoreCase("distance")) {
            text = text.getJSONObject("value");
        }
        String key = text.getString("key");

        // Absent "parameters" leaves the list null rather than empty.
        List<Object> parameters = null;
        JSONArray parametersJSON = text.optJSONArray("parameters");
        if(parametersJSON != null) {
            parameters = new ArrayList<Object>();
            for(int i = 0; i < parametersJSON.length(); i++) {
                Object object = parametersJSON.get(i);
                // Object parameters are parsed by the same rules, so they too need a "type"; e.g.
                // parameters [3, {"type":"text","key":"m"}] give 3 and a MovinTranslatableString
                // with key "m", while plain values are kept unchanged.
                if(object instanceof JSONObject) {
                    object = this.parseText((JSONObject) object);
                }
                parameters.add(object);
            }
        }
        return new MovinTranslatableString(key, parameters);
    }
}
