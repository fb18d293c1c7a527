/*
 * Builds one response that places the ordinary finding delta (added, in changed code, removed)
 * next to the four excluded-finding lists. Each list is paired with a summary of its own, and
 * there is one overall summary over all seven lists. The JSON property names fix the keys under
 * which each part is serialized.
 */
package com.melnevo.service.findings;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.findings.calculation.FilteredFindingDelta;
import com.melnevo.index.findings.calculation.FilteredFindingsList;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.tracking.ExtendedTrackedFinding;

import java.util.List;

import org.solmerio.engine.index.shared.FindingsSummaryInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NonNull;

/**
 * The JSON keys are pinned by JsonProperty, so renaming a component does not change the serialized
 * field name.
 */
public record ExtendedFindingDeltaWithExcludedFindings(
		@JsonProperty("findingSummary") FindingsSummaryInfo findingSummary,

		@JsonProperty("addedFindings") FindingsWithSummary addedFindings,

		@JsonProperty("findingsInChangedCode") FindingsWithSummary findingsInChangedCode,

		@JsonProperty("removedFindings") FindingsWithSummary removedFindings,

		@JsonProperty("toleratedFindings") FindingsWithSummary toleratedFindings,

		@JsonProperty("pendingToleratedFindings") FindingsWithSummary pendingToleratedFindings,

		@JsonProperty("falsePositiveFindings") FindingsWithSummary falsePositiveFindings,

		@JsonProperty("pendingFalsePositiveFindings")
		FindingsWithSummary pendingFalsePositiveFindings) {

	/**
	 * The overall summary is computed first, from one merged list built from all seven inputs.
	 * Then each list gets a separate summary. The constructor arguments must follow the component
	 * order, since all seven list components have the same type and a swap would still compile.
	 */
	public static ExtendedFindingDeltaWithExcludedFindings create(FilteredFindingDelta filteredFindingDelta,
																  ExcludedFindingsUtils.ExcludedFindingsDelta excludedFindingsDelta, FindingsCalculationInfo calculationInfo)
			throws StorageException {

		// The summary is computed on the merged list, so it covers excluded findings as well as
		// added, changed-code and removed ones.
		FindingsSummaryInfo combinedSummary = FilteredFindingsList.merge(
				filteredFindingDelta.addedFindings(), filteredFindingDelta.findingsInChangedCode(), filteredFindingDelta.removedFindings(),
				excludedFindingsDelta.toleratedFindings(), excludedFindingsDelta.pendingToleratedFindings(),
				excludedFindingsDelta.falsePositiveFindings(), excludedFindingsDelta.pendingFalsePositiveFindings()
		).calculateFindingsSummaryInfo(calculationInfo);

		FindingsWithSummary addedFindings = calculateSummary(filteredFindingDelta.addedFindings(), calculationInfo);
		FindingsWithSummary findingsInChangedCode = calculateSummary(filteredFindingDelta.findingsInChangedCode(),
				calculationInfo);
		FindingsWithSummary removedFindings = calculateSummary(filteredFindingDelta.removedFindings(), calculationInfo);
		FindingsWithSummary toleratedFindings = calculateSummary(excludedFindingsDelta.toleratedFindings(),
				calculationInfo);
		FindingsWithSummary pendingToleratedFindings =
				calculateSummary(excludedFindingsDelta.pendingToleratedFindings(), calculationInfo);
		FindingsWithSummary falsePositiveFindings =
				calculateSummary(excludedFindingsDelta.falsePositiveFindings(), calculationInfo);
		FindingsWithSummary pendingFalsePositiveFindings =
				calculateSummary(excludedFindingsDelta.pendingFalsePositiveFindings(), calculationInfo);

		return new ExtendedFindingDeltaWithExcludedFindings(combinedSummary, addedFindings, findingsInChangedCode,
				removedFindings, toleratedFindings, pendingToleratedFindings, falsePositiveFindings,
				pendingFalsePositiveFindings);
	}

	/**
	 * The findings and their summary come from the same filtered list, so the summary describes
	 * exactly the findings it is returned with.
	 */
	private static @NonNull FindingsWithSummary calculateSummary(FilteredFindingsList findings,
																 FindingsCalculationInfo calculationInfo) throws StorageException {
		return new FindingsWithSummary(findings.filteredFindings(),
				findings.calculateFindingsSummaryInfo(calculationInfo));
	}

	/**
	 * Pairs a list of findings with the summary computed over that list; it is serialized as one
	 * nested object per category.
	 */
	public record FindingsWithSummary(List<ExtendedTrackedFinding> findings,
									  FindingsSummaryInfo summary) {
	}

}
