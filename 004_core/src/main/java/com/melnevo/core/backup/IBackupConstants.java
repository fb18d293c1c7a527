package com.melnevo.core.backup;

/**
 * Contextual constants used during backup / import.
 */
public interface IBackupConstants {

	/** Signals the end of a storage import. */
	String BACKUP_IMPORT_CHANNEL = "backup-import-finished";
}
