package com.melnevo.core.runtime.impl.progress;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.scheduling.ExternalTriggerSchedulingInfo;
import com.melnevo.core.runtime.impl.scheduling.ScheduledJob;
import com.melnevo.core.utils.XXHashUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.SimpleCrudIndex.ESingletonKey;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.collections.DurableCollectionIndex;
import org.solmerio.engine.persistence.index.collections.DurableCounterSet;
import org.solmerio.engine.persistence.index.collections.DurableDistributedList;
import org.solmerio.engine.persistence.index.collections.DurableSet;
import org.solmerio.engine.persistence.rollback.IBranchTimestampRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Index used for scheduling and job runner State (thus it does not need to be temporal nor synced by commits)
 */
public abstract sealed class AnalysisProgressIndexBase extends IndexBase implements IBranchTimestampRollbackableIndex
		permits GlobalAnalysisProgressIndex, ProjectAnalysisProgressIndex {

	/**
	 * Prefix for all durable sets that store pre-announced commits. The prefix is followed by the trigger name.
	 */
	private static final String PRE_ANNOUNCEMENTS_KEY_PREFIX = "pre-announcements-";

	/** Delegate durable collection for commit descriptors. */
	private final DurableCollectionIndex<CommitDescriptor> commitDescriptorDurableCollectionDelegate;

	/** Delegate durable collection for scheduled jobs. */
	private final DurableCollectionIndex<ScheduledJob> scheduledJobDurableCollectionDelegate;

	/** Delegate durable collection for job descriptors. */
	private final DurableCollectionIndex<JobDescriptor> jobDescriptorDurableCollectionDelegate;

	/** Delegate durable collection for strings. */
	private final DurableCollectionIndex<String> stringDurableCollectionDelegate;

	/** Delegate durable collection for external trigger scheduling info. */
	private final DurableCollectionIndex<ExternalTriggerSchedulingInfo> externalTriggerSchedulingInfoDurableCollectionDelegate;

	/** SimpleCrudIndex to store overall analysis progress */
	private final SimpleCrudIndex<ESingletonKey, ArrayList<RevisionAnalysisProgress>> analysisProgressIndex;

	/** SimpleCrudIndex to store the current overall state */
	private final SimpleCrudIndex<ESingletonKey, EAnalysisState> analysisStateIndex;

	/** ValueIndex to store the write targets for each branch */
	private final ValueIndex<BranchAnalysisStateBase<?>> branchAnalysisStateIndex;

	/** Index for storing the etags needed for the analysis state api */
	private final SimpleCrudIndex<EETagKey, String> analysisEtagIndex;

	/** Index for storing that the migration for pre-announce connector ID fields was done. */
	private final SimpleCrudIndex<ESingletonKey, Boolean> preAnnouncementConnectorIdMigrationIndex;

	/**
	 * Keys of the etag partition. They are serialized by ordinal, so reordering or inserting
	 * constants changes which stored entry each key reads.
	 */
	@IndexValueClass
	private enum EETagKey {
		STATE, SALT
	}

	/**
	 * Creates the index on top of the given store.
	 */
	protected AnalysisProgressIndexBase(IStore store) {
		// Every delegate below lives in its own named partition of the same store. Renaming a
		// partition orphans the data already stored under the old name.
		super(store);

		commitDescriptorDurableCollectionDelegate = new DurableCollectionIndex<>(
				new DelegatingPartitionStore(store, "durable-commit-descriptor"));
		scheduledJobDurableCollectionDelegate = new DurableCollectionIndex<>(
				new DelegatingPartitionStore(store, "durable-scheduled-jobs"));
		jobDescriptorDurableCollectionDelegate = new DurableCollectionIndex<>(
				new DelegatingPartitionStore(store, "durable-job-descriptors"));
		stringDurableCollectionDelegate = new DurableCollectionIndex<>(
				new DelegatingPartitionStore(store, "durable-string"));
		externalTriggerSchedulingInfoDurableCollectionDelegate = new DurableCollectionIndex<>(
				new DelegatingPartitionStore(store, "durable-external-trigger-scheduling-info"));

		analysisProgressIndex = SimpleCrudIndex.forSingleKey(
				new DelegatingPartitionStore(store, "analysis-progress"),
				ISerializer.forSerializable()
		);
		// The state is serialized by enum ordinal, so the order of EAnalysisState constants must
		// stay stable for stored values to read back correctly.
		analysisStateIndex = SimpleCrudIndex.forSingleKey(
				new DelegatingPartitionStore(store, "analysis-state"),
				ISerializer.forEnumOrdinal(EAnalysisState.class)
		);
		branchAnalysisStateIndex = ValueIndex.forSerializable(new DelegatingPartitionStore(store, "branch-analysis-state"));
		analysisEtagIndex = new SimpleCrudIndex<>(
				new DelegatingPartitionStore(store, "analysis-etag"),
				ISerializer.forEnumOrdinal(EETagKey.class),
				ISerializer.forString()
		);
		preAnnouncementConnectorIdMigrationIndex = SimpleCrudIndex.forSingleKey(
				new DelegatingPartitionStore(store, "pre-announcement-connector-id-migration"),
				ISerializer.forSerializable()
		);
	}

	/**
	 * The maintenance project uses the single global index; every other project gets its own
	 * non-historized project index.
	 */
	public static AnalysisProgressIndexBase open(IndexLayer indexLayer,
			IProjectId projectId) throws StorageException {

		if (SchedulingConstants.isMaintenance(projectId)) {
			return indexLayer.openGlobalIndex(GlobalAnalysisProgressIndex.class);
		} else {
			return indexLayer.openNonHistorizedProjectIndex(ProjectAnalysisProgressIndex.class, projectId);
		}
	}

	/** Returns the RevisionAnalysisProgress List */
	public List<RevisionAnalysisProgress> getProgress() throws StorageException {
		// Absence of stored progress reads as an empty list.
		return CollectionUtils.emptyIfNull(analysisProgressIndex.get(ESingletonKey.INSTANCE).orElse(null));
	}

	/** Sets the RevisionAnalysisProgress List */
	public void setProgress(List<RevisionAnalysisProgress> progress, String newestLogEntryRepresentation)
			throws StorageException {
		// Copies into an ArrayList because the stored value type is ArrayList. The etag is
		// recomputed on every write, so a change in progress or in the newest log entry gives a
		// new etag.
		analysisProgressIndex.put(ESingletonKey.INSTANCE, new ArrayList<>(progress));
		analysisEtagIndex.put(EETagKey.STATE, computeEtag(progress, newestLogEntryRepresentation));
	}

	/**
	 * Computes the etag of the current state. This is a salted hash of the current progress and the newest processed
	 * log entry.
	 *
	 * @param newestLogEntryRepresentation a representation of the newest processed log entry.
	 */
	private String computeEtag(List<RevisionAnalysisProgress> progress, String newestLogEntryRepresentation)
			throws StorageException {
		// Input order is log entry, then salt, then commit and work done per progress entry. The
		// same progress and log entry give the same etag until the salt changes.
		StringBuilder builder = new StringBuilder(newestLogEntryRepresentation);
		builder.append(getETagSalt());
		for (RevisionAnalysisProgress analysisProgress : progress) {
			builder.append(analysisProgress.commit().toString()).append(analysisProgress.workDone());
		}
		// The 64-bit hash is rendered as unsigned hex without padding, so the etag length can
		// vary.
		return Long.toHexString(XXHashUtils.xxhash64(builder.toString()));
	}

	/** Returns the eTag salt to be used when computing etags. */
	private String getETagSalt() throws StorageException {
		Optional<String> salt = analysisEtagIndex.get(EETagKey.SALT);
		// The salt is created lazily on first use and persisted, so later etags reuse it.
		if (salt.isEmpty()) {
			return updateETagSalt();
		}
		return salt.get();
	}

	/**
	 * Updates the etag salt with a new random value of 20 characters.
	 */
	private String updateETagSalt() throws StorageException {
		// A fresh random salt changes every etag computed afterwards, even for unchanged progress.
		String salt = StringUtils.randomString(20);
		analysisEtagIndex.put(EETagKey.SALT, salt);
		return salt;
	}

	/** Retrieves the analysis state. */
	public EAnalysisState getAnalysisState() throws StorageException {
		// With no stored state the index reports INITIAL_ANALYSIS.
		return analysisStateIndex.get(ESingletonKey.INSTANCE).orElse(EAnalysisState.INITIAL_ANALYSIS);
	}

	/**
	 * Retrieves the analysis state etag. Returns {@code ""} when no etag has been persisted yet.
	 */
	public String getAnalysisStateEtag() throws StorageException {
		return analysisEtagIndex.get(EETagKey.STATE).orElse("");
	}

	/** Stores the analysis state. */
	public void setAnalysisState(EAnalysisState state) throws StorageException {
		analysisStateIndex.put(ESingletonKey.INSTANCE, state);
	}

	/**
	 * Stores the analysis state of a branch.
	 *
	 * @param branchName
	 *            Branch that is analyzed.
	 * @param state
	 *            The analysis state of the branch.
	 */
	public void storeBranchAnalysisState(String branchName, BranchAnalysisStateBase<?> state) throws StorageException {
		branchAnalysisStateIndex.setValue(branchName, state);
	}

	/** Loads the analysis states of all branches. */
	public Map<String, BranchAnalysisStateBase<?>> loadAllBranchAnalysisStates() throws StorageException {
		// Returns every branch entry at once, keyed by branch name.
		return branchAnalysisStateIndex.getAllEntries().toMap();
	}

	/** Creates or opens a durable set for pre-announcements of the given external trigger. */
	public DurableSet<CommitDescriptor> createDurablePreAnnouncementSet(String triggerName) throws StorageException {
		// The set name combines the prefix and the trigger name, which lets loadPreAnnouncements
		// find all such sets by prefix and recover the trigger name.
		return commitDescriptorDurableCollectionDelegate.createLocalDurableSet(PRE_ANNOUNCEMENTS_KEY_PREFIX + triggerName);
	}

	/** Creates or opens a durable set storing the open cost ignored commits. */
	/* package */ DurableSet<CommitDescriptor> createOpenCostIgnoredCommitsSet() throws StorageException {
		return commitDescriptorDurableCollectionDelegate.createLocalDurableSet("openCostIgnoredCommits");
	}

	/** Creates or opens a durable set for storing work that is done. */
	/* package */ DurableCounterSet<CommitDescriptor> createWorkDoneSet() throws StorageException {
		return commitDescriptorDurableCollectionDelegate.createLocalDurableCounterSet("workDone");
	}

	/** Creates or opens a durable set for storing work that is open. */
	/* package */ DurableCounterSet<CommitDescriptor> createWorkOpenSet() throws StorageException {
		return commitDescriptorDurableCollectionDelegate.createLocalDurableCounterSet("workOpen");
	}

	/** Creates or opens a durable set for storing all assigned jobs. */
	public DurableSet<ScheduledJob> createAssignedJobsSet() throws StorageException {
		return scheduledJobDurableCollectionDelegate.createLocalDurableSet("assignedJobs");
	}

	/** Creates or opens a durable set for storing all queued jobs. */
	public DurableSet<ScheduledJob> createJobQueueSet() throws StorageException {
		return scheduledJobDurableCollectionDelegate.createLocalDurableSet("jobQueue");
	}

	/** Creates or opens a durable set for storing the names of all exhausted triggers. */
	public DurableSet<String> createExhaustedTriggersSet() throws StorageException {
		// The partition key differs from the method name. Keep "nonScheduledTriggers" so existing
		// data is still found.
		return stringDurableCollectionDelegate.createLocalDurableSet("nonScheduledTriggers");
	}

	/** Creates or opens a durable list for storing all external triggers. */
	public DurableDistributedList<ExternalTriggerSchedulingInfo> createExternallyScheduledTriggersList(
			InternalProjectId projectId, IMessageBroker messageBroker) {
		return externalTriggerSchedulingInfoDurableCollectionDelegate.createDistributedDurableList(
				"externallyScheduledTriggers", projectId, messageBroker);
	}

	/** Creates or opens a durable list for storing all externally scheduled jobs. */
	public DurableDistributedList<JobDescriptor> createExternallyScheduledJobsList(
			InternalProjectId projectId, IMessageBroker messageBroker) {
		return jobDescriptorDurableCollectionDelegate.createDistributedDurableList(
				"externallyScheduledJobs", projectId, messageBroker);
	}

	/** Creates or opens a durable set for storing execution count for each periodic workflow. */
	public DurableCounterSet<String> createPeriodicExecutionCountsSet() throws StorageException {
		return stringDurableCollectionDelegate.createLocalDurableCounterSet("periodicExecutionCounts");
	}

	/** Loads all pre-announcement sets, keyed by trigger name. */
	public Map<String, DurableSet<CommitDescriptor>> loadPreAnnouncements() throws StorageException {
		// Only sets whose name starts with the pre-announcement prefix are returned, keyed by full
		// name. The prefix is stripped below so the keys become trigger names.
		Map<String, DurableSet<CommitDescriptor>> preAnnouncements = commitDescriptorDurableCollectionDelegate.getCreatedLocalDurableSets(
				PRE_ANNOUNCEMENTS_KEY_PREFIX);
		return CollectionUtils.map(preAnnouncements, key -> StringUtils.stripPrefix(key, PRE_ANNOUNCEMENTS_KEY_PREFIX), Function.identity());
	}

	/**
	 * Returns whether the migration for pre-announce connector ID fields has been performed on this index. Defaults to
	 * {@code false} if the flag was never set.
	 */
	public boolean wasPreAnnouncementConnectorIdMigrationDone() throws StorageException {
		// A missing flag counts as not migrated.
		return preAnnouncementConnectorIdMigrationIndex.get(ESingletonKey.INSTANCE).orElse(false);
	}

	/** Marks the pre-announce connector ID migration as done. */
	public void markPreAnnouncementConnectorIdMigrationDone() throws StorageException {
		preAnnouncementConnectorIdMigrationIndex.put(ESingletonKey.INSTANCE, true);
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		// A timestamp of 0 for any branch means it was rolled back entirely. That outweighs
		// partial rollbacks of other branches in the same map.
		if (timestampByBranch.containsValue(0L)) {
			// A branch was rolled back completely, so the analysis state is re-initialized.
			setAnalysisState(EAnalysisState.INITIAL_ANALYSIS);
		} else {
			// Something was rolled back, so the analysis should catch up.
			setAnalysisState(EAnalysisState.getAnalysisStateAfterRollback(getAnalysisState()));
		}
		// A new salt changes the etag of any progress written after the rollback, even if that
		// progress matches what was seen before.
		updateETagSalt();
	}

}
