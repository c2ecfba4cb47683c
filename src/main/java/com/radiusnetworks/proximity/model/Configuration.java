/*
 * Holds the API token and kit URL read from a JSON object; fromJson throws JSONException if either
 * the "api_token" or the "kit_url" key is missing.
 */
package com.radiusnetworks.proximity.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Configuration {
	private String token;
	private String apiUrl;
	
	public static Configuration fromJson(JSONObject jsonObj) throws JSONException {
		Configuration result = new Configuration();
		result.token = jsonObj.getString("api_token");
		result.apiUrl = jsonObj.getString("kit_url");
		return result;
	}

	public String getApiUrl() {
		return apiUrl;
	}
	
	public String getToken() {
		return token;
	}
}
