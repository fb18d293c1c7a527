/*
 * Receives the queryWorkItemUrisBySQL result, which JAXB reads from the root response element into
 * one list field.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

/**
 * Response wrapper of the {@code queryWorkItemUrisBySQL} operation: its result.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "queryWorkItemUrisBySQLReturn" })
@XmlRootElement(name = "queryWorkItemUrisBySQLResponse")
public class QueryWorkItemUrisBySQLResponse {

	// Filled with one entry per return element in document order; stays null when the response
	// carries none.
	@XmlElement(required = true)
	protected List<String> queryWorkItemUrisBySQLReturn;

}
