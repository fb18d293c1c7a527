/*
 * Describes a reuseModule call: the source URI, the target project, location and name, a link
 * role, and three lists of field names. JAXB writes all eight children in the order propOrder
 * gives and rejects the class if a mapped field is missing from that list.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.EnumOptionId;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;

/**
 * Request wrapper of the {@code reuseModule} operation: its parameters as the children of the {@code reuseModule}
 * element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "sourceURI", "targetProjectId", "targetLocation", "targetName", "linkRole",
		"fields", "exceptFields", "derivedFields" })
@XmlRootElement(name = "reuseModule")
public class ReuseModule {

	@XmlElement(required = true)
	protected String sourceURI;
	@XmlElement(required = true)
	protected String targetProjectId;
	@XmlElement(required = true)
	protected String targetLocation;
	@XmlElement(required = true)
	protected String targetName;
	// Nested as an EnumOptionId, so only the option ID is sent.
	@XmlElement(required = true)
	protected EnumOptionId linkRole;
	// Each of the three name lists is written as repeated elements named after its field. An empty
	// or null list sends no element at all, even though the field is marked required.
	@XmlElement(required = true)
	protected List<String> fields;
	@XmlElement(required = true)
	protected List<String> exceptFields;
	@XmlElement(required = true)
	protected List<String> derivedFields;

}
