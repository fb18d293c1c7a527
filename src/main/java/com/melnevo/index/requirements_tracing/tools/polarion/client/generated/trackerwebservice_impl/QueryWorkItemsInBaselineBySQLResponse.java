/*
 * Receives the queryWorkItemsInBaselineBySQL result, which JAXB unmarshals from the root response
 * element into a list of WorkItem objects.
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
 * Response wrapper of the {@code queryWorkItemsInBaselineBySQL} operation: its result.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "queryWorkItemsInBaselineBySQLReturn" })
@XmlRootElement(name = "queryWorkItemsInBaselineBySQLResponse")
public class QueryWorkItemsInBaselineBySQLResponse {

	// Gets one WorkItem per return element in document order; stays null if the response carries
	// none.
	@XmlElement(required = true)
	protected List<WorkItem> queryWorkItemsInBaselineBySQLReturn;

}
