/*
 * Receives the queryWorkItemUrisInBaselineLimited result, which JAXB unmarshals from the root
 * response element into one list field.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

/**
 * Response wrapper of the {@code queryWorkItemUrisInBaselineLimited} operation: its result.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "queryWorkItemUrisInBaselineLimitedReturn" })
@XmlRootElement(name = "queryWorkItemUrisInBaselineLimitedResponse")
public class QueryWorkItemUrisInBaselineLimitedResponse {

	// Each repeated return element adds one string in document order; the field remains null if
	// none are present.
	@XmlElement(required = true)
	protected List<String> queryWorkItemUrisInBaselineLimitedReturn;

}
