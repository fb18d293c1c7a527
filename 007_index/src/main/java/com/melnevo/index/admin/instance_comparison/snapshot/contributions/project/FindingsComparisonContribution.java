/*
 * Counts a project's findings per category in three buckets: unflagged, tolerated and false
 * positive. It also holds the project's lines of code and, optionally, per-finding detail. The
 * contributor builds it through the public constructor and the add methods, while Jackson rebuilds
 * it through the package-private creator. Before comparison, a remote snapshot that lacks a line
 * count gets one filled in from the remote metrics contribution, and only then is the base
 * comparison run. getValues emits one value per category that occurs in any of the three counters,
 * and each value carries the same project-wide totals.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.index.admin.instance_comparison.comparison.ProjectComparisonResult;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Contains findings aggregated by blacklisting/tolerating status and category.
 */
@IndexValueClass
public class FindingsComparisonContribution extends ProjectComparisonContributionBase {

	private static final long serialVersionUID = 1;
	private static final Logger LOGGER = LogManager.getLogger();

	private static final String NON_BLACKLISTED_CATEGORIES_PROPERTY = "nonBlacklistedCategories";
	private static final String TOLERATED_CATEGORIES_PROPERTY = "toleratedCategories";
	private static final String FALSE_POSITIVE_CATEGORIES_PROPERTY = "falsePositiveCategories";
	private static final String DETAIL_PROPERTY = "detail";
	private static final String LINES_OF_CODE_PROPERTY = "linesOfCode";

	@JsonProperty(NON_BLACKLISTED_CATEGORIES_PROPERTY)
	private final CounterSet<String> nonBlacklistedCategories;

	@JsonProperty(TOLERATED_CATEGORIES_PROPERTY)
	private final CounterSet<String> toleratedCategories;

	@JsonProperty(FALSE_POSITIVE_CATEGORIES_PROPERTY)
	private final CounterSet<String> falsePositiveCategories;

	/**
	 * Non-null only when the contribution was built with detailed = true. In that case each add
	 * method also records the finding itself here.
	 */
	@JsonProperty(DETAIL_PROPERTY)
	private final @Nullable FindingsComparisonDetailContribution detail;

	/**
	 * The only mutable field, and nullable, because a deserialized remote snapshot may lack it and
	 * patchRemoteInstanceValues then sets it afterwards.
	 */
	@JsonProperty(LINES_OF_CODE_PROPERTY)
	private @Nullable Integer linesOfCode;

	/**
	 * Creator used by Jackson; detail and linesOfCode may be absent from the JSON and arrive as
	 * null.
	 */
	@JsonCreator
	FindingsComparisonContribution(
			@JsonProperty("contributor") String contributor,
			@JsonProperty("project") String project,
			@JsonProperty(NON_BLACKLISTED_CATEGORIES_PROPERTY) CounterSet<String> nonBlacklistedCategories,
			@JsonProperty(TOLERATED_CATEGORIES_PROPERTY) CounterSet<String> toleratedCategories,
			@JsonProperty(FALSE_POSITIVE_CATEGORIES_PROPERTY) CounterSet<String> falsePositiveCategories,
			@JsonProperty(DETAIL_PROPERTY) @Nullable FindingsComparisonDetailContribution detail,
			@JsonProperty(LINES_OF_CODE_PROPERTY) @Nullable Integer linesOfCode
	) {
		super(contributor, project);
		this.nonBlacklistedCategories = nonBlacklistedCategories;
		this.toleratedCategories = toleratedCategories;
		this.falsePositiveCategories = falsePositiveCategories;
		this.detail = detail;
		this.linesOfCode = linesOfCode;
	}

	/**
	 * Starts with empty counters. The detailed flag alone decides whether per-finding detail is
	 * collected.
	 */
	public FindingsComparisonContribution(String contributor, String project, int linesOfCode,
			boolean detailed) {
		super(contributor, project);
		this.nonBlacklistedCategories = new CounterSet<>();
		this.toleratedCategories = new CounterSet<>();
		this.falsePositiveCategories = new CounterSet<>();
		this.detail = detailed ? new FindingsComparisonDetailContribution() : null;
		this.linesOfCode = linesOfCode;
	}

	/**
	 * Counts the finding under its category and, in detailed mode, also keeps the finding itself.
	 * The same pattern is used by addTolerated and addFalsePositive.
	 */
	public void addNonBlacklisted(String category, TrackedFinding finding) {
		incNonBlacklisted(category);
		if (detail != null) {
			detail.addNonBlacklistedFinding(category, finding);
		}
	}

	private void incNonBlacklisted(String category) {
		nonBlacklistedCategories.inc(category);
	}

