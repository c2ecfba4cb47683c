/*
 * Marker event with no fields beyond those inherited from Event.
 */
package com.bravenix.hfresistancenetwork.api.event;

public class NewsFeedEvent extends Event {

}
