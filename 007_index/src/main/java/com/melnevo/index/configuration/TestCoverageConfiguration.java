/*
 * Turns the user's coverage options into metric schema entries and triggers for line, method,
 * branch and MC/DC coverage. configureProject calls createCoverageSupportIfEnabled once per
 * coverage kind. For each enabled kind it validates the name-to-pattern grouping, adds coverable,
 * covered and ratio metrics per group to the code metric schema, and then creates one parallel
 * trigger whose list parameters line up index by index with the groups. registerQualityIndicators
 * decides which of the @ConfigExposed options are offered, based on the detected languages and
 * tools. By field default only line coverage and test-code exclusion are switched on.
 */
package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.MetricSchemaProxy;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.MetricDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.metrics.schema.EMetricProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.values.EMetricValueType;
import com.melnevo.index.testcoverage.BranchCoverageMetricSynchronizer;
import com.melnevo.index.testcoverage.CoverageMetricSynchronizerBase;
import com.melnevo.index.testcoverage.LineCoverageMetricSynchronizer;
import com.melnevo.index.testcoverage.McDcCoverageMetricSynchronizer;
import com.melnevo.index.testcoverage.MethodCoverageMetricSynchronizer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Configures the test coverage metrics. Coverage data uploaded to partitions is grouped into metrics by partition
 * patterns.
 *
 * Among others, we create the following synchronizers: - {@link LineCoverageMetricSynchronizer} -
 * {@link MethodCoverageMetricSynchronizer} - {@link BranchCoverageMetricSynchronizer}
 */
@SuppressWarnings("CheckCapitalization")
public class TestCoverageConfiguration extends AnalysisConfigurationBase {

	private static final String METHOD_COVERAGE_METRIC_DESCRIPTION = "metric for the relative amount of functions/methods covered by at least one test. Partially covered methods are counted as fully covered.";
	private static final String EXPOSE_METHOD_COVERAGE = "Expose Absolute Method Coverage";
	private static final String EXPOSE_METHOD_COVERAGE_DESCRIPTION = "Makes the absolute numbers of coverable and of covered functions/methods visible to the end user.";

	private static final String LINE_COVERAGE_METRIC_DESCRIPTION = "metric for the relative amount of coverable lines covered by at least one test. Partially covered lines are counted as fully covered.";
	private static final String EXPOSE_LINE_COVERAGE = "Expose Absolute Line Coverage";
	private static final String EXPOSE_LINE_COVERAGE_DESCRIPTION = "Makes the absolute numbers of coverable and of covered lines visible to the end user.";

	private static final String MCDC_COVERAGE_METRIC_DESCRIPTION = "metric for the relative amount of MC/DC conditions that were met.";
	private static final String EXPOSE_MCDC_COVERAGE = "Expose Absolute MC/DC Coverage";
	private static final String EXPOSE_MCDC_COVERAGE_DESCRIPTION = "Makes the absolute numbers of coverable and of covered MC/DC conditions visible to the end user.";

	private static final String BRANCH_COVERAGE_METRIC_DESCRIPTION = "metric for the relative amount of coverable branches covered by at least one test.";
	private static final String EXPOSE_BRANCH_COVERAGE = "Expose Absolute Branch Coverage";
	private static final String EXPOSE_BRANCH_COVERAGE_DESCRIPTION = "Makes the absolute numbers of coverable and of covered branches visible to the end user.";

	/** Constant for documentation. */
	private static final String ENABLES_PREFIX = "Enables a ";

	private static final String EXCLUDE_TEST_CODE = "Exclude Test Code";
	private static final String EXCLUDE_TEST_CODE_DESCRIPTION = "Exclude test code from test coverage "
			+ "calculation. What is considered test code can be defined with the expert parameter "
			+ "'Test-code path exclude pattern' in the Advanced Settings section of the "
			+ "project's connector configuration(s).";

	private static final String LINE_COVERAGE_METRIC_ID = "test-coverage";

	private static final String METHOD_COVERAGE_METRIC_ID = "method-coverage";

	private static final String BRANCH_COVERAGE_METRIC_ID = "branch-coverage";

	private static final String MCDC_COVERAGE_METRIC_ID = "mcdc-coverage";

