/*
 * Moves a project's internally stored external analysis uploads into the external storage backend
 * selected for the project. execute collects every upload commit whose status is an upload not yet
 * stored externally, grouped by branch, and reads the code commits on those branches. It clusters
 * them with a strategy chosen by the backend's useRevisionBasedBackend flag. Each cluster becomes
 * one upload session per partition, holding the migrators' import infos and scheduled for
 * StoreAnalysisResultsInExternalStorageTrigger; the cluster's commits are then queued in
 * ExternalAnalysisDeletionIndex. A FinalizeStorageBackendMigrationTrigger job carrying the backend
 * is scheduled last. All helpers read the project storage system that execute opens first.
 */
package com.melnevo.index.external.input.external_storage.migration;

import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.external.ExternalAnalysisDeletionIndex;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionCreationUtils;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.input.StoreAnalysisResultsInExternalStorageTrigger;
import com.melnevo.index.external.input.UploadRejectedException;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;
import com.melnevo.index.external.input.external_storage.StorageBackendLookup;
import com.melnevo.index.external.input.external_storage.migration.commit_clustering.ClusterByCodeCommitStrategy;
import com.melnevo.index.external.input.external_storage.migration.commit_clustering.ClusterByTimestampStrategy;
import com.melnevo.index.external.input.external_storage.migration.commit_clustering.CommitAndPartition;
import com.melnevo.index.external.input.external_storage.migration.commit_clustering.CommitCluster;
import com.melnevo.index.external.input.external_storage.migration.commit_clustering.CommitClusteringStrategyBase;
import com.melnevo.index.external.input.external_storage.migration.migrators.ExternalAnalysisResultsMigratorProvider;
import com.melnevo.index.external.input.external_storage.migration.migrators.IExternalAnalysisResultsMigrator;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.external.result.ExternalAnalysisResults;
import com.melnevo.index.external.status.ExternalAnalysisPartitionInfo;
import com.melnevo.index.external.status.ExternalAnalysisShortStatusInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.RevisionResolver;
import com.melnevo.index.testimpact.CommitAndRevision;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Parses all existing external analysis results of a project and splits the uploads by the commits available in
 * Melnevo. All parsed uploads are assigned to a target commit of the newly selected external backend type.
 */
