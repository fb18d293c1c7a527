/*
 * Picks a threshold from a configuration in one of two ways. The first uses the metric name and
 * path, and keeps the candidate whose sub-path leaves the fewest trailing path levels unmatched.
 * The second uses the group name and display name, and takes the first hit. Both walk the
 * transitively computed groups, and each group's threshold list, in the order returned, so among
 * equal candidates the earlier one wins. Paths are compared after separators are normalized and
 * leading and trailing separators are stripped. PathMatchResult does the ranking.
 */
package com.melnevo.index.metrics.threshold;

import com.melnevo.core.analysis.configuration.index.model.MetricThreshold;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdGroup;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdIdentifier;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Contains utility methods for selecting a {@link MetricThreshold} given a
 * {@link MetricThresholdConfiguration}.
 */
public class MetricThresholdSelectionUtils {

	/**
	 * Finds the {@link MetricThreshold} that matches best for the given metric name and
	 * path according to {@link PathMatchResult}
	 */
	@SuppressWarnings("hiding")
	public static Optional<MetricThresholdIdentifier> findBestMatchingThresholdInConfiguration(
			MetricThresholdConfiguration metricThresholdConfiguration, String metricName,
			String metricPath) throws MetricThresholdConfigurationException {
		CCSMAssert.isNotNull(metricThresholdConfiguration);

		// The identifier stays null exactly as long as the best result is NO_MATCH, which is what
		// the check after the loop relies on.
		MetricThresholdIdentifier bestThresholdIdentifier = null;
		PathMatchResult bestThresholdMatchResult = PathMatchResult.NO_MATCH;
		for (MetricThresholdGroup metricThresholdGroup : metricThresholdConfiguration
				.computeTransitiveMetricThresholdGroups()) {
			for (MetricThreshold metricThreshold : metricThresholdGroup.getMetricThresholdList()) {
				if (!doesMetricNameMatch(metricThreshold, metricName)) {
					continue;
				}

				PathMatchResult matchResult = computePathMatchResult(metricThreshold, metricPath);
				// The comparison is strict, so a later threshold that is only equally good does
				// not replace an earlier one. NO_MATCH is never better than NO_MATCH, so a
				// threshold whose path does not match never sets the identifier.
				if (matchResult.isBetterThan(bestThresholdMatchResult)) {
					bestThresholdIdentifier = new MetricThresholdIdentifier(metricThresholdGroup, metricThreshold);
					bestThresholdMatchResult = matchResult;
					// Nothing can beat a perfect match, so the search stops here.
					if (matchResult == PathMatchResult.PERFECT_MATCH) {
						return Optional.of(bestThresholdIdentifier);
					}
				}
			}
		}

		// Reached when no threshold with this metric name matched the path at all, including when
		// the configuration has no threshold for the metric.
		if (bestThresholdMatchResult == PathMatchResult.NO_MATCH) {
			return Optional.empty();
		}
		return Optional.of(bestThresholdIdentifier);
	}

	/**
	 * Finds a {@link MetricThreshold} in the given {@link MetricThresholdConfiguration} that has the given display name.
	 */
	public static Optional<MetricThresholdIdentifier> findThresholdInConfigurationByDisplayName(
			MetricThresholdConfiguration configuration, String metricThresholdGroupName,
			String displayName) throws MetricThresholdConfigurationException {
		// Only groups whose name equals the given name exactly are searched.
		List<MetricThresholdGroup> selectedGroups = CollectionUtils
				.filter(configuration.computeTransitiveMetricThresholdGroups(),
						group -> doesThresholdGroupNameMatch(group, metricThresholdGroupName));
		for (MetricThresholdGroup group : selectedGroups) {
			for (MetricThreshold threshold : group.getMetricThresholdList()) {
				// The display name must be exactly equal, and the first such threshold wins, so
				// duplicates later in the order are ignored.
				if (threshold.getDisplayName().equals(displayName)) {
					return Optional.of(new MetricThresholdIdentifier(group, threshold));
				}
			}
		}
		return Optional.empty();
	}

	private static boolean doesThresholdGroupNameMatch(MetricThresholdGroup group, String name) {
		return group.getName().equals(name);
	}

	private static boolean doesMetricNameMatch(MetricThreshold metricThreshold, String metricName) {
		return metricThreshold.getMetricName().equals(metricName);
	}

	/** Computes the {@link PathMatchResult} for the given threshold and actual metric path. */
	/* package */ @VisibleForTesting
	static PathMatchResult computePathMatchResult(MetricThreshold metricThreshold,
												  String metricPath) {
		// A threshold without a sub-path is treated as the empty path, which is a prefix of every
		// path. It therefore matches any path: perfectly for an empty path, otherwise partially,
		// e.g. "a/b" gives a partial match with 2 levels.
		String thresholdPath = StringUtils.emptyIfNull(metricThreshold.getSubPath());
		return computePathMatchResult(metricPath, thresholdPath);
	}

	/** Computes the {@link PathMatchResult} for the given actual and pattern metric path. */
	/* package */ @VisibleForTesting
	static PathMatchResult computePathMatchResult(String metricPath, String thresholdPath) {
		metricPath = normalizePath(metricPath);
		thresholdPath = normalizePath(thresholdPath);

		if (metricPath.equals(thresholdPath)) {
			return PathMatchResult.PERFECT_MATCH;
		}
		// Example: threshold "src" and metric "src/main/A.java" leave the suffix "main/A.java"
		// after the separator is stripped. That splits into 2 levels, giving partialMatch(2).
		// Equal paths were handled above, so the suffix here is non-empty and the count satisfies
		// partialMatch's requirement of a value above 0.
		if (metricPath.startsWith(thresholdPath)) {
			String unmatchedSuffix = metricPath.substring(thresholdPath.length());
			unmatchedSuffix = StringUtils.stripPrefix(unmatchedSuffix, UniformPathUtils.SEPARATOR);
			int unmatchedLevelCount = unmatchedSuffix.split(UniformPathUtils.SEPARATOR).length;
			return PathMatchResult.partialMatch(unmatchedLevelCount);
		}
		return PathMatchResult.NO_MATCH;
	}

	/**
	 * Normalizing both sides makes "/src/" and "src" compare as equal.
	 */
	private static String normalizePath(String metricPath) {
		metricPath = UniformPathUtils.normalizeAllSeparators(metricPath);
		metricPath = StringUtils.stripPrefix(metricPath, UniformPathUtils.SEPARATOR);
		metricPath = StringUtils.stripSuffix(metricPath, UniformPathUtils.SEPARATOR);
		return metricPath;
	}
}
