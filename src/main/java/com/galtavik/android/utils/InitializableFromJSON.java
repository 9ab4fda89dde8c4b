package com.galtavik.android.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementations fill themselves from the given JSONObject and return the initialized instance.
 */
public interface InitializableFromJSON {
	/**
	 * Initializes the object with the data in the JSONObject instance passed as parameter
	 * @throws JSONException
	 */
	public InitializableFromJSON initFromJSON(JSONObject event) throws JSONException;
}
