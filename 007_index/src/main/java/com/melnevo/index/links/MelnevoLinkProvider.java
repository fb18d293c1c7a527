package com.melnevo.index.links;

import jakarta.ws.rs.core.UriBuilder;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Provides methods to create links reachable in Melnevo. If the aim is to
 * link to locations in the project, see {@link MelnevoCommitLinkProvider}.
 */
public class MelnevoLinkProvider {
	/**
	 * Base url of the Melnevo instance this class should create links for.
	 * Always ends with a slash.
	 */
	protected final String baseUrl;

	/**
	 * An empty or null base URL is replaced by a placeholder host so that every link is still a
	 * well-formed absolute URL.
	 */
	public MelnevoLinkProvider(String baseUrl) {
		if (StringUtils.isEmpty(baseUrl)) {
			baseUrl = "https://no-melnevo-base-url-configured-in-melnevo-server-options.com";
		}
		// The trailing slash lets relative paths be appended, both here and in the logo links that
		// concatenate strings directly.
		this.baseUrl = StringUtils.ensureEndsWith(baseUrl, "/");
	}

	/**
	 * Creates and returns a UriBuilder instance, relative from whatever
	 * {@link #baseUrl} has been configured as during construction. This enables
	 * fast creation of links that target any URLs in Melnevo that are not
	 * covered directly by this class.
	 *
	 * @param path
	 *            The path relative to the base URL. Template parameters can be
	 *            added by placing names between curly braces, i.e.,
	 *            {projectId}, which are replaced with the values passed to
	 *            {@link UriBuilder#build(Object...)}.
	 */
	protected UriBuilder uriBuilder(String path) {
		// Path segments are appended relative to the base URL, so a context path in the base URL
		// is kept.
		return UriBuilder.fromUri(baseUrl).path(path);
	}

	/** Builds a badge URL for the given finding counts. */
	public String createStaticFindingsBadgeUrl(int addedFindings, int inChangedCodeFindings, int removedFindings,
			int toleratedFindings, int falsePositiveFindings, int pendingFindings) {
		return uriBuilder("api/badges/findings/static")
				.queryParam("added", addedFindings)
				.queryParam("changed", inChangedCodeFindings)
				.queryParam("removed", removedFindings)
				.queryParam("tolerated", toleratedFindings)
				.queryParam("falsePositive", falsePositiveFindings)
				.queryParam("pending", pendingFindings)
				.build()
				.toString();
	}

	/**
	 * Builds a badge URL for the given finding churn counts: added findings, findings in changed code and removed
	 * findings, the three counts that the static findings badge shows.
	 */
	public String createStaticFindingsBadgeUrl(int addedFindings, int inChangedCodeFindings, int removedFindings) {
		return uriBuilder("api/badges/findings/static")
				.queryParam("added", addedFindings)
				.queryParam("changed", inChangedCodeFindings)
				.queryParam("removed", removedFindings)
				.build()
				.toString();
	}

	/** Builds a badge URL for given number of affected spec items. */
	public String createStaticSpecItemsBadgeUrl(int affectedSpecItems) {
		return uriBuilder("api/badges/spec-items/static")
				.queryParam("affectedItems", affectedSpecItems)
				.build()
				.toString();
	}

	/**
	 * Builds a badge URL for a TGA badge.
	 *
	 * @param ratio
	 *            the ratio of churned code that was tested
	 * @param testedChurn
	 *            the number of tested (either added or changed) lines
	 * @param untestedChange
	 *            the number of untested changed lines
	 * @param untestedAddition
	 *            the number of untested added lines
	 * @param incompleteBuildWarningText
	 *            the warning to display on the badge when the underlying build
	 *            was incomplete, {@code null} if the build was complete
	 */
	public String createStaticTgaBadgeUrl(double ratio, int testedChurn, int untestedChange, int untestedAddition,
			@Nullable String incompleteBuildWarningText) {

		// The ratio is written with Java's default double formatting, for example 0.75 becomes
		// "0.75".
		UriBuilder builder = uriBuilder("api/badges/test-gap/static")
				.queryParam("ratio", ratio)
				.queryParam("testedChurn", testedChurn)
				.queryParam("untestedChange", untestedChange)
				.queryParam("untestedAddition", untestedAddition)
				.queryParam("format", "assessment");

		// Null and empty warning texts are both treated as a complete build and add no parameter.
		if (!StringUtils.isEmpty(incompleteBuildWarningText)) {
			builder.queryParam("incompleteBuildText", incompleteBuildWarningText);
		}
		return builder.build().toString();
	}

