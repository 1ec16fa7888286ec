/*
 * Loads navigation nodes as positioned objects, then links them. After the parent builds the node
 * list, a map from id to node is built and handed to each node.
 */
package com.dalrovex.maps.dataproviders;

import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.MovinNavigationNode;

import java.util.HashMap;

import org.json.JSONException;

public class NavigationNodesDataProvider extends PositionedObjectsDataProvider<MovinNavigationNode> {
    public NavigationNodesDataProvider(MovinMap map, int version, int featureId, String dataUrl, String localDataKey) {
        super(map, MovinNavigationNode.class, version, featureId, dataUrl, localDataKey);
    }

    @Override
    protected void handleData(Object data) throws JSONException {
        super.handleData(data);

        // A later node with a duplicate id replaces the earlier one in the map.
        HashMap<String, MovinNavigationNode> nodesById = new HashMap<>();
        for(MovinNavigationNode node : getObjects()) {
            nodesById.put(node.getId(), node);
        }
        // The map is complete before any linkNodes call, so each node can see every id, including
        // those later in the list.
        for(MovinNavigationNode node : getObjects()) {
            node.linkNodes(nodesById);
        }
    }
}
