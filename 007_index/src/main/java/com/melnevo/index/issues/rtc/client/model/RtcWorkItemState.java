/*
 * Holds a work item state name and its group; RtcWorkItem.getState returns them as a pair.
 */
package com.melnevo.index.issues.rtc.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;

/** Model class representing a RTC JazzRestTypes.WorkItemAttribute.State */
public class RtcWorkItemState {
	public String name;
	public String group;

	@JsonCreator
	public RtcWorkItemState() {
	}

	public RtcWorkItemState(String name, String group) {
		this.name = name;
		this.group = group;
	}
}
