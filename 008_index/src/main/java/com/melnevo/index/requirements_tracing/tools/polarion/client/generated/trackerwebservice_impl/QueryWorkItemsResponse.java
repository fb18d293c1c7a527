/*
 * Carries the reply to an uncapped work-item query. Each queryWorkItemsReturn child element read
 * by the binding layer becomes one WorkItem in the list.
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
@XmlType(name = "", propOrder = { "queryWorkItemsReturn" })
@XmlRootElement(name = "queryWorkItemsResponse")
public class QueryWorkItemsResponse {

	@XmlElement(required = true)
	protected List<WorkItem> queryWorkItemsReturn;

	// Never returns null: a reply with no items gives a fresh empty list, and edits to the
	// returned list change this object's contents.
	public List<WorkItem> getQueryWorkItemsReturn() {
		if (queryWorkItemsReturn == null) {
			queryWorkItemsReturn = new ArrayList<WorkItem>();
		}
		return this.queryWorkItemsReturn;
	}

}
