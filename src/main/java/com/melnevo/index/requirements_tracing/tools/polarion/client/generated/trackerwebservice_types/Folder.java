package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A space (folder) of documents in a Polarion project.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Folder", propOrder = { "name", "title" })
public class Folder {

	protected String name;
	protected String title;

	/** Gets the {@code name} property. */
	public String getName() {
		return name;
	}

	/** Gets the {@code title} property. */
	public String getTitle() {
		return title;
	}

}
