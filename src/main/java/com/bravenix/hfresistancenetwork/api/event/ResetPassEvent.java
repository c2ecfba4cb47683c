/*
 * Marker event with only the inherited error and connection state.
 */
package com.bravenix.hfresistancenetwork.api.event;

public class ResetPassEvent extends Event{

}