	/** Builds a URL for a metric badge. */
	public String createStaticMetricBadgeUrl(String metricName, @Nullable ETrafficLightColor thresholdAssessment,
			String metricValue, @Nullable String incompleteBuildWarningText) {
		UriBuilder builder = uriBuilder("api/badges/metric/static")
				.queryParam("metric", metricName);
		// Without an assessment the color parameter is left out entirely.
		if (thresholdAssessment != null) {
			builder.queryParam("color", thresholdAssessment.name());
		}
		// Added after the optional color, so the parameter order in the URL is metric, color,
		// value.
		builder.queryParam("value", metricValue);
		if (!StringUtils.isEmpty(incompleteBuildWarningText)) {
			builder.queryParam("incompleteBuildText", incompleteBuildWarningText);
		}
		return builder.build().toString();
	}

	/** Builds a URL for a metric badge group. */
	public String createStaticMetricGroupBadgeUrl(String groupName, boolean increasingValuesIndicateImprovement,
			int metricsWithoutData, int deterioratedMetrics, int stableMetrics, int improvedMetrics,
			int newThresholdViolations, @Nullable String incompleteBuildWarningText) {
		UriBuilder builder = uriBuilder("api/badges/metric-group/static")
				.queryParam("metricGroupName", groupName)
				.queryParam("increasingValuesIndicateImprovement", increasingValuesIndicateImprovement)
				.queryParam("metricsWithoutData", metricsWithoutData)
				.queryParam("deterioratedMetrics", deterioratedMetrics)
				.queryParam("stableMetrics", stableMetrics)
				.queryParam("improvedMetrics", improvedMetrics)
				.queryParam("newThresholdViolations", newThresholdViolations);
		// Null and empty warning texts are both treated as a complete build and add no parameter.
		if (!StringUtils.isEmpty(incompleteBuildWarningText)) {
			builder.queryParam("incompleteBuildText", incompleteBuildWarningText);
		}
		return builder.build().toString();
	}

	/** Builds a URL for a critical change badge. */
	public String createStaticCriticalChangeBadgeUrl(String title, String text, String color, String tooltip) {
		UriBuilder uriBuilder = uriBuilder("api/badges/critical-change/static")
				.queryParam("title", title)
				.queryParam("text", text)
				.queryParam("color", color);
		// Null and empty tooltips add no parameter, while title, text and color are always added.
		if (!StringUtils.isEmpty(tooltip)) {
			uriBuilder.queryParam("tooltip", tooltip);
		}
		return uriBuilder.build().toString();
	}

	/** Builds a URL for a commit alerts badge. */
	public String createStaticCommitAlertsBadgeUrl(int commitAlerts) {
		return uriBuilder("api/badges/commit-alerts/static")
				.queryParam("commitAlerts", commitAlerts)
				.build().toString();
	}

	/** Returns the link to Melnevo's logo image. */
	public String createMelnevoLogoLink() {
		// Plain concatenation relies on the base URL always ending in a slash, as set in the
		// constructor.
		return baseUrl + "images/melnevo-logo-gray-text-with-margin.svg";
	}

	/** Returns the link to the Melnevo logo for Bitbucket Server. */
	public String createMelnevoLogoLinkForBitbucketServer() {
		return baseUrl + "images/melnevo-logo-gray-text-bitbucket.png";
	}

	/** Returns the link to the Melnevo logo for notifications. */
	public String createMelnevoNotificationLogoLink() {
		return baseUrl + "images/notification-logo.png";
	}
}