	public void addTolerated(String category, TrackedFinding finding) {
		incToleration(category);
		if (detail != null) {
			detail.addToleratedFinding(category, finding);
		}
	}

	private void incToleration(String category) {
		toleratedCategories.inc(category);
	}

	public void addFalsePositive(String category, TrackedFinding finding) {
		incFalsePositive(category);
		if (detail != null) {
			detail.addFalsePositiveFinding(category, finding);
		}
	}

	private void incFalsePositive(String category) {
		falsePositiveCategories.inc(category);
	}

	@Override
	public ProjectComparisonResult computeComparisonResult(InstanceComparisonContributionBase other,
			ComparisonContext context) {
		// Only another findings contribution is patched, and the patch mutates that remote object.
		// Any other type goes straight to the base comparison.
		if (other instanceof FindingsComparisonContribution otherFindingsContribution) {
			patchRemoteInstanceValues(otherFindingsContribution, context);
		}
		// Patching runs first, so that a later getValues on the remote side does not hit the
		// IllegalStateException in getLinesOfCode.
		return super.computeComparisonResult(other, context);
	}

	private static void patchRemoteInstanceValues(FindingsComparisonContribution remoteFindingsContribution,
			ComparisonContext context) {
		// Only a missing count is filled in, and a count that is already present stays unchanged.
		// A context without a remote metrics contribution aborts the comparison with
		// NoSuchElementException.
		if (remoteFindingsContribution.linesOfCode == null) {
			MetricsComparisonContribution remoteMetricsContribution = context.getRemoteContribution(MetricsComparisonContribution.class)
					.orElseThrow(() -> new NoSuchElementException(
							"Expected the remote snapshot to contain a " + MetricsComparisonContribution.class));
			remoteFindingsContribution.linesOfCode = getLinesOfCode(remoteMetricsContribution);
		}
	}

	/**
	 * A missing metrics entry, schema or "Lines of Code" metric each logs a warning and yields 0,
	 * so the comparison goes on with a count of zero instead of failing.
	 */
	private static int getLinesOfCode(MetricsComparisonContribution remoteMetricsContribution) {
		MetricDirectoryEntry metricDirectoryEntry = remoteMetricsContribution.getEntry();
		if (metricDirectoryEntry == null) {
			LOGGER.warn("Remote Instance: No metrics found for project '{}'. "
							+ "This may be caused by the project being empty.",
					remoteMetricsContribution.getProject());
			return 0;
		}
		MetricDirectorySchema schema = remoteMetricsContribution.getSchema();
		if (schema == null) {
			LOGGER.warn("Remote Instance: No metrics schema found for project '{}'. "
							+ "This may be caused by the project being empty.",
					remoteMetricsContribution.getProject());
			return 0;
		}

		// A negative position means the remote schema has no "Lines of Code" metric.
		if (schema.getValuePosition("Lines of Code") < 0) {
			LOGGER.warn("Remote Instance: No metric '{}' found for project '{}'. "
							+ "This may be caused by the '{}' setting in the respective analysis profile.",
					"Lines of Code",
					remoteMetricsContribution.getProject(),
					"Disable LOC metrics");
			return 0;
		}

		// Reads the value as any Number and truncates it with intValue, so 1234.0 becomes 1234.
		return metricDirectoryEntry.getValue(schema, "Lines of Code", Number.class).intValue();
	}

	@Override
	public Map<String, FindingsInstanceComparisonValue> getValues() {
		Map<String, FindingsInstanceComparisonValue> result = new HashMap<>();
		// The union makes a category appear even when it has findings in only one of the three
		// counters.
		for (String category : CollectionUtils
				.unionSet(
						nonBlacklistedCategories.getKeys(),
						toleratedCategories.getKeys(),
						falsePositiveCategories.getKeys()
				)) {
			// Every category value gets the same detail object, project line count and unflagged
			// total.
			result.put(category, new FindingsInstanceComparisonValue(
					category,
					nonBlacklistedCategories.getValue(category),
					toleratedCategories.getValue(category),
					falsePositiveCategories.getValue(category),
					detail,
					getLinesOfCode(),
					getUnflaggedFindingsCount()
			));
		}
		return result;
	}

	/**
	 * Sums the non-blacklisted counter over all categories; tolerated and false-positive findings
	 * are not included.
	 */
	int getUnflaggedFindingsCount() {
		return nonBlacklistedCategories.getTotal();
	}

	/**
	 * Throws instead of defaulting, for example for a remote snapshot used before it was patched.
	 */
	int getLinesOfCode() {
		if (linesOfCode == null) {
			throw new IllegalStateException("linesOfCode was not correctly set");
		}
		return linesOfCode;
	}
}
