/*
 * Receives the queryWorkItemsInBaselineLimited result, which JAXB unmarshals from the root
 * response element into a list of WorkItem objects.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WorkItem;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

/**
 * Response wrapper of the {@code queryWorkItemsInBaselineLimited} operation: its result.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "queryWorkItemsInBaselineLimitedReturn" })
@XmlRootElement(name = "queryWorkItemsInBaselineLimitedResponse")
public class QueryWorkItemsInBaselineLimitedResponse {

	// Each return element becomes one WorkItem, in document order; with no such element the field
	// stays null.
	@XmlElement(required = true)
	protected List<WorkItem> queryWorkItemsInBaselineLimitedReturn;

}
