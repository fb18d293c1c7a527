package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Reference to an option of a Polarion enumeration (type, status, severity, link role, ...) by its ID.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EnumOptionId", propOrder = { "id" })
public class EnumOptionId {

	protected String id;

	/** Gets the {@code id} property. */
	public String getId() {
		return id;
	}

}
