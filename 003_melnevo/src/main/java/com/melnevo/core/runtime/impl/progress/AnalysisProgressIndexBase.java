package com.melnevo.core.runtime.impl.progress;

import com.melnevo.core.analysis.configuration.TriggerId;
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
import org.jspecify.annotations.Nullable;

/**
 * Index which stores current analysis state and rollback status of analysis for project and globally for maintenance
 * projects.
 */
public abstract sealed class AnalysisProgressIndexBase extends IndexBase implements IBranchTimestampRollbackableIndex
		permits GlobalAnalysisProgressIndex, ProjectAnalysisProgressIndex {

	/**
	 * The key prefix used to store pre-announcements within {@link #commitDescriptorDurableCollectionDelegate}.
	 */
	private static final String PRE_ANNOUNCEMENTS_KEY_PREFIX = "pre-announcements-";

	/** The delegate storing collections of commit descriptors. */
	private final DurableCollectionIndex<CommitDescriptor> commitDescriptorDurableCollectionDelegate;

	/** The delegate storing collections of scheduled jobs. */
	private final DurableCollectionIndex<ScheduledJob> scheduledJobDurableCollectionDelegate;

	/** The delegate storing collections of job descriptors. */
	private final DurableCollectionIndex<JobDescriptor> jobDescriptorDurableCollectionDelegate;

	/** The delegate storing collections of trigger ids. */
	private final DurableCollectionIndex<TriggerId<?>> triggerIdDurableCollectionDelegate;

	/** The delegate storing collections of external trigger scheduling infos. */
	private final DurableCollectionIndex<ExternalTriggerSchedulingInfo> externalTriggerSchedulingInfoDurableCollectionDelegate;

	/** The index used to store the current analysis progress. */
	private final SimpleCrudIndex<SimpleCrudIndex.ESingletonKey, ArrayList<RevisionAnalysisProgress>> analysisProgressIndex;

	/** The index used to store the current analysis state. */
	private final SimpleCrudIndex<SimpleCrudIndex.ESingletonKey, EAnalysisState> analysisStateIndex;

	/** For each branch, stores the branch's analysis state. */
	private final ValueIndex<BranchAnalysisStateBase<?>> branchAnalysisStateIndex;

	/** Index that contains ETag-related data used to implement HTTP caching for analysis data. */
	private final SimpleCrudIndex<EETagKey, String> analysisEtagIndex;

	/** Keys for {@link #analysisEtagIndex}. */
	@IndexValueClass
	private enum EETagKey {

		/** The ETag for the current analysis state. */
		STATE,

		/**
		 * The "salt" used to invalidate any computed ETags. It is generated when missing and renewed on every rollback
		 * to ensure that the user gets fresh data next time.
		 */
		SALT
	}

	/**
	 * The progress revision that was most recently published. {@code null} if no progress was published after the
	 * last index load or the last salt change.
	 */
	private @Nullable String publishedProgressRevision;

	/** Creates the index backed by the given store. */
	protected AnalysisProgressIndexBase(IStore store) {
		super(store);
		// Each delegate and index gets its own named partition of the same store, so the keys used
		// below cannot collide between them; renaming a partition would lose access to data
		// already stored.
		commitDescriptorDurableCollectionDelegate = new DurableCollectionIndex<>(
				new DelegatingPartitionStore(store, "durable-commit-descriptor"));
		scheduledJobDurableCollectionDelegate = new DurableCollectionIndex<>(
				new DelegatingPartitionStore(store, "durable-scheduled-jobs"));
		jobDescriptorDurableCollectionDelegate = new DurableCollectionIndex<>(
				new DelegatingPartitionStore(store, "durable-job-descriptors"));
		triggerIdDurableCollectionDelegate = new DurableCollectionIndex<>(
				new DelegatingPartitionStore(store, "durable-trigger-id"));
		externalTriggerSchedulingInfoDurableCollectionDelegate = new DurableCollectionIndex<>(
				new DelegatingPartitionStore(store, "durable-external-trigger-scheduling-info"));
		analysisProgressIndex = SimpleCrudIndex.forSingleKey(new DelegatingPartitionStore(store, "analysis-progress"),
				ISerializer.forSerializable());
		analysisStateIndex = SimpleCrudIndex.forSingleKey(new DelegatingPartitionStore(store, "analysis-state"),
				ISerializer.forEnumOrdinal(EAnalysisState.class));
		branchAnalysisStateIndex = ValueIndex
				.forSerializable(new DelegatingPartitionStore(store, "branch-analysis-state"));

		// The keys are stored by ordinal as well, so STATE and SALT must keep their order.
		analysisEtagIndex = new SimpleCrudIndex<>(new DelegatingPartitionStore(store, "analysis-etag"),
				ISerializer.forEnumOrdinal(EETagKey.class), ISerializer.forString());
	}

	/**
	 * Opens the global index for maintenance projects and the project's own index otherwise.
	 */
	public static AnalysisProgressIndexBase open(IndexLayer indexLayer, IProjectId projectId) throws StorageException {
		// Maintenance projects share one global index, while other projects each get their own
		// non-historized index.
		if (SchedulingConstants.isMaintenance(projectId)) {
			return indexLayer.openGlobalIndex(GlobalAnalysisProgressIndex.class);
		}
		return indexLayer.openNonHistorizedProjectIndex(ProjectAnalysisProgressIndex.class, projectId);
	}

	/** Returns the current analysis progress per revision, or an empty list if none is stored. */
	public List<RevisionAnalysisProgress> getProgress() throws StorageException {
		// A missing entry is returned as an empty list rather than null.
		return CollectionUtils.emptyIfNull(analysisProgressIndex.get(SimpleCrudIndex.ESingletonKey.INSTANCE).orElse(null));
	}

	/**
	 * Stores the progress in the index, overwriting any older analysis progress entry, and recomputes the etag from the
	 * supplied progress revision. Does nothing if this revision was already published.
	 */
	public void setProgress(List<RevisionAnalysisProgress> progress, String progressRevision) throws StorageException {
		// The published revision lives only in memory, so after a reload the first call always
		// writes again, even if the stored progress already matches.
		if (progressRevision.equals(publishedProgressRevision)) {
			return;
		}
		// A fresh ArrayList is stored because the index value type is ArrayList, which the
		// serializable serializer needs; any List implementation from the caller is accepted.
		analysisProgressIndex.put(SimpleCrudIndex.ESingletonKey.INSTANCE, new ArrayList<>(progress));
		// The etag is derived from the revision plus the salt, so the same revision gives a new
		// etag once the salt has been renewed by a rollback.
		analysisEtagIndex.put(EETagKey.STATE, computeEtag(progressRevision));
		// Remembering the revision is what lets a repeated call with the same revision return
		// early; it is cleared whenever the salt changes, so the next publish always rewrites the
		// etag.
		publishedProgressRevision = progressRevision;
	}

	/**
	 * Computes the {@link #getAnalysisStateEtag() analysis state etag} by hashing the given progress revision together
	 * with the salt.
	 */
	private String computeEtag(String progressRevision) throws StorageException {
		// The hash covers the revision and salt joined as one string, so either part changing
		// yields a different hex etag.
		return Long.toHexString(XXHashUtils.xxhash64(progressRevision + getETagSalt()));
	}

	/** Returns the current ETag salt, generating it first if it doesn't exist yet. */
	private String getETagSalt() throws StorageException {
		Optional<String> salt = analysisEtagIndex.get(EETagKey.SALT);
		// The salt is created lazily on first need, which also writes it to the index and clears
		// the published revision.
		if (salt.isEmpty()) {
			return updateETagSalt();
		}
		return salt.get();
	}

	/**
	 * Changes the salt by writing a newly generated, random string into {@link #analysisEtagIndex}. This invalidates
	 * any caches that may exist for analysis data, because their cache keys, being a hash of this string (among other
	 * things), will not match anymore.
	 */
	private String updateETagSalt() throws StorageException {
		// A random string is used so that etags computed before the change cannot reappear after
		// it.
		String salt = StringUtils.randomString(20);
		analysisEtagIndex.put(EETagKey.SALT, salt);
		// Clearing the published revision forces the next setProgress to recompute the stored etag
		// with the new salt rather than skip an unchanged revision.
		publishedProgressRevision = null;
		return salt;
	}

	/** Returns the current analysis state. */
	public EAnalysisState getAnalysisState() throws StorageException {
		// Without a stored state the project counts as still in its initial analysis.
		return analysisStateIndex.get(SimpleCrudIndex.ESingletonKey.INSTANCE).orElse(EAnalysisState.INITIAL_ANALYSIS);
	}

	/**
	 * Returns the stored etag of the most recently published progress, or an empty string if none was stored. The etag
	 * can be used to determine if clients have the latest version of the analysis progress.
	 */
	public String getAnalysisStateEtag() throws StorageException {
		// An empty string means no progress was ever published; clients comparing etags will
		// simply see a mismatch.
		return analysisEtagIndex.get(EETagKey.STATE).orElse("");
	}

	/** Stores the analysis state with the given value. */
	public void setAnalysisState(EAnalysisState state) throws StorageException {
		analysisStateIndex.put(SimpleCrudIndex.ESingletonKey.INSTANCE, state);
	}

	/** Stores the {@link BranchAnalysisStateBase branch analysis state} in the index. */
	public void storeBranchAnalysisState(String branchName, BranchAnalysisStateBase<?> state) throws StorageException {
		branchAnalysisStateIndex.setValue(branchName, state);
	}

	/** Reads all {@link BranchAnalysisStateBase branch analysis states} from the index. */
	public Map<String, BranchAnalysisStateBase<?>> loadAllBranchAnalysisStates() throws StorageException {
		return branchAnalysisStateIndex.getAllEntries().toMap();
	}

	/** Creates a durable set which is used during pre-announcement */
	public DurableSet<CommitDescriptor> createDurablePreAnnouncementSet(String connectorId) throws StorageException {
		// Connector ids are prefixed so that loadPreAnnouncements can find these sets among all
		// commit descriptor sets and strip the prefix back off.
		return commitDescriptorDurableCollectionDelegate
				.createLocalDurableSet(PRE_ANNOUNCEMENTS_KEY_PREFIX + connectorId);
	}

	/** Creates the set of commits whose open cost is ignored. */
	DurableSet<CommitDescriptor> createOpenCostIgnoredCommitsSet() throws StorageException {
		return commitDescriptorDurableCollectionDelegate.createLocalDurableSet("openCostIgnoredCommits");
	}

	/** Creates the counter set of done work per commit. */
	DurableCounterSet<CommitDescriptor> createWorkDoneSet() throws StorageException {
		return commitDescriptorDurableCollectionDelegate.createLocalDurableCounterSet("workDone");
	}

	/** Creates the counter set of open work per commit. */
	DurableCounterSet<CommitDescriptor> createWorkOpenSet() throws StorageException {
		return commitDescriptorDurableCollectionDelegate.createLocalDurableCounterSet("workOpen");
	}

	/** Contains all jobs which are assigned to workers. */
	public DurableSet<ScheduledJob> createAssignedJobsSet() throws StorageException {
		return scheduledJobDurableCollectionDelegate.createLocalDurableSet("assignedJobs");
	}

	/** Contains all jobs which are present in the job queue and not yet assigned to a worker. */
	public DurableSet<ScheduledJob> createJobQueueSet() throws StorageException {
		return scheduledJobDurableCollectionDelegate.createLocalDurableSet("jobQueue");
	}

	/** Contains all trigger ids of triggers that are not scheduled. */
	public DurableSet<TriggerId<?>> createExhaustedTriggersSet() throws StorageException {
		// The set name differs from the method name; it must stay as it is to keep reading the
		// stored set.
		return triggerIdDurableCollectionDelegate.createLocalDurableSet("nonScheduledTriggers");
	}

	/** Contains all trigger scheduling infos of triggers that are scheduled externally. */
	public DurableDistributedList<ExternalTriggerSchedulingInfo> createExternallyScheduledTriggersList(
			InternalProjectId projectId, IMessageBroker messageBroker) {
		// These lists are distributed through the message broker per project, unlike the local
		// sets above, and so need no storage call here.
		return externalTriggerSchedulingInfoDurableCollectionDelegate
				.createDistributedDurableList("externallyScheduledTriggers", projectId, messageBroker);
	}

	/** Contains all jobs for external trigger providers to consume. */
	public DurableDistributedList<JobDescriptor> createExternallyScheduledJobsList(InternalProjectId projectId,
			IMessageBroker messageBroker) {
		return jobDescriptorDurableCollectionDelegate.createDistributedDurableList("externallyScheduledJobs", projectId,
				messageBroker);
	}

	/** Creates the counter set holding the periodic execution count of each trigger. */
	public DurableCounterSet<TriggerId<?>> createPeriodicExecutionCountsSet() throws StorageException {
		return triggerIdDurableCollectionDelegate.createLocalDurableCounterSet("periodicExecutionCounts");
	}

	/** Returns the created pre-announcement sets by connector id. */
	public Map<String, DurableSet<CommitDescriptor>> loadPreAnnouncements() throws StorageException {
		Map<String, DurableSet<CommitDescriptor>> preAnnouncements = commitDescriptorDurableCollectionDelegate
				.getCreatedLocalDurableSets(PRE_ANNOUNCEMENTS_KEY_PREFIX);
		// Keys are mapped back to plain connector ids; sets whose names merely start with the
		// prefix are included too.
		return CollectionUtils.map(preAnnouncements, key -> StringUtils.stripPrefix(key, PRE_ANNOUNCEMENTS_KEY_PREFIX),
				Function.identity());
	}

	/** Resets or adjusts the analysis state and renews the ETag salt. */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		// A timestamp of zero for any branch rolls that branch back completely, so the whole
		// project is treated as needing its initial analysis again.
		if (timestampByBranch.containsValue(0L)) {
			setAnalysisState(EAnalysisState.INITIAL_ANALYSIS);
		} else {
			// Otherwise the current state is mapped to its state after a partial rollback, read
			// before it is overwritten.
			setAnalysisState(EAnalysisState.getAnalysisStateAfterRollback(getAnalysisState()));
		}
		// Renewing the salt on every rollback makes all previously handed out etags stale, so
		// clients refetch analysis data.
		updateETagSalt();
	}
}
