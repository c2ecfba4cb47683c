/*
 * Result of fetching user info: the user on success, or a throwable that flags an error and leaves
 * the user null.
 */
package com.bravenix.hfresistancenetwork.api.event;

import com.bravenix.hfresistancenetwork.api.HomefrontUser;

public class UserInfoEvent extends Event {
	
	private HomefrontUser user;

	public UserInfoEvent() {}
	
	public UserInfoEvent(Throwable t) {
		setThrowable(t);
	}
	
	public UserInfoEvent(HomefrontUser user) {
		this.user = user;
	}
	
	public HomefrontUser getUser() {
		return user;
	}
}
