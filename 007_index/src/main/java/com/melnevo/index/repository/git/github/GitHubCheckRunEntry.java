/*
 * Index value linking a GitHub check run id and its ECheckRunType to a commit; equality adds the
 * id and type to the base class's check.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.core.index.CommitAssociatedObjectBase;

import java.util.Objects;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass
public class GitHubCheckRunEntry extends CommitAssociatedObjectBase {

	private static final long serialVersionUID = 1L;

	private final long checkRunId;

	private final ECheckRunType checkRunType;

	public GitHubCheckRunEntry(CommitDescriptor commit, long checkRunId, ECheckRunType checkRunType) {
		super(commit);
		this.checkRunId = checkRunId;
		this.checkRunType = checkRunType;
	}

	public long getCheckRunId() {
		return checkRunId;
	}

	public ECheckRunType getCheckRunType() {
		return checkRunType;
	}

	/**
	 * Equal only when the base-class state, the id and the type all match; the same commit and id
	 * with FINDINGS versus TEST_GAPS are unequal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof GitHubCheckRunEntry that)) return false;
		if (!super.equals(o)) return false;
		return checkRunId == that.checkRunId && checkRunType == that.checkRunType;
	}

	/**
	 * Folds the base hash together with the id and type, matching equals.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), checkRunId, checkRunType);
	}
}
