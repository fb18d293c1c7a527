/*
 * Carries the queryWorkItemsInBaseline arguments as JAXB-bound fields, written under one root
 * element in the order query, sort, baselineRevision, fields.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

/**
 * Request wrapper of the {@code queryWorkItemsInBaseline} operation: its parameters as the children of the
 * {@code queryWorkItemsInBaseline} element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "query", "sort", "baselineRevision", "fields" })
@XmlRootElement(name = "queryWorkItemsInBaseline")
public class QueryWorkItemsInBaseline {

	// Null values are dropped from the output, not rejected, because required only shapes the
	// schema.
	@XmlElement(required = true)
	protected String query;
	@XmlElement(required = true)
	protected String sort;
	@XmlElement(required = true)
	protected String baselineRevision;
	// Each entry is written as its own fields element after baselineRevision, with no wrapper.
	@XmlElement(required = true)
	protected List<String> fields;

}
