package com.melnevo.index.tracking;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.index.CommitAssociatedObjectBase;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Like {@link FindingChurnList} but storing less details (counts per category).
 */
@IndexValueClass
public class FindingChurnCount extends CommitAssociatedObjectBase {

	private static final long serialVersionUID = 1L;

	private static final String ADDED_FINDINGS_PROPERTY = "addedFindings";
	private static final String FINDINGS_ADDED_IN_BRANCH_PROPERTY = "findingsAddedInBranch";
	private static final String FINDINGS_IN_CHANGED_CODE_PROPERTY = "findingsInChangedCode";
	private static final String REMOVED_FINDINGS_PROPERTY = "removedFindings";
	private static final String FINDINGS_REMOVED_IN_BRANCH_PROPERTY = "findingsRemovedInBranch";

	@JsonProperty(ADDED_FINDINGS_PROPERTY)
	private final int addedFindings;

	/**
	 * The count of findings that were added in this branch.
	 */
	@JsonProperty(FINDINGS_ADDED_IN_BRANCH_PROPERTY)
	private final int findingsAddedInBranch;

	@JsonProperty(FINDINGS_IN_CHANGED_CODE_PROPERTY)
	private final int findingsInChangedCode;

	@JsonProperty(REMOVED_FINDINGS_PROPERTY)
	private final int removedFindings;

	/**
	 * The count of findings that were removed in this branch.
	 */
	@JsonProperty(FINDINGS_REMOVED_IN_BRANCH_PROPERTY)
	private final int findingsRemovedInBranch;

	@JsonCreator
	public FindingChurnCount(@JsonProperty("commit") CommitDescriptor commit,
							 @JsonProperty(ADDED_FINDINGS_PROPERTY) int addedFindings,
							 @JsonProperty(FINDINGS_ADDED_IN_BRANCH_PROPERTY) int findingsAddedInBranch,
							 @JsonProperty(FINDINGS_IN_CHANGED_CODE_PROPERTY) int findingsInChangedCode,
							 @JsonProperty(REMOVED_FINDINGS_PROPERTY) int removedFindings,
							 @JsonProperty(FINDINGS_REMOVED_IN_BRANCH_PROPERTY) int findingsRemovedInBranch) {
		super(commit);
		this.addedFindings = addedFindings;
		this.findingsAddedInBranch = findingsAddedInBranch;
		this.findingsInChangedCode = findingsInChangedCode;
		this.removedFindings = removedFindings;
		this.findingsRemovedInBranch = findingsRemovedInBranch;
	}

	/**
	 * Transforms a full {@link FindingChurnList} into the compressed representation as this
	 * object.
	 */
	public FindingChurnCount(FindingChurnList churnList) {
		super(churnList.getCommit());
		// Counts are taken from the list sizes, not from the stored counts of the churn list, so a
		// truncated list yields the truncated size.
		addedFindings = churnList.getAddedFindings().size();
		findingsAddedInBranch = churnList.getFindingsAddedInBranch().size();
		findingsInChangedCode = churnList.getFindingsInChangedCode().size();
		removedFindings = churnList.getRemovedFindings().size();
		findingsRemovedInBranch = churnList.getFindingsRemovedInBranch().size();
	}

	/** Number of added findings */
	public int getAddedFindings() {
		return addedFindings;
	}

	/** Returns the number of findings that were added in this branch. */
	public int getFindingsAddedInBranch() {
		return findingsAddedInBranch;
	}

	/** Returns the number of findings that are in code that changed. */
	public int getFindingsInChangedCode() {
		return findingsInChangedCode;
	}

	/** Number of removed findings */
	public int getRemovedFindings() {
		return removedFindings;
	}

	/** Returns the number of findings that were removed in this branch. */
	public int getFindingsRemovedInBranch() {
		return findingsRemovedInBranch;
	}

	/** Whether this commit did change the number of findings. */
	public boolean hasFindingsChurn() {
		// either the number of removed findings or added findings could be zero so we calculate the total value
		int sumOfChurn = addedFindings + findingsAddedInBranch + findingsInChangedCode + removedFindings + findingsRemovedInBranch;
		return sumOfChurn > 0;
	}

	@Override
	public String toString() {
		// Example: 2 added, 0 added in branch, 1 in changed code, 3 removed, 0 removed in branch,
		// followed by the commit timestamp.
		return addedFindings + " added, " + findingsAddedInBranch + " added in branch, " + findingsInChangedCode
				+ " in changed code, " + removedFindings + " removed, " + findingsRemovedInBranch + " removed in branch @ " + getTimestamp();
	}
}
