/*
 * Carries the awards a user has earned as localizations, or the throwable from a failed load; in
 * the error case the list stays null.
 */
package com.bravenix.hfresistancenetwork.api.event;

import com.bravenix.hfresistancenetwork.api.HFTRAwardLocalization;

import java.util.List;

public class UserEarnedAwardsUpdateEvent extends Event {

	private List<HFTRAwardLocalization> list;

	public UserEarnedAwardsUpdateEvent(Throwable t) {
		setThrowable(t);
	}
	
	public UserEarnedAwardsUpdateEvent(List<HFTRAwardLocalization> list) {
		this.list = list;
	}
	
	public List<HFTRAwardLocalization> getList() {
		return this.list;
	}
	
	
}
