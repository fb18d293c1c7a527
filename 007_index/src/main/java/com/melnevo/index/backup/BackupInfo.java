package com.melnevo.index.backup;

import java.util.Comparator;

/**
 * A container that contains information about a single backup as used in {@link BackupCleaner} and
 * {@link IBackupTarget}.
 */
public class BackupInfo implements Comparable<BackupInfo> {

	/**
	 * An identifier of a backup. This is specific to the used {@link IBackupTarget}. It could be a filepath, a file, an
	 * archive id, etc. This is used to identify a backup so that it can be deleted by a {@link IBackupTarget}. Because
	 * it is specific to the used {@link IBackupTarget} this is not parsable.
	 */
	private final String backupIdentifier;

	/**
	 * The timestamp in milliseconds since the epoch at which the backup this {@link BackupInfo} represents was last
	 * modified.
	 */
	private final long lastModifiedTimestamp;

	public BackupInfo(String backupIdentifier, long lastModifiedTimestamp) {
		this.backupIdentifier = backupIdentifier;
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}

	public String getBackupIdentifier() {
		return backupIdentifier;
	}

	public long getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}

	@Override
	public int compareTo(BackupInfo backupInfo) {
		// Ties on timestamp are broken by identifier, so max picks a single deterministic backup
		// even when several share a timestamp.
		return Comparator.comparing(BackupInfo::getLastModifiedTimestamp).thenComparing(BackupInfo::getBackupIdentifier)
				.compare(this, backupInfo);
	}
}
