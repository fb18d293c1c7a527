package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

/**
 * Request wrapper of the {@code getModuleWorkItems} operation: its parameters as the children of the
 * {@code getModuleWorkItems} element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "moduleURI", "parentWorkItemURI", "deep", "fields" })
@XmlRootElement(name = "getModuleWorkItems")
public class GetModuleWorkItems {

	@XmlElement(required = true)
	protected String moduleURI;
	@XmlElement(required = true)
	protected String parentWorkItemURI;
	protected boolean deep;
	@XmlElement(required = true)
	protected List<String> fields;

}
