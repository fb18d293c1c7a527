package com.melnevo.index.backup;

import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.option.IOption;

import java.io.Serial;
import java.time.ZonedDateTime;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Options for automatically creating backups of all or a subset of projects and/or global data and store them in a
 * local file or a remote location.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public abstract class AutoBackupOptionBase implements IOption {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Placeholder for inserting the current date and time in the storage location URI. */
	public static final String TIMESTAMP_PLACEHOLDER = "%t";

	/** Placeholder for inserting the hostname of the machine hosting Melnevo in the storage location URI. */
	public static final String HOSTNAME_PLACEHOLDER = "%h";

	/** Placeholder for inserting the port of the server hosting Melnevo in the storage location URI. */
	public static final String PORT_PLACEHOLDER = "%p";

	/** Placeholder for inserting the configured instance name of the Melnevo instance. */
	public static final String INSTANCE_NAME_PLACEHOLDER = "%i";

	/** Placeholder for inserting the configured URL prefix of the Melnevo instance. */
	public static final String URL_PREFIX_PLACEHOLDER = "%u";

	protected static final String STORAGE_LOCATION_PROPERTY = "storageLocation";
	protected static final String STORAGE_LOCATION_DESCRIPTION = "Full path or URL to store the backup ZIP into. '"
			+ "%t' is replaced by the current date/time stamp. '"
			+ "%h' is replaced by the name of the host machine. '"
			+ "%p' is replaced by the configured HTTPS or HTTP port. '"
			+ "%i' is replaced by the instance name defined in the server configuration (melnevo.properties). '"
			+ "%u' is replaced by the configured URL prefix.";

	private static final String DEFAULT_BACKUP_LOCATION = "backup";

	protected String getStorageLocationDefaultValue() {
		// For example, a prefix "all" gives "backup/all-%t.zip", with the timestamp resolved on
		// each run.
		return FileSystemUtils
				.concatenatePaths(DEFAULT_BACKUP_LOCATION,
						determineDefaultFilenamePrefix() + "-" + TIMESTAMP_PLACEHOLDER + ".zip");
	}

	/**
	 * Determines the default filename prefix (without '.zip'). Used by the default storage location property.
	 */
	protected abstract String determineDefaultFilenamePrefix();

	/**
	 * Returns null when the location is acceptable, otherwise a message for the user. The file
	 * name may hold at most one timestamp placeholder.
	 */
	protected @Nullable String validateStorageLocationContainsPlaceholders(String storageLocation,
			GlobalStorageSystem globalStorageSystem, InstanceConfiguration instanceConfiguration) {
		String[] split = FileSystemUtils.getPathSegments(storageLocation);
		for (int i = 0; i < split.length; i++) {
			// Rejects the timestamp placeholder in any directory segment. Only the last segment,
			// the file name, may carry it.
			if (split[i].contains(TIMESTAMP_PLACEHOLDER) && i < split.length - 1) {
				return "Timestamp placeholder of storage location must be within the file name.";
			}
		}

		if (split.length > 0) {
			// Splitting the file name on the placeholder yields one more part than there are
			// occurrences, so more than two parts means it appears twice. For example,
			// "a-%t-%t.zip" splits into three parts. A name without the placeholder yields one
			// part and passes.
			if (StringUtils.splitByWholeSeparator(split[split.length - 1], TIMESTAMP_PLACEHOLDER).length > 2) {
				return "Can't use timestamp placeholder twice in file name.";
			}
		}

		// Expands the placeholders with the current time so the target is validated against a
		// concrete URI. A malformed location therefore fails at the target, not here.
		BackupLocationInfo backupLocationInfo = new BackupLocationInfo(instanceConfiguration, storageLocation,
				ZonedDateTime.now());
		String outputUri = backupLocationInfo.getOutputUri();
		try {
			ExternalAccountIndex externalAccountIndex = globalStorageSystem
					.openGlobalIndex(ExternalAccountIndex.class);
			TemporaryFileIndex fileIndex = globalStorageSystem.openGlobalIndex(TemporaryFileIndex.class);
			IBackupTarget target = BackupTargetFactory.getWriteTarget(outputUri, externalAccountIndex, fileIndex,
					LogManager.getLogger(getClass()));
			return target.validate();
		} catch (StorageException e) {
			return "Validation failed: " + e.getMessage();
		}
	}

	/**
	 * Returns null when the location is valid. Only the ".zip" suffix is checked, and case is
	 * ignored.
	 */
	protected static @Nullable String validateStorageLocationIsZipPath(String storageLocation) {
		if (StringUtils.isEmpty(storageLocation)) {
			return "Storage location for backup ZIP may not be empty!";
		}
		if (!StringUtils.endsWithIgnoreCase(storageLocation, ".zip")) {
			return "Storage location must end with '.zip'!";
		}
		return null;
	}

	protected abstract String getStorageLocation();

}
