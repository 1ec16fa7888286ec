/*
 * Turns a string into the first type that parses it, trying JSON object, JSON array, int, long,
 * double and boolean in that order.
 */
package com.dalrovex.utils;

import com.dalrovex.utils.logger.Logger;
import com.dalrovex.utils.logger.LoggerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {
	private static final Logger logger =  LoggerFactory.getLogger(JSONParser.class);

	public static Object parseJson(String jsonStr) {
		try {
			return new JSONObject(jsonStr);
		} catch (JSONException e) {
			try {
				return new JSONArray(jsonStr);
			} catch (JSONException f) {
				try {
					return Integer.parseInt(jsonStr);
				} catch (Exception g) {
					try {
						// Reached for whole numbers outside int range, e.g. "3000000000" becomes a
						// Long, while "42" has already returned an Integer and "1.5" goes on to
						// Double.
						return Long.parseLong(jsonStr);
					} catch (Exception h) {
						try {
							return Double.parseDouble(jsonStr);
						} catch (Exception j) {
							try {
								return Boolean.parseBoolean(jsonStr);
							} catch (Exception k) {
								return jsonStr;
							}
						}
					}
				}
			}
		}
	}
}
