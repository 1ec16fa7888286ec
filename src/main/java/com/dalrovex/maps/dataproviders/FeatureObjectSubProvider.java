/*
 * Serves one kind of map object held by a parent MapDataProvider as a list and a spatial
 * dictionary, which the parent's handleData fills through the package-private fields. The callback
 * methods trigger or wait for the parent's download and then answer; the plain methods read the
 * current fields directly.
 */
package com.dalrovex.maps.dataproviders;

import com.dalrovex.geojson.GeoLatLng;
import com.dalrovex.geojson.GeoShape;
import com.dalrovex.geojson.GeoSpatialDictionary;
import com.dalrovex.maps.GetDataListener;
import com.dalrovex.maps.MovinDataObject;
import com.dalrovex.maps.SuccessListener;

import java.util.List;

public class FeatureObjectSubProvider<T extends MovinDataObject> {
	/**
	 * Null until the parent's handleData assigns it.
	 */
	List<T> objects;
	GeoSpatialDictionary<T> dictionary;
	private MapDataProvider dataProvider;
		
	public List<T> getObjects() {
		return objects;
	}
	public GeoSpatialDictionary<T> getDictionary() {
		return dictionary;
	}



	public FeatureObjectSubProvider(MapDataProvider dataProvider) {
		this.dataProvider = dataProvider;
	}
	
	
	
	public void getObjects(final GetDataListener<List<T>> listener) {
		dataProvider.download(new SuccessListener() {
			public void onResult(boolean success, Exception e) {
				if(success) {
					listener.onGetData(FeatureObjectSubProvider.this.objects, null);
				} else {
					listener.onGetData(null, e);
				}
			}
		});
	}
	
	public void getObjects(final GeoShape area, final double floor, final GetDataListener<List<T>> listener) {
		dataProvider.download(new SuccessListener() {
			public void onResult(boolean success, Exception e) {
				if(success) {
					// Runs only after the download reported success, so the dictionary has been
					// set.
					listener.onGetData(getObjects(area, floor), null);
				} else {
					listener.onGetData(null, e);
				}
			}
		});
	}

	/**
	 * Needs the parent's data to be loaded first; before that the dictionary is null.
	 */
	public List<T> getObjects(GeoShape area, double floor) {
		return dictionary.query(area, floor);
	}
	
	
	
	public void getNearest(final GeoLatLng position, final double floor, final GetDataListener<T> listener) {
		dataProvider.download(new SuccessListener() {
			public void onResult(boolean success, Exception e) {
				if(success) {
					listener.onGetData(getNearest(position, floor), null);
				} else {
					listener.onGetData(null, e);
				}
			}
		});
	}
	
	public T getNearest(GeoLatLng position, double floor) {
		return dictionary.getNearest(position, floor);
	}
}
