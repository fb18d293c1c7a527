package com.melnevo.index.external.input;

import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.EExternalAnalysisResultType;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * The base class for triggers that work on results of an external analysis that is imported as session.
 */
public abstract class SessionBasedExternalAnalysisResultsTriggerBase extends PrivilegedTriggerBase {

    /**
     * Messages that have been collected so far in a single trigger run that should be added to the status index when
     * storing the status info at the end of the run.
     */
    private final List<String> messages = new ArrayList<>();

    /** Adds the given message to the collected status messages. */
    protected void addStatusMessage(String message) {
        messages.add(message);
    }

    /**
     * Adds a new processing step to the status info for the given session and stores the status info in the status
     * index.
     * <p>
     * Multiple status messages can be added via {@link #addStatusMessage(String)}.
     * </p>
     */
    protected void storeProcessingStatus(boolean isSuccessful, ExternalAnalysisSessionInfo session,
                                         CommitDescriptor actualCommit, ExternalAnalysisStatusIndex statusIndex,
                                         Set<EExternalAnalysisResultType> types) throws StorageException {
        // The stored status is looked up under the session's commit, which can differ from the
        // commit the results are finally written to.
        ExternalAnalysisStatusInfo oldStatus = statusIndex.getStatus(session.getCommit());
        // The stored status is copied and the copy is changed, so the original stays intact for
        // the compare-and-update at the end; a missing status gives null.
        ExternalAnalysisStatusInfo status = ExternalAnalysisStatusInfo.copy(oldStatus, () -> null);
        if (status == null) {
            // With no earlier status, a new one is created for the actual commit, using the
            // session's upload timestamp.
            status = new ExternalAnalysisStatusInfo(actualCommit, true, session.getUploadTimestamp());
        } else if (!session.getCommit().equals(actualCommit)) {
            // When the results land on a different commit, the entry under the old commit is
            // removed before the commit is changed, so the status is not left behind under the
            // session commit.
            statusIndex.removeStatus(status);
            status.setCommit(actualCommit);
        }
        status.setMessage(session.getMessage());
        status.setStoredExternally(isStoredExternally());
        ExternalAnalysisProcessingStepInfo step;
        // Only sessions with a target storage can record a FAILED step; otherwise the step is
        // always STORED and only its success flag shows the outcome.
        if (session.getTargetStorage() != null) {
            step = new ExternalAnalysisProcessingStepInfo(
                    isSuccessful ? EExternalAnalysisProcessingStatus.STORED : EExternalAnalysisProcessingStatus.FAILED,
                    isSuccessful);
        } else {
            step = new ExternalAnalysisProcessingStepInfo(EExternalAnalysisProcessingStatus.STORED, isSuccessful);
        }
        // All messages collected in this trigger instance are attached to the step. The list is
        // never cleared here, so a second call adds them again.
        step.addMessages(messages);

        types.forEach(status::addType);
        status.addProcessingStep(step);

        // The update is given the old status as it was read, not the changed copy.
        statusIndex.updateStatusWithKnownOldStatus(oldStatus, status);
    }

    /**
     * Returns the session for the given commit.
     *
     * @throws AssertionError     in case no session ID can be found for the given commit.
     * @throws StorageException   if the index could not be queried.
     * @throws AssertionError     in case the session is still open (not committed).
     */
    protected static @NonNull ExternalAnalysisSessionInfo getSession(
            ExternalAnalysisImportSessionIndex sessionIndex, CommitDescriptor commit)
            throws StorageException, AssertionError {
        String sessionId = sessionIndex.getSessionIdByCommit(commit).orElseThrow(
                () -> new AssertionError("Could not find session ID for commit '%s'.".formatted(commit)));
        return getSession(sessionIndex, sessionId);
    }

    /**
     * Returns the session with the given ID.
     *
     * @throws AssertionError     in case the session cannot be found for the given ID.
     * @throws AssertionError     in case the session is still open (not committed).
     */
    protected static @NonNull ExternalAnalysisSessionInfo getSession(ExternalAnalysisImportSessionIndex sessionIndex,
                                                                     String sessionId) throws StorageException, AssertionError {
        ExternalAnalysisSessionInfo session = sessionIndex.getSessionInfo(sessionId).orElseThrow(
                () -> new AssertionError("Could not find session for id '%s'.".formatted(sessionId)));
        // Only committed sessions may be processed; an open session fails the assertion.
        CCSMAssert.isTrue(!session.isOpen(),
                () -> "Session '%s' is not committed!".formatted(sessionId));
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

    /** Returns whether the analysis results are stored externally. */
    public boolean isStoredExternally() {
        return false;
    }
}
