package com.melnevo.service.findings;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Operation that can be performed on the blacklist. */
@ExportToTypeScript
public enum EFindingBlacklistOperation {

	/** Adds elements to the blacklist. */
	ADD,

	/** Removes elements from the blacklist. */
	REMOVE;

}
