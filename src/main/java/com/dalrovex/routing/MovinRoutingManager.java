package com.dalrovex.routing;

import com.dalrovex.i18n.MovinI18N;
import com.dalrovex.maps.FloorPosition;
import com.dalrovex.maps.GetDataListener;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.SuccessListener;
import com.dalrovex.sdk.MovinSDK;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class MovinRoutingManager {
	
	private static final Logger logger = LoggerFactory.getLogger(MovinRoutingManager.class);
	
	private MovinMap map;
	
	private MovinI18N internationalization;
	
	private RouteProvider routingEngine;
	
	public MovinMap getMap() {
		return map;
	}
	
	/**
	 * Translation downloads start here without waiting. Routes come from the server provider until
	 * offline data is ready.
	 */
	public MovinRoutingManager(final MovinMap map) {
		this.internationalization = MovinSDK.getInternationalization();
		this.internationalization.downloadRoutingTranslations(null);
		this.internationalization.downloadMapTranslations(map, null);
		
		this.map = map;
		this.routingEngine = new ServerRouteProvider(map);
		final LocalRouteProvider localProvider = new LocalRouteProvider(map);

		// Offline routing is only prepared when the cache protocol allows caching.
		if (MovinSDK.getCacheProtocol(MovinSDK.MOVIN_CACHEABLE_DATA_ROUTING).allowCaching()) {
			logger.info("Start initializing offline routing.");

			final SuccessListener listener = new SuccessListener() {
				@Override
				public void onResult(boolean success, Exception error) {
					if (success) {
						logger.debug("Offline routing is now available.");
						// The switch happens asynchronously. Requests made before it use the
						// server provider.
						MovinRoutingManager.this.routingEngine = localProvider;
					} else {
						logger.error("Failed initializing offline routing: {}", error.getLocalizedMessage());
					}
				}
			};

			localProvider.map.downloadMapData(new GetDataListener<MovinMap>() {
				@Override
				public void onGetData(MovinMap movinMap, Exception e) {
					if (movinMap != null) {
						localProvider.downloadNavigationDatasets(listener);
					} else {
						// A map download failure goes through the same listener so that it is
						// logged.
						listener.onResult(false, e);
					}
				}
			});
		} else {
			logger.info("Cache protocol prevents offline routing.");
		}
	}

	/**
	 * Request the route.
	 *
	 * @param origin Origin of the route.
	 * @param target Destination of the route.
	 * @param features Route features.
	 * @param listener Event listener.
	 */
	public void getRoute(FloorPosition origin, FloorPosition target, List<String> features, GetDataListener<MovinRoute> listener) {
		this.getRoute(origin, target, null, features, false, null, listener);
	}

	/**
	 * Request the route.
	 *
	 * @param origin Origin of the route.
	 * @param target Destination of the route.
	 * @param features Route features.
	 * @param tryOffline Whether or not to attempt calculating the route offline.
	 * @param listener Event listener.
	 */
	public void getRoute(FloorPosition origin, FloorPosition target, List<String> features, boolean tryOffline, GetDataListener<MovinRoute> listener) {
		this.getRoute(origin, target, null, features, tryOffline, null, listener);
	}

	/**
	 * Request the route.
	 *
	 * @param origin Origin of the route.
	 * @param target Destination of the route.
	 * @param waypoints Waypoints of the route.
	 * @param features Route features.
	 * @param listener Event listener.
	 */
	public void getRoute(FloorPosition origin, FloorPosition target, List<FloorPosition> waypoints, List<String> features, GetDataListener<MovinRoute> listener) {
		this.getRoute(origin, target, waypoints, features, false, null, listener);
	}

	/**
	 * Request the route.
	 *
	 * @param origin Origin of the route.
	 * @param target Destination of the route.
	 * @param waypoints Waypoints of the route.
	 * @param features Route features.
	 * @param tryOffline Whether or not to attempt calculating the route offline.
	 * @param listener Event listener.
	 */
	public void getRoute(FloorPosition origin, FloorPosition target, List<FloorPosition> waypoints, List<String> features, boolean tryOffline, GetDataListener<MovinRoute> listener) {
		this.getRoute(origin, target, waypoints, features, tryOffline, null, listener);
	}

	/**
	 * Request the route.
	 *
	 * @param origin Origin of the route.
	 * @param target Destination of the route.
	 * @param waypoints Waypoints of the route.
	 * @param features Route features.
	 * @param tryOffline Whether or not to attempt calculating the route offline.
	 * @param tag info to attach to the route
	 * @param listener Event listener.
	 */
	public void getRoute(final FloorPosition origin,
						 final FloorPosition target,
						 final List<FloorPosition> waypoints,
						 final List<String> features,
						 final boolean tryOffline,
						 final Object tag,
						 final GetDataListener<MovinRoute> listener) {

		// Each request waits for both translation downloads. Their success flags are ignored, so
		// routing proceeds even if a download fails.
		this.internationalization.downloadRoutingTranslations(new SuccessListener() {
			@Override
			public void onResult(boolean success, Exception error) {
				MovinRoutingManager.this.internationalization.downloadMapTranslations(
						MovinRoutingManager.this.map,
						new SuccessListener() {
					@Override
					public void onResult(boolean success, Exception error) {
						// Waypoint order is origin, then the intermediate waypoints, then target.
						List<FloorPosition> wayPoints = new ArrayList<FloorPosition>();
						wayPoints.add(origin);
						if(waypoints != null) {
							wayPoints.addAll(waypoints);
						}
						wayPoints.add(target);
						// routingEngine is read at callback time, so a switch to offline routing
						// made in the meantime applies.
						MovinRoutingManager.this.routingEngine.findRoute(wayPoints, features, tryOffline, tag, listener);
					}
				});
			}
		});
	}

	/**
	 * Request the route.
	 *
	 * @param origin Origin of the route.
	 * @param target Destination of the route.
	 * @param features Route features.
	 * @param tag info to attach to the route
	 * @param listener Event listener.
	 */
	public void getRoute(FloorPosition origin, FloorPosition target, List<String> features, Object tag, GetDataListener<MovinRoute> listener) {
		this.getRoute(origin, target, null, features, false, tag, listener);
	}
}
