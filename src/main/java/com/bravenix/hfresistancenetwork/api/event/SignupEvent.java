/*
 * Marker event carrying only the error state inherited from Event.
 */
package com.bravenix.hfresistancenetwork.api.event;

public class SignupEvent extends Event {
}
