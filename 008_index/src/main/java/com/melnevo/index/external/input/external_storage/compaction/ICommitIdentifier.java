/*
 * Sealed to Revision and BranchAndTimestamp, which lets the compaction's key switch stay
 * exhaustive; each type applies its commit data to a session builder.
 */
package com.melnevo.index.external.input.external_storage.compaction;

import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;

@SuppressWarnings("InterfaceMayBeAnnotatedFunctional")
sealed interface ICommitIdentifier permits Revision, BranchAndTimestamp {
	ExternalAnalysisSessionInfo.Builder configureSession(ExternalAnalysisSessionInfo.Builder builder);
}