	private static final String GROUPING_SUFFIX = " Partition Grouping";
	private static final String GROUPING_DESCRIPTION = "Mapping of names of coverage metrics to regular expressions "
			+ "that match the upload partitions that should be grouped into this metric. Patterns are not required to be "
			+ "disjunctive. Separate the name and pattern with -> and multiple name/pattern pairs with comma. Example: "
			+ "'UI Test Coverage -> ui-test-.*'";

	/**
	 * registerQualityIndicators offers the branch coverage options only when at least one of these
	 * tools is among the project's tools.
	 */
	private static final Set<EAnalysisTool> COVERAGE_TOOLS_WITH_BRANCH_COVERAGE = EnumSet.of(
			EAnalysisTool.CTC_TESTCOVERAGE, EAnalysisTool.BULLSEYE_TESTCOVERAGE, EAnalysisTool.JACOCO,
			EAnalysisTool.COBERTURA, EAnalysisTool.GCOV, EAnalysisTool.LCOV);

	@ConfigExposed(name = "Line Coverage", description = ENABLES_PREFIX + LINE_COVERAGE_METRIC_DESCRIPTION)
	private boolean enableLineCoverageMetric = true;

	@ConfigExposed(name = EXPOSE_LINE_COVERAGE, description = EXPOSE_LINE_COVERAGE_DESCRIPTION)
	private boolean exposeLineCoverageMetric = false;

	/**
	 * The default grouping is a single metric named after the coverage kind whose pattern .*
	 * matches every upload partition, so all uploaded coverage lands in one metric.
	 */
	@ConfigExposed(name = "Line Coverage" + GROUPING_SUFFIX, description = GROUPING_DESCRIPTION)
	private final PairList<String, String> lineCoverageGrouping = PairList.from("Line Coverage", ".*");

	@ConfigExposed(name = "Method Coverage", description = ENABLES_PREFIX + METHOD_COVERAGE_METRIC_DESCRIPTION)
	private boolean enableMethodCoverageMetric = false;

	@ConfigExposed(name = EXPOSE_METHOD_COVERAGE, description = EXPOSE_METHOD_COVERAGE_DESCRIPTION)
	private boolean exposeMethodCoverageMetric = false;

	@ConfigExposed(name = "Method Coverage" + GROUPING_SUFFIX, description = GROUPING_DESCRIPTION)
	private final PairList<String, String> methodCoverageGrouping = PairList.from("Method Coverage", ".*");

	@ConfigExposed(name = "Branch Coverage", description = ENABLES_PREFIX + BRANCH_COVERAGE_METRIC_DESCRIPTION)
	private boolean enableBranchCoverageMetric = false;

	@ConfigExposed(name = EXPOSE_BRANCH_COVERAGE, description = EXPOSE_BRANCH_COVERAGE_DESCRIPTION)
	private boolean exposeBranchCoverageMetric = false;

	@ConfigExposed(name = "Branch Coverage" + GROUPING_SUFFIX, description = GROUPING_DESCRIPTION)
	private final PairList<String, String> branchCoverageGrouping = PairList.from("Branch Coverage", ".*");

	@ConfigExposed(name = "MC/DC Coverage", description = ENABLES_PREFIX + MCDC_COVERAGE_METRIC_DESCRIPTION)
	private boolean enableMcdcCoverageMetric = false;

	@ConfigExposed(name = EXPOSE_MCDC_COVERAGE, description = EXPOSE_MCDC_COVERAGE_DESCRIPTION)
	private boolean exposeMcDcCoverageMetric = false;

	/**
	 * The same flag goes to every coverage trigger as its "exclude-test-code" parameter, so it
	 * applies to all four coverage kinds at once.
	 */
	@ConfigExposed(name = EXCLUDE_TEST_CODE, description = EXCLUDE_TEST_CODE_DESCRIPTION)
	private boolean excludeTestCode = true;

	@ConfigExposed(name = "MC/DC Coverage" + GROUPING_SUFFIX, description = GROUPING_DESCRIPTION)
	private final PairList<String, String> mcdcCoverageGrouping = PairList.from("MC/DC Coverage", ".*");

