package com.melnevo.service.admin.backup;

import com.melnevo.index.backup.BackupStatusBase;
import com.melnevo.service.base.ApiBase;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class for services that return summaries of previous backups.
 */
public abstract class BackupSummaryServiceBase<T extends BackupStatusBase> extends ApiBase {
    /**
     * Maximum number of results included in the summary.
     */
    protected static final int MAX_RESULTS = 10;

    /**
     * Returns the summary of the most recent backups.
     *
     * @return 10 most recent backups
     */
    public List<BackupJobSummary> getSummary() throws StorageException {
        // Sorted by start time, newest first, then capped at MAX_RESULTS; entries with equal
        // timestamps may come out in any order.
        return getAllEntries().stream()
                .map(pair -> new BackupJobSummary(pair.getFirst(), pair.getSecond()))
                .sorted(Comparator.comparingLong(BackupJobSummary::getStartTimestamp).reversed())
                .limit(MAX_RESULTS).collect(Collectors.toList());
    }

    /**
     * Returns entries from the respective backup status index
     */
    protected abstract PairList<String, T> getAllEntries() throws StorageException;

}
