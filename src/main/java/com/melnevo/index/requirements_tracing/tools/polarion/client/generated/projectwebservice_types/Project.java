package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A Polarion project as the project service returns it; {@code unresolvable} is set when the project does not exist
 * or cannot be read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Project")
public class Project {

	@XmlAttribute(name = "unresolvable")
	protected Boolean unresolvable;

	/** Gets the {@code unresolvable} property. */
	public Boolean isUnresolvable() {
		return unresolvable;
	}

}
