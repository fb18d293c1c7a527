package com.melnevo.index.repository.git.debug_dump.dump;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;

/** Serializable representation of a Git repository. */
public class GitRepositoryDump {

	/**
	 * The list of {@link RevCommit} which represent the history of the Git repository.
	 *
	 * @see #refs
	 */
	@JsonProperty
	public final List<RevCommitDump> commits;

	/** The list of refs that represent the branch versions of commits of a Git repository. */
	@JsonProperty
	public final List<RefDump> refs;

	/**
	 * Used by Jackson when reading a dump back from JSON.
	 */
	@JsonCreator
	public GitRepositoryDump(
			@JsonProperty(value = "refs") List<RefDump> refs,
			@JsonProperty(value = "commits") List<RevCommitDump> commits) {
		this.refs = refs;
		this.commits = commits;
	}

	/** The boolean parameter only distinguishes this constructor from the other one after type erasure. */
	public GitRepositoryDump(List<Ref> branchRefs, List<RevCommit> commits,
			boolean extraParameterToResolveTypeErasureClashWithOtherConstructor) {
		// Converts the JGit objects eagerly, so the dump stays usable after the repository is
		// closed.
		this.refs = CollectionUtils.map(branchRefs, RefDump::new);
		this.commits = CollectionUtils.map(commits, RevCommitDump::new);
	}

}