	public TestCoverageConfiguration() {
		autoExpose();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Read once so that all four coverage kinds use the same mode. When it is on, each group
		// gets its own suffixed coverable partition; when it is off, all groups share the
		// unsuffixed coverable partition.
		boolean useMultipleCoverablePartitions = EFeatureToggle.USE_COVERABLE_LINES_FROM_COVERAGE_REPORTS.isEnabled();

		// The four calls are independent, and each returns at once if its kind is disabled. A bad
		// pattern in one kind throws before the later kinds are configured, so a project is never
		// left with only some of them set up.
		createCoverageSupportIfEnabled(enableLineCoverageMetric, exposeLineCoverageMetric,
				useMultipleCoverablePartitions, lineCoverageGrouping, "Line Coverage",
				LineCoverageMetricSynchronizer.class, "Lines", LINE_COVERAGE_METRIC_ID, "test-coverable-lines",
				"test-covered-lines", StringUtils.capitalize(LINE_COVERAGE_METRIC_DESCRIPTION), proxy,
				excludeTestCode);

		createCoverageSupportIfEnabled(enableMethodCoverageMetric, exposeMethodCoverageMetric,
				useMultipleCoverablePartitions, methodCoverageGrouping, "Method Coverage",
				MethodCoverageMetricSynchronizer.class, "Methods", METHOD_COVERAGE_METRIC_ID,
				"test-coverable-methods", "test-covered-methods",
				StringUtils.capitalize(METHOD_COVERAGE_METRIC_DESCRIPTION), proxy, excludeTestCode);

		createCoverageSupportIfEnabled(enableBranchCoverageMetric, exposeBranchCoverageMetric,
				useMultipleCoverablePartitions, branchCoverageGrouping, "Branch Coverage",
				BranchCoverageMetricSynchronizer.class, "Branches", BRANCH_COVERAGE_METRIC_ID,
				"test-coverable-branches", "test-covered-branches",
				StringUtils.capitalize(BRANCH_COVERAGE_METRIC_DESCRIPTION), proxy, excludeTestCode);

		createCoverageSupportIfEnabled(enableMcdcCoverageMetric, exposeMcDcCoverageMetric,
				useMultipleCoverablePartitions, mcdcCoverageGrouping, "MC/DC Coverage",
				McDcCoverageMetricSynchronizer.class, "MC/DC criteria", MCDC_COVERAGE_METRIC_ID,
				"test-coverable-mcdc", "test-covered-mcdc", StringUtils.capitalize(MCDC_COVERAGE_METRIC_DESCRIPTION),
				proxy, excludeTestCode);
	}

