/*
 * Moves external analysis results that a project still holds internally into a target external
 * storage. schedule packs the project id and the storage configuration into a job parameter, and
 * execute unpacks it. execute then reads from the status index every upload commit not yet stored
 * externally, groups the commits by branch and clusters them by timestamp using the repository
 * revision index. Each cluster is migrated partition by partition into a new upload session, which
 * is stored, committed and marked as scheduled, and then a store trigger is scheduled. A failure
 * affects only its own cluster; the loop goes on with the next one.
 */
package com.melnevo.index.external.input.external_storage.migration;

import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.index.external.input.UploadRejectedException;
import com.melnevo.index.external.input.external_storage.IExternalStorageConfiguration;
import com.melnevo.index.external.input.external_storage.StoreAnalysisResultsInExternalStorageTrigger;
import com.melnevo.index.external.input.external_storage.migration.commit_clustering.ClusterByTimestamp;
import com.melnevo.index.external.input.external_storage.migration.commit_clustering.CommitAndPartition;
import com.melnevo.index.external.input.external_storage.migration.commit_clustering.CommitCluster;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisImportSessionManager;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.status.ExternalAnalysisPartitionInfo;
import com.melnevo.index.external.status.ExternalAnalysisShortStatusInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.repository.RepositoryRevisionIndex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NullMarked;

/**
 * Triggers the migration of internally stored external analysis data to a target
 * {@link IExternalStorageConfiguration}. The trigger collects all upload commits from the status index of the
 * respective Melnevo project that are not yet stored externally.
 * After reading all results, they are grouped by their partition and stored in fitting
 * {@link com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo}s, which are then committed
 * with the target storage config and marked as scheduled. The {@link StoreAnalysisResultsInExternalStorageTrigger}
 * then stores the migrated data in the external storage.
 */
