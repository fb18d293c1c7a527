package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

/**
 * Request wrapper of the {@code getModuleByLocationWithFields} operation: its parameters as the children of the
 * {@code getModuleByLocationWithFields} element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "projectId", "location", "fields" })
@XmlRootElement(name = "getModuleByLocationWithFields")
public class GetModuleByLocationWithFields {

	@XmlElement(required = true)
	protected String projectId;
	@XmlElement(required = true)
	protected String location;
	@XmlElement(required = true)
	protected List<String> fields;

}
