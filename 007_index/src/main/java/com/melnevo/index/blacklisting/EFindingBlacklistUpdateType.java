package com.melnevo.index.blacklisting;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Possible types of {@link FindingBlacklistEvent}s. */
@IndexValueClass(containedInBackup = true)
@ExportToTypeScript
public enum EFindingBlacklistUpdateType {
	/** Finding added to blacklist. */
	ADD,

	/** Finding removed from blacklist. */
	REMOVE
}
