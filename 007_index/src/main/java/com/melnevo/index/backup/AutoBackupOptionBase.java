package com.melnevo.index.backup;

import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.option.IOption;

import java.time.ZonedDateTime;

import org.apache.logging.log4j.LogManager;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Base class for option storing backup creation properties.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public abstract class AutoBackupOptionBase implements IOption {

	private static final long serialVersionUID = 1L;
	/** A placeholder in the path that will be replaced with the current date. */
	public static final String TIMESTAMP_PLACEHOLDER = "%t";

	/** A placeholder in the path that will be replaced with the host name. */
	public static final String HOSTNAME_PLACEHOLDER = "%h";

	/**
	 * A placeholder in the path that will be replaced with the application's port.
	 */
	public static final String PORT_PLACEHOLDER = "%p";

	/**
	 * A placeholder in the path that will be replaced with the instance name
	 */
	public static final String INSTANCE_NAME_PLACEHOLDER = "%i";

	/**
	 * A placeholder in the path that will be replaced with the application's URL
	 * prefix.
	 */
	public static final String URL_PREFIX_PLACEHOLDER = "%u";

	/** The property name for the storage location in the serialized JSON. */
	protected static final String STORAGE_LOCATION_PROPERTY = "storageLocation";

	/** Description used for the storage location in different backup options. */
	protected static final String STORAGE_LOCATION_DESCRIPTION = "Full path or URL to store the backup ZIP into. '" + TIMESTAMP_PLACEHOLDER
			+ "' is replaced by the current date/time stamp. '" + HOSTNAME_PLACEHOLDER
			+ "' is replaced by the name of the host machine. '" + PORT_PLACEHOLDER
			+ "' is replaced by the configured HTTPS or HTTP port. '" + INSTANCE_NAME_PLACEHOLDER
			+ "' is replaced by the instance name defined in the server configuration (melnevo.properties). '" +
			URL_PREFIX_PLACEHOLDER + "' is replaced by the configured URL prefix.";

	/** The default backup directory. */
	private static final String DEFAULT_BACKUP_LOCATION = "backup";

	/**
	 * Generates a default string for the storage location.
	 */
	protected String getStorageLocationDefaultValue() {
		// Yields backup/<prefix>-%t.zip, placing the timestamp in the file name as validation
		// requires.
		return FileSystemUtils.concatenatePaths(DEFAULT_BACKUP_LOCATION,
				determineDefaultFilenamePrefix() + "-" + TIMESTAMP_PLACEHOLDER + ".zip");
	}

	/** Determines the default filename prefix for the storage location. */
	protected abstract String determineDefaultFilenamePrefix();

	/** Validates the storage location contains the correct placeholders. */
	protected @Nullable String validateStorageLocationContainsPlaceholders(String storageLocation,
			GlobalStorageSystem globalStorageSystem, InstanceConfiguration instanceConfiguration) {
		// The timestamp placeholder may appear only in the last path segment, so each run produces
		// a distinct file in one folder.
		String[] split = FileSystemUtils.getPathSegments(storageLocation);
		for (int i = 0; i < split.length; i++) {
			if (split[i].contains(TIMESTAMP_PLACEHOLDER)) {
				if (i < split.length - 1) {
					return "Timestamp placeholder of storage location must be within the file name.";
				}
			}
		}
		if (split.length > 0) {
			// Splitting "a%tb%t.zip" on %t gives three parts, so more than two parts means the
			// placeholder is used twice.
			if (split[split.length - 1].split(TIMESTAMP_PLACEHOLDER).length > 2) {
				return "Can't use timestamp placeholder twice in file name.";
			}
		}

		// The location is resolved with the current time to build a concrete target URI for
		// validation.
		BackupLocationInfo backupLocation = new BackupLocationInfo(instanceConfiguration, storageLocation,
				ZonedDateTime.now());
		String outputUri = backupLocation.getOutputUri();
		try {
			ExternalCredentialsIndex externalCredentialsIndex = globalStorageSystem
					.openGlobalIndex(ExternalCredentialsIndex.class);
			TemporaryFileIndex fileIndex = globalStorageSystem.openGlobalIndex(TemporaryFileIndex.class);

			IBackupTarget target = BackupTargetFactory.getWriteTarget(outputUri, externalCredentialsIndex, fileIndex,
					LogManager.getLogger(this.getClass()));
			return target.validate();
		} catch (StorageException e) {
			return "Validation failed: " + e.getMessage();
		}
	}

	/** Verifies the storage location is not empty and ends with .zip */
	protected static @Nullable String validateStorageLocationIsZipPath(String storageLocation) {
		// An empty location fails here, before the extension check.
		if (StringUtils.isEmpty(storageLocation)) {
			return "Storage location for backup ZIP may not be empty!";
		}
		if (!StringUtils.endsWithIgnoreCase(storageLocation, ".zip")) {
			return "Storage location must end with '.zip'!";
		}

		return null;
	}

	/**
	 * Returns the storage location string for the backup.
	 */
	protected abstract String getStorageLocation();

}
