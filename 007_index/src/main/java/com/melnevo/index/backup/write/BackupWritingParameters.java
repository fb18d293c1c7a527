/*
 * Bundles the export options with the index layer, lock provider, data directory and instance
 * configuration that a backup writer needs. The trigger builds one per export run and passes its
 * temporary directory as the data directory.
 */
package com.melnevo.index.backup.write;

import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.backup.BackupParametersBase;

import java.io.File;

import org.solmerio.engine.persistence.distribution.ILockProvider;

/**
 * Parameters for {@link BackupWriter}.
 */
public class BackupWritingParameters extends BackupParametersBase {

	/**
	 * Options for the export.
	 */
	private final BackupExportOptions backupExportOptions;

	/**
	 * Constructor.
	 */
	public BackupWritingParameters(BackupExportOptions backupExportOptions, IndexLayer indexLayer,
								   ILockProvider lockProvider, File backupDataDirectory, InstanceConfiguration configuration) {
		// The shared settings are kept by the base class; only the options live here.
		super(indexLayer, lockProvider, backupDataDirectory, configuration);
		this.backupExportOptions = backupExportOptions;
	}

	/**
	 * Gets the {@link BackupExportOptions} for this writing process.
	 */
	public BackupExportOptions getBackupExportOptions() {
		return backupExportOptions;
	}
}
