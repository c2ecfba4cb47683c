/*
 * Marker event with no fields beyond those inherited from Event.
 */
package com.bravenix.hfresistancenetwork.api.event;

public class SharingContentEvent extends Event {

}
