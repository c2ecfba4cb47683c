/*
 * Marker event carrying only the error and connection state inherited from Event.
 */
package com.bravenix.hfresistancenetwork.api.event;

public class DeleteAccountEvent extends Event {

}
