/*
 * Names one external link to remove by the work item it starts from, the target's URI and the link
 * role. JAXB writes these three as children in propOrder sequence, with role nested as an
 * EnumOptionId holding only its id.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.EnumOptionId;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Request wrapper of the {@code removeExternallyLinkedItem} operation: its parameters as the children of the
 * {@code removeExternallyLinkedItem} element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "workitemURI", "linkedExternalWorkitemURI", "role" })
@XmlRootElement(name = "removeExternallyLinkedItem")
public class RemoveExternallyLinkedItem {

	@XmlElement(required = true)
	protected String workitemURI;
	@XmlElement(required = true)
	protected String linkedExternalWorkitemURI;
	// Serialized as an element containing an id child, so the role is passed by option ID.
	@XmlElement(required = true)
	protected EnumOptionId role;

}
