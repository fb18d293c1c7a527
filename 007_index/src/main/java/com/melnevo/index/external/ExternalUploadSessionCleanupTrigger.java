/*
 * Once a day, per its cron expression, deletes open external upload sessions in every project
 * whose upload timestamp is older than the configured retention. The retention option is read once
 * per run. A value of 0 skips the whole run, and an unset option means 30 days. Each project's
 * non-historized session index is then opened and its sessions checked one by one; closed sessions
 * are never touched here.
 */
package com.melnevo.index.external;

import com.melnevo.core.analysis.PeriodicMaintenanceJob;
import com.melnevo.core.analysis.trigger.MaintenanceTriggerBase;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;

/** Periodically deletes open external upload sessions that are older than the configured retention. */
@PeriodicMaintenanceJob(cronExpression = "0 0 * * *")
public class ExternalUploadSessionCleanupTrigger extends MaintenanceTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void execute() throws StorageException {
		ServerOptionIndex serverOptionIndex = indexLayer.openGlobalIndex(ServerOptionIndex.class);
		// An unset option resolves to 30 days in getMaxAgeDays, so it does not count as disabled.
		if (ExternalUploadSessionRetentionOption.isDisabled(serverOptionIndex)) {
			// session retention is disabled
			return;
		}
		int maxAgeDays = ExternalUploadSessionRetentionOption.getMaxAgeDays(serverOptionIndex);

		ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
		for (ProjectInfo project : projectIndex.getAllProjectInfos()) {
			deleteStaleSessionsForProject(maxAgeDays, project);
		}
	}

	private void deleteStaleSessionsForProject(int maxAgeDays, ProjectInfo project) throws StorageException {
		ExternalAnalysisImportSessionIndex sessionIndex = indexLayer.openNonHistorizedProjectIndex(
				ExternalAnalysisImportSessionIndex.class, project);

		Collection<String> sessionIds = sessionIndex.getAllSessionIds();
		int deletionCount = 0;

		for (String sessionId : sessionIds) {
			// A listed id with no session info is skipped rather than failing the whole project.
			Optional<ExternalAnalysisSessionInfo> optSessionInfo = sessionIndex.getSessionInfo(sessionId);
			if (optSessionInfo.isEmpty()) {
				continue; // weird, this shouldn't happen. Just skip.
			}
			ExternalAnalysisSessionInfo info = optSessionInfo.get();
			if (!info.isOpen()) {
				continue; // only open sessions are cleaned up here
			}

			// The upload timestamp is read as epoch milliseconds. Example: with maxAgeDays 30, a
			// session uploaded 31 days ago falls before the cutoff and is deleted, while one
			// uploaded 29 days ago stays. The cutoff is recomputed from the current time for each
			// session.
			Instant uploadTime = Instant.ofEpochMilli(info.getUploadTimestamp());
			Instant oldestAllowedTime = Instant.now().minus(Duration.ofDays(maxAgeDays));
			if (uploadTime.isBefore(oldestAllowedTime)) {
				sessionIndex.deleteSession(sessionId);
				deletionCount += 1;
			}
		}

		// At most one warning per project, and only when at least one session was deleted.
		if (deletionCount > 0) {
			LOGGER.warn("Deleted {} open sessions older than {} days in project {}. If sessions regularly need to "
							+ "be cleaned up, this might hint at a misconfiguration of upload services.", deletionCount,
					maxAgeDays, project.getPrimaryPublicId().projectId);
		}
	}

}
