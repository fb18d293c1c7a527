package com.melnevo.index.blacklisting;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Finding blacklist flag type. */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EFindingBlacklistType {
	/** A false positive. */
	FALSE_POSITIVE("False Positive"),

	/** Toleration. */
	TOLERATION("Toleration");

	private final String readableName;

	/** Constructor. */
	private EFindingBlacklistType(String readableName) {
		this.readableName = readableName;
	}

	/** Returns the name of the finding property which stores the blacklist date. */
	public String getBlacklistDateFindingProperty() {
		// The property names are derived from the readable name, for example "False Positive"
		// gives "False Positive Date". Renaming a constant's readable name changes the stored
		// property keys.
		return readableName + " Date";
	}

	/** Returns the name of the finding property which stores the rationale for the blacklisting. */
	public String getBlacklistRationaleFindingProperty() {
		return readableName + " Rationale";
	}

	/** Gets a cleaned up name of this type. */
	public String getReadableName() {
		return readableName;
	}

	/** Returns the name of the finding property which stores the reporting user for the blacklisting. */
	public String getTolerationUserFindingProperty() {
		return readableName + " Reporter";
	}

}
