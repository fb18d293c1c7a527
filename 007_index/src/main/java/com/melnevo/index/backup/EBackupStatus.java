/*
 * Lifecycle states of a backup: BackupStatusBase starts at IN_PROGRESS and logs FAILURE messages
 * as errors.
 */
package com.melnevo.index.backup;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The status of a backup.
 */
@ExportToTypeScript
@IndexValueClass
public enum EBackupStatus {
	IN_PROGRESS, SUCCESS, FAILURE
}