	/**
	 * Does nothing for a disabled kind. Otherwise it builds, for each grouping entry, that entry's
	 * metrics and its three trigger list entries, and finishes with exactly one trigger that
	 * covers all of the kind's groups.
	 */
	private static void createCoverageSupportIfEnabled(boolean enabled, boolean exposeMetric,
			boolean useMultipleCoverablePartitions, PairList<String, String> grouping, String defaultMetricName,
			Class<? extends CoverageMetricSynchronizerBase> triggerClass, String volumeName,
			String metricIdBase, String coverablePartitionBase, String coveredPartitionBase, String description,
			ProjectCreationProxy proxy, boolean excludeTestCode)
			throws ProjectConfigurationException {
		if (!enabled) {
			return;
		}

		// Only the local parameter is replaced, not the field. This keeps an emptied grouping from
		// producing no metrics and a trigger with empty lists.
		if (grouping.isEmpty()) {
			grouping = PairList.from(defaultMetricName, ".*");
		}
		List<String> patterns = new ArrayList<>(grouping.size());
		List<String> coveredPartitions = new ArrayList<>(grouping.size());
		List<String> coverablePartitions = new ArrayList<>(grouping.size());

		for (int i = 0; i < grouping.size(); i++) {
			// A null or empty name falls back to the default name. Duplicate names are not
			// rejected, but metric ids stay distinct because they come from the index i.
			String name = StringUtils.defaultIfNullOrEmpty(grouping.getFirst(i), defaultMetricName);
			String pattern = grouping.getSecond(i);
			try {
				// The pattern is compiled only to check it; the trigger receives the raw string,
				// so an invalid regex fails here at configuration time rather than later in the
				// trigger.
				Pattern.compile(pattern);
			} catch (PatternSyntaxException e) {
				throw new ProjectConfigurationException(
						"Could not compile pattern '" + pattern + "' for " + volumeName + " coverage metric " + name
								+ ": " + e.getMessage(), e);
			}

			// Group 0 keeps the base id and later groups get their index appended. For three line
			// groups this gives test-coverage, test-coverage1, test-coverage2 and
			// test-covered-lines, test-covered-lines1, test-covered-lines2.
			String metricId = appendSuffix(metricIdBase, i);
			String coveredPartition = appendSuffix(coveredPartitionBase, i);
			// In shared mode every group points at test-coverable-lines; with the toggle on, group
			// 2 would use test-coverable-lines2.
			String coverablePartition = coverablePartitionBase;
			if (useMultipleCoverablePartitions) {
				coverablePartition = appendSuffix(coverablePartitionBase, i);
			}

			String exposedMetricNameSuffix = " (" + name + ")";
			// In shared mode only group 0 adds the coverable metric, so the shared partition is
			// registered once, while every group still divides by it.
			boolean createCoverableMetric = i == 0 || useMultipleCoverablePartitions;

			addCoverageMetricSchema(proxy.getCodeMetricSchema(), new MetricDescriptor(name, name + ": " + description),
					coverablePartition, coveredPartition, metricId, volumeName, createCoverableMetric, exposeMetric,
					useMultipleCoverablePartitions, exposedMetricNameSuffix);

			// The three lists grow together, one entry per group, so index i in each trigger
			// parameter describes the same group.
			patterns.add(pattern);
			coveredPartitions.add(coveredPartition);
			coverablePartitions.add(coverablePartition);
		}

		TriggerBuilder trigger = new TriggerBuilder(triggerClass, ETriggerConcurrency.PARALLEL);
		addBlockParametersToTrigger(trigger, patterns, coveredPartitions, coverablePartitions);
		trigger.setTriggerParameter("exclude-test-code", excludeTestCode);
		proxy.createTrigger(trigger);
	}

	/**
	 * Leaves index 0 unchanged and otherwise appends the decimal index, e.g. ("mcdc-coverage", 2)
	 * gives "mcdc-coverage2", so the first group keeps the plain id.
	 */
	private static String appendSuffix(String name, int suffix) {
		if (suffix > 0) {
			return name + suffix;
		}
		return name;
	}

	private static void addBlockParametersToTrigger(TriggerBuilder trigger, List<String> patterns,
			List<String> coveredPartitions, List<String> coverablePartitions) {
		// Guards the index alignment that the trigger relies on across its three list parameters.
		if (patterns.size() != coveredPartitions.size() || coveredPartitions.size() != coverablePartitions.size()) {
			throw new IllegalArgumentException("All values must have the same size");
		}

		trigger.setTriggerParameter("coverage-partition-group", ITriggerParameter.of(coveredPartitions));
		trigger.setTriggerParameter("coverable-partition", ITriggerParameter.of(coverablePartitions));
		trigger.setTriggerParameter("coverage-partition-pattern", ITriggerParameter.of(patterns));
	}

