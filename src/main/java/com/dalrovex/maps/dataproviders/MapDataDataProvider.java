/*
 * Turns the downloaded map data object into buildings and the entities inside them, each kept as a
 * list and a spatial dictionary in one of two sub-providers. handleData reads the required
 * "buildings" array, collects every building's entities, indexes buildings and entities, and
 * publishes all four fields at the end.
 */
package com.dalrovex.maps.dataproviders;

import com.dalrovex.geojson.GeoAABB;
import com.dalrovex.geojson.GeoSpatialDictionary;
import com.dalrovex.maps.MovinBuilding;
import com.dalrovex.maps.MovinEntity;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapDataDataProvider extends MapDataProvider {
	private static final Logger logger = LoggerFactory.getLogger(MapDataDataProvider.class);
	
	private FeatureObjectSubProvider<MovinBuilding> buildings;
	private FeatureObjectSubProvider<MovinEntity> entities;
	
	public FeatureObjectSubProvider<MovinBuilding> getBuildings() {
		return buildings;
	}
	public FeatureObjectSubProvider<MovinEntity> getEntities() {
		return entities;
	}
	
	

	public MapDataDataProvider(MovinMap map, int version, int featureId, String dataUrl, String localDataKey) {
		super(map, version, featureId, dataUrl, localDataKey);
		buildings = new FeatureObjectSubProvider<MovinBuilding>(this);
		entities = new FeatureObjectSubProvider<MovinEntity>(this);
	}

	@Override
	protected void handleData(Object data) throws JSONException {
		JSONObject jsonData = (JSONObject) data;

		List<MovinBuilding> buildings = new ArrayList<>();
        List<MovinEntity> entities = new ArrayList<>();
        // Both dictionaries share one area: the map bounding box origin with twice its width and
        // height.
        GeoAABB geometry = new GeoAABB(
				this.getMap().getGeometry().getBoundingBox().getOrigin(),
				this.getMap().getGeometry().getBoundingBox().getWidth() * 2,
				this.getMap().getGeometry().getBoundingBox().getHeight() * 2);
		GeoSpatialDictionary<MovinBuilding> buildingDictionary = new GeoSpatialDictionary<>(geometry);
		GeoSpatialDictionary<MovinEntity> entityDictionary = new GeoSpatialDictionary<>(geometry);


		// Create all of the buildings
		JSONArray jsonBuildings = jsonData.getJSONArray("buildings");
		
		for(int buildingIndex = 0; buildingIndex < jsonBuildings.length(); buildingIndex++) {
			JSONObject jsonBuilding = jsonBuildings.getJSONObject(buildingIndex);
			MovinBuilding building = new MovinBuilding(getMap(), jsonBuilding);
			// Every building is indexed at floor 0, whereas entities below use their own floor.
			buildingDictionary.add(building, building.getGeometry(), 0);
			buildings.add(building);
			// Entities are gathered in building order, across all buildings.
			entities.addAll(building.getEntities());

			// Images are precached per building and per entity only when the map asks for it.
			if (this.getMap().shouldPrecacheImages()) {
				// Precache the images
				building.precacheImages();
				for (MovinEntity entity : building.getEntities()) {
					entity.precacheImages();
				}
			}
		}

		// Entities are indexed after the loop, once every building has contributed its entities.
		for(MovinEntity entity : entities){
			entityDictionary.add(entity, entity.getGeometry(), entity.getFloor());
		}


		logger.debug("Loaded {} entities and {} buildings", entities.size(), buildings.size());

		// Assigned only at the end, so a malformed building that throws leaves the previous lists
		// and dictionaries untouched.
		this.entities.objects = entities;
		this.entities.dictionary = entityDictionary;
		this.buildings.objects = buildings;
		this.buildings.dictionary = buildingDictionary;
	}
}
