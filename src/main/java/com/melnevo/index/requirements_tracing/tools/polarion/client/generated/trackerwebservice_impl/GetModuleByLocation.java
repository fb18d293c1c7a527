package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the {@code getModuleByLocation} operation: its parameters as the children of the
 * {@code getModuleByLocation} element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "projectId", "location" })
@XmlRootElement(name = "getModuleByLocation")
public class GetModuleByLocation {

	@XmlElement(required = true)
	protected String projectId;
	@XmlElement(required = true)
	protected String location;

}
