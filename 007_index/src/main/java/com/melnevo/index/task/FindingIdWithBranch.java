package com.melnevo.index.task;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Data class holding a task finding ID together with a branch name for context.
 */
@IndexValueClass(containedInBackup = true)
public class FindingIdWithBranch implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String FINDING_ID_PROPERTY = "findingId";
	private static final String BRANCH_NAME_PROPERTY = "branchName";

	/** ID of the finding. */
	@JsonProperty(FINDING_ID_PROPERTY)
	private final String findingId;

	/** Name of the branch. */
	@JsonProperty(BRANCH_NAME_PROPERTY)
	private @Nullable String branchName;

	@JsonCreator
	public FindingIdWithBranch(@JsonProperty(FINDING_ID_PROPERTY) String findingId,
			@JsonProperty(BRANCH_NAME_PROPERTY) String branchName) {
		this.findingId = findingId;
		this.branchName = branchName;
	}

	/**
	 * Copy constructor.
	 */
	public FindingIdWithBranch(FindingIdWithBranch findingIdWithBranch) {
		this.findingId = findingIdWithBranch.findingId;
		// Copies both fields. Since String is immutable, the copy is fully independent of the
		// original.
		this.branchName = findingIdWithBranch.branchName;
	}

	/**
	 * Returns the ID of the finding.
	 */
	public String getFindingId() {
		return findingId;
	}

	/**
	 * Returns the name of the branch, if any.
	 */
	public Optional<String> getBranchName() {
		return Optional.ofNullable(branchName);
	}

	/**
	 * Sets the name of the branch to {@code branchName}.
	 */
	public void setBranchName(String branchName) {
		// Changes the value that equals and hashCode use, so do not call this while the instance
		// sits in a hash-based collection.
		this.branchName = branchName;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;

		if (o == null || getClass() != o.getClass())
			return false;

		FindingIdWithBranch that = (FindingIdWithBranch) o;

		// Two IDs with the same finding but different or missing branch names are not equal.
		return Objects.equals(this.findingId, that.findingId) && Objects.equals(this.branchName, that.branchName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(findingId, branchName);
	}
}
