package com.melnevo.index.backup;

/**
 * Melnevo introduced breaking changes to the backup zip file format from time to time. This enum lists all backup zip
 * file versions that ever existed with the most recent at the end. This is used to automatically migrate old backup zip
 * files to the current version while restoring them.
 */
public enum EBackupZipFileVersion {

	/**
	 * Constants must stay in order with the newest last, because CURRENT_VERSION is the last
	 * value.
	 */
	FILE_VERSION_V1, FILE_VERSION_V2 {
		@Override
		public String migrate(String path) {
			// Only the two renamed external findings files change; every other path is returned
			// unchanged.
			return switch (path) {
				case "custom-external-findings/finding-descriptions.json" ->
						"custom-external-findings/custom-finding-descriptions.json";
				case "custom-external-findings/groups.json" ->
						"custom-external-findings/custom-finding-groups.json";
				default -> path;
			};
		}
	}, FILE_VERSION_V3;

	/**
	 * This contains the most recent version of the backup zip file.
	 */
	public static final EBackupZipFileVersion CURRENT_VERSION = values()[values().length - 1];

	/**
	 * Migrates the member path of a backup zip file from the zip file version before this enum value to the current
	 * format.
	 */
	@SuppressWarnings("unused")
	public String migrate(String path) {
		// By default, no change is needed.
		return path;
	}
}
