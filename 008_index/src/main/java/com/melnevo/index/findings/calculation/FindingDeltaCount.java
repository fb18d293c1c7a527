/*
 * Immutable, serializable record of finding counts for a delta: added, in changed code and
 * removed, plus tolerated, false-positive and pending. Both factory methods fill only the first
 * three counts, from either a filtered finding delta or a finding churn list, and set the other
 * three to zero. The accessors are written out only to carry @JsonProperty for JSON mapping.
 */
package com.melnevo.index.findings.calculation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.tracking.FindingChurnList;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A simple data structure that stores added, changed and removed finding delta counts.
 */
@IndexValueClass
public record FindingDeltaCount(@JsonProperty int addedFindings, @JsonProperty int findingsInChangedCode,
		@JsonProperty int removedFindings, @JsonProperty int toleratedFindings,
		@JsonProperty int falsePositiveFindings, @JsonProperty int pendingFindings) implements Serializable {

	/**
	 * Fixed id for Java serialization; stored instances deserialize only while the class stays
	 * compatible with this id.
	 */
	private static final long serialVersionUID = 1L;

	/** Creates a new {@link FindingDeltaCount} from the given filtered finding delta. */
	public static FindingDeltaCount create(FilteredFindingDelta findingDelta) {
		// Each count is the size of that part's filteredFindings collection; tolerated,
		// false-positive and pending are always 0 from this factory.
		return new FindingDeltaCount(
				findingDelta.addedFindings().filteredFindings().size(),
				findingDelta.findingsInChangedCode().filteredFindings().size(),
				findingDelta.removedFindings().filteredFindings().size(),
				0,
				0,
				0
		);
	}

	/** Creates a new {@link FindingDeltaCount} from the given finding churn list. */
	public static FindingDeltaCount create(FindingChurnList findingChurnList) {
		// Counts come straight from the churn list's three collections; the remaining three counts
		// are set to 0 here as well.
		return new FindingDeltaCount(
				findingChurnList.getAddedFindings().size(),
				findingChurnList.getFindingsInChangedCode().size(),
				findingChurnList.getRemovedFindings().size(),
				0,
				0,
				0
		);
	}

	@JsonProperty
	@Override
	public int addedFindings() {
		return addedFindings;
	}

	@JsonProperty
	@Override
	public int findingsInChangedCode() {
		return findingsInChangedCode;
	}

	@JsonProperty
	@Override
	public int removedFindings() {
		return removedFindings;
	}

	@JsonProperty
	@Override
	public int toleratedFindings() {
		return toleratedFindings;
	}

	@JsonProperty
	@Override
	public int falsePositiveFindings() {
		return falsePositiveFindings;
	}

	@JsonProperty
	@Override
	public int pendingFindings() {
		return pendingFindings;
	}

}
