/*
 * Row of the beacon table: id, state and last notification time.
 */
package com.bravenix.hfresistancenetwork.api.sql;

public class BeaconData {

	public String objectId;
	public int state;
	public long lastNotifiedTime;
	
}
