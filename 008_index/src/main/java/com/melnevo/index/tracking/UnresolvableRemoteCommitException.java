package com.melnevo.index.tracking;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;

/**
 * Thrown in case the remote instance cannot resolve a commit of a project.
 */
public final class UnresolvableRemoteCommitException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnresolvableRemoteCommitException(PublicProjectId projectId, UnresolvedCommitDescriptor commit) {
		// The message uses the string forms of both descriptors, so it is only as readable as
		// their toString output.
		super("Remote instance cannot resolve commit %s of project %s".formatted(commit, projectId));
	}
}
