/*
 * Bundles a list of enriched findings with three counts (non-blacklisted, tolerated and false
 * positives) for JSON exchange. The constructor rejects negative counts and a null list. merge
 * concatenates the lists of two instances and adds up their counts. The counts are final, while
 * the findings list can be swapped through setFindings without any check.
 */
package com.melnevo.index.findings.calculation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.melnevo.index.tracking.ExtendedTrackedFinding;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ExtendedFindingsWithCount {

	/**
	 * These names are used by both the fields and the creator parameters, so serialized and
	 * deserialized keys match.
	 */
	private static final String FINDINGS_PROPERTY = "findings";
	private static final String NON_BLACKLISTED_FINDINGS_COUNT_PROPERTY = "nonBlacklistedFindingsCount";
	private static final String TOLERATED_FINDINGS_COUNT_PROPERTY = "toleratedFindingsCount";
	private static final String FALSE_POSITIVES_COUNT_PROPERTY = "falsePositivesCount";

	@JsonProperty(FINDINGS_PROPERTY)
	private List<ExtendedTrackedFinding> findings;

	@JsonProperty(NON_BLACKLISTED_FINDINGS_COUNT_PROPERTY)
	private final int nonBlacklistedFindingsCount;

	@JsonProperty(TOLERATED_FINDINGS_COUNT_PROPERTY)
	private final int toleratedFindingsCount;

	@JsonProperty(FALSE_POSITIVES_COUNT_PROPERTY)
	private final int falsePositivesCount;

	@JsonCreator
	public ExtendedFindingsWithCount(@JsonProperty(FINDINGS_PROPERTY) List<ExtendedTrackedFinding> findings,
			@JsonProperty(NON_BLACKLISTED_FINDINGS_COUNT_PROPERTY) int nonBlacklistedFindingsCount,
			@JsonProperty(TOLERATED_FINDINGS_COUNT_PROPERTY) int toleratedFindingsCount,
			@JsonProperty(FALSE_POSITIVES_COUNT_PROPERTY) int falsePositivesCount) {
		// checkArgument throws IllegalArgumentException on a negative count, so every instance
		// built through this constructor holds counts of zero or more.
		Preconditions.checkArgument(nonBlacklistedFindingsCount >= 0);
		Preconditions.checkArgument(toleratedFindingsCount >= 0);
		Preconditions.checkArgument(falsePositivesCount >= 0);
		// The list is stored without copying, so this object and the caller's list see each
		// other's changes.
		this.findings = Objects.requireNonNull(findings);
		this.nonBlacklistedFindingsCount = nonBlacklistedFindingsCount;
		this.toleratedFindingsCount = toleratedFindingsCount;
		this.falsePositivesCount = falsePositivesCount;
	}

	public List<ExtendedTrackedFinding> getFindings() {
		return findings;
	}

	public int getNonBlacklistedFindingsCount() {
		return nonBlacklistedFindingsCount;
	}

	public int getToleratedFindingsCount() {
		return toleratedFindingsCount;
	}

	public int getFalsePositivesCount() {
		return falsePositivesCount;
	}

	/**
	 * Unlike the constructor, this accepts null and does not compare the counts against the new
	 * list.
	 */
	public void setFindings(List<ExtendedTrackedFinding> adjustedFindings) {
		this.findings = adjustedFindings;
	}

	public static ExtendedFindingsWithCount merge(ExtendedFindingsWithCount first, ExtendedFindingsWithCount second) {
		// First's findings come before second's, with order and duplicates kept; for example, 3
		// and 2 findings give a merged list of 5.
		List<ExtendedTrackedFinding> mergedFindings = new ArrayList<>();
		mergedFindings.addAll(first.getFindings());
		mergedFindings.addAll(second.getFindings());

		// Each count is summed per kind, for example tolerated 1 + 4 = 5; the sums go back through
		// the constructor, so an int overflow to a negative value would fail its checks.
		int falsePositivesCount = first.getFalsePositivesCount() + second.getFalsePositivesCount();
		int toleratedCount = first.getToleratedFindingsCount() + second.getToleratedFindingsCount();
		int nonBlacklistedFindingsCount = first.getNonBlacklistedFindingsCount() + second.getNonBlacklistedFindingsCount();
		return new ExtendedFindingsWithCount(mergedFindings, nonBlacklistedFindingsCount, toleratedCount, falsePositivesCount);
	}
}
