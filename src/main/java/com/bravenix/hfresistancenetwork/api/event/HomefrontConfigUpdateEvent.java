/*
 * Delivers a loaded HomefrontConfig, or, through the Throwable constructor, an error event whose
 * config stays null.
 */
package com.bravenix.hfresistancenetwork.api.event;

import com.bravenix.hfresistancenetwork.api.HomefrontConfig;

public class HomefrontConfigUpdateEvent extends Event {

	public HomefrontConfigUpdateEvent() {}
	
	public HomefrontConfigUpdateEvent(Throwable t) {
		super(t);
	}
	
	public HomefrontConfigUpdateEvent(HomefrontConfig config) {
		this.config = config;
	}
	
	private HomefrontConfig config;
	
	public HomefrontConfig getConfig() {
		return this.config;
	}
}
