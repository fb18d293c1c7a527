/*
 * Index value for one named comparison entry that holds local and remote finding counts, each
 * split into normal, tolerated and false positive findings, plus an optional detailed diff of new
 * and disappeared findings. The Jackson constructor also accepts the older property names
 * localFindingsCount and remoteFindingsCount. hasRealDifference and isOnlyImprovement classify the
 * entry from the counts, the detailed diff and the example lists held by the base class.
 */
package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Contains all diffs between findings in two snapshots. */
@IndexValueClass
public final class FindingInstanceComparisonDiffEntry
		extends InstanceComparisonDiffEntryBase<FindingInstanceComparisonDiffEntry.FindingsCount> {

	private static final long serialVersionUID = 1L;

	private static final String DETAILED_FINDINGS_DIFF_PROPERTY = "detailedFindingsDiff";

	/**
	 * May be null; then both classification methods use only the counts and examples.
	 */
	@JsonProperty(DETAILED_FINDINGS_DIFF_PROPERTY)
	private final @Nullable DetailedFindingInstanceComparisonDiff detailedDiff;

	/** Constructor */
	@JsonCreator
	public FindingInstanceComparisonDiffEntry(
			@JsonProperty("name") String name,
			@JsonProperty("localValue") @JsonAlias("localFindingsCount") FindingsCount localValue,
			@JsonProperty("remoteValue") @JsonAlias("remoteFindingsCount") FindingsCount remoteValue,
			@JsonProperty(DETAILED_FINDINGS_DIFF_PROPERTY) @Nullable DetailedFindingInstanceComparisonDiff detailedDiff,
			@JsonProperty("examples") InstanceComparisonDiffEntryExamples examples,
			@JsonProperty("withinAcceptedDeviations") boolean withinAcceptedDeviations) {
		// The base class keeps localValue, remoteValue and examples, which the methods below read
		// directly.
		super(name, examples, localValue, remoteValue, withinAcceptedDeviations);
		this.detailedDiff = detailedDiff;
	}

	/**
	 * True when the counts differ, the detailed diff has new or disappeared findings, or either
	 * example list reports missing findings; for example equal counts (5,0,0) on both sides with
	 * one missing-remote example still count as a difference.
	 */
	public boolean hasRealDifference() {
		return !localValue.equals(remoteValue) || (detailedDiff != null && detailedDiff.hasRealDifference())
				|| !examples.getMissingRemote().isEmpty()
				|| !examples.getMissingLocal().isEmpty();
	}

	@Override
	public boolean isOnlyImprovement() {
		// Requires equal normal and tolerated counts and strictly fewer local false positives; for
		// example local (3,1,2) against remote (3,1,4) gives true, while equal false positive
		// counts give false.
		boolean onlyImprovement = localValue.normal() == remoteValue.normal()
				&& localValue.tolerated() == remoteValue.tolerated()
				&& localValue.falsePositive() < remoteValue.falsePositive();

		// With a detailed diff, there must also be no new local findings of any kind and no
		// disappeared remote findings that were normal or tolerated; disappeared false positives
		// are allowed.
		if (detailedDiff != null) {
			onlyImprovement &= detailedDiff.newLocalFindings.isZero()
					&& detailedDiff.disappearedRemoteFindings.normal == 0
					&& detailedDiff.disappearedRemoteFindings.tolerated == 0;

		}
		return onlyImprovement;
	}

	/** Stores more chatty diff information. */
	@IndexValueClass
	public static class DetailedFindingInstanceComparisonDiff implements Serializable {

		private static final long serialVersionUID = 1L;

		private static final String NEW_LOCAL_FINDINGS_PROPERTY = "newLocalFindings";
		private static final String DISAPPEARED_REMOTE_FINDINGS_PROPERTY = "disappearedRemoteFindings";
		private static final String RELATIVE_CHANGE_FOR_CHECK_PROPERTY = "relativeChangeForCheck";
		private static final String INFLUENCE_ON_FINDINGS_DENSITY_PROPERTY = "influenceOnFindingsDensity";
		private static final String RELATIVE_CHANGE_FOR_ALL_FINDINGS_PROPERTY = "relativeChangeForAllFindings";

		/** Findings that are only present in the local instance */
		@JsonProperty(NEW_LOCAL_FINDINGS_PROPERTY)
		public final FindingsCount newLocalFindings;

		/** Findings that are only present in the remote instance */
		@JsonProperty(DISAPPEARED_REMOTE_FINDINGS_PROPERTY)
		public final FindingsCount disappearedRemoteFindings;

		/**
		 * Difference in findings count for all findings of the check in relation to all
		 * findings for all checks.
		 */
		@JsonProperty(RELATIVE_CHANGE_FOR_CHECK_PROPERTY)
		private final double relativeChangeForCheck;

		/**
		 * Difference in finding count in relation to all findings for all checks
		 */
		@JsonProperty(RELATIVE_CHANGE_FOR_ALL_FINDINGS_PROPERTY)
		private final double relativeChangeForAllFindings;

		/**
		 * Influence on the density of findings that would occur when all local findings
		 * for this check are replaced by the remote ones.
		 */
		@JsonProperty(INFLUENCE_ON_FINDINGS_DENSITY_PROPERTY)
		private final double influenceOnFindingsDensity;

		/**
		 * No validation is done; both count arguments must be non-null because hasRealDifference
		 * and isOnlyImprovement read them.
		 */
		@JsonCreator
		public DetailedFindingInstanceComparisonDiff(
				@JsonProperty(NEW_LOCAL_FINDINGS_PROPERTY) FindingsCount newLocalFindings,
				@JsonProperty(DISAPPEARED_REMOTE_FINDINGS_PROPERTY) FindingsCount disappearedRemoteFindings,
				@JsonProperty(RELATIVE_CHANGE_FOR_CHECK_PROPERTY) double relativeChangeForCheck,
				@JsonProperty(RELATIVE_CHANGE_FOR_ALL_FINDINGS_PROPERTY) double relativeChangeForAllFindings,
				@JsonProperty(INFLUENCE_ON_FINDINGS_DENSITY_PROPERTY) double influenceOnFindingsDensity) {
			this.newLocalFindings = newLocalFindings;
			this.disappearedRemoteFindings = disappearedRemoteFindings;
			this.relativeChangeForCheck = relativeChangeForCheck;
			this.relativeChangeForAllFindings = relativeChangeForAllFindings;
			this.influenceOnFindingsDensity = influenceOnFindingsDensity;
		}

		/**
		 * Private but still callable from the enclosing class, which uses it in its own
		 * hasRealDifference.
		 */
		private boolean hasRealDifference() {
			return !newLocalFindings.isZero() || !disappearedRemoteFindings.isZero();
		}
	}

	/**
	 * Represents a number of findings, grouped by the different types of findings.
	 */
	@IndexValueClass
	public record FindingsCount(@JsonProperty("normal") int normal,
								@JsonProperty("tolerated") int tolerated,
								@JsonProperty("falsePositive") int falsePositive)
			implements Serializable {

		/**
		 * Compact constructor with no checks, present only to carry the Jackson creator
		 * annotation.
		 */
		@JsonCreator
		public FindingsCount {
		}

		@Override
		public String toString() {
			// Only the normal count is printed when the other two are zero or below; for example
			// (4,0,0) gives "4", while (4,1,0) gives "4 (1 tolerated, 0 false positives)".
			if (tolerated <= 0 && falsePositive <= 0) {
				return String.valueOf(normal);
			}
			// The backslash at the end of the text block suppresses its trailing newline.
			return """
					%d (%d tolerated, %d false positives)\
					""".formatted(normal, tolerated, falsePositive);
		}

		/**
		 * Used to test whether a detailed diff side holds no findings at all.
		 */
		public boolean isZero() {
			return normal == 0 && tolerated == 0 && falsePositive == 0;
		}

	}
}
