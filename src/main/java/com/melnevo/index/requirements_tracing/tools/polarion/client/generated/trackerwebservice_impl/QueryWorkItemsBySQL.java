package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

/**
 * Request wrapper of the {@code queryWorkItemsBySQL} operation: its parameters as the children of the
 * {@code queryWorkItemsBySQL} element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "sqlQuery", "fields" })
@XmlRootElement(name = "queryWorkItemsBySQL")
public class QueryWorkItemsBySQL {

	@XmlElement(required = true)
	protected String sqlQuery;
	@XmlElement(required = true)
	protected List<String> fields;

}
