package com.melnevo.index.requirements_tracing.tools.polarion.model.polarion;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Enum type for all additional field names displayed on Polarion spec items.
 */
@ExportToTypeScript
public enum EPolarionAdditionalFieldName {

	/**
	 * The readable names are stored as spec item field names, so renaming one changes the stored
	 * keys and breaks matches against "Planned in" in the resolving utils.
	 */
	COMPONENTS("Components"), SEVERITY("Severity"), RESOLUTION("Resolution"), DOCUMENT_ID("Document ID"),
	DOCUMENT_LINK("Document link"), DOCUMENT_TITLE("Document Title"), PLANNED_IN("Planned in");

	private final String readableName;

	EPolarionAdditionalFieldName(String readableName) {
		this.readableName = readableName;
	}

	/**
	 * Gets the name used as the additional field name on spec items.
	 */
	public String getReadableName() {
		return readableName;
	}

}
