/*
 * Result of a login: the signed-in user on success, or a throwable that marks the event as an
 * error.
 */
package com.bravenix.hfresistancenetwork.api.event;

import com.bravenix.hfresistancenetwork.api.HomefrontUser;

public class LoginEvent extends Event {
	
	private HomefrontUser user;

	public LoginEvent() {}
	
	public LoginEvent(Throwable t) {
		setThrowable(t);
	}
	
	public LoginEvent(HomefrontUser user) {
		this.user = user;
	}
	
	public HomefrontUser getUser() {
		return user;
	}
}
