/*
 * Server option for scheduled storage snapshot backups, holding the target location, the schedule
 * and how many backups to keep, each under a JSON name. Validation checks the keep count first.
 * When it is 0 there is no cleanup, so null is returned and neither the schedule nor the location
 * is checked. When it is positive, a schedule must be set, and the location must pass the base
 * class's zip-path check and placeholder check, in that order. The first error found is returned.
 * The two overrides give the base class the location and the default filename prefix.
 */
package com.melnevo.index.backup.snapshot;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.ScheduleOption;
import com.melnevo.index.backup.AutoBackupOptionBase;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Configuration for automated storage system snapshot backups.
 */
@ExportToTypeScript
@Option(id = AutoStorageSnapshotOption.OPTION_ID, name = AutoStorageSnapshotOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.BACKUP)
@IndexValueClass(containedInBackup = true)
public class AutoStorageSnapshotOption extends AutoBackupOptionBase {

	private static final long serialVersionUID = 1L;

	/** The option's id. */
	public static final String OPTION_ID = "schedule.snapshot-backup";

	public static final String OPTION_NAME = "Automatic Storage System Snapshots";

	/**
	 * The default location comes from the base class when the option is created.
	 */
	@JsonProperty("storageLocation")
	@OptionFieldDescription(name = "Backup File Path", description = "Full path or URL to store the backup ZIP into. '%t' "
			+ "is replaced by the current date/time stamp. '%h' is replaced by the name of the host machine. '%p' is "
			+ "replaced by the configured HTTPS or HTTP port. '%i' is replaced by the instance name defined in the "
			+ "server configuration (melnevo.properties). '%u' is replaced by the configured URL prefix.")
	public String storageLocation = getStorageLocationDefaultValue();

	/** Schedule for automatic backup. */
	@JsonProperty("updateSchedule")
	@OptionFieldDescription(name = "Snapshot schedule")
	@ScheduleOption(triggerClass = AutoStorageSnapshotTrigger.class)
	public String updateSchedule = "";

	/** Number of most recent backups to keep. */
	@JsonProperty("backupsToKeep")
	@OptionFieldDescription(name = "Number of backups to keep. If this is 0, no automatic backup deletion takes place.")
	public int backupsToKeep = 0;

	/**
	 * Returns an error message or null. A negative count fails before anything else is looked at.
	 */
	@Override
	public /* @Nullable */ String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		if (backupsToKeep < 0) {
			return "Number of backups to keep can't be negative.";
		}
		// A count of 0 turns cleanup off, so even an empty schedule passes.
		if (backupsToKeep == 0) {
			return null;
		}
		if (StringUtils.isEmpty(updateSchedule)) {
			return "Backup schedule must be set if backup folder cleanup is active.";
		}

		// The placeholder check only runs once the location is a zip path.
		String backupPathError = validateStorageLocationIsZipPath(storageLocation);
		if (backupPathError != null) {
			return backupPathError;
		}

		// The placeholders are checked against the global storage system and the instance
		// configuration.
		return validateStorageLocationContainsPlaceholders(storageLocation, storageInfo.getGlobalStorageSystem(),
				instanceConfiguration);
	}

	@Override
	protected String determineDefaultFilenamePrefix() {
		// Used by the base class when it needs a default filename prefix.
		return "melnevo-storage-snapshot";
	}

	@Override
	protected String getStorageLocation() {
		return storageLocation;
	}
}
