/*
 * Holds the library's Configuration. reconfigure(Context) reads it from the class-path
 * ProximityKit.properties (keys PKKitURL, PKApiToken, PKAnalyticsURL, PKConfigurationURL); the
 * String overloads replace the kit URL and token (and the analytics URL). The device id is made
 * once per installation and kept in the app's preferences.
 */
package com.radiusnetworks.proximity.licensing;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.InputStream;
import java.util.Properties;
import java.util.UUID;

public class LicenseManager {
	public static final String KIT_URL_KEY = "PKKitURL";
	public static final String API_TOKEN_KEY = "PKApiToken";
	public static final String ANALYTICS_URL_KEY = "PKAnalyticsURL";
	public static final String CONFIGURATION_URL_KEY = "PKConfigurationURL";
	public static final String DEFAULT_CONFIGURATION_URL = "https://pkcode.radiusnetworks.com/api/configurations/";

	private final Configuration configuration;

	public LicenseManager(Context context) {
		configuration = new Configuration(deviceId(context), DEFAULT_CONFIGURATION_URL);
		reconfigure(context);
	}

	/**
	 * Never null; the same instance across reconfigurations.
	 */
	public Configuration getConfiguration() {
		return configuration;
	}

	/**
	 * Reads ProximityKit.properties from the class path; without that file the configuration is
	 * left as it is.
	 */
	public void reconfigure(Context context) {
		PropertiesFile file = new PropertiesFile();
		if (!file.exists()) {
			Log.w("LicenseManager", PropertiesFile.PROPERTIES_FILE_NAME + " not found; call setConfiguration or restart(code)");
			return;
		}
		Properties properties = new Properties();
		try (InputStream in = file.getInputStream()) {
			properties.load(in);
		} catch (Exception e) {
			throw new LicensingException("Cannot read " + PropertiesFile.PROPERTIES_FILE_NAME, e);
		}
		configuration.set(properties.getProperty(KIT_URL_KEY), properties.getProperty(API_TOKEN_KEY),
				properties.getProperty(ANALYTICS_URL_KEY),
				properties.getProperty(CONFIGURATION_URL_KEY, DEFAULT_CONFIGURATION_URL));
	}

	public void reconfigure(String pkApiUrl, String pkApiToken) {
		reconfigure(pkApiUrl, pkApiToken, configuration.getAnalyticsURL());
	}

	public void reconfigure(String pkApiUrl, String pkApiToken, String pkAnalyticsUrl) {
		configuration.set(pkApiUrl, pkApiToken, pkAnalyticsUrl, configuration.getConfigurationUrl());
	}

	private static String deviceId(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("ProximityKit", Context.MODE_PRIVATE);
		String id = preferences.getString("device_id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			preferences.edit().putString("device_id", id).apply();
		}
		return id;
	}
}
