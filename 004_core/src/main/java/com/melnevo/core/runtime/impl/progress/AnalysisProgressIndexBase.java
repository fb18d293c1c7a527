package com.melnevo.core.runtime.impl.progress;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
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
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Index base for {@link ProjectAnalysisProgressIndex} and {@link GlobalAnalysisProgressIndex}.
 */
public abstract sealed class AnalysisProgressIndexBase extends IndexBase implements IRollbackableIndex 
        permits ProjectAnalysisProgressIndex, GlobalAnalysisProgressIndex {

	/** Name of the index within a partition. */
	public static final String INDEX_NAME = "analysis-progress";

	/**
	 * Prefix separating pre-announcement sets from the other commit-descriptor sets in the same
	 * delegate; loadPreAnnouncements strips it again to recover the trigger name.
	 */
	private static final String PRE_ANNOUNCEMENTS_KEY_PREFIX = "pre-announcements-";

	/**
	 * Each delegate works on its own sub-partition of the store, so collections of different
	 * element types with the same name cannot collide.
	 */
	private final DurableCollectionIndex<CommitDescriptor> commitDescriptorDurableCollectionDelegate;
	private final DurableCollectionIndex<ScheduledJob> scheduledJobDurableCollectionDelegate;
	private final DurableCollectionIndex<JobDescriptor> jobDescriptorDurableCollectionDelegate;
	private final DurableCollectionIndex<String> stringDurableCollectionDelegate;
	private final SimpleCrudIndex<SimpleCrudIndex.ESingletonKey, ArrayList<RevisionAnalysisProgress>> analysisProgressIndex;
	private final SimpleCrudIndex<SimpleCrudIndex.ESingletonKey, EAnalysisState> analysisStateIndex;
	private final ValueIndex<BranchAnalysisStateBase<?>> branchAnalysisStateIndex;

	/**
	 * Holds two string entries under a fixed enum key: the last computed ETag and the salt mixed
	 * into it.
	 */
	private final SimpleCrudIndex<EETagKey, String> analysisEtagIndex;

	@IndexValueClass
	private enum EETagKey {
		STATE, SALT
	}

	/** Create index. */
	protected AnalysisProgressIndexBase(IStore store) {
		// Every sub-index is built over a DelegatingPartitionStore with a fixed name; renaming one
		// leaves its existing data unread under the new name.
		super(store);
		commitDescriptorDurableCollectionDelegate = new DurableCollectionIndex<>(
				new DelegatingPartitionStore(store, "durable-commit-descriptor"));
		scheduledJobDurableCollectionDelegate = new DurableCollectionIndex<>(
				new DelegatingPartitionStore(store, "durable-scheduled-jobs"));
		jobDescriptorDurableCollectionDelegate = new DurableCollectionIndex<>(
				new DelegatingPartitionStore(store, "durable-job-descriptors"));
		stringDurableCollectionDelegate = new DurableCollectionIndex<>(
				new DelegatingPartitionStore(store, "durable-string"));
		analysisProgressIndex = SimpleCrudIndex.forSingleKey(new DelegatingPartitionStore(store, "analysis-progress"),
				ISerializer.forSerializable());
		// The state is stored by enum ordinal, so reordering or inserting EAnalysisState constants
		// changes how stored values are read back.
		analysisStateIndex = SimpleCrudIndex.forSingleKey(new DelegatingPartitionStore(store, "analysis-state"),
				ISerializer.forEnumOrdinal(EAnalysisState.class));
		branchAnalysisStateIndex = ValueIndex
				.forSerializable(new DelegatingPartitionStore(store, "branch-analysis-state"));
		// Keys are stored by ordinal as well, so STATE and SALT must keep their order.
		analysisEtagIndex = new SimpleCrudIndex<>(new DelegatingPartitionStore(store, "analysis-etag"),
				ISerializer.forEnumOrdinal(EETagKey.class), ISerializer.forString());
	}

	/**
	 * Gets the {@link AnalysisProgressIndexBase} index, either from
	 * {@link ProjectAnalysisProgressIndex} or {@link GlobalAnalysisProgressIndex} depending on the project ID.
	 */
	public static AnalysisProgressIndexBase open(IndexLayer indexLayer, IProjectId projectId) throws StorageException {
		// Maintenance projects share one global index; all others get a non-historized index per
		// project.
		if (SchedulingConstants.isMaintenance(projectId)) {
			return indexLayer.openGlobalIndex(GlobalAnalysisProgressIndex.class);
		}
		return indexLayer.openNonHistorizedProjectIndex(ProjectAnalysisProgressIndex.class, projectId);
	}

	/** Get progress. */
	public List<RevisionAnalysisProgress> getProgress() throws StorageException {
		// An unset progress reads as an empty list rather than null.
		return CollectionUtils.emptyIfNull(analysisProgressIndex.get(SimpleCrudIndex.ESingletonKey.INSTANCE).orElse(null));
	}

	/** Set progress and update ETag */
	public void setProgress(List<RevisionAnalysisProgress> progress, String newestLogEntryRepresentation)
			throws StorageException {
		// Copied into an ArrayList because the stored value type is ArrayList and is serialized
		// with Java serialization.
		analysisProgressIndex.put(SimpleCrudIndex.ESingletonKey.INSTANCE, new ArrayList<>(progress));
		// The ETag is recomputed on every write, so it changes whenever progress, the newest log
		// entry or the salt changes.
		analysisEtagIndex.put(EETagKey.STATE, computeEtag(progress, newestLogEntryRepresentation));
	}

	/**
	 * Computes the ETag from the progress list and the newest log entry. This includes:
	 * <ul>
	 * <li>Representation of the newest log entry</li>
	 * <li>A random salt that is renewed on rollbacks</li>
	 * <li>The commit and work done for each revision analyzed</li>
	 * </ul>
	 */
	private String computeEtag(List<RevisionAnalysisProgress> progress, String newestLogEntryRepresentation) throws StorageException {
		// The salt ensures the ETag differs after a rollback even when the progress and log entry
		// match an earlier state, so cached responses from before the rollback do not validate.
		StringBuilder builder = new StringBuilder(newestLogEntryRepresentation);
		builder.append(getETagSalt());
		for (RevisionAnalysisProgress analysisProgress : progress) {
			// Commit and work done are concatenated without a separator; this is only hashed,
			// never parsed back.
			builder.append(analysisProgress.commit().toString()).append(analysisProgress.workDone());
		}
		// The 64-bit hash is rendered as unpadded lowercase hex.
		return Long.toHexString(XXHashUtils.xxhash64(builder.toString()));
	}

	private String getETagSalt() throws StorageException {
		Optional<String> salt = analysisEtagIndex.get(EETagKey.SALT);
		// The salt is created lazily on the first ETag computation and then kept until the next
		// rollback.
		if (salt.isEmpty()) {
			return updateETagSalt();
		}

		return salt.get();
	}

	private String updateETagSalt() throws StorageException {
		// A new random 20-character salt on each call; earlier ETags can no longer be reproduced
		// afterwards.
		String salt = StringUtils.randomString(20);
		analysisEtagIndex.put(EETagKey.SALT, salt);
		return salt;
	}

	/** Gets the analysis state. */
	public EAnalysisState getAnalysisState() throws StorageException {
		// With no stored state, the index reports an initial analysis.
		return analysisStateIndex.get(SimpleCrudIndex.ESingletonKey.INSTANCE).orElse(EAnalysisState.INITIAL_ANALYSIS);
	}

	/** Gets the ETag last computed when setting the progress, or the empty string if there is none. */
	public String getAnalysisStateEtag() throws StorageException {
		// An empty string means no progress has been set since the index was created.
		return analysisEtagIndex.get(EETagKey.STATE).orElse("");
	}

	/** Sets the analysis state. */
	public void setAnalysisState(EAnalysisState state) throws StorageException {
		analysisStateIndex.put(SimpleCrudIndex.ESingletonKey.INSTANCE, state);
	}

	/** Store the current branch analysis state */
	public void storeBranchAnalysisState(String branchName, BranchAnalysisStateBase<?> state) throws StorageException {
		branchAnalysisStateIndex.setValue(branchName, state);
	}

	/** Load all branch analysis states */
	public Map<String, BranchAnalysisStateBase<?>> loadAllBranchAnalysisStates() throws StorageException {
		return branchAnalysisStateIndex.getAllEntries().toMap();
	}

	/** Creates a durable set for storing pre-announcements. */
	public DurableSet<CommitDescriptor> createDurablePreAnnouncementSet(String triggerName) throws StorageException {
		return commitDescriptorDurableCollectionDelegate
				.createLocalDurableSet(PRE_ANNOUNCEMENTS_KEY_PREFIX + triggerName);
	}
	
	/** Creates a durable set for storing the commits for which no open costs must be computed. */
	DurableSet<CommitDescriptor> createOpenCostIgnoredCommitsSet() throws StorageException {
		return commitDescriptorDurableCollectionDelegate.createLocalDurableSet("openCostIgnoredCommits");
	}

	/** Creates the durable set for storing the work done */
	DurableCounterSet<CommitDescriptor> createWorkDoneSet() throws StorageException {
		return commitDescriptorDurableCollectionDelegate.createLocalDurableCounterSet("workDone");
	}

	/** Creates the durable set for storing the open work */
	DurableCounterSet<CommitDescriptor> createWorkOpenSet() throws StorageException {
		return commitDescriptorDurableCollectionDelegate.createLocalDurableCounterSet("workOpen");
	}

	/** Creates the set of jobs that are currently assigned to runners, i.e. that are currently being processed. */
	public DurableSet<ScheduledJob> createAssignedJobsSet() throws StorageException {
		return scheduledJobDurableCollectionDelegate.createLocalDurableSet("assignedJobs");
	}

	/** Creates the set of jobs that are queued for processing. */
	public DurableSet<ScheduledJob> createJobQueueSet() throws StorageException {
		return scheduledJobDurableCollectionDelegate.createLocalDurableSet("jobQueue");
	}

	/** Creates the set of names of exhausted triggers, i.e. triggers that are currently not scheduled. */
	public DurableSet<String> createExhaustedTriggersSet() throws StorageException {
		return stringDurableCollectionDelegate.createLocalDurableSet("nonScheduledTriggers");
	}

	/** Creates the set of triggers that are scheduled externally */
	public DurableDistributedList<String> createExternallyScheduledTriggersSet(InternalProjectId projectId,
			IMessageBroker messageBroker) {
		return stringDurableCollectionDelegate.createDistributedDurableList("externallyScheduledTriggers",
				projectId, messageBroker);
	}

	/** Creates the set of jobs that are scheduled externally */
	public DurableDistributedList<JobDescriptor> createExternallyScheduledJobsSet(InternalProjectId projectId,
			IMessageBroker messageBroker) {
		return jobDescriptorDurableCollectionDelegate.createDistributedDurableList("externallyScheduledJobs",
				projectId, messageBroker);
	}

	/** Creates a durable set for storing periodic trigger execution counts. */
	public DurableCounterSet<String> createPeriodicExecutionCountsSet() throws StorageException {
		return stringDurableCollectionDelegate.createLocalDurableCounterSet("periodicExecutionCounts");
	}

	/** Load pre-announcements for all triggers */
	public Map<String, DurableSet<CommitDescriptor>> loadPreAnnouncements() throws StorageException {
		Map<String, DurableSet<CommitDescriptor>> preAnnouncements = commitDescriptorDurableCollectionDelegate
				.getCreatedLocalDurableSets(PRE_ANNOUNCEMENTS_KEY_PREFIX);

		return CollectionUtils.map(preAnnouncements, key -> StringUtils.stripPrefix(key, PRE_ANNOUNCEMENTS_KEY_PREFIX),
				Function.identity());
	}

	/**
	 * Only the state and the salt are reset here; stored progress and the durable collections stay
	 * as they are.
	 */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		// A rollback to timestamp 0 on any branch resets to the initial analysis.
		if (timestampByBranch.containsValue(0L)) {
			// A timestamp of 0 means a rollback to the start, so previous analysis state does not
			// matter.
			setAnalysisState(EAnalysisState.INITIAL_ANALYSIS);
		} else {
			setAnalysisState(EAnalysisState.getAnalysisStateAfterRollback(getAnalysisState()));
		}

		// Renewing the salt invalidates every ETag handed out before the rollback, although the
		// stored STATE ETag keeps its old value until setProgress runs again.
		updateETagSalt();
	}
}
