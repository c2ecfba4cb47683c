/*
 * The licensed settings the library runs with: this device's id, the kit URL and its API token,
 * the analytics URL, and the URL that configuration codes are looked up under. One instance per
 * LicenseManager, updated in place, so holders of it see a reconfiguration.
 */
package com.radiusnetworks.proximity.licensing;

public class Configuration {
	private final String deviceId;
	private String kitUrl;
	private String apiToken;
	private String analyticsUrl;
	private String configurationUrl;

	Configuration(String deviceId, String configurationUrl) {
		this.deviceId = deviceId;
		this.configurationUrl = configurationUrl;
	}

	synchronized void set(String kitUrl, String apiToken, String analyticsUrl, String configurationUrl) {
		this.kitUrl = kitUrl;
		this.apiToken = apiToken;
		this.analyticsUrl = analyticsUrl;
		this.configurationUrl = configurationUrl;
	}

	/**
	 * Sent as the app id with analytics and with configuration-code requests.
	 */
	public String getDeviceId() {
		return deviceId;
	}

	public synchronized String getKitUrl() {
		return kitUrl;
	}

	public synchronized String getApiToken() {
		return apiToken;
	}

	public synchronized String getAnalyticsURL() {
		return analyticsUrl;
	}

	/**
	 * Base URL that a configuration code is appended to.
	 */
	public synchronized String getConfigurationUrl() {
		return configurationUrl;
	}
}
