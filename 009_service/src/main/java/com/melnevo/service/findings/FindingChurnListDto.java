package com.melnevo.service.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.tracking.FindingChurnList;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;

/**
 * Similar to {@link FindingChurnList}, but supports truncation of the {@link List} for each category.
 * <p>
 * Refer to {@link FindingChurnList} for details on the meaning of the categories.
 */
public class FindingChurnListDto implements Serializable {
	/**
	 * Jackson deserializes through the annotated constructor, so input never carries maxSize and
	 * always gets the untruncated limit.
	 */
	private static final long serialVersionUID = 1;

	/** JSON property name for the {@link #getCommit()} property. */
	private static final String COMMIT_PROPERTY = "commit";

	/** JSON property name for the {@link #getAddedFindings()} property. */
	private static final String ADDED_FINDINGS_PROPERTY = "addedFindings";

	/** JSON property name for the {@link #getFindingsAddedInBranch()} property. */
	private static final String FINDINGS_ADDED_IN_BRANCH_PROPERTY = "findingsAddedInBranch";

	/** JSON property name for the {@link #getFindingsInChangedCode()} property. */
	private static final String FINDINGS_IN_CHANGED_CODE_PROPERTY = "findingsInChangedCode";

	/** JSON property name for the {@link #getRemovedFindings()} property. */
	private static final String REMOVED_FINDINGS_PROPERTY = "removedFindings";

	/** JSON property name for the {@link #getFindingsRemovedInBranch()} property. */
	private static final String FINDINGS_REMOVED_IN_BRANCH_PROPERTY = "findingsRemovedInBranch";

	/** Maximum number of findings returned per category. */
	@JsonIgnore
	private final int maxSize;

	/** @see #getCommit() */
	private final CommitDescriptor commit;

	/** @see #getAddedFindings() */
	private final List<TrackedFinding> addedFindings;

	/** @see #getFindingsAddedInBranch() */
	private final List<TrackedFinding> findingsAddedInBranch;

	/** @see #getFindingsInChangedCode() */
	private final List<TrackedFinding> findingsInChangedCode;

	/** @see #getRemovedFindings() */
	private final List<TrackedFinding> removedFindings;

	/** @see #getFindingsRemovedInBranch() */
	private final List<TrackedFinding> findingsRemovedInBranch;

	@JsonCreator
	private FindingChurnListDto(
			@JsonProperty(COMMIT_PROPERTY) CommitDescriptor commit,
			@JsonProperty(ADDED_FINDINGS_PROPERTY) List<TrackedFinding> addedFindings,
			@JsonProperty(FINDINGS_ADDED_IN_BRANCH_PROPERTY) List<TrackedFinding> findingsAddedInBranch,
			@JsonProperty(FINDINGS_IN_CHANGED_CODE_PROPERTY) List<TrackedFinding> findingsInChangedCode,
			@JsonProperty(REMOVED_FINDINGS_PROPERTY) List<TrackedFinding> removedFindings,
			@JsonProperty(FINDINGS_REMOVED_IN_BRANCH_PROPERTY) List<TrackedFinding> findingsRemovedInBranch) {
		// Integer.MAX_VALUE as limit means no truncation, so a deserialized DTO returns all
		// findings it was given.
		this(
				Integer.MAX_VALUE,
				commit,
				addedFindings,
				findingsAddedInBranch,
				findingsInChangedCode,
				removedFindings,
				findingsRemovedInBranch
		);
	}

	private FindingChurnListDto(
			int maxSize,
			CommitDescriptor commit,
			List<TrackedFinding> addedFindings,
			List<TrackedFinding> findingsAddedInBranch,
			List<TrackedFinding> findingsInChangedCode,
			List<TrackedFinding> removedFindings,
			List<TrackedFinding> findingsRemovedInBranch) {
		// Zero is allowed and yields empty lists while the count properties still report the real
		// sizes. For example, with maxSize 0 and 7 added findings, the addedFindings list is empty
		// but addedFindingsCount is 7.
		if (maxSize < 0) {
			throw new IllegalArgumentException("maxSize (%d) must not be negative".formatted(maxSize));
		}

		this.maxSize = maxSize;
		// Every list must be non-null; an empty category has to be passed as an empty list.
		this.commit = Objects.requireNonNull(commit, "commit");
		this.addedFindings = Objects.requireNonNull(addedFindings, "addedFindings");
		this.findingsAddedInBranch = Objects.requireNonNull(findingsAddedInBranch, "findingsAddedInBranch");
		this.findingsInChangedCode = Objects.requireNonNull(findingsInChangedCode, "findingsInChangedCode");
		this.removedFindings = Objects.requireNonNull(removedFindings, "removedFindings");
		this.findingsRemovedInBranch = Objects.requireNonNull(findingsRemovedInBranch, "findingsRemovedInBranch");
	}

	/**
	 * Creates an empty churn list that yields no entries in any category. The {@link #getCommit()} property is set
	 * to the passed value.
	 *
	 * @param commit The value used as service response.
	 * @throws NullPointerException When the parameter is {@code null}.
	 */
	public static FindingChurnListDto empty(CommitDescriptor commit) {
		// A limit of 0 together with empty lists gives empty categories and counts of zero.
		return new FindingChurnListDto(
				0,
				commit,
				Collections.emptyList(),
				Collections.emptyList(),
				Collections.emptyList(),
				Collections.emptyList(),
				Collections.emptyList()
		);
	}

