package com.dalrovex.maps.dataproviders;

import com.dalrovex.geojson.GeoAABB;
import com.dalrovex.geojson.GeoLatLng;
import com.dalrovex.geojson.GeoSpatialDictionary;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.MovinPositionedDataObject;

import org.json.JSONException;

/**
 * Loads positioned objects and indexes them by position and floor.
 */
public class PositionedObjectsDataProvider<T extends MovinPositionedDataObject> extends MultipleMapObjectsDataProvider<T> {

	private GeoSpatialDictionary<T> dictionary;

	public PositionedObjectsDataProvider(MovinMap map, Class<T> objectClass, int version, int featureId, String dataUrl, String localDataKey) {
		super(map, objectClass, version, featureId, dataUrl, localDataKey);
	}

	@Override
	protected void handleData(Object data) throws JSONException {
		super.handleData(data);
		// Like the sibling providers, the index covers the map bounding box doubled around its
		// origin.
		GeoAABB bounds = getMap().getGeometry().getBoundingBox();
		GeoSpatialDictionary<T> dictionary = new GeoSpatialDictionary<>(
				new GeoAABB(bounds.getOrigin(), bounds.getWidth() * 2, bounds.getHeight() * 2));
		for (T object : getObjects()) {
			if (object.getPosition() != null && object.getPosition().position != null) {
				dictionary.add(object, object.getPosition().position, object.getPosition().floor);
			}
		}
		this.dictionary = dictionary;
	}

	/**
	 * Null before the data has loaded or when the floor has no objects.
	 */
	public T getNearest(GeoLatLng position, double floor) {
		return dictionary == null ? null : dictionary.getNearest(position, floor);
	}
}
