/*
 * Row of the event table: an event type and its state.
 */
package com.bravenix.hfresistancenetwork.api.sql;

public class AppEventData {

	public String type;
	public int state;
	
}
