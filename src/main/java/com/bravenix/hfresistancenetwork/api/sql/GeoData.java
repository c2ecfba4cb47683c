/*
 * Mutable record of an object id, an int state and a long time.
 */
package com.bravenix.hfresistancenetwork.api.sql;

public class GeoData {

	public String objectId;
	public int state;
	public long lastNotifiedTime;
	
}
