/*
 * Carries the result of loading available awards: either a list of award localizations, or the
 * throwable from a failed load, which flags an error.
 */
package com.bravenix.hfresistancenetwork.api.event;

import com.bravenix.hfresistancenetwork.api.HFTRAwardLocalization;

import java.util.List;

public class AvailAwardsUpdateEvent extends Event {
	
	private List<HFTRAwardLocalization> list;

	public AvailAwardsUpdateEvent(Throwable t) {
		setThrowable(t);
	}
	
	public AvailAwardsUpdateEvent(List<HFTRAwardLocalization> list) {
		this.list = list;
	}
	
	public List<HFTRAwardLocalization> getList() {
		return list;
	}
}
