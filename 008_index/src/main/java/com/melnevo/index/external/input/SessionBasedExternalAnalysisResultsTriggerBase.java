/*
 * Records the outcome of processing an upload session in the external analysis status index and
 * resolves committed sessions for triggers that extend this class. The instance
 * storeProcessingStatus takes the index lock and hands the shared messages buffer to the static
 * variant. That variant reads the status stored under the session's commit, copies it or creates a
 * new one, moves it to the commit actually processed if the two differ, appends partition
 * metadata, result types and one processing step, then writes it back. getSession maps a commit to
 * a session ID and then to a session that must already be committed.
 */
package com.melnevo.index.external.input;

import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.EExternalAnalysisResultType;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;

/**
 * Contains base logic for triggers which handle session-based uploads.
 */
public abstract class SessionBasedExternalAnalysisResultsTriggerBase extends PrivilegedTriggerBase {

	/**
	 * Mutable collection used as a buffer to collect error messages during processing and will be copied over to the
	 * {@link ExternalAnalysisProcessingStepInfo}.
	 */
	protected final List<String> messages = new ArrayList<>();

	/** Stores or updates {@link ExternalAnalysisStatusInfo} for {@code session} in {@code statusIndex}. */
	protected void storeProcessingStatus(boolean isSuccessful, ExternalAnalysisSessionInfo session,
			CommitDescriptor actualCommit, ExternalAnalysisStatusIndex statusIndex,
			Set<EExternalAnalysisResultType> types) throws StorageException {
		// The whole read-modify-write of the status runs inside runWithLock, so no other update to
		// the index can land between getStatus and updateStatusWithKnownOldStatus.
		statusIndex.runWithLock(access -> storeProcessingStatus(access, isSuccessful, session, actualCommit, types,
				messages));
	}

	/**
	 * Stores the processing status info for the given session.
	 */
	@VisibleForTesting
	/* package */ static void storeProcessingStatus(ExternalAnalysisStatusIndex.LockedIndexAccess lockedIndex, boolean isSuccessful,
			ExternalAnalysisSessionInfo session, CommitDescriptor actualCommit, Set<EExternalAnalysisResultType> types,
			List<String> messages) throws StorageException {
		// May find nothing; copy then falls back to the supplier, which builds a fresh status for
		// actualCommit from the session's upload timestamp and whether a target storage is set.
		ExternalAnalysisStatusInfo oldStatus = lockedIndex.getStatus(session.getCommit());
		ExternalAnalysisStatusInfo status = ExternalAnalysisStatusInfo.copy(oldStatus,
				() -> new com.melnevo.index.external.status.ExternalAnalysisStatusInfo(actualCommit, true,
						session.getUploadTimestamp(), session.getTargetStorage().isPresent()));

		// The status was looked up under the session's commit. When processing used a different
		// commit, the entry under the old key is removed before the status is re-keyed to
		// actualCommit.
		if (!session.getCommit().equals(actualCommit)) {
			lockedIndex.removeStatus(status);
			status.setCommit(actualCommit);
		}

		status.putPartitionMetadata(session.getPartition(), session.getUploadTimestamp(), session.getMessage());

		// The step's status comes from getStatus. Messages collected by subclasses during
		// processing are copied into the step.
		ExternalAnalysisProcessingStepInfo step = new ExternalAnalysisProcessingStepInfo(getStatus(session, isSuccessful), isSuccessful);
		step.addMessages(messages);
		types.forEach(status::addType);

		status.addProcessingStep(step);

		// Passes the untouched oldStatus next to the modified copy, so the index can tell what to
		// replace.
		lockedIndex.updateStatusWithKnownOldStatus(oldStatus, status);
	}

	/**
	 * Chooses the step status in a fixed order. With no target storage the result is STORED even
	 * when isSuccessful is false. Otherwise a failure gives FAILED, a successful migration gives
	 * MIGRATED, and any other success gives STORED. For example, a target storage with
	 * isSuccessful true and isMigration false gives STORED.
	 */
	private static @NonNull EExternalAnalysisProcessingStatus getStatus(ExternalAnalysisSessionInfo session,
			boolean isSuccessful) {
		if (session.getTargetStorage().isEmpty()) {
			return EExternalAnalysisProcessingStatus.STORED;
		}
		if (!isSuccessful) {
			return EExternalAnalysisProcessingStatus.FAILED;
		}
		if (session.isMigration()) {
			return EExternalAnalysisProcessingStatus.MIGRATED;
		}
		return EExternalAnalysisProcessingStatus.STORED;
	}

	/** Returns a non-open session from the session index. */
	protected static @NonNull ExternalAnalysisSessionInfo getSession(ExternalAnalysisImportSessionIndex sessionIndex,
			CommitDescriptor commit) throws StorageException, AssertionError {
		// A commit with no recorded session ID fails with an AssertionError naming the commit
		// instead of returning empty.
		String sessionId = sessionIndex.getSessionIdByCommit(commit)
				.orElseThrow(() -> new AssertionError("Could not find session ID for commit '%s'.".formatted(commit)));
		return getSession(sessionIndex, sessionId);
	}

	/** Returns a non-open session from the session index. */
	private static @NonNull ExternalAnalysisSessionInfo getSession(ExternalAnalysisImportSessionIndex sessionIndex,
			String sessionId) throws StorageException, AssertionError {
		ExternalAnalysisSessionInfo session = sessionIndex.getSessionInfo(sessionId)
				                                      .orElseThrow(() -> new AssertionError("Could not find session for id '%s'.".formatted(sessionId)));
		// A session that is still open fails the assertion, so callers only ever get sessions that
		// have been committed.
		CCSMAssert.isTrue(!session.isOpen(), () -> "Session '%s' is not committed!".formatted(sessionId));
		return session;
	}

	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}

	@Override
	public boolean canCauseSchedulingConflicts() {
		return false;
	}
}
