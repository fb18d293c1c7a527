package com.melnevo.core.log.parse;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** The origin of which the parse log is collected. */
@ExportToTypeScript
@IndexValueClass
public enum EParseLogOrigin {

	/** The log is collected during Melnevo's scan. */
	SCANNER,

	/** The log is collected during Melnevo's parse detail calculation. */
	PARSER,

	/** The log is collected during the clang-tidy task. */
	CLANG_TIDY,

	/** The log is collected during the cppcheck task. */
	CPPCHECK,

	/** The log is collected during Melnevo's PowerShell Script Analyzer task. */
	POWERSHELL_SCRIPT_ANALYZER,

	/** The log is collected during Melnevo's preprocessing. */
	PREPROCESSOR,

	/** The log is collected during Melnevo's Kube Score task */
	KUBE_SCORE;
}
