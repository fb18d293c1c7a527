package com.melnevo.service.testgap.prioritization.metrics;

import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.service.testgap.prioritization.EPrioritizationMetric;
import com.melnevo.service.testgap.prioritization.MethodPrioritizationInputData;

import java.util.List;

import org.solmerio.lib.commons.diff.DiffDescription;
import org.solmerio.lib.commons.diff.LineBasedDiffer;

/**
 * Counts lines deleted or added by a test-relevant code change.
 * <p>
 * Uses {@link LineBasedDiffer} to compare reference and current method content.
 * Deleted lines are 1 point each, added lines are 2 points each.
 * Returns 0 when no reference data is available.
 */
public class ChangedLinesMetric extends MinMaxNormalizedMetric {

	public ChangedLinesMetric(EPrioritizationMetric metricIdentifier) {
		super(metricIdentifier);
	}

	@Override
	public double computeRawValue(MethodPrioritizationInputData sharedInput, AssessedTgaData.AssessedMethodData method) {
		if (!sharedInput.hasReferenceData()) {
			return 0;
		}

		// The diff runs from reference (left) to current (right), so left change lines are
		// deletions and right change lines are additions.
		DiffDescription diff = new LineBasedDiffer(true)
				.performDiff(sharedInput.referenceMethodContent(), sharedInput.currentMethodContent());

		// Deleted lines: 1 point each. Added lines: 2 points each.
		// Note: Sub-line edits are not accounted for separately, i.e. some code lines could be double counted.
		int deletedLines = countChangedLines(diff.getLeftChangeLines());
		int addedLines = countChangedLines(diff.getRightChangeLines());
		// Example: 3 deleted lines and 4 added lines give 4 * 2 + 3 = 11.
		return addedLines * 2 + deletedLines;
	}

	/**
	 * Sums up the lengths of the changed line ranges, given as consecutive (start, end) pairs.
	 */
	private static int countChangedLines(List<Integer> changeLines) {
		int count = 0;
		for (int i = 0; i < changeLines.size(); i += 2) {
			// Pairs are treated as half-open [start, end), so the length is end - start. An
			// odd-sized list would throw.
			count += changeLines.get(i + 1) - changeLines.get(i);
		}
		return count;
	}
}
