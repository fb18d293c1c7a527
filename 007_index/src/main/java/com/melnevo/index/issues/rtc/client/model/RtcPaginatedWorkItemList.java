package com.melnevo.index.issues.rtc.client.model;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/** Model class representing a page of RTC work items. */
@XmlRootElement(name = "workitem")
public class RtcPaginatedWorkItemList {

	/** The href of this page */
	@XmlAttribute
	public String href;

	/**
	 * Without wrapping, the repeated work item elements map straight into this list instead of
	 * needing an enclosing element.
	 */
	@JacksonXmlElementWrapper(useWrapping = false)
	public List<RtcWorkItem> workItem;

	public RtcPaginatedWorkItemList(String href, List<RtcWorkItem> workItems) {
		this.href = href;
		this.workItem = workItems;
	}
}
