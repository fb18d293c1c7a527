package com.melnevo.index.testimpact;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;

/**
 * A commit together with a corresponding revision and its repository.
 */
public record CommitAndRevision(UnresolvedCommitDescriptor commit, String revision, String repository) {

}
