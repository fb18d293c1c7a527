package com.melnevo.index.merge_request.metrics;

import com.melnevo.index.links.MelnevoLinkProvider;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The evaluation result of a metric group.
 */
public record MergeRequestEvaluatedMetricGroup(
		String groupName,
		boolean increasingValuesIndicateImprovement,
		List<IMergeRequestSingleMetricAssessmentEvaluationResult> metricsWithoutData,
		List<IMergeRequestSingleMetricAssessmentEvaluationResult> deterioratedMetrics,
		List<IMergeRequestSingleMetricAssessmentEvaluationResult> stableMetrics,
		List<IMergeRequestSingleMetricAssessmentEvaluationResult> improvedMetrics,
		List<IMergeRequestSingleMetricAssessmentEvaluationResult> metricsWithNewThresholdViolations)
		implements IMergeRequestMetricGroupEvaluationResult {

	/**
	 * Uses {@code &#10;} which is the HTML entity representation of a newline character to ensure that the list
	 * of metrics in a hover text is rendered with line breaks.
	 */
	private static final String METRICS_DELIMITER = "&#10;- ";

	/**
	 * To save space in comments we don't want to list umpteen metrics with their details in a single category.
	 */
	private static final int MAX_METRIC_COUNT = 10;

	/**
	 * Returns the HTML description, listing category counts and detailed metrics per category, e.g.
	 * "Metric group 'Structure':&#10;&#10;6 decreased metrics:&#10;- Cognitive Complexity: 12.3 (-1.168)&#10;..."
	 */
	@Override
	public String getTextDescription() {
		// Entries use "&#10;" rather than "\n" so that line breaks survive in the hover text where
		// this is shown.
		StringBuilder builder = new StringBuilder("Metric group '" + groupName + "':");

		if (!metricsWithoutData.isEmpty()) {
			// Metrics without data are listed by name only, since they have no value or delta to
			// show.
			builder.append("&#10;&#10;").append(metricsWithoutData.size())
					.append(StringUtils.pluralize(" metric", metricsWithoutData.size()))
					.append(" with error or missing data:&#10;");
			appendMetricDetails(builder, metricsWithoutData, IMergeRequestMetricEvaluationResult::getName);
		}

		// The same numeric direction means opposite things depending on the group, e.g. a decrease
		// is a deterioration only when increasing values indicate improvement.
		String deterioratedCategoryName = increasingValuesIndicateImprovement ? "decreased metric" : "increased metric";
		String improvedCategoryName = increasingValuesIndicateImprovement ? "increased metric" : "decreased metric";

		// Categories appear in this fixed order: deteriorated, stable, improved, then new
		// threshold violations; empty ones are skipped.
		appendMetricChangeCategory(builder, deterioratedCategoryName, deterioratedMetrics,
				MergeRequestEvaluatedMetricGroup::getFormattedMetricNameValueAndDelta);
		appendMetricChangeCategory(builder, "stable metric", stableMetrics,
				MergeRequestEvaluatedMetricGroup::getFormattedMetricNameAndValue);
		appendMetricChangeCategory(builder, improvedCategoryName, improvedMetrics,
				MergeRequestEvaluatedMetricGroup::getFormattedMetricNameValueAndDelta);
		appendMetricChangeCategory(builder, "new threshold violation", metricsWithNewThresholdViolations,
				MergeRequestEvaluatedMetricGroup::getFormattedMetricNameValueDeltaAndThreshold);

		return builder.toString();
	}

	/**
	 * Appends a category to a metric group assessment's description, listing the category count in the header and
	 * detailed metrics for the category, e.g. "8 increased metrics:&#10;- ..."
	 */
	private static void appendMetricChangeCategory(StringBuilder builder, String categoryName,
			List<IMergeRequestSingleMetricAssessmentEvaluationResult> metrics,
			Function<IMergeRequestSingleMetricAssessmentEvaluationResult, String> evaluationResultStringifier) {
		if (metrics.isEmpty()) {
			return;
		}

		// The count is prepended to the category name, e.g. 8 and "increased metric" give "8
		// increased metrics:".
		builder.append("&#10;&#10;").append(metrics.size())
				.append(" ").append(StringUtils.pluralize(categoryName, metrics.size())).append(":&#10;");
		appendMetricDetails(builder, metrics, evaluationResultStringifier);
	}

	/**
	 * Appends metric details to a StringBuilder for the {@link MergeRequestEvaluatedMetricGroup#getTextDescription()}.
	 */
	private static void appendMetricDetails(StringBuilder builder,
			List<IMergeRequestSingleMetricAssessmentEvaluationResult> metrics,
			Function<IMergeRequestSingleMetricAssessmentEvaluationResult, String> evaluationResultStringifier) {
		// Sorting happens before truncation so the most significant metrics survive the cap of
		// MAX_METRIC_COUNT.
		List<IMergeRequestSingleMetricAssessmentEvaluationResult> metricsToShow = metrics.stream()
				.sorted(MergeRequestEvaluatedMetricGroup::compareMetrics)
				.limit(MAX_METRIC_COUNT)
				.toList();
		// The "- " prefix marks the first entry; later entries get theirs from the delimiter, so
		// every entry is bulleted.
		builder.append(metricsToShow.stream()
				.map(evaluationResultStringifier)
				.collect(Collectors.joining(METRICS_DELIMITER, "- ", "")));
		// For example, 13 metrics show 10 entries followed by "... 3 more metrics"; 10 or fewer
		// add no trailer.
		int overflowMetricCount = metrics.size() - MAX_METRIC_COUNT;
		if (overflowMetricCount > 0) {
			builder.append("&#10;- ... ").append(overflowMetricCount).append(" more ")
					.append(StringUtils.pluralize("metric", overflowMetricCount));
		}
	}

	/**
	 * Formats a metric to display its name, value, and delta. E.g. "Cognitive Complexity: 12.3 (-1.168)"
	 */
	private static String getFormattedMetricNameValueAndDelta(
			IMergeRequestSingleMetricAssessmentEvaluationResult metricEvaluationResult) {
		return "%s (%s)".formatted(getFormattedMetricNameAndValue(metricEvaluationResult),
				metricEvaluationResult.getFormattedMetricDelta().orElse("N/A"));
	}

	private static String getFormattedMetricNameAndValue(
			IMergeRequestSingleMetricAssessmentEvaluationResult metricEvaluationResult) {
		return "%s: %s".formatted(metricEvaluationResult.getName(), metricEvaluationResult
				.getFormattedMetricValue().orElse("N/A"));
	}

	/**
	 * Formats a metric to display its name, value, delta and threshold. E.g. "Cognitive Complexity: 12.3 (-1.168),
	 * threshold: 10"
	 */
	private static String getFormattedMetricNameValueDeltaAndThreshold(
			IMergeRequestSingleMetricAssessmentEvaluationResult metricAssessment) {
		return "%s, threshold: %s"
				.formatted(getFormattedMetricNameValueAndDelta(metricAssessment),
						metricAssessment.getFormattedMetricThreshold().orElse("N/A"));
	}

	@Override
	public String getBadgeLink(MelnevoLinkProvider linkProvider, @Nullable String incompleteBuildWarningText) {
		return linkProvider.createStaticMetricGroupBadgeUrl(groupName,
				increasingValuesIndicateImprovement,
				metricsWithoutData.size(),
				deterioratedMetrics.size(),
				stableMetrics.size(),
				improvedMetrics.size(),
				metricsWithNewThresholdViolations.size(),
				incompleteBuildWarningText);
	}

	@Override
	public String getName() {
		return groupName;
	}

	@Override
	public Set<IMergeRequestSingleMetricAssessmentEvaluationResult> getIndividualMetricEvaluationResults() {
		// A set, so a metric appearing in more than one list, e.g. both deteriorated and newly
		// violating a threshold, is counted once.
		Set<IMergeRequestSingleMetricAssessmentEvaluationResult> result = new HashSet<>();
		result.addAll(metricsWithoutData);
		result.addAll(deterioratedMetrics);
		result.addAll(stableMetrics);
		result.addAll(improvedMetrics);
		result.addAll(metricsWithNewThresholdViolations);
		return result;
	}

	/**
	 * Errors are sorted last, by name. Other metrics are sorted by absolute delta descending (largest value first).
	 * Ties are broken by metric value descending, then by name.
	 */
	private static int compareMetrics(IMergeRequestSingleMetricAssessmentEvaluationResult metric1,
			IMergeRequestSingleMetricAssessmentEvaluationResult metric2) {
		// Error results sort after all evaluated ones, and two errors compare by name only.
		if (metric1 instanceof MergeRequestSingleMetricAssessmentError) {
			if (metric2 instanceof MergeRequestSingleMetricAssessmentError) {
				return metric1.getName().compareToIgnoreCase(metric2.getName());
			}
			return 1;
		} else if (metric2 instanceof MergeRequestSingleMetricAssessmentError) {
			return -1;
		}

		// Both casts hold because errors were handled above and the interface is sealed to these
		// two implementations.
		int deltaCompare = compareMetricDelta((MergeRequestEvaluatedSingleMetricAssessment) metric1,
				(MergeRequestEvaluatedSingleMetricAssessment) metric2);
		if (deltaCompare != 0) {
			return deltaCompare;
		}

		int valueCompare = compareMetricValue((MergeRequestEvaluatedSingleMetricAssessment) metric1, (MergeRequestEvaluatedSingleMetricAssessment) metric2);
		if (valueCompare != 0) {
			return valueCompare;
		}

		// The final name comparison keeps the order stable when delta and value are equal or both
		// missing.
		return metric1.getName().compareToIgnoreCase(metric2.getName());
	}

	private static int compareMetricDelta(MergeRequestEvaluatedSingleMetricAssessment metric1, MergeRequestEvaluatedSingleMetricAssessment metric2) {
		Optional<Double> delta1 = metric1.getAbsoluteDelta();
		Optional<Double> delta2 = metric2.getAbsoluteDelta();
		return compareOptionals(delta1, delta2);
	}

	private static int compareMetricValue(MergeRequestEvaluatedSingleMetricAssessment metric1, MergeRequestEvaluatedSingleMetricAssessment metric2) {
		Optional<Double> value1 = metric1.getNumericValue();
		Optional<Double> value2 = metric2.getNumericValue();
		return compareOptionals(value1, value2);
	}

	private static int compareOptionals(Optional<Double> value1, Optional<Double> value2) {
		if (value1.isPresent() && value2.isPresent()) {
			// The operands are swapped to sort descending, so the larger absolute delta or value
			// comes first.
			return value2.get().compareTo(value1.get());
		} else if (value1.isPresent()) {
			// A present value sorts before a missing one, so metrics without a delta or value go
			// last among evaluated metrics.
			return -1;
		} else if (value2.isPresent()) {
			return 1;
		} else {
			return 0;
		}
	}
}
