package com.quamevo.android.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析json数据的基类
 */
public abstract class AbstractDataProvider {

	private JSONArray jsonArrayData = null;

	private JSONObject jsonObjData = null;

	protected String SESSION_ID;

	protected JSONArray getJsonArrayData(String json) {

		getJsonData(json);

		return jsonArrayData;
	}

	protected JSONObject getJsonObjData(String json) {

		getJsonData(json);

		return jsonObjData;
	}

	/**
	 * Only text starting with "[" or "{" is parsed, so leading whitespace yields null. Each call
	 * starts from null, so on failure the getters return null, never an earlier call's result.
	 */
	private Object getJsonData(String json) {

		jsonArrayData = null;
		jsonObjData = null;

		if (json.startsWith("[")) {

			try {

				jsonArrayData = new JSONArray(json);

				return jsonArrayData;

			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (json.startsWith("{")) {

			try {
				jsonObjData = new JSONObject(json);

				return jsonObjData;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

}
