package com.melnevo.index.repository.git;

import java.time.ZonedDateTime;
import java.util.Map;

import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;

/** A {@link CommitGraphNode} for a commit read from a git repository. */
public class GitCommitGraphNode extends CommitGraphNode {

	/** The git commit of this node. */
	private final RevCommit commit;

	/** Creates the node for the given commit, named by the commit hash. */
	public GitCommitGraphNode(RevCommit commit) {
		super(commit.getName());
		this.commit = commit;
	}

	/** Returns the committer time of the commit (milliseconds since 1970). */
	@Override
	public long getCommitTimestamp() {
		return GitUtils.getCommitTimestamp(commit);
	}

	@Override
	public String getCommitMessage() {
		return commit.getFullMessage();
	}

	@Override
	public RevCommit getCommit() {
		return commit;
	}

	/** Returns the author time of the commit in the author's time zone. */
	@Override
	public ZonedDateTime getAuthorTime() {
		PersonIdent author = commit.getAuthorIdent();
		return ZonedDateTime.ofInstant(author.getWhenAsInstant(), author.getZoneId());
	}

	@Override
	public AnyObjectId getCommitId() {
		return commit;
	}

	/**
	 * Links this node to the nodes of its parent commits, in git order. Parents that are not in the map (e.g. commits
	 * before the analysis start) are left out.
	 */
	@Override
	public void resolve(Map<String, CommitGraphNode> nodesByName) {
		for (RevCommit parentCommit : commit.getParents()) {
			CommitGraphNode parent = nodesByName.get(parentCommit.getName());
			if (parent != null && !parents.contains(parent)) {
				parents.add(parent);
				parent.addSuccessor(this);
			}
		}
	}
}
