package com.melnevo.index.backup.instance;

import java.io.IOException;

/** Exception thrown when a backup import from a remote instance is canceled. */
public class BackupImportCanceledException extends IOException {

	/**
	 * Extends IOException so it can pass through the IO-based download and wait paths and be
	 * caught separately from other IO failures.
	 */
	private static final long serialVersionUID = 1L;

	public BackupImportCanceledException() {
		super("Backup import was canceled.");
	}
}
