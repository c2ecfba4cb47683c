/*
 * Marker event with no data beyond the error fields inherited from Event.
 */
package com.bravenix.hfresistancenetwork.api.event;

public class CheckPasswordEvent extends Event {

}
