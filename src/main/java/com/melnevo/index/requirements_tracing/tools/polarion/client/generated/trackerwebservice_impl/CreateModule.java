/*
 * Carries the seven arguments of a createModule call; propOrder fixes the child order from
 * projectId to homePageContent, and JAXB reads the protected fields directly.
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
 * Request wrapper of the {@code createModule} operation: its parameters as the children of the {@code createModule}
 * element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "projectId", "location", "moduleName", "allowedWITypes", "structureLinkRole",
		"parentToChild", "homePageContent" })
@XmlRootElement(name = "createModule")
public class CreateModule {

	@XmlElement(required = true)
	protected String projectId;
	@XmlElement(required = true)
	protected String location;
	@XmlElement(required = true)
	protected String moduleName;
	// Each EnumOptionId entry marshals as a separate allowedWITypes element in list order; a null
	// or empty list writes none.
	@XmlElement(required = true)
	protected List<EnumOptionId> allowedWITypes;
	// Nested EnumOptionId element built from that type's own bindings.
	@XmlElement(required = true)
	protected EnumOptionId structureLinkRole;
	// Primitive and not marked required, yet it cannot be null, so it is written on every marshal
	// and is false unless set.
	protected boolean parentToChild;
	@XmlElement(required = true)
	protected String homePageContent;

}
