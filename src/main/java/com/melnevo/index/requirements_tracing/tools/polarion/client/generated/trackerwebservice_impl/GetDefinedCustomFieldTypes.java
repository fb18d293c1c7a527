package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the {@code getDefinedCustomFieldTypes} operation: its parameters as the children of the
 * {@code getDefinedCustomFieldTypes} element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "projectID", "typeID" })
@XmlRootElement(name = "getDefinedCustomFieldTypes")
public class GetDefinedCustomFieldTypes {

	@XmlElement(required = true)
	protected String projectID;
	@XmlElement(required = true)
	protected String typeID;

}
