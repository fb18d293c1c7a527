/*
 * Carries the four parameters of a work item query run against one revision. JAXB writes them as
 * children of the root element in the order query, sort, revision, fields. The type is anonymous
 * because it only serves as that root element's content.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

/**
 * Request wrapper of the {@code queryWorkItemsInRevision} operation: its parameters as the children of the
 * {@code queryWorkItemsInRevision} element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "query", "sort", "revision", "fields" })
@XmlRootElement(name = "queryWorkItemsInRevision")
public class QueryWorkItemsInRevision {

	// Written as the first child; a null value leaves the element out instead of sending an empty
	// one.
	@XmlElement(required = true)
	protected String query;
	@XmlElement(required = true)
	protected String sort;
	@XmlElement(required = true)
	protected String revision;
	// Each entry becomes its own repeated fields element, with no wrapper, so a null or empty list
	// writes none.
	@XmlElement(required = true)
	protected List<String> fields;

}
