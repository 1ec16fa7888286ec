package com.dalrovex.maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A node of the map's navigation graph; "neighbors" holds the ids of the nodes it leads to.
 */
public class MovinNavigationNode extends MovinPositionedDataObject {

    private MovinMap map;
    private List<MovinNavigationNode> neighbors;

    public MovinNavigationNode(JSONObject json, MovinMap map) {
        super(json);
        this.map = map;
        this.neighbors = new ArrayList<>();
    }

    public MovinMap getMap() {
        return map;
    }

    public List<MovinNavigationNode> getNeighbors() {
        return neighbors;
    }

    /**
     * Resolves the neighbour ids; ids with no node are skipped.
     */
    public void linkNodes(Map<String, MovinNavigationNode> nodesById) {
        List<MovinNavigationNode> linked = new ArrayList<>();
        JSONArray ids = properties.optJSONArray("neighbors");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            MovinNavigationNode node = nodesById.get(ids.optString(i));
            if (node != null) {
                linked.add(node);
            }
        }
        neighbors = linked;
    }
}
