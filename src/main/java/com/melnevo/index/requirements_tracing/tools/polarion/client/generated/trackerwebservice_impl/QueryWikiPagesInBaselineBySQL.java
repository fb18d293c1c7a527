/*
 * Carries the queryWikiPagesInBaselineBySQL arguments as JAXB-bound fields, written in the order
 * sqlQuery, baselineRevision, fields under one root element.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

/**
 * Request wrapper of the {@code queryWikiPagesInBaselineBySQL} operation: its parameters as the children of the
 * {@code queryWikiPagesInBaselineBySQL} element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "sqlQuery", "baselineRevision", "fields" })
@XmlRootElement(name = "queryWikiPagesInBaselineBySQL")
public class QueryWikiPagesInBaselineBySQL {

	// Sent as element text; JAXB escapes XML special characters but leaves the query itself
	// unchanged.
	@XmlElement(required = true)
	protected String sqlQuery;
	@XmlElement(required = true)
	protected String baselineRevision;
	// Each entry is a separate fields element, so the list order is the order on the wire.
	@XmlElement(required = true)
	protected List<String> fields;

}