public class StorageBackendMigrationTrigger extends PrivilegedTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Set at the start of execute and read by every helper method, so the helpers work only after
	 * execute has assigned it.
	 */
	private CommitResolvingStorageSystem projectStorageSystem;

	@Override
	public void execute() throws Exception {
		projectStorageSystem = indexLayer.openProjectStorageSystem(
				jobDescriptor.getInternalProjectId());

		LOGGER.trace("Selecting storage backend");
		// The same lookup that decides where results are read or written, so uploads are migrated
		// to the backend the project resolves to, whether that comes from the enforced global
		// default or from the project configuration.
		Optional<ExternalStorageBackend> targetStorage =
				StorageBackendLookup.selectStorageBackend(indexLayer.openGlobalStorageSystem(),
						projectStorageSystem);
		// Empty means internal storage is selected, so there is nothing to migrate; no cluster is
		// processed and no finalize job is scheduled.
		if (targetStorage.isEmpty()) {
			LOGGER.error("No storage backend configured for project {}, exiting.",
					jobDescriptor.getPublicProjectId());
			return;
		}
		LOGGER.trace("Selected storage backend: {}", targetStorage.get());

		ListMap<String, CommitAndPartition> uploadCommitsByBranch = getExternalUploadCommitsByBranch();
		// Only branches that carry unmigrated uploads are queried for code commits.
		Set<String> branches = uploadCommitsByBranch.getKeys();
		ListMap<String, CommitDescriptor> codeCommitsByBranch =
				projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null)
						.getCodeCommitsOnBranches(branches);
		LOGGER.info("Found code commits in branches {}", codeCommitsByBranch);

		CommitClusteringStrategyBase commitClusteringStrategy = getCommitClusteringStrategy(targetStorage.get());
		LOGGER.trace("Using commit clustering strategy {}", commitClusteringStrategy);
		// Pairs each upload commit with a storage target commit; the result is still keyed by
		// branch, but only the clusters are used below.
		ListMap<String, CommitCluster> clusteredCommitsByBranch =
				commitClusteringStrategy.clusterCommits(codeCommitsByBranch, uploadCommitsByBranch);

		// Each cluster is migrated on its own; a failing cluster is logged inside
		// migrateCommitCluster and does not stop the loop.
		for (CommitCluster commitCluster : clusteredCommitsByBranch.getValues()) {
			migrateCommitCluster(commitCluster, jobDescriptor.getInternalProjectId());
		}

		// Reached even when some clusters failed, because migrateCommitCluster swallows its
		// exceptions. The selected backend goes into the job descriptor as the parameter object
		// that the finalize trigger reads back.
		ISchedulerCommunicator.getInstance().scheduleExternalJob(indexLayer,
				new JobDescriptor(jobDescriptor.getInternalProjectId(),
						jobDescriptor.getPublicProjectId(),
						FinalizeStorageBackendMigrationTrigger.class,
						null,
						targetStorage.get(),
						"Migrated all external analysis results."));
	}

	private static CommitClusteringStrategyBase getCommitClusteringStrategy(
			ExternalStorageBackend externalStorageBackend) {
		// Revision-based backends group each upload under a preceding code commit; otherwise
		// clustering is by timestamp, as the log messages state.
		if (externalStorageBackend.useRevisionBasedBackend()) {
			LOGGER.info(
					"Migrating using revision-based storage backend. All uploads will be migrated to their "
							+ "respective preceding code commits.");
			return new ClusterByCodeCommitStrategy();
		} else {
			LOGGER.info(
					"Migrating using timestamp-based storage backend. Please ensure that future uploads "
							+ "reference timestamps, not revisions.");
			return new ClusterByTimestampStrategy();
		}
	}

	/**
	 * Loads all analysis results for the given external commit cluster and uploads it as a "fake" upload session with
	 * the internal commit descriptor attached. As we know that the cluster we migrate is only relevant for us and none
	 * of the other Melnevo workers, it is fine to sequentially fetch the results before uploading them here. This
	 * implicitly batches them.
	 */
	private void migrateCommitCluster(CommitCluster commitCluster, InternalProjectId projectId) {
		// Any exception aborts the rest of this cluster, including registerPendingDeletions, so
		// commits of a failed cluster are not queued for deletion.
		try {

			ExternalAnalysisImportSessionIndex sessionIndex =
					projectStorageSystem.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);
			// Collects one ExternalAnalysisImportInfos per partition, so each partition of the
			// cluster gets its own session. For example, commits (c1, "tests"), (c2, "tests") and
			// (c2, "coverage") yield two sessions: one holding the infos of c1 and c2 for "tests",
			// one holding those of c2 for "coverage".
			Map<String, ExternalAnalysisImportInfos> importInfosByPartition = new HashMap<>();
			for (CommitAndPartition commitAndPartition : commitCluster.commits()) {
				ExternalAnalysisImportInfos importInfos =
						importInfosByPartition.computeIfAbsent(commitAndPartition.partition(), partition -> new ExternalAnalysisImportInfos());
				importInfos.addAll(migrateResults(commitAndPartition));
			}
			for (Map.Entry<String, ExternalAnalysisImportInfos> entry : importInfosByPartition.entrySet()) {
				String partition = entry.getKey();
				ExternalAnalysisImportInfos importInfos = entry.getValue();
				ExternalAnalysisSessionInfo session = createUploadSession(commitCluster, projectId, partition);
				upload(session, importInfos, sessionIndex);
			}
			// Runs only after every partition's session has been handled without an exception.
			registerPendingDeletions(commitCluster);
			LOGGER.traceExit();
		} catch (Exception e) {
			LOGGER.atError().withThrowable(e)
					.log("Could not process upload commit for {}. Skipping and processing next batch.",
							commitCluster.toString());
		}
	}

	/**
	 * Marks all successfully migrated commits for deletion of their results in the internal external analysis results.
	 */
	private void registerPendingDeletions(CommitCluster commitCluster) throws StorageException {
		LOGGER.trace("Marking uploads in {} for deletion", commitCluster.toString());
		ExternalAnalysisDeletionIndex resultDeletionIndex =
				projectStorageSystem.openProjectIndex(ExternalAnalysisDeletionIndex.class, null);
		// Queues every commit descriptor extracted from the cluster, one entry per call to
		// addCommit.
		for (CommitDescriptor migratedUpload : commitCluster.extractCommitDescriptors()) {
			resultDeletionIndex.addCommit(migratedUpload);
		}
	}

	/**
	 * Creates a new "fake" upload session for the given commit cluster.
	 */
	private ExternalAnalysisSessionInfo createUploadSession(CommitCluster commitCluster,
			InternalProjectId projectId, String partition) throws StorageException {
		// All sessions of a cluster point at the cluster's storage target commit; its revision is
		// null when the repository log has no entry for that commit, and then the repository is
		// null too.
		String targetRevision = getReferenceRevision(commitCluster.storageTargetCommit());
		String repository = getRepository(targetRevision);
		LOGGER.trace("Creating session info ...");
		try {
			// The supplier opens the "external-analysis-results" store of this project's storage
			// system for the new session.
			return LOGGER.traceExit(ExternalAnalysisSessionCreationUtils.createSession(
					new ExternalAnalysisSessionCreationUtils.SessionParameters(partition,
							new CommitAndRevision(commitCluster.storageTargetCommit().toUnresolvedCommitDescriptor(),
									targetRevision,
									repository), "Auto-migrated upload", false, repository), projectId,
					indexLayer,
					lockProvider, "internal-migration",
					commit -> false,
					() -> projectStorageSystem.openStoreChecked("external-analysis-results",
							ExternalAnalysisResultIndex.class, projectStorageSystem, true, null)));
		} catch (UploadRejectedException e) {
			// Wrapping the rejection lets migrateCommitCluster treat it like any storage failure
			// and skip the cluster.
			throw new StorageException(e);
		}
	}

	/**
	 * Adds the migrated analysis results information to the session.
	 */
	private void upload(ExternalAnalysisSessionInfo session, ExternalAnalysisImportInfos importInfos,
			ExternalAnalysisImportSessionIndex sessionIndex)
			throws StorageException {
		LOGGER.trace("Uploading results for session {}. Contained import infos: {}", session.getSessionId(),
				importInfos.getInfos().size());

		// A closed session gets no import infos and no store job.
		if (!session.isOpen()) {
			LOGGER.error("Session was already closed before upload: {}.", session.getSessionId());
			return;
		}

		// Order matters: the infos are inserted, the session is marked committed and saved, and
		// only then is it claimed for scheduling.
		sessionIndex.insertImportInfos(session, importInfos);
		session.setCommitted();
		sessionIndex.setSessionInfo(session.getSessionId(), session);

		// markSessionAsScheduled returning false means the session was already scheduled, so the
		// store job is not queued a second time.
		if (sessionIndex.markSessionAsScheduled(session)) {
			// The store job runs against the session's commit and identifies the session by its id
			// in the job parameter.
			ISchedulerCommunicator.getInstance().scheduleExternalJob(indexLayer,
					new JobDescriptor(jobDescriptor.getInternalProjectId(),
							jobDescriptor.getPublicProjectId(),
							StoreAnalysisResultsInExternalStorageTrigger.class,
							session.getCommit(),
							new StoreAnalysisResultsInExternalStorageTrigger.JobParameter(session.getSessionId(),
									true),
							"Migrated external analysis results."));
		} else {
			LOGGER.error("Session was already scheduled for upload: {}.", session.getSessionId());
		}
	}

	/**
	 * Migrates the analysis results for the given commit.
	 */
	private ExternalAnalysisImportInfos migrateResults(CommitAndPartition commitAndPartition)
			throws StorageException {
		LOGGER.trace("Migrating results for {}", commitAndPartition);

		ExternalAnalysisResultIndex externalAnalysisResultIndex =
				projectStorageSystem.openProjectIndex(ExternalAnalysisResultIndex.class,
						HistoryAccessOption.readCommit(commitAndPartition.commit()));
		// The paths and the results are read from the same index at the upload commit, and the
		// loop relies on them being aligned: result i belongs to path i.
		List<String> allElementPaths = externalAnalysisResultIndex.getAllElementPaths(commitAndPartition.partition());
		List<ExternalAnalysisResults> analysisResults =
				externalAnalysisResultIndex.getAnalysisResults(commitAndPartition.partition(), allElementPaths);

		ExternalAnalysisImportInfos importInfos = new ExternalAnalysisImportInfos();
		for (int i = 0; i < analysisResults.size(); i++) {
			String currentPath = allElementPaths.get(i);
			ExternalAnalysisResults resultsForCurrentPath = analysisResults.get(i);
			// The migrators are chosen by the canonical type names of the results; every migrator
			// in the set adds its infos, and an empty set contributes nothing for that path.
			Set<IExternalAnalysisResultsMigrator> migrators =
					ExternalAnalysisResultsMigratorProvider.getMigratorsFor(
							resultsForCurrentPath.getCanonicalTypeNames());
			LOGGER.trace("Using migrators: {}", migrators);
			for (IExternalAnalysisResultsMigrator migrator : migrators) {
				try {
					importInfos.addAll(migrator.migrate(resultsForCurrentPath, currentPath));
				} catch (StorageBackendMigrationException e) {
					LOGGER.error("Unable to migrate partition {} in commit {}", commitAndPartition.partition(),
							commitAndPartition.commit(), e);
				}
			}
		}
		return importInfos;
	}

	private @Nullable String getRepository(String targetRevision) throws StorageException {
		// Short-circuits to a null repository without a revision lookup.
		if (targetRevision == null) {
			return null;
		}

		// Resolves the revision for this project; when nothing is resolved the repository
		// identifier is null.
		Optional<Pair<CommitDescriptor, RepositoryRevisionIndex.RevisionAndRepository>> revisionAndRepository =
				RevisionResolver.resolveRevisionAndRepository(targetRevision, null, null,
						jobDescriptor.getInternalProjectId(), indexLayer);
		return LOGGER.traceExit(
				revisionAndRepository
						.map(commitDescriptorRevisionAndRepositoryPair -> commitDescriptorRevisionAndRepositoryPair.getSecond().repositoryIdentifier()).orElse(null));
	}


	/**
	 * Returns null when the repository log holds no entry for the commit.
	 */
	private @Nullable String getReferenceRevision(CommitDescriptor referenceRevisionCommit) throws StorageException {
		RepositoryLogIndex repositoryLogIndex =
				projectStorageSystem.openProjectIndex(RepositoryLogIndex.class, null);
		RepositoryLogEntryAggregate repositoryLogIndexEntry =
				repositoryLogIndex.getEntry(referenceRevisionCommit);
		return LOGGER.traceExit(Optional.ofNullable(repositoryLogIndexEntry).map(RepositoryLogEntryAggregate::getRevision).orElse(null));
	}

	/**
	 * Returns the combination of commit and partition for all external analysis results that have not yet been migrated.
	 * The entries are grouped by the branch of the commit.
	 */
	private ListMap<String, CommitAndPartition> getExternalUploadCommitsByBranch() throws StorageException {
		ExternalAnalysisStatusIndex externalAnalysisStatusIndex =
				projectStorageSystem.openProjectIndex(ExternalAnalysisStatusIndex.class, null);
		List<ExternalAnalysisPartitionInfo> externalUploadPartitions = externalAnalysisStatusIndex.getPartitionInfos();

		LOGGER.trace("Found external upload partitions: {}", externalUploadPartitions);
		ListMap<String, CommitAndPartition> uploadCommitsByBranch = new ListMap<>();
		// Walks each partition known to the status index and keeps only its commits whose status
		// is an upload not yet stored externally. For example, commits A (upload, internal), B
		// (upload, stored externally) and C (not an upload) in partition "p" add only (A, "p")
		// under A's branch.
		for (ExternalAnalysisPartitionInfo partitionInfo : externalUploadPartitions) {
			String partition = partitionInfo.getName();
			PairList<CommitDescriptor, ExternalAnalysisShortStatusInfo> commitsForPartition =
					externalAnalysisStatusIndex.getCommitsForPartition(partition);
			UnmodifiableList<CommitDescriptor> relevantCommits =
					commitsForPartition.filter((commit, status) -> status.isUpload() && !status.isStoredExternally())
							.getFirstList();
			// A commit that appears in several partitions adds one CommitAndPartition per
			// partition under the same branch.
			relevantCommits.forEach(commit -> uploadCommitsByBranch.add(commit.getBranchName(),
					new CommitAndPartition(commit, partition)));
		}

		return LOGGER.traceExit(uploadCommitsByBranch);
	}

}
