package com.melnevo.index.repository.sap.abapsystem.importer;

/**
 * Modes how a repository import can be triggered.
 */
public enum EUpdateMode {

	/**
	 * Used for the initial import during project creation.
	 */
	INITIAL(false),

	/**
	 * Triggered by the repository importer.
	 */
	INCREMENT(true),

	/**
	 * Can be triggered manually by the user via the Melnevo UI.
	 */
	FULL(true),

	/**
	 * Triggered by the user via SE38 when the incremental update failed and a
	 * manual file placement is required.
	 */
	RECOVERY(false);

	/**
	 * If true, Code Inspectors are enabled for this update mode.
	 */
	public final boolean enableCodeInspector;

	private EUpdateMode(boolean enableCodeInspector) {
		this.enableCodeInspector = enableCodeInspector;
	}

	/**
	 * {@link EUpdateMode#INCREMENT} is not a full export, everything else is.
	 */
	public boolean isFullExport() {
		// Only INCREMENT is partial; INITIAL, FULL and RECOVERY all count as full exports.
		return this != INCREMENT;
	}

	/**
	 * Gets the four letter shortcut for the update mode. E.g.
	 * {@link EUpdateMode#INCREMENT} will be mapped to
	 * {@code incr}
	 */
	public String getZipFileNameSuffix() {
		// Every constant name has at least four letters, so the substring cannot fail. For
		// example, RECOVERY gives "reco" and FULL gives "full".
		return name().substring(0, 4).toLowerCase();
	}

}
