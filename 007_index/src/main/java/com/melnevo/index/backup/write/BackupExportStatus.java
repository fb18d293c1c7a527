/*
 * Tracks the progress of one backup export and keeps the BackupExportOptions it was started with,
 * so the status can be stored in the export status index and rebuilt by Jackson. The
 * single-project answer comes straight from those options.
 */
package com.melnevo.index.backup.write;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.backup.BackupStatusBase;

import java.util.Optional;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass
public class BackupExportStatus extends BackupStatusBase {

	/**
	 * Version for serialization.
	 */
	private static final long serialVersionUID = 1L;

	/** The export options */
	@JsonProperty("backupExportOptions")
	private final BackupExportOptions backupExportOptions;

	/** Constructor */
	@JsonCreator
	public BackupExportStatus(@JsonProperty("backupExportOptions") BackupExportOptions backupExportOptions) {
		// Every new status starts with this waiting message until the trigger records a result.
		super("Waiting for backup export to start...");
		this.backupExportOptions = backupExportOptions;
	}

	/**
	 * Gets the {@link BackupExportOptions} that were used to create this {@link BackupExportStatus}.
	 */
	public BackupExportOptions getBackupExportOptions() {
		return backupExportOptions;
	}

	@Override
	public Optional<PublicProjectId> getSingleProjectId() {
		// Empty unless global data is off, all-projects is off, and exactly one project was added.
		return backupExportOptions.getSingleProjectId();
	}
}
