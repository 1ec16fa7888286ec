/*
 * Builds one style layer from JSON. Its subtype comes from the optional "subType" and "baseType"
 * keys, and each entry of the required "rules" array becomes a rule.
 */
package com.dalrovex.maps;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovinTileStyleLayer extends MovinDataObject {

    private MovinEntitySubType subType;
    private List<MovinTileStyleRule> rules;

    public MovinTileStyleLayer(JSONObject data) throws JSONException {
        super(data);
        rules = new ArrayList<>();
        // Missing keys become empty strings, so the base type compared below and in MovinTileStyle
        // is never null from here.
        subType = new MovinEntitySubType(data.optString("subType", ""), data.optString("baseType", "")); // provide default values to avoid null pointers

        JSONArray jsonRules = data.getJSONArray("rules");
        for(int ruleIndex = 0; ruleIndex < jsonRules.length(); ruleIndex++) {
            JSONObject jsonRule = jsonRules.getJSONObject(ruleIndex);
            // The match is case-sensitive, so "text" gets plain rules. A text rule needs
            // "fontFamily", and its JSONException ends this constructor.
            if(subType.getBaseType().equals("Text")) {
                rules.add(new MovinTileStyleTextRule(jsonRule));
            } else {
                rules.add(new MovinTileStyleRule(jsonRule));
            }
        }
    }

    public MovinEntitySubType getSubType() {
        return subType;
    }
    public List<MovinTileStyleRule> getRules() {
        return rules;
    }
}
