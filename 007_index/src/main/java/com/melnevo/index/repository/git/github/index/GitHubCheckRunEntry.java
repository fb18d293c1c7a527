/*
 * Records one check run for a commit: its numeric id and its type, alongside the commit held by
 * the base class. Equality and hashing both combine the base-class state with the id and type, so
 * two entries match only if all three agree.
 */
package com.melnevo.index.repository.git.github.index;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.core.index.CommitAssociatedObjectBase;
import com.melnevo.index.repository.git.github.ECheckRunType;

import java.util.Objects;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;

/** Represents a GitHub check run that's associated with a commit. */
@IndexValueClass(containedInBackup = true)
public class GitHubCheckRunEntry extends CommitAssociatedObjectBase {

	/**
	 * Changing this value makes Java serialization reject instances written under the old value.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The JSON name is fixed here, so renaming the Java field leaves the serialized form
	 * unchanged.
	 */
	@JsonProperty("checkRunId")
	private final long checkRunId;

	@JsonProperty("checkRunType")
	private final @NonNull ECheckRunType checkRunType;

	/**
	 * @param checkRunId
	 *            The Id the check run has on GitHub.
	 */
	public GitHubCheckRunEntry(CommitDescriptor commit, long checkRunId, @NonNull ECheckRunType checkRunType) {
		super(commit);
		this.checkRunId = checkRunId;
		this.checkRunType = checkRunType;
	}

	/**
	 * @return The Id the check run has on GitHub.
	 */
	public long getCheckRunId() {
		return checkRunId;
	}

	/** @see GitHubCheckRunInfo#getCheckRunType() */
	public @NonNull ECheckRunType getCheckRunType() {
		return checkRunType;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o instanceof GitHubCheckRunEntry that) {
			// The base-class check makes entries for different commits unequal even when id and
			// type match.
			if (!super.equals(o)) {
				return false;
			}
			// The type is compared by reference.
			return checkRunId == that.checkRunId && checkRunType == that.checkRunType;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Mixes in the base hash so objects that equals treats as equal get the same hash.
		return Objects.hash(super.hashCode(), checkRunId, checkRunType);
	}
}
