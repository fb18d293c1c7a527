package com.melnevo.service.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.merge_request.MergeRequestFindingChurnList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;

/**
 * A REST DTO that represents the finding churn of a merge request.
 */
public class MergeRequestFindingChurnListDto implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String COMMIT_PROPERTY = "commit";
	private static final String ADDED_FINDINGS_PROPERTY = "addedFindings";
	private static final String FINDINGS_IN_CHANGED_CODE_PROPERTY = "findingsInChangedCode";
	private static final String REMOVED_FINDINGS_PROPERTY = "removedFindings";
	private static final String TOLERATED_FINDINGS_PROPERTY = "toleratedFindings";
	private static final String FALSE_POSITIVE_FINDINGS_PROPERTY = "falsePositiveFindings";
	private static final String PENDING_FINDINGS_PROPERTY = "pendingFindings";
	@JsonIgnore private final int maxSize;
	private final CommitDescriptor commit;
	private final List<TrackedFinding> addedFindings;
	private final List<TrackedFinding> findingsInChangedCode;
	private final List<TrackedFinding> removedFindings;
	private final List<TrackedFinding> toleratedFindings;
	private final List<TrackedFinding> falsePositiveFindings;
	private final List<TrackedFinding> pendingFindings;

	@JsonCreator
	private MergeRequestFindingChurnListDto(@JsonProperty(COMMIT_PROPERTY) CommitDescriptor commit,
											@JsonProperty(ADDED_FINDINGS_PROPERTY) List<TrackedFinding> addedFindings,
											@JsonProperty(FINDINGS_IN_CHANGED_CODE_PROPERTY) List<TrackedFinding> findingsInChangedCode,
											@JsonProperty(REMOVED_FINDINGS_PROPERTY) List<TrackedFinding> removedFindings,
											@JsonProperty(TOLERATED_FINDINGS_PROPERTY) List<TrackedFinding> toleratedFindings,
											@JsonProperty(FALSE_POSITIVE_FINDINGS_PROPERTY) List<TrackedFinding> falsePositiveFindings,
											@JsonProperty(PENDING_FINDINGS_PROPERTY) List<TrackedFinding> pendingFindings) {
		// Deserialized DTOs carry no limit: Integer.MAX_VALUE makes every stream getter return the
		// full list, since no list can hold more elements than that.
		this(Integer.MAX_VALUE, commit, addedFindings, findingsInChangedCode, removedFindings, toleratedFindings,
				falsePositiveFindings, pendingFindings);
	}

	private MergeRequestFindingChurnListDto(int maxSize, CommitDescriptor commit, List<TrackedFinding> addedFindings,
											List<TrackedFinding> findingsInChangedCode,
											List<TrackedFinding> removedFindings,
											List<TrackedFinding> toleratedFindings,
											List<TrackedFinding> falsePositiveFindings,
											List<TrackedFinding> pendingFindings) {
		// Zero is allowed and yields empty streams while the Count getters still report full
		// sizes; a negative value would make Stream.limit throw later, so it is rejected here
		// instead.
		if (maxSize < 0) {
			throw new IllegalArgumentException("maxSize (%d) must not be negative".formatted(maxSize));
		}
		this.maxSize = maxSize;
		// Every list must be non-null so the getters can stream and size them without checks; an
		// empty list is the way to express "no findings".
		this.commit = Objects.requireNonNull(commit, "commit must not be null");
		this.addedFindings = Objects.requireNonNull(addedFindings, "addedFindings must not be null");
		this.findingsInChangedCode = Objects.requireNonNull(findingsInChangedCode,
				"findingsInChangedCode must not be null");
		this.removedFindings = Objects.requireNonNull(removedFindings, "removedFindings must not be null");
		this.toleratedFindings = Objects.requireNonNull(toleratedFindings, "toleratedFindings must not be null");
		this.falsePositiveFindings = Objects.requireNonNull(falsePositiveFindings,
				"falsePositiveFindings must not be null");
		this.pendingFindings = Objects.requireNonNull(pendingFindings, "pendingFindings must not be null");
	}

	/**
	 * Converts a {@link MergeRequestFindingChurnList} into a
	 * {@link MergeRequestFindingChurnListDto}.
	 */
	public static MergeRequestFindingChurnListDto of(MergeRequestFindingChurnList churnList,
													 boolean includeVotePatternExclusions) {
		Objects.requireNonNull(churnList, "churnList must not be null");

		// Copies are taken because the excluded findings may be appended below; appending to the
		// lists returned by churnList could fail or change that object.
		List<TrackedFinding> addedFindings = new ArrayList<>(churnList.getAddedFindings());
		List<TrackedFinding> findingsInChangedCode = new ArrayList<>(churnList.getFindingsInChangedCode());
		List<TrackedFinding> removedFindings = new ArrayList<>(churnList.getRemovedFindings());

		// Only added, changed-code and removed findings have excluded counterparts; tolerated,
		// false-positive and pending lists are passed through as they are.
		if (includeVotePatternExclusions) {
			addedFindings.addAll(churnList.getExcludedAddedFindings());
			findingsInChangedCode.addAll(churnList.getExcludedFindingsInChangedCode());
			removedFindings.addAll(churnList.getExcludedRemovedFindings());
		}

		// Starts untruncated; callers apply a limit afterwards with withMaxSize.
		return new MergeRequestFindingChurnListDto(Integer.MAX_VALUE, churnList.getCommit(),
				addedFindings,
				findingsInChangedCode,
				removedFindings,
				churnList.getToleratedFindings(),
				churnList.getFalsePositiveFindings(),
				churnList.getPendingFindings());
	}

	/**
	 * Returns a copy of this {@link MergeRequestFindingChurnListDto} with a new maxSize value.
	 * maxSize determines how many findings of each type will be returned when calling the getters.
	 * <i>Please note that the count getters will not be affected by this value and still return the complete count in
	 * the DTO.</i>
	 */
	public MergeRequestFindingChurnListDto withMaxSize(int maxSize) {
		// The lists are shared with the original rather than copied, so both DTOs see the same
		// elements and differ only in the limit.
		return new MergeRequestFindingChurnListDto(maxSize, this.commit, this.addedFindings, this.findingsInChangedCode,
				this.removedFindings, this.toleratedFindings, this.falsePositiveFindings, this.pendingFindings);
	}

	/**
	 * Returns the merge request commit.
	 */
	@JsonGetter(COMMIT_PROPERTY)
	public CommitDescriptor getCommit() {
		return commit;
	}

	/**
	 * Returns the findings added during the merge request.
	 */
	@JsonGetter(ADDED_FINDINGS_PROPERTY)
	public Stream<TrackedFinding> getAddedFindings() {
		// With maxSize 10 and 25 added findings, this yields 10 while getAddedFindingsCount still
		// returns 25, letting clients tell that the list was cut.
		return addedFindings.stream().limit(maxSize);
	}

	/**
	 * Returns the total number of findings added during the merge request.
	 */
	@JsonGetter(ADDED_FINDINGS_PROPERTY + "Count")
	public int getAddedFindingsCount() {
		return addedFindings.size();
	}

	/**
	 * Returns the findings in the code changed during the merge request.
	 */
	@JsonGetter(FINDINGS_IN_CHANGED_CODE_PROPERTY)
	public Stream<TrackedFinding> getFindingsInChangedCode() {
		return findingsInChangedCode.stream().limit(maxSize);
	}

	/**
	 * Returns the total number of findings in the code changed during the
	 * merge request.
	 */
	@JsonGetter(FINDINGS_IN_CHANGED_CODE_PROPERTY + "Count")
	public int getFindingsInChangedCodeCount() {
		return findingsInChangedCode.size();
	}

	/**
	 * Returns the findings removed during the merge request.
	 */
	@JsonGetter(REMOVED_FINDINGS_PROPERTY)
	public Stream<TrackedFinding> getRemovedFindings() {
		return removedFindings.stream().limit(maxSize);
	}

	/**
	 * Returns the total number of findings removed during the merge request.
	 */
	@JsonGetter(REMOVED_FINDINGS_PROPERTY + "Count")
	public int getRemovedFindingsCount() {
		return removedFindings.size();
	}

	/**
	 * Returns the tolerated findings.
	 */
	@JsonGetter(TOLERATED_FINDINGS_PROPERTY)
	public Stream<TrackedFinding> getToleratedFindings() {
		return toleratedFindings.stream().limit(maxSize);
	}

	/**
	 * Returns the total number of tolerated findings.
	 */
	@JsonGetter(TOLERATED_FINDINGS_PROPERTY + "Count")
	public int getToleratedFindingsCount() {
		return toleratedFindings.size();
	}

	/**
	 * Returns the findings marked as false positive.
	 */
	@JsonGetter(FALSE_POSITIVE_FINDINGS_PROPERTY)
	public Stream<TrackedFinding> getFalsePositiveFindings() {
		return falsePositiveFindings.stream().limit(maxSize);
	}

	/**
	 * Returns the total number of findings marked as false positive.
	 */
	@JsonGetter(FALSE_POSITIVE_FINDINGS_PROPERTY + "Count")
	public int getFalsePositiveFindingsCount() {
		return falsePositiveFindings.size();
	}

	/**
	 * Returns the pending findings.
	 */
	@JsonGetter(PENDING_FINDINGS_PROPERTY)
	public Stream<TrackedFinding> getPendingFindings() {
		return pendingFindings.stream().limit(maxSize);
	}

	/**
	 * Returns the total number of pending findings.
	 */
	@JsonGetter(PENDING_FINDINGS_PROPERTY + "Count")
	public int getPendingFindingsCount() {
		return pendingFindings.size();
	}
}
