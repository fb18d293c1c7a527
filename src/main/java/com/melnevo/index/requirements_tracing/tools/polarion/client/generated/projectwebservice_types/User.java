package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A Polarion user as the project and tracker services send it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "User", propOrder = { "id" })
public class User {

	protected String id;

	/** Gets the {@code id} property. */
	public String getId() {
		return id;
	}

}
