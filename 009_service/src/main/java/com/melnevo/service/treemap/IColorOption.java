/*
 * Turns treemap nodes into display colors and the metric text shown with them, through a sealed
 * set of coloring strategies. Every strategy answers determineColor and getColorMetricValue. The
 * two count-based gradient options also collect min/max statistics in updateStatistics, so each
 * node should pass through updateStatistics before any color is computed. TreemapContext decides
 * which nodes count for those statistics. The severity and coverage options need no statistics and
 * keep the empty default.
 */
package com.melnevo.service.treemap;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.DefaultValue;

import java.awt.Color;
import java.util.IntSummaryStatistics;
import java.util.Objects;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.color.ColorUtils;

/** Specifies how to color the nodes of a treemap. */
@Schema(oneOf = {
		IColorOption.MatchedIssuesColorOption.class,
		IColorOption.FindingsSeverityColorOption.class,
		IColorOption.NumberOfFindingsColorOption.class,
		IColorOption.LineCoverageColorOption.class
}, description = "Describes how the treemap nodes should be colored.")
/* package */sealed interface IColorOption<NODE extends MethodBasedTreeMapNodeBase> permits
		IColorOption.MatchedIssuesColorOption, IColorOption.NumberOfFindingsColorOption,
		IColorOption.FindingsSeverityColorOption, IColorOption.LineCoverageColorOption {

	/** Updates internal data structures used for color based on the given node. */
	default void updateStatistics(NODE node, TreemapContext context) {
	}

	/** Determines the color based on the node. */
	Color determineColor(NODE node, TreemapContext context);

	/** Returns the value that the color is based on to be added to the node */
	String getColorMetricValue(NODE node, TreemapContext context);

	// Only nodes that pass TreemapContext's matched-issue threshold may be colored by this option;
	// updateStatistics and determineColor apply the same test.
	@Schema(description = "Colors every method/node depending on their number of matched issues with a gradient from `minReferencesColor` to `maxReferencesColor`.")
	final class MatchedIssuesColorOption implements IColorOption<FindingsResolvedMethodTreeMapNode> {

		/**
		 * These names serve as both the field names and the creator parameter names, so renaming
		 * one changes the JSON accepted and produced.
		 */
		public static final String MIN_REFERENCES_COLOR_PARAMETER_NAME = "minReferencesColor";
		public static final String COLOR_MIN_REFERENCES_VALUE_PARAMETER_NAME = "colorMinReferencesValue";
		public static final String MAX_REFERENCES_COLOR_PARAMETER_NAME = "maxReferencesColor";
		public static final String COLOR_MAX_REFERENCES_VALUE_PARAMETER_NAME = "colorMaxReferencesValue";

		@JsonProperty(MIN_REFERENCES_COLOR_PARAMETER_NAME)
		private final Color minReferencesColor;
		@JsonProperty(COLOR_MIN_REFERENCES_VALUE_PARAMETER_NAME)
		@Schema(description = "The maximum number of issue references a node can have to be colored in `minReferencesColor`. Use `-1` to automatically calculate the minimum number within the treemap.\n")
		private final int colorMinReferencesValue;
		@JsonProperty(MAX_REFERENCES_COLOR_PARAMETER_NAME)
		private final Color maxReferencesColor;
		@JsonProperty(COLOR_MAX_REFERENCES_VALUE_PARAMETER_NAME)
		@Schema(description = "The minimum number of issue references a node must have to be colored in `maxReferencesColor`. Use `-1` to automatically calculate the maximum number within the treemap.\n")
		private final int colorMaxReferencesValue;

		/**
		 * Mutable and excluded from JSON, so it fills up over every updateStatistics call on this
		 * instance; reusing one instance for a second treemap would mix both treemaps' counts into
		 * the range.
		 */
		@JsonIgnore
		private final IntSummaryStatistics numberOfReferencesStatistics = new IntSummaryStatistics();

		@JsonCreator
		public MatchedIssuesColorOption(@JsonProperty(MIN_REFERENCES_COLOR_PARAMETER_NAME) Color minReferencesColor,
										@JsonProperty(COLOR_MIN_REFERENCES_VALUE_PARAMETER_NAME) int colorMinReferencesValue,
										@JsonProperty(MAX_REFERENCES_COLOR_PARAMETER_NAME) Color maxReferencesColor,
										@JsonProperty(COLOR_MAX_REFERENCES_VALUE_PARAMETER_NAME) int colorMaxReferencesValue) {

			this.minReferencesColor = minReferencesColor;
			this.colorMinReferencesValue = colorMinReferencesValue;
			this.maxReferencesColor = maxReferencesColor;
			this.colorMaxReferencesValue = colorMaxReferencesValue;
		}

		/**
		 * Skipping nodes below the threshold keeps the statistics range equal to the set of nodes
		 * determineColor will accept.
		 */
		@Override
		public void updateStatistics(FindingsResolvedMethodTreeMapNode node, TreemapContext context) {
			if (context.hasMatchingIssueCount(node)) {
				numberOfReferencesStatistics.accept(node.getNumberOfMatchingIssues());
			}
		}

		@Override
		public Color determineColor(FindingsResolvedMethodTreeMapNode node, TreemapContext context) {
			// Precondition: callers must filter nodes with the same context first, or coloring
			// fails with the node's path and method name in the message.
			if (!context.hasMatchingIssueCount(node)) {
				throw new IllegalArgumentException(
						"Expected only nodes, which have enough matching issues, but got one without: "
								+ node.getUniformPath() + "#" + node.getMethodName());
			}
			// The configured bounds and the collected statistics both go to the gradient helper;
			// the final argument here is maxReferencesColor, whereas NumberOfFindingsColorOption
			// passes its min color in that position.
			return ColorUtils.computeColorGradient(node.getNumberOfMatchingIssues(),
					colorMinReferencesValue, minReferencesColor, colorMaxReferencesValue, maxReferencesColor,
					numberOfReferencesStatistics, maxReferencesColor);
		}

		@Override
		public String getColorMetricValue(FindingsResolvedMethodTreeMapNode node, TreemapContext context) {
			return String.valueOf(node.getNumberOfMatchingIssues());
		}
	}

	@Schema(description = "Colors every node depending on their number of findings with a gradient from `minFindingsColor` to `maxFindingsColor`")
	final class NumberOfFindingsColorOption implements IColorOption<FindingsResolvedMethodTreeMapNode> {

		public static final String MIN_FINDINGS_COLOR_PARAMETER_NAME = "minFindingsColor";
		public static final String COLOR_MIN_FINDINGS_VALUE_PARAMETER_NAME = "colorMinFindingsValue";
		public static final String MAX_FINDINGS_COLOR_PARAMETER_NAME = "maxFindingsColor";
		public static final String COLOR_MAX_FINDINGS_VALUE_PARAMETER_NAME = "colorMaxFindingsValue";

		@JsonProperty(MIN_FINDINGS_COLOR_PARAMETER_NAME)
		private final Color minFindingsColor;
		@JsonProperty(COLOR_MIN_FINDINGS_VALUE_PARAMETER_NAME)
		@Schema(description = "The maximum number of findings a node can have to be colored in `minFindingsColor`. Use `-1` to automatically calculate the minimum number within the treemap.\n")
		private final int colorMinFindingsValue;
		@JsonProperty(MAX_FINDINGS_COLOR_PARAMETER_NAME)
		private final Color maxFindingsColor;
		@JsonProperty(COLOR_MAX_FINDINGS_VALUE_PARAMETER_NAME)
		@Schema(description = "The minimum number of findings a node must have to be colored in `maxFindingsColor`. Use `-1` to automatically calculate the maximum number within the treemap.\n")
		private final int colorMaxFindingsValue;

		/**
		 * Fills across calls like the matched-issues statistics, but under a looser filter (see
		 * updateStatistics).
		 */
		@JsonIgnore
		private final IntSummaryStatistics numberOfFindingsStatistics = new IntSummaryStatistics();

		@JsonCreator
		public NumberOfFindingsColorOption(
				@JsonProperty(MIN_FINDINGS_COLOR_PARAMETER_NAME) Color minFindingsColor,
				@JsonProperty(COLOR_MIN_FINDINGS_VALUE_PARAMETER_NAME) int colorMinFindingsValue,
				@JsonProperty(MAX_FINDINGS_COLOR_PARAMETER_NAME) Color maxFindingsColor,
				@JsonProperty(COLOR_MAX_FINDINGS_VALUE_PARAMETER_NAME) int colorMaxFindingsValue) {

			this.minFindingsColor = minFindingsColor;
			this.colorMinFindingsValue = colorMinFindingsValue;
			this.maxFindingsColor = maxFindingsColor;
			this.colorMaxFindingsValue = colorMaxFindingsValue;
		}

		@Override
		public void updateStatistics(FindingsResolvedMethodTreeMapNode node, TreemapContext context) {
			// The threshold only filters when an issue query exists. With minimumReferenceCount 5,
			// a node with 2 matching issues is skipped when hasIssueQuery is true, but still
			// counted when it is false.
			if (context.hasIssueQuery() && !context.hasMatchingIssueCount(node)) {
				return;
			}
			numberOfFindingsStatistics.accept(node.getNumberOfFindings());
		}

		@Override
		public Color determineColor(FindingsResolvedMethodTreeMapNode node, TreemapContext context) {
			// Unlike the matched-issues option there is no threshold check, so any node can be
			// colored, including ones left out of the statistics.
			return ColorUtils.computeColorGradient(node.getNumberOfFindings(),
					colorMinFindingsValue, minFindingsColor, colorMaxFindingsValue, maxFindingsColor,
					numberOfFindingsStatistics, minFindingsColor);
		}

		@Override
		public String getColorMetricValue(FindingsResolvedMethodTreeMapNode node, TreemapContext context) {
			return String.valueOf(node.getNumberOfFindings());
		}
	}

	// Carries no statistics, so it uses the interface's no-op updateStatistics.
	@Schema(description = "Colors every node according to the worst severity of their assigned findings, 'green' if a node has no findings.")
	record FindingsSeverityColorOption(
			@JsonProperty(COLOR_BLIND_MODE_PARAMETER_NAME)
			@Schema(description = "Whether color-blind specific colors should be used")
			@DefaultValue("false")
			boolean colorBlindModeEnabled) implements IColorOption<FindingsResolvedMethodTreeMapNode> {

		public static final String COLOR_BLIND_MODE_PARAMETER_NAME = "colorBlindMode";

		@Override
		public Color determineColor(FindingsResolvedMethodTreeMapNode node, TreemapContext context) {
			return getDominantColor(node).getColor(colorBlindModeEnabled);
		}

		/**
		 * Folds the non-null assessments into one color, starting from GREEN; a node with no
		 * findings, or only null assessments, therefore yields GREEN. Assessments YELLOW, null,
		 * RED become getDominantColor(getDominantColor(GREEN, YELLOW), RED).
		 */
		private static ETrafficLightColor getDominantColor(FindingsResolvedMethodTreeMapNode node) {
			return node.getFindings().stream().map(DetachedFinding::getAssessment).filter(Objects::nonNull)
					.reduce(ETrafficLightColor.GREEN, ETrafficLightColor::getDominantColor);
		}

		@Override
		public String getColorMetricValue(FindingsResolvedMethodTreeMapNode node, TreemapContext context) {
			// Recomputes the same fold as determineColor, so the text always matches the chosen
			// color.
			return String.valueOf(getDominantColor(node).getDisplayText());
		}
	}

	// Its fields are not final and there is no creator, so Jackson fills them through the
	// annotated fields after construction.
	final class LineCoverageColorOption implements IColorOption<CoverageMethodTreeMapNode> {

		@JsonProperty("uncoveredColor")
		private Color uncoveredColor;

		@JsonProperty("fullyCoveredColor")
		private Color fullyCoveredColor;

		@Override
		public Color determineColor(CoverageMethodTreeMapNode coverageMethodTreeMapNode, TreemapContext context) {
			// The node's coverage value is the blend weight, with fullyCoveredColor and
			// uncoveredColor as the two colors.
			return ColorUtils.blend(coverageMethodTreeMapNode.getCoverage(), fullyCoveredColor, uncoveredColor);
		}

		@Override
		public String getColorMetricValue(CoverageMethodTreeMapNode node, TreemapContext context) {
			return String.valueOf(node.getCoverage());
		}
	}

	// Shared, read-only input for every option call: whether an issue query is active and the
	// matched-issue count a node needs to qualify.
	record TreemapContext(boolean hasIssueQuery, int minimumReferenceCount) {

		boolean hasMatchingIssueCount(MethodBasedTreeMapNodeBase node) {
			// The comparison is inclusive: with minimumReferenceCount 3, a node with exactly 3
			// matching issues qualifies and one with 2 does not.
			return node.getNumberOfMatchingIssues() >= minimumReferenceCount;
		}

	}

}