	/**
	 * Creates a non-truncated DTO representation from the passed value.
	 *
	 * @param findingChurnList The value used as service response.
	 * @throws NullPointerException When the parameter is {@code null}.
	 * @see #withMaxSize(int)
	 */
	public static FindingChurnListDto of(FindingChurnList findingChurnList) {
		// The lists are kept as returned by the churn list, not copied, and truncation only
		// happens lazily in the getters.
		Objects.requireNonNull(findingChurnList, "findingChurnList");
		return new FindingChurnListDto(
				Integer.MAX_VALUE,
				findingChurnList.getCommit(),
				findingChurnList.getAddedFindings(),
				findingChurnList.getFindingsAddedInBranch(),
				findingChurnList.getFindingsInChangedCode(),
				findingChurnList.getRemovedFindings(),
				findingChurnList.getFindingsRemovedInBranch()
		);
	}

	/**
	 * Creates a copy of this instance by configuring the list size limit.
	 *
	 * @param maxSize Maximum length of the list. Must be a non-negative value.
	 */
	public FindingChurnListDto withMaxSize(int maxSize) {
		// The lists are shared with this instance rather than copied; only the limit differs. A
		// negative value fails in the constructor.
		return new FindingChurnListDto(
				maxSize,
				commit,
				addedFindings,
				findingsAddedInBranch,
				findingsInChangedCode,
				removedFindings,
				findingsRemovedInBranch
		);
	}

	/** The getter for the commit property as used to query for the {@link FindingChurnList}. */
	@JsonGetter(COMMIT_PROPERTY)
	public CommitDescriptor getCommit() {
		return commit;
	}

	/**
	 * The set of tracked findings that were added since the last commit on the previous branch from which the
	 * branch of the requested commit originated.
	 */
	@JsonGetter(ADDED_FINDINGS_PROPERTY)
	public Stream<TrackedFinding> getAddedFindings() {
		// Each getter applies the limit on every call, so output is truncated while the count
		// getters report the full size. For example, with maxSize 2 and 5 entries, 2 findings are
		// serialized and the count is 5.
		return addedFindings.stream().limit(maxSize);
	}

	/** The actual number of findings in the {@value ADDED_FINDINGS_PROPERTY} category. */
	@JsonGetter(ADDED_FINDINGS_PROPERTY + "Count")
	public int getAddedFindingsCount() {
		return addedFindings.size();
	}

	/**
	 * The set of tracked findings that were added in the same branch since after an older commit on the same branch.
	 */
	@JsonGetter(FINDINGS_ADDED_IN_BRANCH_PROPERTY)
	public Stream<TrackedFinding> getFindingsAddedInBranch() {
		return findingsAddedInBranch.stream().limit(maxSize);
	}

	/** The actual number of findings in the {@value FINDINGS_ADDED_IN_BRANCH_PROPERTY} category. */
	@JsonGetter(FINDINGS_ADDED_IN_BRANCH_PROPERTY + "Count")
	public int getFindingsAddedInBranchCount() {
		return findingsAddedInBranch.size();
	}

	/**
	 * The set of tracked findings that are on a location that has not changed since an older commit on the same
	 * branch.
	 */
	@JsonGetter(FINDINGS_IN_CHANGED_CODE_PROPERTY)
	public Stream<TrackedFinding> getFindingsInChangedCode() {
		return findingsInChangedCode.stream().limit(maxSize);
	}

	/** The actual number of findings in the {@value FINDINGS_IN_CHANGED_CODE_PROPERTY} category. */
	@JsonGetter(FINDINGS_IN_CHANGED_CODE_PROPERTY + "Count")
	public int getFindingsInChangedCodeCount() {
		return findingsInChangedCode.size();
	}

	/**
	 * The set of findings that were removed since the last commit on the previous branch from which the branch of
	 * the requested commit originated.
	 */
	@JsonGetter(REMOVED_FINDINGS_PROPERTY)
	public Stream<TrackedFinding> getRemovedFindings() {
		return removedFindings.stream().limit(maxSize);
	}

	/** The actual number of findings in the {@value REMOVED_FINDINGS_PROPERTY} category. */
	@JsonGetter(REMOVED_FINDINGS_PROPERTY + "Count")
	public int getRemovedFindingsCount() {
		return removedFindings.size();
	}

	/**
	 * The set of findings that were removed in the same branch since after an older commit on the same branch.
	 */
	@JsonGetter(FINDINGS_REMOVED_IN_BRANCH_PROPERTY)
	public Stream<TrackedFinding> getFindingsRemovedInBranch() {
		return findingsRemovedInBranch.stream().limit(maxSize);
	}

	/** The actual number of findings in the {@value FINDINGS_REMOVED_IN_BRANCH_PROPERTY} category. */
	@JsonGetter(FINDINGS_REMOVED_IN_BRANCH_PROPERTY + "Count")
	public int getFindingsRemovedInBranchCount() {
		return findingsRemovedInBranch.size();
	}
}
