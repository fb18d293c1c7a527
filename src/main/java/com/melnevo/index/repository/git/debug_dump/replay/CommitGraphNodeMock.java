package com.melnevo.index.repository.git.debug_dump.replay;

import com.melnevo.index.repository.git.labeling.TestCommitGraphNode;

import java.time.ZonedDateTime;
import java.util.Objects;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.jspecify.annotations.Nullable;

/**
 * A commit graph node read from a git debug dump. Besides the dumped data (message, timestamps, branch label), it
 * knows the branch label the commit had after labeling in the dumped run, so that a replayed labeling can be
 * {@link #validate() validated} against it.
 */
public class CommitGraphNodeMock extends TestCommitGraphNode {

	/** The author time of the commit as dumped. */
	private final ZonedDateTime authorTime;

	/** The branch the commit was labeled with after labeling in the dumped run, or null if unknown. */
	private @Nullable String referenceBranchName;

	/** Creates the node for the dumped commit. */
	public CommitGraphNodeMock(String name, String commitMessage, long commitTimestamp, ZonedDateTime authorTime) {
		super(name, commitMessage, commitTimestamp);
		this.authorTime = authorTime;
	}

	@Override
	public ZonedDateTime getAuthorTime() {
		return authorTime;
	}

	/** Sets the branch the commit was labeled with after labeling in the dumped run (null if unknown). */
	public void setReferenceBranchName(@Nullable String referenceBranchName) {
		this.referenceBranchName = referenceBranchName;
	}

	/**
	 * Checks that the replayed branch label of this node equals the one of the dumped run, if that is known, and fails
	 * with an assertion error naming both otherwise.
	 */
	public void validate() {
		if (referenceBranchName == null) {
			return;
		}
		CCSMAssert.isTrue(Objects.equals(referenceBranchName, getBranchName()),
				() -> "Commit " + getName() + " is labeled with branch '" + getBranchName()
						+ "' but was labeled with '" + referenceBranchName + "' in the dumped run.");
	}
}
