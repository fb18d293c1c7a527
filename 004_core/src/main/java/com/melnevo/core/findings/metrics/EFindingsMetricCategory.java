package com.melnevo.core.findings.metrics;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/** Collection of common metrics which should be registered to provide all findings metrics for a findings category. */
public enum EFindingsMetricCategory {

	/** This category collects all findings without applying any filters. */
	ALL(FindingsCountMetric.FINDINGS_COUNT, FindingsCountForAllCategoriesMetric.FINDINGS_COUNT_FOR_ALL_CATEGORIES,
			BlacklistCountMetric.FALSE_POSITIVE, BlacklistCountMetric.TOLERATED, BlacklistCountMetric.COMPLETE,
			ETrafficLightColor.UNKNOWN),

	/** This category collects all findings which are mapped to quality indicator {@link ETrafficLightColor#RED}. */
	RED(FindingsCountMetric.FINDINGS_COUNT_RED,
			FindingsCountForAllCategoriesMetric.FINDINGS_COUNT_FOR_ALL_CATEGORIES_RED,
			BlacklistCountMetric.FALSE_POSITIVE_RED, BlacklistCountMetric.TOLERATED_RED,
			BlacklistCountMetric.COMPLETE_RED, ETrafficLightColor.RED),

	/** This category collects all findings which are mapped to quality indicator {@link ETrafficLightColor#YELLOW}. */
	YELLOW(FindingsCountMetric.FINDINGS_COUNT_YELLOW,
			FindingsCountForAllCategoriesMetric.FINDINGS_COUNT_FOR_ALL_CATEGORIES_YELLOW,
			BlacklistCountMetric.FALSE_POSITIVE_YELLOW, BlacklistCountMetric.TOLERATED_YELLOW,
			BlacklistCountMetric.COMPLETE_YELLOW, ETrafficLightColor.YELLOW);

	/**
	 * Contains the base metric which counts all findings within a category. Is used to determine how many findings
	 * exist within a category.
	 */
	private final FindingsCountMetric findingsCountMetric;

	/**
	 * Stores the number of findings according to a category for each category.
	 */
	private final FindingsCountForAllCategoriesMetric findingsSummaryMetric;

	/** Counts all false positive findings within the category. */
	private final BlacklistCountMetric falsePositiveBlacklistCountMetric;

	/** Counts all tolerated findings within the category. */
	private final BlacklistCountMetric toleratedBlacklistCountMetric;

	/** Counts all tolerated and false positive findings within the category. */
	private final BlacklistCountMetric completeBlacklistCountMetric;

	/** The {@link ETrafficLightColor} the findings within this category are associated with. */
	private final ETrafficLightColor trafficLightColor;

	/** All IDs of metrics that belong to the given categories. */
	public static final UnmodifiableSet<String> ALL_IDS;

	static {
		// Runs after all constants are built, since the enum constants are created before this
		// static block.
		ALL_IDS = computeAllIds();
	}

	/**
	 * Constructor.
	 *
	 * @param trafficLightColor
	 * 	The color the findings of this category are associated with; {@link ETrafficLightColor#UNKNOWN} for
	 * 	{@link #ALL}.
	 */
	EFindingsMetricCategory(FindingsCountMetric findingsCountMetric,
			FindingsCountForAllCategoriesMetric findingsSummaryMetric,
			BlacklistCountMetric falsePositiveBlacklistCountMetric,
			BlacklistCountMetric toleratedBlacklistCountMetric,
			BlacklistCountMetric completeBlacklistCountMetric,
			ETrafficLightColor trafficLightColor) {
		this.findingsCountMetric = findingsCountMetric;
		this.findingsSummaryMetric = findingsSummaryMetric;
		this.falsePositiveBlacklistCountMetric = falsePositiveBlacklistCountMetric;
		this.toleratedBlacklistCountMetric = toleratedBlacklistCountMetric;
		this.completeBlacklistCountMetric = completeBlacklistCountMetric;
		this.trafficLightColor = trafficLightColor;
	}

	/**
	 * IDs of all five metrics of every category; adding a metric field needs a provider here too,
	 * or its ID is missing from ALL_IDS.
	 */
	private static UnmodifiableSet<String> computeAllIds() {
		List<Function<EFindingsMetricCategory, FindingsMetricBase>> metricProviders = Arrays.asList(
				EFindingsMetricCategory::getFindingsCountMetric,
				EFindingsMetricCategory::getFindingsSummaryMetric,
				EFindingsMetricCategory::getCompleteBlacklistCountMetric,
				EFindingsMetricCategory::getToleratedBlacklistCountMetric,
				EFindingsMetricCategory::getFalsePositiveBlacklistCountMetric);

		// A set, so any ID shared between categories is stored once.
		Set<String> result = new HashSet<>();
		for (EFindingsMetricCategory metricCategory : EFindingsMetricCategory.values()) {
			for (Function<EFindingsMetricCategory, FindingsMetricBase> metricProvider : metricProviders) {
				result.add(metricProvider.apply(metricCategory).getId());
			}
		}
		return CollectionUtils.asUnmodifiable(result);
	}

	/**
	 * Returns the base metric which counts all findings within the category.
	 */
	public FindingsCountMetric getFindingsCountMetric() {
		return findingsCountMetric;
	}

	/**
	 * Returns the metric which is used to aggregate the findings count by their associated category.
	 */
	public FindingsCountForAllCategoriesMetric getFindingsSummaryMetric() {
		return findingsSummaryMetric;
	}

	/** Returns the metric which counts all false positive findings within the category. */
	public BlacklistCountMetric getFalsePositiveBlacklistCountMetric() {
		return falsePositiveBlacklistCountMetric;
	}

	/** Returns the metric which counts all tolerated findings within the category. */
	public BlacklistCountMetric getToleratedBlacklistCountMetric() {
		return toleratedBlacklistCountMetric;
	}

	/** Returns the metric which counts all tolerated and false positive findings within the category. */
	public BlacklistCountMetric getCompleteBlacklistCountMetric() {
		return completeBlacklistCountMetric;
	}

	/** Returns the {@link ETrafficLightColor} associated with this category. */
	public ETrafficLightColor getTrafficLightColor() {
		return trafficLightColor;
	}

}
