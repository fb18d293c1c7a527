package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the {@code queryWorkItemUrisInBaselineBySQL} operation: its parameters as the children of the
 * {@code queryWorkItemUrisInBaselineBySQL} element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "sqlQuery", "baselineRevision" })
@XmlRootElement(name = "queryWorkItemUrisInBaselineBySQL")
public class QueryWorkItemUrisInBaselineBySQL {

	@XmlElement(required = true)
	protected String sqlQuery;
	@XmlElement(required = true)
	protected String baselineRevision;

}
