/*
 * Flattens one backup status into the JSON row returned by both summary endpoints: its index key,
 * its start time in epoch milliseconds and its status.
 */
package com.melnevo.service.admin.backup;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.backup.BackupStatusBase;
import com.melnevo.index.backup.EBackupStatus;

public class BackupJobSummary {
    @JsonProperty("key")
    private final String key;

    @JsonProperty("startTimestamp")
    private final long startTimestamp;

    @JsonProperty("status")
    private final EBackupStatus status;

    BackupJobSummary(String key, BackupStatusBase status) {
        this.key = key;
        this.startTimestamp = status.getStartDate().getTime();
        this.status = status.getStatus();
    }

    /**
     * The only getter; the summary base uses it to sort newest first.
     */
    public long getStartTimestamp() {
        return startTimestamp;
    }
}