@NullMarked
public class StorageBackendMigrationTrigger extends PrivilegedTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Recorded as the creating user of every session this trigger opens.
	 */
	private static final String INTERNAL_MIGRATION_USER = "internal-migration";

	/**
	 * Passed as the scheduling reason each time the store trigger is scheduled after a cluster.
	 */
	public static final String MIGRATION_SCHEDULING_REASON = "External analysis data is being migrated.";

	/**
	 * Schedules the migration for details on process see {@link StorageBackendMigrationTrigger#execute()}.
	 */
	public static void schedule(IndexLayer indexLayer, InternalProjectId projectId,
								IExternalStorageConfiguration externalStorage) throws StorageException {
		// The job runs in maintenance-project context, and its parameter is the three-line string
		// from JobParameter.serialize, which execute parses back.
		ISchedulerCommunicator.getInstance().scheduleExternalJob(
				indexLayer,
				JobDescriptor
						.forMaintenanceProject()
						.withPrivilegedTrigger(StorageBackendMigrationTrigger.class)
						.withSchedulingReason("Upload migration scheduled by user service call.")
						.withParameter(new JobParameter(projectId, externalStorage).serialize())
						.build());
	}

	/**
	 * Scheduled execution of the data migration to the target {@link IExternalStorageConfiguration}.
	 * Migrates the upload commits from the status index that are not yet stored externally, clustered per branch.
	 * The import is done by grouping the results by partition and storing them in
	 * {@link com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo} for the target external storage
	 * {@link IExternalStorageConfiguration} configuration.
	 * The session for each partition is committed and marked as scheduled to consume it in a follow-up upload task.
	 */
	@Override
	public void execute() throws Exception {

		// A job without a parameter fails here with a NullPointerException. deserialize rejects
		// any text that does not split into exactly three lines, and it fails if the stored class
		// name cannot be loaded.
		JobParameter parameter = JobParameter.deserialize(Objects.requireNonNull(jobDescriptor.getParameter()));

		InternalProjectId nativeProjectId = parameter.projectId();
		IExternalStorageConfiguration targetStorage = parameter.externalStorage();

		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(nativeProjectId);

		ExternalAnalysisStatusIndex statusIndex = projectStorageSystem
				.openProjectIndex(ExternalAnalysisStatusIndex.class, null);
		// One session manager and, below, one status updater are shared by all clusters of this
		// run.
		ExternalAnalysisImportSessionManager sessionManager = ExternalAnalysisImportSessionManager
				.createMigrationSessionManager(indexLayer, nativeProjectId);
		MigrationStatusUpdater migrationStatusUpdater = new MigrationStatusUpdater(LOGGER, statusIndex);

		ListMap<String, CommitAndPartition> uploadCommitsByBranch =
				getExternalUploadCommitsByBranch(projectStorageSystem);

		RepositoryRevisionIndex repositoryRevisionIndex = projectStorageSystem.openProjectIndex(
				RepositoryRevisionIndex.class, null);
		// Only commits found by getExternalUploadCommitsByBranch are clustered, so commits already
		// stored externally never reach migrateCommitCluster.
		ListMap<String, CommitCluster> clusteredCommitsByBranch =
				ClusterByTimestamp.clusterCommits(uploadCommitsByBranch, repositoryRevisionIndex, LOGGER);

		// getValues walks the clusters of all branches as one sequence, so each cluster is handled
		// independently of its branch.
		for (CommitCluster commitCluster : clusteredCommitsByBranch.getValues()) {
			migrateCommitCluster(commitCluster, targetStorage, projectStorageSystem, migrationStatusUpdater,
					sessionManager);
			// Runs after every cluster, also when its migration failed or found nothing, because
			// migrateCommitCluster catches all exceptions instead of passing them up.
			StoreAnalysisResultsInExternalStorageTrigger.schedule(nativeProjectId, indexLayer,
					MIGRATION_SCHEDULING_REASON);
		}
	}

	private static void migrateCommitCluster(
			CommitCluster commitCluster,
			IExternalStorageConfiguration targetStorage,
			ProjectStorageSystem projectStorageSystem,
			MigrationStatusUpdater migrationStatusUpdater,
			ExternalAnalysisImportSessionManager sessionManager
	) {
		try {
			// Results are pooled per partition so that all commits of one cluster in the same
			// partition share one session. Example: commits A and B in partition p1 and C in p2
			// give two sessions, p1 holding A and B and p2 holding C.
			Map<String, ExternalAnalysisImportInfos> importInfosByPartition = new HashMap<>();
			for (CommitAndPartition commitAndPartition : commitCluster.commits()) {
				ExternalAnalysisImportInfos migratedResults =
						new InternallyStoredDataMigrator(commitAndPartition.partition(), commitAndPartition.commit())
								.migrate(projectStorageSystem);

				// A commit that yields no data adds nothing, so a partition whose commits are all
				// empty gets no session.
				if (!migratedResults.isEmpty()) {
					importInfosByPartition.computeIfAbsent(
							commitAndPartition.partition(),
							s -> new ExternalAnalysisImportInfos()
					).addAll(migratedResults);
				}
			}

			for (var entry : importInfosByPartition.entrySet()) {
				String partition = entry.getKey();
				ExternalAnalysisImportInfos importInfos = entry.getValue();

				// Every session of the cluster is created for the cluster's storage target commit,
				// not for the individual commits whose data it holds.
				ExternalAnalysisSessionInfo session = createUploadSession(
						commitCluster,
						partition,
						targetStorage,
						sessionManager
				);

				storeUploadSession(session, importInfos, sessionManager);
			}

			// Marked true only after every partition's session was stored; any exception before
			// this point skips it and leads to the catch, which marks false.
			migrationStatusUpdater.updateMigratingStatus(commitCluster, true);

			// With no data from any commit, the cluster is additionally recorded as having nothing
			// to migrate, after the migrating flag was already set.
			if (importInfosByPartition.isEmpty()) {
				migrationStatusUpdater.updateStatusNothingToMigrate(commitCluster);
			}

		} catch (Exception e) {
			// Sessions already committed for earlier partitions of this cluster are not undone
			// here; the whole cluster is still marked as not migrating.
			migrationStatusUpdater.updateMigratingStatus(commitCluster, false);
			LOGGER.atError().withThrowable(e)
					.log("Could not process upload commit for {}. Skipping and processing next batch.",
							commitCluster.toString());
		}
	}

	/**
	 * Create session info for batch of data to migrate and import to {@link ExternalAnalysisImportSessionManager}
	 */
	private static ExternalAnalysisSessionInfo createUploadSession(
			CommitCluster commitCluster,
			String partition,
			IExternalStorageConfiguration targetStorage,
			ExternalAnalysisImportSessionManager sessionManager
	) throws StorageException {

		LOGGER.trace("Creating session info ...");

		// UploadRejectedException is rewrapped so this method only throws StorageException; in
		// migrateCommitCluster it ends in the general catch.
		try {
			return LOGGER.traceExit(sessionManager.createSession(
					new ExternalAnalysisImportSessionManager.SessionCreationParameters(
							targetStorage,
							partition,
							"Auto-migrated upload",
							null,
							INTERNAL_MIGRATION_USER,
							commitCluster.storageTargetCommit().toUnresolvedCommitDescriptor(),
							null,
							null
					)));
		} catch (UploadRejectedException e) {
			throw new StorageException(e);
		}
	}

	private static void storeUploadSession(
			ExternalAnalysisSessionInfo session,
			ExternalAnalysisImportInfos importInfos,
			ExternalAnalysisImportSessionManager sessionManager
	) throws StorageException {
		LOGGER.trace("Storing session '{}' for next upload trigger. Contained import infos: {}", session.getSessionId(),
				importInfos.getInfos().size());
		// A closed session only logs an error and returns without an exception, so its import
		// infos are dropped while the cluster still counts as migrated.
		if (!session.isOpen()) {
			LOGGER.error("Session was already closed before upload: {}.", session.getSessionId());
			return;
		}

		// Order matters: the infos are stored before the commit, and the session is marked as
		// scheduled last, so the store trigger is only offered committed sessions.
		sessionManager.storeImportInfosForSession(session, importInfos);
		sessionManager.commitSession(session.getSessionId());

		// A false result is logged and not treated as a failure.
		if (!sessionManager.markSessionAsScheduled(session.getSessionId())) {
			LOGGER.error("Session was unexpectedly already scheduled for upload: {}.", session.getSessionId());
		}
	}

	private static ListMap<String, CommitAndPartition> getExternalUploadCommitsByBranch(
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		// The empty Supplier array selects the traceEntry overload that takes a message format.
		LOGGER.traceEntry("Reading external upload commits by branch...", new Supplier[0]);
		// The callback runs while the status index is held through computeWithLock, so all
		// partitions and their commits are read in one locked pass.
		ListMap<String, CommitAndPartition> uploadCommitsByBranch =
				projectStorageSystem
						.<ExternalAnalysisStatusIndex>openProjectIndex(ExternalAnalysisStatusIndex.class, null)
						.computeWithLock(StorageBackendMigrationTrigger::computeExternalUploadCommitsByBranch);
		return LOGGER.traceExit(uploadCommitsByBranch);
	}

	private static ListMap<String, CommitAndPartition> computeExternalUploadCommitsByBranch(
			ExternalAnalysisStatusIndex.LockedIndexAccess statusIndex) throws StorageException {

		List<ExternalAnalysisPartitionInfo> externalUploadPartitions = statusIndex.getPartitionInfos();
		LOGGER.trace("Found external upload partitions: {}", externalUploadPartitions);

		ListMap<String, CommitAndPartition> uploadCommitsByBranch = new ListMap<>();
		// Keeps, per partition, the commits whose status is an upload and not yet stored
		// externally. Example: commits on main (upload, internal), main (upload, external) and dev
		// (not an upload) leave only the first under key main. A commit listed in two partitions
		// yields two entries.
		for (ExternalAnalysisPartitionInfo partitionInfo : externalUploadPartitions) {
			String partition = partitionInfo.getName();
			PairList<CommitDescriptor, ExternalAnalysisShortStatusInfo> commitsForPartition =
					statusIndex.getCommitsForPartition(partition);
			UnmodifiableList<CommitDescriptor> relevantCommits =
					commitsForPartition.filter(
							(commit, status) -> status.isUpload() && !status.isStoredExternally()
					).getFirstList();
			// The per-partition grouping is merged into the shared ListMap, so one branch collects
			// commits from all partitions.
			uploadCommitsByBranch.addAll(relevantCommits
					.stream()
					.map(commit -> new CommitAndPartition(commit, partition))
					.collect(Collectors.groupingBy(c -> c.commit().getBranchName(), Collectors.toList())));
		}
		return uploadCommitsByBranch;
	}

	/**
	 * Round-trips the job parameter as three lines: project id, concrete storage class name, and
	 * that storage serialized as JSON.
	 */
	@VisibleForTesting
	record JobParameter(InternalProjectId projectId, IExternalStorageConfiguration externalStorage) {
		/**
		 * deserialize splits on lines and accepts exactly three, so the JSON text must not contain
		 * line breaks.
		 */
		public String serialize() {
			return String.join("\n",
					projectId.toString(),
					externalStorage.getClass().getName(),
					JsonUtils.serializeToJSON(externalStorage)
			);
		}

		public static JobParameter deserialize(String serialized)
				throws ClassNotFoundException, JsonSerializationException {
			String[] values = StringUtils.splitLines(serialized);
			if (values.length != 3) {
				throw new IllegalArgumentException("Invalid job parameter '%s': Got %s values but expected 3."
						.formatted(
								serialized,
								values.length
						));
			}

			// The class name from the second line picks the concrete type to deserialize into, and
			// the result is cast to the storage interface.
			return new JobParameter(
					new InternalProjectId(values[0]),
					(IExternalStorageConfiguration) JsonUtils.deserializeFromJson(
							values[2],
							Class.forName(values[1])
					)
			);
		}
	}

}
