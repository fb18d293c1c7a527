package com.melnevo.core.analysis.configuration.model;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Enumerates existing check notes. */
@ExportToTypeScript
public enum ECheckNote {

	// CodeInspector findings check note
	CODE_INSPECTOR_ENABLEMENT,
	// CVA license check note
	CVA_LICENSE,
	// CodePal addon check note
	CODE_PAL_ADDON,
}
