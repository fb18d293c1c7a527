package com.melnevo.index.backup.write;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Kind of external data an {@link ExternalUploadExportOption} applies to.
 */
@ExportToTypeScript
@IndexValueClass
public enum EExternalDataExportTarget {

	/** External data. */
	EXTERNAL_DATA("External Data"),

	/** Architectures. */
	ARCHITECTURES("Architectures"),

	/** .NET PDBs. */
	DOTNET_PDBS(".NET PDBs"),

	/** All of the above. */
	ALL("External Data, Architectures, .NET PDBs");

	/** The display name. */
	private final String displayName;

	/** Constructor. */
	EExternalDataExportTarget(String displayName) {
		// Display name shown to users; ALL lists the other three kinds.
		this.displayName = displayName;
	}

	/** Returns the display name. */
	public String getDisplayName() {
		return displayName;
	}
}
