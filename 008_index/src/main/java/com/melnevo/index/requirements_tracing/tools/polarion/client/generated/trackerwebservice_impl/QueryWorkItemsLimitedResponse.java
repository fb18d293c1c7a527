/*
 * Carries the reply to a capped work-item query. Each queryWorkItemsLimitedReturn child element
 * read by the binding layer becomes one WorkItem in the list.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WorkItem;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "queryWorkItemsLimitedReturn" })
@XmlRootElement(name = "queryWorkItemsLimitedResponse")
public class QueryWorkItemsLimitedResponse {

	@XmlElement(required = true)
	protected List<WorkItem> queryWorkItemsLimitedReturn;

	// Never returns null: a reply with no items yields a new empty list, and the list returned is
	// the stored one, so changes to it persist in this object.
	public List<WorkItem> getQueryWorkItemsLimitedReturn() {
		if (queryWorkItemsLimitedReturn == null) {
			queryWorkItemsLimitedReturn = new ArrayList<WorkItem>();
		}
		return this.queryWorkItemsLimitedReturn;
	}

}
