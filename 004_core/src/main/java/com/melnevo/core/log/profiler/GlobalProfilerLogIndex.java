package com.melnevo.core.log.profiler;

import com.melnevo.core.log.LogIndexBase;

import java.util.Collection;
import java.util.Stack;
import java.util.UUID;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Index for the logs produced by the coverage profiling. All logs are attached
 * to a profiler uuid.
 */
@Index(name = GlobalProfilerLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class GlobalProfilerLogIndex extends LogIndexBase<ShortProfilerLog, DetailedProfilerLog>
		implements IGlobalIndex {

	/** Name of this index */
	static final String INDEX_NAME = "coverage-profiler-log-index";
	/** number of logs to keep per coverage question */
	private static final int LOGS_TO_KEEP_PER_RUN = 200;

	/** the stack containing the profiler ids to allow nested profiling */
	private final Stack<UUID> profilerIdStack;

	/**
	 * Constructor
	 */
	public GlobalProfilerLogIndex(IStore store) {
		// Each profiler gets its own partition of the store. The wrapper is created here so that
		// pushProfilerId can cast getWrappedStore to DelegatingPartitionStore.
		super(new DelegatingPartitionStore(store));
		this.profilerIdStack = new Stack<>();
	}

	/**
	 * Sets the current profiler for which logs are recorded. Clears any previous
	 * profiler stack and pushes the new profiler id.
	 */
	public void setProfiler(UUID profilerId) {
		// The stack is cleared first, so any nested ids left over from earlier calls no longer
		// count.
		profilerIdStack.clear();
		pushProfilerId(profilerId);
	}

	/** Sets this profiler as the active one */
	private void pushProfilerId(UUID profilerId) {
		// safe cast as we created the store in the constructor
		((DelegatingPartitionStore) this.store.getWrappedStore()).setPartition(profilerId.toString());
		profilerIdStack.push(profilerId);
	}

	/** Restores the previously used profiler (if present) */
	private void popProfilerId() {
		// When the stack becomes empty, the partition stays at the popped profiler instead of
		// being reset.
		profilerIdStack.pop();
		if (!profilerIdStack.isEmpty()) {
			// safe cast as we created the store in the constructor
			((DelegatingPartitionStore) this.store.getWrappedStore()).setPartition(profilerIdStack.peek().toString());
		}
	}

	/**
	 * Purges a certain number of old logs for the given profilers. The cutLogsFor
	 * profilers should only have as many logs as specified by numOfLogEntriesToKeep
	 * left, while all logs for the profilers in purgeCompletelyFor should be
	 * deleted.
	 * 
	 * @param cutLogsFor        a collection of uuids for which only a certain
	 *                          number of the most recents logs should be kept
	 * @param purgeCompletelyFor a collection of uuids for which the whole log
	 *                          should be removed
	 */
	@VisibleForTesting
	public void purgeOldLogs(Collection<UUID> cutLogsFor, Collection<UUID> purgeCompletelyFor,
			int numOfLogEntriesToKeep) throws StorageException {

		// Removing these logs completely is the same as purging with a retention of 0.
		for (UUID profilerId : purgeCompletelyFor) {
			purgeProfilersLogs(profilerId, 0);
		}

		for (UUID profilerId : cutLogsFor) {
			purgeProfilersLogs(profilerId, numOfLogEntriesToKeep);
		}
	}

	/** Convenience method to keep default number of logs for a particular run */
	public void purgeOldLogs(Collection<UUID> cutLogsFor, Collection<UUID> purgeCompletelyFor)
			throws StorageException {
		purgeOldLogs(cutLogsFor, purgeCompletelyFor, LOGS_TO_KEEP_PER_RUN);
	}

	/**
	 * Helper method to purge logs for a particular profiler up to a certain
	 * retention size
	 */
	private void purgeProfilersLogs(UUID profilerId, int retain) throws StorageException {
		// The profiler's partition is selected before purge runs. The finally block switches back
		// to the previous profiler even if the purge fails, so later writes go to the right
		// partition.
		pushProfilerId(profilerId);
		try {
			purge(retain);
		} finally {
			popProfilerId();
		}
	}
}
