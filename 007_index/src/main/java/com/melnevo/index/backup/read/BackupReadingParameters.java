/*
 * Bundles the import options with the shared backup parameters (index layer, lock provider,
 * temporary directory, instance configuration) handed to BackupReader.importBackupData.
 */
package com.melnevo.index.backup.read;

import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.backup.BackupParametersBase;

import java.io.File;

import org.solmerio.engine.persistence.distribution.ILockProvider;

/**
 * Stores the parameters for a backup import.
 */
public class BackupReadingParameters extends BackupParametersBase {

	/**
	 * Holds the same options instance that was passed in. It is set once and never reassigned.
	 */
	private final BackupImportOptions backupImportOptions;

	/** Constructor. */
	public BackupReadingParameters(BackupImportOptions backupImportOptions, IndexLayer indexLayer,
			File tempDataStorageDirectory, ILockProvider lockProvider, InstanceConfiguration instanceConfiguration) {
		super(indexLayer, lockProvider, tempDataStorageDirectory, instanceConfiguration);

		this.backupImportOptions = backupImportOptions;
	}

	/** @see #backupImportOptions */
	public BackupImportOptions getBackupImportOptions() {
		return backupImportOptions;
	}

}