	/**
	 * Registers up to three metrics for one group: the coverable count (only when requested), the
	 * covered count, and the coverage ratio computed from those two partitions. Both counts
	 * aggregate by SUM, while the ratio itself uses NONE.
	 */
	private static void addCoverageMetricSchema(MetricSchemaProxy schema, MetricDescriptor coverageMetric,
			String coverableVolumePartition, String coveredVolumePartition, String coverageMetricName,
			String volumeName, boolean createCoverableMetric, boolean exposeMetric,
			boolean useMultipleCoverablePartitions, String exposedMetricNameSuffix)
			throws ProjectConfigurationException {
		if (createCoverableMetric) {
			String displayName = "Coverable " + volumeName;
			// In shared mode a single coverable metric stands for all groups, so it carries no
			// group name: "Coverable Lines" versus "Coverable Lines (UI Test Coverage)".
			if (useMultipleCoverablePartitions) {
				displayName += exposedMetricNameSuffix;
			}
			schema.addMetric(coverableVolumePartition, schema.createMetricIndexSource(coverableVolumePartition),
					displayName, "The absolute number of coverable " + volumeName.toLowerCase(),
					EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM,
					createMetricPropertiesForCoverableLines(exposeMetric));
		}

		// The covered metric always carries the group suffix, e.g. "Covered Branches (Branch
		// Coverage)", because each group has its own covered partition.
		schema.addMetric(coveredVolumePartition, schema.createMetricIndexSource(coveredVolumePartition),
				"Covered " + volumeName + exposedMetricNameSuffix,
				"The absolute number of covered " + volumeName.toLowerCase(), EMetricValueType.NUMERIC,
				MetricDirectorySchemaEntry.EAggregation.SUM, createMetricPropertiesForCoveredLines(exposeMetric));

		// The ratio is stored under the suffixed metric id, shown under the group name, and
		// described as "name: Description". It is marked as a ratio metric where lower values are
		// worse.
		schema.addMetric(coverageMetricName,
				schema.createRangedDivisionMetricSource(coveredVolumePartition, coverableVolumePartition, 1.0, 0.0,
						1.0), coverageMetric.getName(), coverageMetric.getDescription(), EMetricValueType.NUMERIC,
				MetricDirectorySchemaEntry.EAggregation.NONE,
				new EMetricProperty[] { EMetricProperty.RATIO_METRIC, EMetricProperty.LOW_IS_BAD });
	}

	/**
	 * Without exposure the count metrics are hidden. When exposed, coverable counts become size
	 * metrics that are neutral for quality, while covered counts are flagged low-is-bad.
	 */
	private static EMetricProperty[] createMetricPropertiesForCoverableLines(boolean exposeMetric) {
		if (exposeMetric) {
			return new EMetricProperty[] { EMetricProperty.SIZE_METRIC, EMetricProperty.QUALITY_NEUTRAL };
		}
		return new EMetricProperty[] { EMetricProperty.HIDDEN };

	}

	private static EMetricProperty[] createMetricPropertiesForCoveredLines(boolean exposeMetric) {
		if (exposeMetric) {
			return new EMetricProperty[] { EMetricProperty.LOW_IS_BAD };
		}
		return new EMetricProperty[] { EMetricProperty.HIDDEN };
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// With no languages detected nothing is registered, so none of the coverage options
		// appear.
		if (languages.isEmpty()) {
			return;
		}

		template.registerConfiguration(this);

		// Line, method and test-code options are offered for any non-empty language set, each kind
		// ordered as enable, grouping, expose.
		List<ConfigurationItemBase> items = new ArrayList<>(
				Arrays.asList(getOptionForField("enableLineCoverageMetric"),
						getOptionForField("lineCoverageGrouping"),
						getOptionForField("exposeLineCoverageMetric"),
						getOptionForField("enableMethodCoverageMetric"),
						getOptionForField("methodCoverageGrouping"),
						getOptionForField("exposeMethodCoverageMetric"),
						getOptionForField("excludeTestCode")));

		// Branch options need at least one tool from COVERAGE_TOOLS_WITH_BRANCH_COVERAGE.
		if (!CollectionUtils.intersectionSet(tools, COVERAGE_TOOLS_WITH_BRANCH_COVERAGE).isEmpty()) {
			items.add(getOptionForField("enableBranchCoverageMetric"));
			items.add(getOptionForField("branchCoverageGrouping"));
			items.add(getOptionForField("exposeBranchCoverageMetric"));
		}

		// MC/DC options are offered only when CTC_TESTCOVERAGE is among the tools.
		if (tools.contains(EAnalysisTool.CTC_TESTCOVERAGE)) {
			items.add(getOptionForField("enableMcdcCoverageMetric"));
			items.add(getOptionForField("mcdcCoverageGrouping"));
			items.add(getOptionForField("exposeMcDcCoverageMetric"));
		}

		// The items form the "Test Coverage" analysis group, which is then attached to the
		// "Testing" quality indicator template.
		template.registerConfigurationItems("Test Coverage", "Testing", items);
		template.getOrCreateQualityIndicatorTemplate("Testing").addGroup(template.getAnalysisGroup("Test Coverage"));
	}
}
