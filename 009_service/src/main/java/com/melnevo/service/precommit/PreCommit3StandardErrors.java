/*
 * Builds the fixed PreCommit3Result values for three failure cases: pre-commit disabled on the
 * server, a license problem, and pre-commit data missing during a poll. Each result has a null
 * first argument, exactly one file-independent error with the flag set to true, and an empty list.
 */
package com.melnevo.service.precommit;

import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.PreCommit3Result;
import org.solmerio.engine.index.shared.PreCommit3Result.EPrecommit3ErrorType;
import org.solmerio.engine.index.shared.PreCommit3Result.PreCommit3ErrorDetail;

/** Centralizes common error cases. */
public class PreCommit3StandardErrors {

	/* package */ static @NonNull PreCommit3Result createPreCommitDisabledErrorResult() {
		// A new result object is built on every call rather than shared between callers.
		return new PreCommit3Result(
				null,
				List.of(PreCommit3ErrorDetail.createFileIndependentError(
						EPrecommit3ErrorType.PRECOMMIT_COMMIT_ANALYSIS_DISABLED_ON_SERVER,
						"Automatic pre-commit analysis is disabled on Melnevo server.", true)),
				Collections.emptyList());
	}

	/* package */ static @NonNull PreCommit3Result createLicenseViolationPreCommitAnalysisErrorResult(
			String detailMessage) {
		// For example, detail "expired" becomes "Melnevo License: expired".
		String message = "Melnevo License: " + detailMessage;

		return new PreCommit3Result(null,
				List.of(PreCommit3ErrorDetail.createFileIndependentError(EPrecommit3ErrorType.MELNEVO_LICENSE_ERROR,
						message, true)),
				Collections.emptyList());
	}

	/* package */ static @NonNull PreCommit3Result createResultForPreCommit3BranchMissingDuringPoll() {
		// The detail type PRECOMMIT_BRANCH_NOT_AVAILABLE_DURING_POLL lets clients tell this case
		// apart from the other standard errors.
		return new PreCommit3Result(null,
				List.of(PreCommit3ErrorDetail.createFileIndependentError(
						EPrecommit3ErrorType.PRECOMMIT_BRANCH_NOT_AVAILABLE_DURING_POLL,
						"Pre-commit data no longer present (might have been purged)!", true)),
				Collections.emptyList());
	}
}
