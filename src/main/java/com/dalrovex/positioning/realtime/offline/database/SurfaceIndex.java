/*
 * Builds the lookup structures for a loaded manifest. For each beacon entry it records the
 * identifier, then creates metadata for its RSSI and density surfaces, keyed by beacon, type and
 * floor, and inserts each into a temporary spatial dictionary by its bounding box and floor. A
 * second pass queries that dictionary to give every surface a pruned list of overlapping
 * same-floor, same-type neighbours. The counters and cache list are shared state: getSurface bumps
 * useCounter, and setImageSurface updates cachedBytes and cachedSurfaces while synchronized on
 * this index.
 */
package com.dalrovex.positioning.realtime.offline.database;

import com.dalrovex.geojson.GeoAABB;
import com.dalrovex.geojson.GeoLatLng;
import com.dalrovex.geojson.GeoSpatialDictionary;
import com.dalrovex.maps.BeaconIdentifier;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Internal class for indexing the surfaces and ensuring that they are loaded in a suitable manner
class SurfaceIndex
{
	final static Logger logger = LoggerFactory.getLogger(SurfaceIndex.class);
	
	//Dictionary for finding surfaces given beacon id type and floor
	HashMap<SurfaceKey, SurfaceMetaData> surfacesByKey;
	HashSet<BeaconIdentifier> knownBeacons;
	
	/**
	 * Incremented before each request; the values stored in lastUsed decide which cached surface
	 * is evicted first.
	 */
	int useCounter = 0;
	/**
	 * Sum of byteSize over cachedSurfaces; eviction keeps it at or below maxCacheBytes unless a
	 * single surface alone exceeds it.
	 */
	int cachedBytes = 0;
	List<SurfaceMetaData> cachedSurfaces;
	
	//Max number of bytes used by loaded surfaces (32 MB)
	final static int maxCacheBytes = 1024 * 1024 * 32;
	
	//Max number of nearby surfaces kept per surface
	final static int maxNearby = 30;
	
	//The map object
	private MovinMap map;
	
	SurfaceIndex(MovinMap map, JSONObject manifest, PositioningDatabase database) throws JSONException
	{
		this.surfacesByKey = new HashMap<SurfaceKey, SurfaceMetaData>();
		this.cachedSurfaces = new ArrayList<SurfaceMetaData>();
		this.knownBeacons = new HashSet<BeaconIdentifier>();
		this.map = map;
		
		// GeoLatLng carries metres here, y in the latitude slot and x in the longitude slot, the
		// same convention the surface boxes below use.
		GeoLatLng center = new GeoLatLng(database.getHeight() / 2, database.getWidth() / 2);
		GeoSpatialDictionary<SurfaceMetaData> dictionary = new GeoSpatialDictionary<SurfaceMetaData>(new GeoAABB(center, database.getWidth(), database.getHeight()));
		
		JSONArray beaconarray = manifest.getJSONArray("beacons");
		
		for(int i = 0; i < beaconarray.length(); i++)
		{
			JSONObject beacon = beaconarray.getJSONObject(i);
			JSONObject targetBeacon = beacon.getJSONObject("beacon");
			
			BeaconIdentifier beaconId = BeaconIdentifier.fromJson(targetBeacon);
			this.knownBeacons.add(beaconId);
			
			JSONArray surfaces = beacon.getJSONArray("surfaces");
			JSONArray density = beacon.getJSONArray("densitySurfaces");
			
			// Both kinds share one map, so the type field is all that keeps a beacon's RSSI and
			// density surfaces on the same floor apart.
			loadSurfaces(surfaces, beaconId, SurfaceType.Rssi, dictionary);
			loadSurfaces(density, beaconId, SurfaceType.Density, dictionary);
		}
		
		//Find nearby surfaces
		for(Map.Entry<SurfaceKey, SurfaceMetaData> pair : this.surfacesByKey.entrySet())
		{
			SurfaceKey key = pair.getKey();
			SurfaceMetaData current = pair.getValue();
			
			// Box centred on the surface's metric extent: offsetX 4, width 20, interval 0.5 gives
			// a 10 m wide box centred at x = 9.
			GeoAABB area = new GeoAABB(new GeoLatLng(current.offsetY + (current.height * current.interval / 2), current.offsetX + (current.width * current.interval / 2)), current.width * current.interval, current.height * current.interval);
			// The floor argument restricts matches to surfaces added with the same floor value.
			List<SurfaceMetaData> nearby = dictionary.query(area, key.floor);
			
			for(SurfaceMetaData nearbyEntry : nearby)
			{
				// Excludes the surface itself and surfaces of the other type, so neighbours are
				// always the same kind.
				if(nearbyEntry.equals(current) || nearbyEntry.key.type != key.type)
					continue;
				current.nearbySurfaces.add(nearbyEntry);
			}
			logger.debug("Current meta data has {} nearby surfaces.", current.nearbySurfaces.size());
			// Keeps at most maxNearby neighbours, preferring those covering the largest area.
			current.pruneNearby();
		}
	}
	
	//Inserts new surface entries into the collections
	private void loadSurfaces(JSONArray surfaces, BeaconIdentifier id, SurfaceType type, GeoSpatialDictionary<SurfaceMetaData> dictionary) throws JSONException
	{
		for(int i = 0; i < surfaces.length(); i++)
		{
			JSONObject surfaceObj = surfaces.getJSONObject(i);
			
			double floor = surfaceObj.getDouble("floor");
			
			SurfaceKey key = new SurfaceKey(id, type, floor);
			SurfaceMetaData entry = new SurfaceMetaData(surfaceObj, key, map, this);
			
			// A second surface with the same beacon, type and floor replaces the earlier one in
			// this map.
			surfacesByKey.put(key, entry);
			dictionary.add(entry, new GeoAABB(new GeoLatLng(entry.offsetY + (entry.height * entry.interval / 2), entry.offsetX + (entry.width * entry.interval / 2)), entry.width * entry.interval, entry.height * entry.interval), floor);
		}
	}
}
