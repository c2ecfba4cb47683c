/*
 * Base type for the app's events. It holds an optional throwable, an error message and title, and
 * a no-connection flag. Setting a message or a throwable also marks the event as an error, so
 * subclasses built from a throwable report isError as true.
 */
package com.bravenix.hfresistancenetwork.api.event;

public class Event {
	
	/**
	 * String keys that identify app events by type.
	 */
	public static class AppEventType {
		public static final String APP_SIGN_IN_EVENT = "APP_SIGN_IN";
		public static final String SHARING_EVENT = "SHARE_CONTENT";
		public static final String VIDEO_1_EVENT = "VIEW_TRAILER_01";
		public static final String VIDEO_2_EVENT = "VIEW_TRAILER_02";
		public static final String REGISTER_EVENT = "REGISTER";
	}

	private Throwable exception;
	/**
	 * setErrorMessage and setThrowable set this to true; only setError can clear it again.
	 */
	private boolean isError = false;
	private String errorMessage = "";
	private String errorTitle = "";
	/**
	 * Can only be switched on; nothing here resets it to false.
	 */
	private boolean noInternetConnection = false;
	
	public Event() {
		
	}
	
	public Event(Throwable t) {
		setThrowable(t);
	}
	
	public boolean isNoConnection() {
		return noInternetConnection;
	}
	public void setNoInternetConnection() {
		this.noInternetConnection = true;
	}
	
	public void setErrorTitle(String title) {
		this.errorTitle = title;
	}
	public String getErrorTitle() {
		return this.errorTitle;
	}
	
	public void setErrorMessage(String message){
		this.errorMessage = message;
		isError = true;
	}
	
	public String getErrorMessage(){
		return this.errorMessage;
	}
	
	public void setThrowable(Throwable t) {
		this.exception = t;
		isError = true;
	}
	public Throwable getThrowable() {
		return this.exception;
	}
	
	public void setError(boolean e) {
		this.isError = e;
	}
	
	public boolean isError() {
		return isError;
	}
}
