/*
 * Pairs a submodule repository with a revision string, giving value equality and hashing over both
 * fields, and delegates commit lookups to the submodule.
 */
package com.melnevo.index.repository.git;

import java.util.Objects;

import org.solmerio.engine.index.shared.RepositoryException;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Reference to a commit in a {@link GitSubModuleRepository}
 */
public class GitSubModuleCommitReference {

	private final GitSubModuleRepository subModule;
	private final String revision;

	public GitSubModuleCommitReference(GitSubModuleRepository subModule, String revision) {
		this.subModule = subModule;
		this.revision = revision;
	}

	/** Returns true if commit exists, false otherwise. */
	public boolean commitExists() {
		// Uses the optional lookup, so a missing commit yields false rather than an exception.
		return subModule.getOptionalCommit(revision).isPresent();
	}

	public GitSubModuleRepository getSubModule() {
		return subModule;
	}

	public String getRevision() {
		return revision;
	}

	/** Returns the referenced commit from the submodule. */
	public RevCommit getCommit() throws RepositoryException {
		// Unlike commitExists, this throws RepositoryException when the submodule cannot supply
		// the commit.
		return subModule.getCommit(revision);
	}

	@Override
	public int hashCode() {
		return Objects.hash(subModule, revision);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof GitSubModuleCommitReference) {
			GitSubModuleCommitReference other = (GitSubModuleCommitReference) obj;
			// Equality uses the same two fields as hashCode, so equal references always hash
			// alike.
			return revision.equals(other.revision) && subModule.equals(other.subModule);
		}
		return false;
	}

}
