package com.melnevo.service.audit;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Tables of the audit report to be exported.
 */
@ExportToTypeScript
public enum EAuditExportTable {
	/**
	 * File size metric table.
	 */
	FILE_SIZE("File Size"),
	/**
	 * Method length metric table.
	 */
	METHOD_LENGTH("Method Length"),
	/**
	 * Nesting depth metric table.
	 */
	NESTING_DEPTH("Nesting Depth"),
	/**
	 * Cloning metric table.
	 */
	CLONING("Cloning"),
	/**
	 * Comment completeness metric table.
	 */
	COMMENT_COMPLETENESS("Comment Completeness");

	/**
	 * The readable name of the table
	 */
	public final String readableName;

	/**
	 * readableName is a fixed English label and does not depend on EAuditExportLanguage.
	 */
	EAuditExportTable(String readableName) {
		this.readableName = readableName;
	}
}
