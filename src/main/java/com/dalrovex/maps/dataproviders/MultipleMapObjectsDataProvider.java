/*
 * Downloads a JSON array and builds an instance of a given class from each element through
 * reflection, keeping the ones that succeed in a list. handleData replaces the list on each load,
 * and getObjects waits for the inherited download before handing the list out.
 */
package com.dalrovex.maps.dataproviders;

import android.util.Log;

import com.dalrovex.maps.GetDataListener;
import com.dalrovex.maps.MovinDataObject;
import com.dalrovex.maps.MovinMap;
import com.dalrovex.maps.SuccessListener;
import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultipleMapObjectsDataProvider<T extends MovinDataObject> extends MapDataProvider {
	private static final Logger logger = LoggerFactory.getLogger(MultipleMapObjectsDataProvider.class);
		
	private Class<T> objectClass;
	private List<T> objects;
	
	public List<T> getObjects() {
		return objects;
	}

	


	public MultipleMapObjectsDataProvider(MovinMap map, Class<T> objectClass, int version, int featureId, String dataUrl, String localDataKey) {
		super(map, version, featureId, dataUrl, localDataKey);
		this.objectClass = objectClass;
	}

	public void getObjects(final GetDataListener<List<T>> listener) {
		super.download(new SuccessListener() {
			public void onResult(boolean success, Exception e) {
				// The listener gets the current list together with any exception, so on failure it
				// may receive null or whatever list the last handleData built.
				listener.onGetData(MultipleMapObjectsDataProvider.this.objects, e);
			}
		});
	}
	
	/**
	 * Create an instance of the object class from a JSON-object
	 * @param data JSON-object
	 * @return the new instance, or null if it could not be created
	 */
	protected T handleObjectData(JSONObject data) {
		try {
			// The class needs a public constructor taking a JSONObject then a MovinMap; without it
			// getConstructor throws and every element yields null.
			Constructor<?> constructor = objectClass.getConstructor(JSONObject.class, MovinMap.class);
			@SuppressWarnings("unchecked")
			T instance = (T) constructor.newInstance(data, getMap());
			return instance;
		} catch (Exception e) {
			// Any failure, including one thrown inside the constructor, is logged and turned into
			// null, so one bad element does not stop the rest.
			logger.error("Error creating class instance: {}", e.getLocalizedMessage());
			logger.debug("Stacktrace: {}", Log.getStackTraceString(e));
		}
		return null;
	}

	@Override
	protected void handleData(Object data) throws JSONException {
		// A new list is started on each load rather than adding to the old one.
		objects = new ArrayList<T>();

		JSONArray array = (JSONArray) data;
		for(int i=0; i<array.length(); i++) {
			JSONObject objectData = array.getJSONObject(i);

			T obj = handleObjectData(objectData);

			// Elements that failed are skipped, so the list can be shorter than the array.
			if (obj != null)
				objects.add(obj);
		}
	}
}
