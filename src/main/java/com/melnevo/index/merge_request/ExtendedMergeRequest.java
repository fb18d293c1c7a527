package com.melnevo.index.merge_request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.tracking.FindingChurnCount;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * A {@link MergeRequest} together with the newest voting record of its source branch and the finding churn counts
 * of its analysis delta.
 */
public class ExtendedMergeRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String MERGE_REQUEST_PROPERTY = "mergeRequest";
	private static final String VOTING_RECORD_PROPERTY = "votingRecord";
	private static final String FINDING_COUNTS_PROPERTY = "findingCounts";

	/** The merge request. */
	@JsonProperty(MERGE_REQUEST_PROPERTY)
	private final MergeRequest mergeRequest;

	/** The newest voting record of the source branch ({@link VotingRecord#unvoted()} if there is none). */
	@JsonProperty(VOTING_RECORD_PROPERTY)
	private final VotingRecord votingRecord;

	/** The finding churn counts of the merge request, {@code null} while no delta has been computed. */
	@JsonProperty(FINDING_COUNTS_PROPERTY)
	private final @Nullable FindingChurnCount findingCounts;

	/** Constructor. */
	@JsonCreator
	public ExtendedMergeRequest(@JsonProperty(MERGE_REQUEST_PROPERTY) MergeRequest mergeRequest,
			@JsonProperty(VOTING_RECORD_PROPERTY) VotingRecord votingRecord,
			@JsonProperty(FINDING_COUNTS_PROPERTY) @Nullable FindingChurnCount findingCounts) {
		this.mergeRequest = mergeRequest;
		this.votingRecord = votingRecord;
		this.findingCounts = findingCounts;
	}

	/** @see #mergeRequest */
	public MergeRequest mergeRequest() {
		return mergeRequest;
	}

	/** @see #votingRecord */
	public VotingRecord votingRecord() {
		return votingRecord;
	}

	/** @see #findingCounts */
	public @Nullable FindingChurnCount findingCounts() {
		return findingCounts;
	}

	/**
	 * Returns the comparator for sorting by the given field: {@code id}, {@code title}, {@code sourceBranch},
	 * {@code targetBranch}, {@code status}, {@code createdAt}, {@code updatedAt} (missing timestamps first) or
	 * {@code votingState}.
	 *
	 * @throws IllegalArgumentException for any other field.
	 */
	public static Comparator<ExtendedMergeRequest> getComparatorForField(String field) {
		return switch (field) {
			case "id" -> Comparator.comparingLong(extended -> extended.mergeRequest.getId());
			case "title" -> Comparator.comparing(extended -> extended.mergeRequest.getTitle());
			case "sourceBranch" -> Comparator.comparing(extended -> extended.mergeRequest.getSourceBranch());
			case "targetBranch" -> Comparator.comparing(extended -> extended.mergeRequest.getTargetBranch());
			case "status" -> Comparator.comparing(extended -> extended.mergeRequest.status);
			case "createdAt" -> Comparator.comparing(extended -> extended.mergeRequest.createdAt,
					Comparator.nullsFirst(Comparator.naturalOrder()));
			case "updatedAt" -> Comparator.comparing(extended -> extended.mergeRequest.updatedAt,
					Comparator.nullsFirst(Comparator.naturalOrder()));
			case "votingState" -> Comparator.comparing(extended -> extended.votingRecord.getState());
			default -> throw new IllegalArgumentException("Merge requests cannot be sorted by " + field);
		};
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ExtendedMergeRequest that = (ExtendedMergeRequest) o;
		return Objects.equals(mergeRequest, that.mergeRequest) && Objects.equals(votingRecord, that.votingRecord)
				&& Objects.equals(findingCounts, that.findingCounts);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mergeRequest, votingRecord, findingCounts);
	}
}
