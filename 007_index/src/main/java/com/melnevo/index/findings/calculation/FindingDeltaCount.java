package com.melnevo.index.findings.calculation;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Holds the amount of added, changed and removed findings between two commits of a branch.
 */
public record FindingDeltaCount(@JsonProperty int addedFindings, @JsonProperty int findingsInChangedCode, @JsonProperty int removedFindings) implements Serializable {

	/**
	 * Counts are taken from the extended delta's lists, so they match its sizes at the moment of
	 * the call.
	 */
	public static FindingDeltaCount create(ExtendedFindingDelta delta) {
		return new FindingDeltaCount(
				delta.getNumberOfAddedFindings(),
				delta.getNumberOfFindingsInChangedCode(),
				delta.getNumberOfRemovedFindings()
		);
	}
}
