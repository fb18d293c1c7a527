package com.melnevo.index.metrics.threshold;

import com.melnevo.core.analysis.configuration.index.model.MetricThreshold;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdGroup;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdIdentifier;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Utility class for different methods to find the most relevant metric threshold for a metric path in a configuration.
 */
public final class MetricThresholdSelectionUtils {

	/**
	 * Finds the threshold in {@code thresholdConfiguration} that best matches this {@code metricPath} and the given metric
	 * name
	 * <p>
	 * Tradeoffs:
	 * <ul>
	 * <li>The selected threshold needs to have path-filter that exactly matches the resource path.</li>
	 * <li>
	 * If no such threshold is found, the nearest ancestor is returned. Nearest ancestor means that:</li>
	 * <ul>
	 * <li>An ancestor with fewer path segment is preferred over one with more segments</li>
	 * <li>If there are multiple ancestors with the same number of path segment e.g. A/B/C/C and A/B/C/D are ancestors of
	 * resource path A/B/C/C/E (in this order)</li>
	 * <ul>
	 * <li>A/B/C/C is used as nearest ancestor because it is encountered first.</li>
	 * <li>This is simply a tradeoff made due to ease of implementation.</li>
	 * </ul>
	 * </ul>
	 * <li>If all thresholds are filtered out due to the metric name, an empty optional is returned.
	 * </ul>
	 *
	 * @param thresholdConfiguration the mapping from metric name to threshold configuration
	 * @param metricName             the name of the metric which we try find a threshold for
	 * @param metricPath             the path relative to the project name (i.e. first path segment of the project, not the
	 *                               UNC path)
	 * @return identifier of the most relevant metric threshold and the corresponding metric threshold group
	 */
	public static Optional<MetricThresholdIdentifier> findBestMatchingThresholdInConfiguration(
			MetricThresholdConfiguration thresholdConfiguration, String metricName, String metricPath) {
		// Thresholds for other metrics are skipped before any path comparison.
		return findBestMatchingThreshold(thresholdConfiguration,
				threshold -> doesMetricNameMatch(threshold, metricName), metricPath);
	}

	/**
	 * Finds the threshold in {@code thresholdConfiguration} that best matches this {@code metricPath} and the given metric
	 * display name
	 *
	 * @param thresholdConfiguration the mapping from metric name to threshold configuration
	 * @param displayName            the display name of the metric which we try find a threshold for
	 * @param metricPath             the path relative to the project name (i.e. first path segment of the project, not the
	 *                               UNC path)
	 * @return identifier of the most relevant metric threshold and the corresponding metric threshold group
	 */
	public static Optional<MetricThresholdIdentifier> findBestMatchingThresholdByDisplayName(
			MetricThresholdConfiguration thresholdConfiguration, String displayName, String metricPath) {
		return findBestMatchingThreshold(thresholdConfiguration,
				threshold -> threshold.getDisplayName().equals(displayName), metricPath);
	}

	private static Optional<MetricThresholdIdentifier> findBestMatchingThreshold(
			MetricThresholdConfiguration thresholdConfiguration,
			Predicate<MetricThreshold> nameMatcher, String metricPath) {
		CCSMAssert.isNotNull(thresholdConfiguration);
		// Stays null only while the match result is NO_MATCH, which the check after the loop
		// relies on.
		MetricThresholdIdentifier bestCandidate = null;
		PathMatchResult candidateMatchResult = PathMatchResult.NO_MATCH;
		for (MetricThresholdGroup thresholdGroup : thresholdConfiguration.getMetricThresholdGroups()) {
			for (MetricThreshold threshold : thresholdGroup.getMetricThresholdList()) {
				if (!nameMatcher.test(threshold)) {
					continue;
				}
				PathMatchResult pathMatchResult = computePathMatchResult(threshold, metricPath);
				// Only a strictly better match replaces the candidate, so among equal matches the
				// first one in group and list order wins.
				if (!pathMatchResult.isBetterThan(candidateMatchResult)) {
					continue;
				}

				bestCandidate = new MetricThresholdIdentifier(thresholdGroup, threshold);
				candidateMatchResult = pathMatchResult;
				// An exact path match cannot be beaten, so the scan ends early; later thresholds
				// with the same path are never seen.
				if (pathMatchResult == PathMatchResult.PERFECT_MATCH) {
					// we cannot find a better threshold, so we stop searching
					return Optional.of(bestCandidate);
				}
			}
		}
		// Also covers an empty configuration or one where no name matched.
		if (candidateMatchResult == PathMatchResult.NO_MATCH) {
			return Optional.empty();
		}
		return Optional.of(bestCandidate);
	}

