package com.melnevo.index.repository.sap.abapsystem;

public enum EUpdateMode {
	/** Used at first/initial export. */
	INITIAL(false),

	/**
	 * Used from the scheduler.
	 * <ul>
	 * <li>Create a diff of the remotely exported repository and the local one</li>
	 * <li>Apply the diff to the local repository</li>
	 * <li>Commit the diff</li>
	 * </ul>
	 */
	INCREMENT(true),

	/**
	 * Used when executing a full export.
	 * <ul>
	 * <li>Delete the local repository</li>
	 * <li>Remove surviving files in index and persistence</li>
	 * <li>Apply the local repository</li>
	 * </ul>
	 */
	FULL(true),

	/** Pull incoming bundle files and commit them to repository without code inspection */
	RECOVERY(false);

	/** True, if code inspector should be enabled for this export mode. */
	public final boolean enableCodeInspector;

	EUpdateMode(boolean enableCodeInspector) {
		this.enableCodeInspector = enableCodeInspector;
	}

	/** Returns if this export mode is an incremental export. */
	public boolean isIncrementalExport() {
		// Only INCREMENT counts as incremental.
		return this == INCREMENT;
	}

	/** Returns if this export mode is a full export. */
	public boolean isFullExport() {
		// Every mode other than INCREMENT counts as full, including INITIAL and RECOVERY.
		return this != INCREMENT;
	}

	/**
	 * Returns the four letter shortcut of the update mode that ends the names of its export Zips, e.g. {@code incr}
	 * for {@link #INCREMENT}.
	 */
	public String getZipFileNameSuffix() {
		return name().substring(0, 4).toLowerCase();
	}
}
