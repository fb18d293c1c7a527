package com.melnevo.index.backup;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.ScheduleOption;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Option storing backup creation properties. */
@ExportToTypeScript
@Option(id = AutoBackupOption.OPTION_ID, name = AutoBackupOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.BACKUP)
@IndexValueClass(containedInBackup = true)
public class AutoBackupOption extends AutoBackupOptionBase {

	private static final long serialVersionUID = 1;

	/** The option ID. */
	public static final String OPTION_ID = "schedule.backup";

	/** The option name. */
	public static final String OPTION_NAME = "Automatic Backup";

	/**
	 * The default comes from the base class, giving backup/melnevo-backup-%t.zip.
	 */
	@JsonProperty(STORAGE_LOCATION_PROPERTY)
	@OptionFieldDescription(name = "Backup File Path", description = STORAGE_LOCATION_DESCRIPTION)
	public String storageLocation = getStorageLocationDefaultValue();

	/** The schedule for the backup creation. */
	@JsonProperty("updateSchedule")
	@OptionFieldDescription(name = "Backup schedule")
	@ScheduleOption(triggerClass = AutoBackupTrigger.class)
	public String updateSchedule = "@daily";

	/**
	 * Number of days in the past for which all backups should be kept. 0 disables
	 * this retention.
	 */
	@JsonProperty("daysToKeepAllBackups")
	@OptionFieldDescription(name = "Preserve all backups for the given number of days in the past. Set to 0 to disable.")
	public int daysToKeepAllBackups = 7;

	/**
	 * Number of weeks in the past for which the last backup of each week should be
	 * kept. 0 disables this retention.
	 */
	@JsonProperty("weeksToKeepWeeklyBackups")
	@OptionFieldDescription(name = "Preserve the last backup of each week within the given number of weeks in the past. A week starts on Sunday. Set to 0 to disable.")
	public int weeksToKeepWeeklyBackups = 4;

	/**
	 * Number of months in the past for which the last backup of each month should
	 * be kept. 0 disables this retention.
	 */
	@JsonProperty("monthsToKeepMonthlyBackups")
	@OptionFieldDescription(name = "Preserve the last backup of each month within the given number of months in the past. Set to 0 to disable.")
	public int monthsToKeepMonthlyBackups = 3;

	/**
	 * @return true if some type of backup cleanup should be done based on these
	 *         options, meaning at least one of the retention options is active.
	 */
	public boolean isBackupCleanupActive() {
		// Cleanup runs if any one retention window is positive; with all three at 0, old backups
		// are kept forever.
		return daysToKeepAllBackups > 0 || weeksToKeepWeeklyBackups > 0 || monthsToKeepMonthlyBackups > 0;
	}

	@Override
	protected String determineDefaultFilenamePrefix() {
		return "melnevo-backup";
	}

	@Override
	protected String getStorageLocation() {
		return storageLocation;
	}

	@Override
	public @Nullable String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		// Negative retention values are rejected first, before any storage access.
		if (daysToKeepAllBackups < 0) {
			return "Days to keep all backups can't be negative.";
		}
		if (weeksToKeepWeeklyBackups < 0) {
			return "Weeks to keep weekly backups can't be negative.";
		}
		if (monthsToKeepMonthlyBackups < 0) {
			return "Months to keep monthly backups can't be negative.";
		}

		// The location must be non-empty and end in .zip regardless of cleanup.
		String backupLocationError = validateStorageLocationIsZipPath(storageLocation);
		if (backupLocationError != null) {
			return backupLocationError;
		}

		// Placeholder rules and target validation apply only when cleanup is active, since cleanup
		// must tell backups apart by their names.
		if (!isBackupCleanupActive()) {
			return null;
		}

		backupLocationError = validateStorageLocationContainsPlaceholders(storageLocation,
				storageInfo.getGlobalStorageSystem(), instanceConfiguration);
		if (backupLocationError != null) {
			return backupLocationError;
		}

		// Cleanup runs as part of the scheduled backup, so a schedule is required.
		if (StringUtils.isEmpty(updateSchedule)) {
			return "Backup schedule must be set if backup folder cleanup is active.";
		}

		return null;
	}

}
