package com.melnevo.index.external;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Contains information about the resolved commit, revision, and repository for external analysis reports when using an
 * external storage backend.
 */
public record ExternalStorageBackendResolvedCommitAndRevision(CommitDescriptor commit, String revision,
															  String repository) {
}