	/**
	 * Finds the unique threshold identified by the threshold group name and the metric display name.
	 */
	public static Optional<MetricThresholdIdentifier> findThresholdInConfigurationByDisplayName(
			MetricThresholdConfiguration thresholdConfiguration, String metricThresholdGroupName,
			String displayName) {
		// Several groups may share the name; the first threshold with the display name, in group
		// order, is returned.
		List<MetricThresholdGroup> matchingThresholdGroups = CollectionUtils
				.filter(thresholdConfiguration.getMetricThresholdGroups(), thresholdGroup ->
						doesThresholdGroupNameMatch(thresholdGroup, metricThresholdGroupName));
		for (MetricThresholdGroup matchingThresholdGroup : matchingThresholdGroups) {
			for (MetricThreshold threshold : matchingThresholdGroup.getMetricThresholdList()) {
				if (threshold.getDisplayName().equals(displayName)) {
					return Optional.of(new MetricThresholdIdentifier(matchingThresholdGroup, threshold));
				}
			}
		}

		return Optional.empty();
	}

	private static boolean doesThresholdGroupNameMatch(MetricThresholdGroup thresholdGroup,
			String metricThresholdGroupName) {
		return thresholdGroup.getName().equals(metricThresholdGroupName);
	}

	private static boolean doesMetricNameMatch(MetricThreshold threshold, String metricName) {
		return threshold.getMetricName().equals(metricName);
	}

	/** Computes to what degree {@code metricPath} is a sub path of the given threshold. */
	@VisibleForTesting
	static PathMatchResult computePathMatchResult(MetricThreshold threshold, String metricPath) {
		// A threshold without sub path is treated as the empty path, which after normalization is
		// a prefix of every metric path and so matches everything as an ancestor.
		String thresholdPath = StringUtils.emptyIfNull(threshold.getSubPath());
		return computePathMatchResult(metricPath, thresholdPath);
	}

	/**
	 * Computes to what degree {@code metricPath} is a subpath of {@code thresholdPath}.
	 * <p>
	 * Both paths are normalized and compared as strings using {@link java.lang.String#startsWith(String)} to check
	 * threshold containment.
	 */
	@VisibleForTesting
	static PathMatchResult computePathMatchResult(String metricPath, String thresholdPath) {
		String normalizedMetricPath = normalizePath(metricPath);
		String normalizedThresholdPath = normalizePath(thresholdPath);

		// Both paths are normalized first so leading or trailing separators and mixed separator
		// styles do not affect the result, e.g. "/a/b/" and "a\b" compare equal.
		if (normalizedMetricPath.equals(normalizedThresholdPath)) {
			return PathMatchResult.PERFECT_MATCH;
		} else if (normalizedMetricPath.startsWith(normalizedThresholdPath)) {
			String unmatchedPathSuffix = StringUtils
					.stripPrefix(normalizedMetricPath.substring(normalizedThresholdPath.length()), UniformPathUtils.SEPARATOR);
			// The match quality is the number of segments left over, e.g. metric "a/b/c/d" under
			// threshold "a/b" gives partial match 2. With an empty threshold path, every segment
			// of the metric path counts.
			return PathMatchResult.partialMatch(unmatchedPathSuffix.split(UniformPathUtils.SEPARATOR).length);
		} else {
			return PathMatchResult.NO_MATCH;
		}
	}

	private static String normalizePath(String path) {
		// Separators are unified before trimming so a leading or trailing backslash is stripped
		// too.
		String normalizedPath = UniformPathUtils.normalizeAllSeparators(path);
		normalizedPath = StringUtils.stripPrefix(normalizedPath, UniformPathUtils.SEPARATOR);
		normalizedPath = StringUtils.stripSuffix(normalizedPath, UniformPathUtils.SEPARATOR);
		return normalizedPath;
	}

	/**
	 * Only static methods; instantiation is refused at runtime.
	 */
	private MetricThresholdSelectionUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
