/*
 * Holds a trimmed video URL and type; both arguments must be non-null.
 */
package com.bravenix.hfresistancenetwork.api.event;

public class VideoEvent extends Event {
	
	public String mUrl;
	public String mType;
	
	public VideoEvent(String url, String type) {
		mUrl = url.trim();
		mType = type.trim();
	}

}
