/*
 * Carries the queryWorkItemUrisInBaselineLimited arguments as JAXB-bound fields, marshalled under
 * one root element in the order query, sort, baselineRevision, resultsLimit.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the {@code queryWorkItemUrisInBaselineLimited} operation: its parameters as the children of the
 * {@code queryWorkItemUrisInBaselineLimited} element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "query", "sort", "baselineRevision", "resultsLimit" })
@XmlRootElement(name = "queryWorkItemUrisInBaselineLimited")
public class QueryWorkItemUrisInBaselineLimited {

	// A null here makes JAXB omit the element, because the required flag is not checked while
	// marshalling without a schema.
	@XmlElement(required = true)
	protected String query;
	@XmlElement(required = true)
	protected String sort;
	@XmlElement(required = true)
	protected String baselineRevision;
	// Has no annotation but is still bound under FIELD access; unset it is sent as 0.
	protected int resultsLimit;

}
