/*
 * Runs a backup import: it opens the credentials and temporary-file global indexes, then for each
 * import URI gets a read target, opens it as a zip and passes it to BackupReader, which returns
 * the projects it updated. For those projects, closed sessions that are not yet processed and are
 * newer than their branch's last commit are stored as unscheduled, and one delayed upload
 * integration trigger is scheduled. Stale or processed sessions are deleted instead. A failure for
 * one URI is recorded in the shared status without stopping the remaining URIs, and input files
 * are optionally deleted afterwards in a finally block.
 */
package com.melnevo.index.backup.read;

import com.melnevo.core.EStartableComponent;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.index.backup.BackupTargetFactory;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.IBackupTarget;
import com.melnevo.index.backup.StatusReportingTriggerBase;
import com.melnevo.index.backup.TemporaryFileIndex;
import com.melnevo.index.external.DelayedExternalUploadIntegrationTrigger;
import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.tools.ExternalUploadIndexModifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.CommitLayeringBranchingLayer;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.branched.PlainCommitLayeringDataLayout;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.ZipFile;

/** Asynchronously runs a data import from a path (passed via {@link BackupImportStatus}). */
public class BackupImportTrigger extends StatusReportingTriggerBase<BackupImportStatus, BackupImportStatusIndex> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Assigned at the start of performAction and reused by both performImport and deleteInputFiles
	 * to build read targets.
	 */
	private ExternalCredentialsIndex externalCredentialsIndex;

	private TemporaryFileIndex fileIndex;

	/** Constructor. */
	public BackupImportTrigger() {
		super(BackupImportStatusIndex.class);
	}

	@Override
	protected void performAction() throws StorageException {
		// The finally block makes input deletion run whether the import succeeds or throws.
		try {
			externalCredentialsIndex = indexLayer.openGlobalIndex(ExternalCredentialsIndex.class);
			fileIndex = indexLayer.openGlobalIndex(TemporaryFileIndex.class);
			performImport();
		} finally {
			if (status.getBackupImportOptions().isDeleteAfterImport()) {
				deleteInputFiles();
			}
		}
	}

	/**
	 * The parameters are built once and shared by every URI in the loop.
	 */
	private void performImport() {
		BackupReadingParameters parameters = new BackupReadingParameters(status.getBackupImportOptions(), indexLayer,
				getTemporaryDirectory(), lockProvider, instanceConfiguration);

		status.setStatusMessage("Running backup import...");
		for (String importUri : status.getBackupImportOptions().getImportUris()) {
			try {
				// Checked before each URI. The resulting exception is caught below, so each later
				// URI is also marked as failed instead of being read.
				verifyNotCanceled();
				IBackupTarget target = BackupTargetFactory.getReadTarget(importUri, externalCredentialsIndex,
						fileIndex, status.getBackupImportOptions().getInstanceCredentials(), LOGGER);
				// The zip (and its channel) is closed after each URI, before the next target is
				// opened.
				try (ZipFile backupFile = new ZipFile(target.getReadChannel(), "unknown")) {
					Set<InternalProjectId> updatedProjects = BackupReader.importBackupData(backupFile, parameters,
							status, this, getParallelTaskExecutor());
					// Only projects changed by this backup are scanned for sessions to schedule.
					scheduleUnprocessedSessions(updatedProjects);
				}
			} catch (ExecutionCanceledException e) {
				// Cancellation sets FAILURE with the exception's message and does not run the
				// fatal-error handling.
				status.setStatusAndMessage(EBackupStatus.FAILURE, e.getMessage());
			} catch (Throwable t) {
				// Catches any Throwable, including Errors, so one broken URI cannot abort the loop
				// or skip status.finish().
				handleFatalImportError(importUri, t);
			}
		}
		// Called once after all URIs, whatever their outcome.
		status.finish();
	}

	private void scheduleUnprocessedSessions(Set<InternalProjectId> updatedProjects) throws StorageException {
		boolean unprocessedSessions = false;
		for (InternalProjectId project : updatedProjects) {
			// The |= operator evaluates its right side every time, so every project's sessions are
			// processed. Example: project A has none and project B has two, which gives true and
			// one trigger.
			unprocessedSessions |= findUnprocessedSessionsForProject(project);
		}
		if (unprocessedSessions) {
			// Trigger the scheduling of the unprocessed sessions.
			ISchedulerCommunicator.getInstance().scheduleMaintenanceTrigger(
					DelayedExternalUploadIntegrationTrigger.class, "Schedule all unprocessed sessions from the backup",
					indexLayer);
		}
	}

	/** Identifies unprocessed sessions and sets them in the {@link ExternalAnalysisImportSessionIndex}. */
	private boolean findUnprocessedSessionsForProject(InternalProjectId project) throws StorageException {
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(project);
		ExternalAnalysisImportSessionIndex sessionIndex = projectStorageSystem.openProjectIndex(
				ExternalAnalysisImportSessionIndex.class, null);
		IStore externalAnalysisRawStore = projectStorageSystem.openStoreChecked("external-analysis-results",
				ExternalAnalysisResultIndex.class, projectStorageSystem, true, null);
		Set<String> processedIds = getProcessedSessionIds(projectStorageSystem);
		PairList<String, ExternalAnalysisSessionInfo> sessionInfos = sessionIndex.getAllSessionInfos();
		// Deletions of stale or processed sessions happen inside this call as a side effect.
		List<String> unscheduled = determineUnscheduledSessions(project, sessionIndex, externalAnalysisRawStore,
				processedIds, sessionInfos);
		// The session index receives the list even when it is empty.
		sessionIndex.setUnscheduledSessionIds(unscheduled);
		return !unscheduled.isEmpty();
	}

	private @NonNull List<String> determineUnscheduledSessions(InternalProjectId project,
															   ExternalAnalysisImportSessionIndex sessionIndex, IStore externalAnalysisRawStore,
															   Set<String> processedIds, PairList<String, ExternalAnalysisSessionInfo> sessionInfos) throws StorageException {
		// The layer over the raw results store is used only to find each branch's latest commit.
		IBranchingLayer externalAnalysisBranchingLayer = new CommitLayeringBranchingLayer(externalAnalysisRawStore,
				new PlainCommitLayeringDataLayout());

		List<String> unscheduled = new ArrayList<>();
		for (Pair<String, ExternalAnalysisSessionInfo> entry : sessionInfos) {
			String sessionId = entry.getFirst();
			ExternalAnalysisSessionInfo sessionInfo = entry.getSecond();
			// Missing or still-open sessions are left in the index untouched, neither deleted nor
			// scheduled.
			if (sessionInfo == null || sessionInfo.isOpen()) {
				continue;
			} else if (processedIds.contains(sessionId)) {
				// The session already has a commit in the result index, so its entry is dropped.
				sessionIndex.deleteSession(sessionId);
				continue;
			}
			CommitDescriptor latestCommitOnBranch;
			try {
				String branchName = sessionInfo.getCommit().getBranchName();
				latestCommitOnBranch = ExternalUploadIndexModifier.getLastCommitOnBranch(
						externalAnalysisBranchingLayer, branchName);
			} catch (StorageException e) {
				LOGGER.error("Error obtaining latest commit on branch for session " + sessionInfo + " in project "
						+ indexLayer.resolveToPrimaryPublicProjectId(project), e);
				// On a storage error the session stays in the index but is not scheduled.
				continue;
			}
			// Example: the latest commit has timestamp 200 and the session's commit has 150, so
			// the session is deleted. Equal timestamps are also deleted. If the branch has no
			// commit (null), the session is scheduled.
			if (latestCommitOnBranch != null
					&& latestCommitOnBranch.getTimestamp() >= sessionInfo.getCommit().getTimestamp()) {
				LOGGER.warn("Skipping import of session " + sessionId + "(" + sessionInfo.getCommit() + ")"
						+ " because it is older than the newest already existing upload: " + latestCommitOnBranch);
				sessionIndex.deleteSession(sessionId);
				continue;
			}
			unscheduled.add(sessionId);
		}
		return unscheduled;
	}

	private static Set<String> getProcessedSessionIds(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		List<ExternalAnalysisCommitInfo> commitInfos = ExternalAnalysisResultIndex
				.loadCommitInfos(
						projectStorageSystem.openBranchingLayer(ExternalAnalysisResultIndex.class));
		// Commit infos without a session id are dropped, so only session-created commits count as
		// processed.
		return commitInfos.stream()
				.map(ExternalAnalysisCommitInfo::getSessionId)
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());
	}

	private void deleteInputFiles() {
		for (String importUri : status.getBackupImportOptions().getImportUris()) {
			try {
				// This uses the factory overload without instance credentials. Each failure is
				// logged and the loop moves on to the next URI.
				BackupTargetFactory.getReadTarget(importUri, externalCredentialsIndex, fileIndex, LOGGER)
						.deleteBackupFile();
			} catch (IOException | SolmeRioException e) {
				LOGGER.error("Failed to delete " + importUri, e);
			}
		}
	}

	/** Handles fatal import error by adding it to the log. */
	private void handleFatalImportError(String importUrl, Throwable t) {
		// The message carries the throwable's toString, so its class and message appear in the
		// status.
		String message = "Failed to import from URL " + importUrl + ": " + t.toString();
		status.error(message);
		LOGGER.error(message, t);
		status.setStatus(EBackupStatus.FAILURE);

		// Only projects still IN_PROGRESS are flipped to FAILURE. Projects that already finished
		// keep their status.
		for (BackupImportStatus.ImportProgress progress : status.getProjectProgress()) {
			if (progress.getStatus() == EBackupStatus.IN_PROGRESS) {
				progress.setStatusMessage("Aborted due to fatal error");
				progress.setStatus(EBackupStatus.FAILURE);
			}
		}

		// A local file URI in cloud mode gets an extra hint, because other nodes may not see that
		// path.
		if (importUrl.startsWith("file:") && EStartableComponent.isCloudMode()) {
			status.error(
					"Seems like this instance uses cloud deployment. In this case, either a shared directory between the nodes must be present "
							+ "or remote URLs (e.g. S3) must be used. Check the user guide for details.");
		}
	}

}
