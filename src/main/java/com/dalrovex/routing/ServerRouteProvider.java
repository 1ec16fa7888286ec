/*
 * Fetches routes from a server instead of computing them locally. findRoute checks the waypoints,
 * waits for map data, builds a route URL and sends it through one shared APIRequest, passing a
 * RouteRequest as the request tag. This object is the delegate for every request, so
 * receivedResponse and receivedException read the callback, instruction types and tag back from
 * that RouteRequest. Parsed routes get their tag and instructions before delivery.
 */
package com.dalrovex.routing;

import com.dalrovex.caching.APIRequest;
import com.dalrovex.caching.APIRequestDelegate;
import com.dalrovex.caching.APIRequestException;
import com.dalrovex.caching.MovinCacheProtocol;
import com.dalrovex.maps.FloorPosition;
import com.dalrovex.maps.GetDataListener;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.SuccessListener;
import com.dalrovex.utils.UrlFactory;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class ServerRouteProvider extends RouteProvider implements APIRequestDelegate {

    private static final Logger logger = LoggerFactory.getLogger(ServerRouteProvider.class);

    private MovinMap map;
    private APIRequest apiRequest;
    RouteInstructionBuilder instructionBuilder;

    ServerRouteProvider(MovinMap _map) {
        map = _map;
        // Route responses are never cached and arrive parsed as JSON.
        apiRequest = new APIRequest(MovinCacheProtocol.doNotCache(), this, APIRequest.ResponseType.JSON);
        instructionBuilder = new RouteInstructionBuilder(_map);
    }

    @Override
    final void findRoute(final List<FloorPosition> waypoints,
                                final List<String> instructionTypes,
                                final boolean accessible,
                                final Object tag,
                                final GetDataListener<MovinRoute> callback) {
        // Without a callback nothing can be reported, so the call just returns.
        if (waypoints.size() < 2 || callback == null) {
            if (callback != null) {
                callback.onGetData(null, new Exception("Too few waypoints"));
            }
            return;
        }

        // The route is requested only after map data loads; a failed load goes straight to
        // callback.
        this.map.downloadMapData(new SuccessListener() {
            @Override
            public void onResult(boolean success, Exception e) {
                if (!success) {
                    callback.onGetData(null, e);
                    return;
                }

                FloorPosition start = waypoints.get(0);
                FloorPosition end = waypoints.get(waypoints.size() - 1);

                // Only waypoints between start and end become via points: with four waypoints,
                // indices 1 and 2; with two, none.
                List<FloorPosition> wapointsCopy = new ArrayList<>();
                for (int i = 1; i < waypoints.size() - 1; i++) {
                    wapointsCopy.add(waypoints.get(i));
                }

                String url = UrlFactory.getRouteUrl(start, end, wapointsCopy, accessible);
                RouteRequest request = new RouteRequest(callback, instructionTypes, tag);

                apiRequest.request(url, null, request);
            }
        });

    }

    @Override
    public boolean receivedResponse(Object data, boolean cached, APIRequest apiRequest, Object requestTag) {
        RouteRequest request = (RouteRequest)requestTag;
        JSONObject jsonData = (JSONObject)data;
        MovinRoute route;

        try {
            // A parse failure becomes a JSON-type APIRequestException sent through
            // receivedException, so the caller gets a null route and that exception.
            route = new MovinRoute(jsonData);
        } catch (JSONException e) {
            logger.error("Could not create MovinRoute from jsonData: {}", e.getLocalizedMessage());
            this.receivedException(new APIRequestException("Could not create MovinRoute from jsonData: " +
                            e.getLocalizedMessage(), APIRequestException.APIRequestErrorTypeJson),
                        apiRequest, requestTag);
            return false;
        }

        // Set before building instructions, since buildInstructions copies the tag into the route
        // it returns.
        route.tag = request.tag;

        route = this.instructionBuilder.buildInstructions(route, request.instructionTypes);
        request.callback.onGetData(route, null);

        return false;
    }

    @Override
    public void receivedException(APIRequestException exception, APIRequest apiRequest, Object requestTag) {

        RouteRequest request = (RouteRequest)requestTag;
        request.callback.onGetData(null, exception);
    }

    /**
     * Per-call state carried through APIRequest as the request tag.
     */
    private final class RouteRequest {
        public GetDataListener<MovinRoute> callback;
        public List<String> instructionTypes;
        public Object tag;

        public RouteRequest(GetDataListener<MovinRoute> _callback, List<String> _instructionTypes, Object _tag) {
            this.callback = _callback;
            this.instructionTypes = _instructionTypes;
            this.tag = _tag;
        }
    }
}
