package com.melnevo.index.backup.read;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.index.external.DelayedExternalUploadIntegrationTrigger;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisUploadIndex;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;

/**
 * Class to schedule unprocessed session from the backup for all specified projects.
 *
 * @see DelayedExternalUploadIntegrationTrigger
 */
class UnprocessedSessionScheduler {

	private static final Logger LOGGER = LogManager.getLogger();

	private final IndexLayer indexLayer;

	UnprocessedSessionScheduler(IndexLayer indexLayer) {
		this.indexLayer = indexLayer;
	}

	/**
	 * Schedule all unscheduled (closed but unprocessed) upload sessions for the updated projects and the imported projects.
	 */
	public void scheduleUnprocessedSessions(BackupImportStatus status) throws StorageException {
		// A set is used so a project that is both updated and imported is processed once.
		Set<InternalProjectId> allProjects = new HashSet<>(status.getUpdateProjects());
		for (PublicProjectId publicId : status.getImportedProjects()) {
			allProjects.add(indexLayer.resolveToInternalProjectId(publicId));
		}

		boolean hasUnprocessed = false;
		for (InternalProjectId project : allProjects) {
			// Every project is processed even after one has unprocessed sessions, because each
			// call also cleans up its own session index.
			hasUnprocessed |= findUnprocessedSessionsForProject(project);
		}

		// A single trigger covers all projects; it is scheduled only if at least one session still
		// waits.
		if (hasUnprocessed) {
			ISchedulerCommunicator.getInstance()
					.scheduleMaintenanceTrigger(DelayedExternalUploadIntegrationTrigger.class,
							"Schedule all unprocessed sessions from the backup", indexLayer);
		}
	}

	/**
	 * <p>Determine unprocessed sessions in this project and write those to the index. The Delayed Processing
	 * Trigger is responsible for the actual scheduling.</p>
	 *
	 * <p>Unprocessed sessions are sessions that are closed but haven't been added to the index
	 * (see {ExternalAnalysisCommitInfo#sessionId}). Sessions that were already processed or are not newer than
	 * the newest existing upload on their branch are deleted from the import session index.</p>
	 *
	 * @return whether there are unprocessed sessions.
	 */
	@VisibleForTesting
	boolean findUnprocessedSessionsForProject(InternalProjectId project) throws StorageException {
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(project);

		ExternalAnalysisImportSessionIndex sessionIndex =
				projectStorageSystem.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);
		ExternalAnalysisUploadIndex externalAnalysisUploadIndex =
				projectStorageSystem.openProjectIndex(ExternalAnalysisUploadIndex.class, null);

		Set<String> processedIds = getProcessedSessionIds(projectStorageSystem);
		PairList<String, ExternalAnalysisSessionInfo> sessionInfos = sessionIndex.getAllSessionInfos();

		List<String> unscheduled = determineUnscheduledSessions(
				sessionIndex, externalAnalysisUploadIndex, processedIds,
				sessionInfos
		);

		// The stored list of unscheduled sessions is replaced, including with an empty list when
		// none remain.
		sessionIndex.setUnscheduledSessionIds(unscheduled);
		return !unscheduled.isEmpty();
	}

	private static @NonNull List<String> determineUnscheduledSessions(
			ExternalAnalysisImportSessionIndex sessionIndex, ExternalAnalysisUploadIndex externalAnalysisUploadIndex,
			Set<String> processedIds, PairList<String, ExternalAnalysisSessionInfo> sessionInfos)
			throws StorageException {
		List<String> unscheduled = new ArrayList<>();
		if (sessionInfos.isEmpty()) {
			// shortcut if there are no sessions
			return unscheduled;
		}
		// Long::max keeps the newest upload per branch when several commits share a branch, e.g.
		// timestamps 5 and 9 give 9.
		Map<String, Long> latestTimestampPerBranch = externalAnalysisUploadIndex.getCommits().stream().collect(
				Collectors.toMap(
						CommitDescriptor::getBranchName, CommitDescriptor::getTimestamp,
						Long::max
				));
		for (Pair<String, ExternalAnalysisSessionInfo> sessionInfoPair : sessionInfos) {
			String sessionId = sessionInfoPair.getFirst();
			ExternalAnalysisSessionInfo sessionInfo = sessionInfoPair.getSecond();

			// Open sessions and missing infos are left in the index untouched; they are neither
			// scheduled nor deleted.
			if (sessionInfo == null || sessionInfo.isOpen()) {
				continue;
			}

			if (processedIds.contains(sessionId)) {
				// No need to keep track of the session anymore
				// as the data is already imported.
				sessionIndex.deleteSession(sessionId);
				continue;
			}

			// skip this session if it is not newer than the newest existing upload of this branch
			long latestTimestampOnBranch = latestTimestampPerBranch
					.getOrDefault(sessionInfo.getCommit().getBranchName(), Long.MIN_VALUE);
			// Equal timestamps count as already covered, so a session at the same time as the
			// newest upload is dropped.
			if (latestTimestampOnBranch >= sessionInfo.getCommit().getTimestamp()) {
				LOGGER.warn(
						"Skipping import of session {} ({}) because it is older than the newest already existing upload: {}",
						sessionId, sessionInfo.getCommit(), latestTimestampOnBranch
				);
				sessionIndex.deleteSession(sessionId);
				continue;
			}
			unscheduled.add(sessionId);
		}
		return unscheduled;
	}

	/**
	 * Session IDs recorded in commit infos mark sessions already processed; commits without a
	 * session ID are ignored.
	 */
	private static Set<String> getProcessedSessionIds(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		return projectStorageSystem.openIndex(ExternalAnalysisUploadIndex.class)
				.streamCommitInfos()
				.map(ExternalAnalysisCommitInfo::getSessionId)
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());
	}

}
