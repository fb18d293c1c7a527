/*
 * Commit filter categories exported to TypeScript, each carrying a human-readable label.
 */
package com.melnevo.service.commits;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
public enum ECommitAttribute {
	IS_ANY_COMMIT("All"), HAS_FINDINGS_CHURN("with findings churn"), HAS_ALERTS("with alerts");

	public final String readableName;

	ECommitAttribute(String readableName) {
		this.readableName = readableName;
	}

}
