package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A link from a work item to another work item, with the role of the link.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LinkedWorkItem", propOrder = { "role", "workItemURI" })
public class LinkedWorkItem {

	protected EnumOptionId role;
	protected String workItemURI;

	/** Gets the {@code role} property. */
	public EnumOptionId getRole() {
		return role;
	}

	/** Gets the {@code workItemURI} property. */
	public String getWorkItemURI() {
		return workItemURI;
	}

}
