package com.melnevo.index.metrics.threshold;

import com.melnevo.core.analysis.configuration.index.model.EMetricSchemaSource;
import com.melnevo.core.analysis.configuration.index.model.MetricThreshold;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdGroup;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.index.metrics.MetricNames;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath.EType;

/**
 * Provides default threshold configurations. These are the "Melnevo Default" and "Project Default" configuration.
 * It also provides several type-specific built-in configurations.
 */
public final class MetricThresholdConfigurationDefaults {

	private static final @NonNull Logger LOGGER = LogManager.getLogger();

	/** The name of the Melnevo default configuration. */
	public static final @NonNull String MELNEVO_DEFAULT_CONFIGURATION_NAME = "Melnevo Default";

	/** The name of the project default configuration. */
	public static final @NonNull String PROJECT_DEFAULT_THRESHOLD_CONFIGURATION_NAME = "Project Default";

	/** The default metric group name. */
	private static final @NonNull String METRICS_GROUP_DEFAULT_NAME = "Default Metrics";

	private static final @NonNull String NONCODE_THRESHOLD_CONFIGURATION_NAME = "Non Code Default";

	private static final @NonNull String ISSUE_THRESHOLD_CONFIGURATION_NAME = "Issue Default";

	private static final @NonNull String SPEC_ITEM_THRESHOLD_CONFIGURATION_NAME = "Specification Item Default";

	private static final @NonNull String TEST_QUERY_THRESHOLD_CONFIGURATION_NAME = "Test Query Default";

	private static final @NonNull String TEST_IMPLEMENTATION_THRESHOLD_CONFIGURATION_NAME = "Test Implementation Default";

	private static final @NonNull String TEST_EXECUTION_THRESHOLD_CONFIGURATION_NAME = "Test Execution Default";

	/** Constant {@link List} of names that are used as default threshold configurations. */
	public static final @NonNull List<@NonNull String> DEFAULT_THRESHOLD_CONFIGURATION_NAMES = List.of(
			MELNEVO_DEFAULT_CONFIGURATION_NAME,
			PROJECT_DEFAULT_THRESHOLD_CONFIGURATION_NAME,
			NONCODE_THRESHOLD_CONFIGURATION_NAME,
			ISSUE_THRESHOLD_CONFIGURATION_NAME,
			SPEC_ITEM_THRESHOLD_CONFIGURATION_NAME,
			TEST_QUERY_THRESHOLD_CONFIGURATION_NAME,
			TEST_IMPLEMENTATION_THRESHOLD_CONFIGURATION_NAME,
			TEST_EXECUTION_THRESHOLD_CONFIGURATION_NAME
	);

	/** Set of metric names used in the Melnevo default configuration. */
	private static final @NonNull Set<@NonNull String> DEFAULT_CONFIGURATION_METRICS = new HashSet<>();

	/** Set of metric names used in the default non-code configuration. */
	private static final @NonNull Set<@NonNull String> DEFAULT_NONCODE_CONFIGURATION_METRICS = new HashSet<>();

	/** Set of metric names used in the default issue configuration. */
	private static final @NonNull Set<@NonNull String> DEFAULT_ISSUE_CONFIGURATION_METRICS = new HashSet<>();

	/** Set of metric names used in the default test query configuration. */
	private static final @NonNull Set<@NonNull String> DEFAULT_TEST_QUERY_CONFIGURATION_METRICS = new HashSet<>();

	/** Set of metric names used in the default test implementation configuration. */
	private static final @NonNull Set<@NonNull String> DEFAULT_TEST_IMPLEMENTATION_CONFIGURATION_METRICS = new HashSet<>();

	/** Set of metric names used in the default test execution configuration. */
	private static final @NonNull Set<@NonNull String> DEFAULT_TEST_EXECUTION_CONFIGURATION_METRICS = new HashSet<>();

	/** Set of metric names used in the default spec item configuration. */
	private static final @NonNull Set<@NonNull String> DEFAULT_SPEC_ITEM_CONFIGURATION_METRICS = new HashSet<>();

	/** Map of default yellow values for metrics used in the Melnevo default configuration. */
	private static final @NonNull Map<@NonNull String, @NonNull Double> DEFAULT_THRESHOLD_YELLOW_VALUES = new HashMap<>();

	/** Map of default red values for metrics used in the Melnevo default configuration. */
	private static final @NonNull Map<@NonNull String, @NonNull Double> DEFAULT_THRESHOLD_RED_VALUES = new HashMap<>();

	/** The default failed tests threshold value in the default test configurations */
	private static final @NonNull Double DEFAULT_FAILED_TESTS_THRESHOLD_VALUE = 0.0;

	/** The default skipped/ignored tests threshold value in the default test configurations */
	private static final @NonNull Double DEFAULT_SKIPPED_TESTS_THRESHOLD_VALUE = 0.0;

	static {
		// The order matters: the set and map fields must already be populated when this block
		// runs. They are declared above it, so they are initialized first and these calls fill
		// them in place.
		initializeMetricsOfDefaultConfiguration();
		// Values are keyed by metric name only. A metric with no entry here gets null for yellow
		// and red when the Melnevo default group is built.
		initializeDefaultThresholdValues();
		initializeDefaultNonCodeConfiguration();
		initializeDefaultIssueConfiguration();
		initializeDefaultSpecItemConfiguration();
		initializeDefaultTestQueryConfiguration();
		initializeDefaultTestConfiguration();
		initializeDefaultTestExecutionConfiguration();
	}

	private static void initializeMetricsOfDefaultConfiguration() {
		DEFAULT_CONFIGURATION_METRICS.add("Files");
		DEFAULT_CONFIGURATION_METRICS.add("Lines of Code");
		DEFAULT_CONFIGURATION_METRICS.add("Source Lines of Code");
		DEFAULT_CONFIGURATION_METRICS.add("File Size Assessment");
		DEFAULT_CONFIGURATION_METRICS.add("Method Length Assessment");
		DEFAULT_CONFIGURATION_METRICS.add("Longest Method Length");
		DEFAULT_CONFIGURATION_METRICS.add("Nesting Depth Assessment");
		// "Last Change Date" is also in the spec item set. The sets are independent, so removing
		// it from one leaves the other unchanged.
		DEFAULT_CONFIGURATION_METRICS.add("Last Change Date");
		DEFAULT_CONFIGURATION_METRICS.add(MetricNames.FINDINGS_COUNT.getName());
		DEFAULT_CONFIGURATION_METRICS.add(MetricNames.FINDINGS_DENSITY.getName());
		DEFAULT_CONFIGURATION_METRICS.add("Clone Coverage");
		DEFAULT_CONFIGURATION_METRICS.add("Comment Completeness Assessment");
	}

	private static void initializeDefaultNonCodeConfiguration() {
		DEFAULT_NONCODE_CONFIGURATION_METRICS.add("Count");
		DEFAULT_NONCODE_CONFIGURATION_METRICS.add("Assessment");
		DEFAULT_NONCODE_CONFIGURATION_METRICS.add("Execution Time");
	}

	private static void initializeDefaultIssueConfiguration() {
		DEFAULT_ISSUE_CONFIGURATION_METRICS.add("Issues");
	}

	private static void initializeDefaultSpecItemConfiguration() {
		DEFAULT_SPEC_ITEM_CONFIGURATION_METRICS.add("Spec Items");
		DEFAULT_SPEC_ITEM_CONFIGURATION_METRICS.add("Test Reference Count");
		DEFAULT_SPEC_ITEM_CONFIGURATION_METRICS.add("Spec Item Coverage");
		DEFAULT_SPEC_ITEM_CONFIGURATION_METRICS.add("Code Reference Count");
		DEFAULT_SPEC_ITEM_CONFIGURATION_METRICS.add("Code Reference Coverage");
		DEFAULT_SPEC_ITEM_CONFIGURATION_METRICS.add("Spec Item Size");
		DEFAULT_SPEC_ITEM_CONFIGURATION_METRICS.add("Last Change Date");
		DEFAULT_SPEC_ITEM_CONFIGURATION_METRICS.add(MetricNames.FINDINGS_COUNT.getName());
		DEFAULT_SPEC_ITEM_CONFIGURATION_METRICS.add(MetricNames.SPEC_ITEM_FINDINGS_DENSITY.getName());
	}

	private static void initializeDefaultTestConfiguration() {
		// This set matches the test execution set entry for entry. Both feed
		// addTestThresholdMetrics, which looks up "Failed" and "Skipped/Ignored" by exactly these
		// strings.
		DEFAULT_TEST_IMPLEMENTATION_CONFIGURATION_METRICS.add("Count");
		DEFAULT_TEST_IMPLEMENTATION_CONFIGURATION_METRICS.add("Result");
		DEFAULT_TEST_IMPLEMENTATION_CONFIGURATION_METRICS.add("Duration");
		DEFAULT_TEST_IMPLEMENTATION_CONFIGURATION_METRICS.add("Failed");
		DEFAULT_TEST_IMPLEMENTATION_CONFIGURATION_METRICS.add("Skipped/Ignored");
	}

	private static void initializeDefaultTestExecutionConfiguration() {
		DEFAULT_TEST_EXECUTION_CONFIGURATION_METRICS.add("Count");
		DEFAULT_TEST_EXECUTION_CONFIGURATION_METRICS.add("Result");
		DEFAULT_TEST_EXECUTION_CONFIGURATION_METRICS.add("Duration");
		DEFAULT_TEST_EXECUTION_CONFIGURATION_METRICS.add("Failed");
		DEFAULT_TEST_EXECUTION_CONFIGURATION_METRICS.add("Skipped/Ignored");
	}

	private static void initializeDefaultTestQueryConfiguration() {
		DEFAULT_TEST_QUERY_CONFIGURATION_METRICS.add("Tests");
	}

	private static void initializeDefaultThresholdValues() {
		setDefaultThresholdValue("File Size Assessment", 0.25, 0.05);
		setDefaultThresholdValue("Method Length Assessment", 0.25, 0.05);
		setDefaultThresholdValue("Nesting Depth Assessment", 0.25, 0.05);
		// Unlike the assessments, Clone Coverage has yellow (0.05) below red (0.1). A higher
		// coverage value escalates from yellow to red.
		setDefaultThresholdValue("Clone Coverage", 0.05, 0.1);
		// Yellow and red are equal (0.5), so the metric jumps straight from green to red at one
		// boundary.
		setDefaultThresholdValue("Comment Completeness Assessment", 0.5, 0.5);
	}

	/** Sets a default threshold value to the specified metricName. */
	private static void setDefaultThresholdValue(@NonNull String metricName,
			@NonNull Double thresholdYellow, @NonNull Double thresholdRed) {
		DEFAULT_THRESHOLD_YELLOW_VALUES.put(metricName, thresholdYellow);
		DEFAULT_THRESHOLD_RED_VALUES.put(metricName, thresholdRed);
	}

	/**
	 * @return true if threshold configuration is built-in and should not be changed, else false.
	 */
	public static boolean isBuiltInThresholdConfiguration(@NonNull String thresholdConfigurationName) {
		// Both checks accept every name in DEFAULT_THRESHOLD_CONFIGURATION_NAMES, and also null or
		// empty names. So this is true for all eight default names, not just the two named in the
		// class comment.
		return (isProjectDefaultConfiguration(thresholdConfigurationName)
				|| isDefaultMelnevoConfiguration(thresholdConfigurationName));
	}

	/**
	 * @return true if the threshold configuration is the project default threshold configuration, else false.
	 */
	public static boolean isProjectDefaultConfiguration(@NonNull String thresholdConfigurationName) {
		return PROJECT_DEFAULT_THRESHOLD_CONFIGURATION_NAME.equals(thresholdConfigurationName);
	}

	/**
	 * @return true if the configuration is empty or a default Melnevo configuration, else false.
	 */
	private static boolean isDefaultMelnevoConfiguration(@Nullable String thresholdConfigurationName) {
		// A fresh set is copied from the list on every call. An empty or null name counts as the
		// Melnevo default.
		return StringUtils.isEmpty(thresholdConfigurationName) || Set.copyOf(DEFAULT_THRESHOLD_CONFIGURATION_NAMES)
				.contains(thresholdConfigurationName);
	}

	/**
	 * An empty or null name, or the Melnevo default name, builds the schema-driven
	 * configuration. The other built-ins ignore the schema. Any other name, including "Project
	 * Default", throws IllegalArgumentException.
	 */
	public static @NonNull MetricThresholdConfiguration createMelnevoDefaultConfiguration(
			@NonNull MetricDirectorySchema schema, @Nullable String thresholdConfigurationName) {
		if (StringUtils.isEmpty(thresholdConfigurationName) || MELNEVO_DEFAULT_CONFIGURATION_NAME
				.equals(thresholdConfigurationName)) {
			return createMelnevoDefaultConfiguration(schema);
		}

		// Switching on a String is safe here because the null and empty cases have already
		// returned above.
		return switch (thresholdConfigurationName) {
			case NONCODE_THRESHOLD_CONFIGURATION_NAME -> createNonCodeConfiguration();
			case ISSUE_THRESHOLD_CONFIGURATION_NAME -> createIssueConfiguration();
			case TEST_IMPLEMENTATION_THRESHOLD_CONFIGURATION_NAME -> createTestImplementationConfiguration();
			case TEST_EXECUTION_THRESHOLD_CONFIGURATION_NAME -> createTestExecutionConfiguration();
			case SPEC_ITEM_THRESHOLD_CONFIGURATION_NAME -> createSpecItemConfiguration();
			case TEST_QUERY_THRESHOLD_CONFIGURATION_NAME -> createTestQueryConfiguration();
			default -> throw new IllegalArgumentException("Not a built-in configuration");
		};
	}

	/**
	 * @return the default metric threshold configuration with all default metrics
	 */
	private static @NonNull MetricThresholdConfiguration createMelnevoDefaultConfiguration(
			@NonNull MetricDirectorySchema schema) {
		MetricThresholdConfiguration melnevoDefaultConfiguration = new MetricThresholdConfiguration(
				MELNEVO_DEFAULT_CONFIGURATION_NAME);

		// Create a group with the default metrics with set values
		MetricThresholdGroup metricThresholdGroup = createDefaultThresholdGroup(schema,
				DEFAULT_CONFIGURATION_METRICS::contains);
		melnevoDefaultConfiguration.addMetricThresholdGroup(metricThresholdGroup);

		// Values are applied after the group is added to the configuration. This relies on the
		// group's threshold list being modified in place, not copied.
		addDefaultThresholds(metricThresholdGroup);
		return melnevoDefaultConfiguration;
	}

	/** @return default threshold configuration for non-code metrics */
	private static @NonNull MetricThresholdConfiguration createNonCodeConfiguration() {
		return createTypeSpecificConfiguration(
				"non-code",
				DEFAULT_NONCODE_CONFIGURATION_METRICS,
				EMetricSchemaSource.NON_CODE_METRICS,
				EType.NON_CODE,
				NONCODE_THRESHOLD_CONFIGURATION_NAME
		);
	}

	/** @return default threshold configuration for issue metrics */
	private static @NonNull MetricThresholdConfiguration createIssueConfiguration() {
		return createTypeSpecificConfiguration(
				"issue",
				DEFAULT_ISSUE_CONFIGURATION_METRICS,
				EMetricSchemaSource.ISSUE_METRICS,
				EType.ISSUE_QUERY,
				ISSUE_THRESHOLD_CONFIGURATION_NAME
		);
	}

	/** @return default threshold configuration for spec item metrics */
	private static @NonNull MetricThresholdConfiguration createSpecItemConfiguration() {
		return createTypeSpecificConfiguration(
				"spec item",
				DEFAULT_SPEC_ITEM_CONFIGURATION_METRICS,
				EMetricSchemaSource.SPEC_ITEM_METRICS,
				EType.SPEC_ITEM_QUERY,
				SPEC_ITEM_THRESHOLD_CONFIGURATION_NAME
		);
	}

	/** @return default threshold configuration for test query metrics */
	private static @NonNull MetricThresholdConfiguration createTestQueryConfiguration() {
		return createTypeSpecificConfiguration(
				"test query",
				DEFAULT_TEST_QUERY_CONFIGURATION_METRICS,
				EMetricSchemaSource.TEST_QUERY_METRICS,
				EType.TEST_QUERY,
				TEST_QUERY_THRESHOLD_CONFIGURATION_NAME
		);
	}

	private static @NonNull MetricThresholdConfiguration createTestImplementationConfiguration() {
		MetricThresholdConfiguration config =
				createTypeSpecificConfiguration(
						"test implementation",
						DEFAULT_TEST_IMPLEMENTATION_CONFIGURATION_METRICS,
						EMetricSchemaSource.TEST_IMPLEMENTATION_METRICS,
						EType.TEST_IMPLEMENTATION,
						TEST_IMPLEMENTATION_THRESHOLD_CONFIGURATION_NAME
				);
		// The threshold values are applied after the configuration is built. The lookup goes
		// through the configuration by group name and metric name, so both must match the strings
		// used at construction.
		addTestThresholdMetrics(config);
		return config;
	}

	private static @NonNull MetricThresholdConfiguration createTestExecutionConfiguration() {
		MetricThresholdConfiguration config =
				createTypeSpecificConfiguration(
						"test execution",
						DEFAULT_TEST_EXECUTION_CONFIGURATION_METRICS,
						EMetricSchemaSource.TEST_EXECUTION_METRICS,
						EType.TEST_EXECUTION,
						TEST_EXECUTION_THRESHOLD_CONFIGURATION_NAME
				);
		addTestThresholdMetrics(config);
		return config;
	}

	private static @NonNull MetricThresholdConfiguration createTypeSpecificConfiguration(
			@NonNull String metricConfiguration,
			@NonNull Set<String> configurationMetrics,
			@NonNull EMetricSchemaSource source,
			@NonNull EType uniformPathType,
			@NonNull String thresholdConfigurationName
	) {
		// Create a metric threshold "Default Metrics" group (same as for Melnevo default configuration)
		MetricThresholdGroup metricThresholdGroup =
				createThresholdGroup(metricConfiguration, configurationMetrics, source);
		// Every threshold is restricted to the path prefix of its uniform path type, so a
		// type-specific default only applies under that prefix.
		metricThresholdGroup.getMetricThresholdList().forEach(
				threshold -> threshold.setSubPath(uniformPathType.getPrefix())
		);
		return new MetricThresholdConfiguration(
				thresholdConfigurationName,
				Collections.singletonList(metricThresholdGroup)
		);
	}

	/** Set the default threshold values on the given group. */
	private static void addDefaultThresholds(@NonNull MetricThresholdGroup metricThresholdGroup) {
		for (MetricThreshold metricThreshold : metricThresholdGroup.getMetricThresholdList()) {
			String metricName = metricThreshold.getMetricName();
			// A metric without a default entry gets null for both colors, leaving it without
			// yellow or red values.
			metricThreshold.setThresholdYellow(DEFAULT_THRESHOLD_YELLOW_VALUES.get(metricName));
			metricThreshold.setThresholdRed(DEFAULT_THRESHOLD_RED_VALUES.get(metricName));
		}
	}

	/**
	 * @return a {@link MetricThresholdGroup} with default thresholds without their default values
	 */
	private static @NonNull MetricThresholdGroup createDefaultThresholdGroup(
			@NonNull MetricDirectorySchema schema, @NonNull Predicate<String> filter) {
		MetricThresholdGroup metricThresholdGroup = new MetricThresholdGroup(METRICS_GROUP_DEFAULT_NAME);
		for (MetricDirectorySchemaEntry entry : schema.getAllEntries()) {
			String metricName = entry.getName();
			// The schema decides the order of thresholds. The filter only decides which metrics
			// are included.
			if (!filter.test(metricName)) {
				continue;
			}

			MetricThreshold metricThreshold = new MetricThreshold(metricName);
			try {
				metricThresholdGroup.addMetricThreshold(metricThreshold);
			} catch (MetricThresholdConfigurationException e) {
				LOGGER.error("Metric threshold " + metricName
						+ " was not added to the default group because of: " + e.getMessage());
			}
		}
		return metricThresholdGroup;
	}

	/**
	 * @return a {@link MetricThresholdGroup} with thresholds created from the metrics but without adding actual default
	 * threshold values.
	 */
	private static @NonNull MetricThresholdGroup createThresholdGroup(
			@NonNull String metricConfiguration, @NonNull Set<@NonNull String> metricNames,
			@NonNull EMetricSchemaSource schemaSource) {
		MetricThresholdGroup metricThresholdGroup = new MetricThresholdGroup(METRICS_GROUP_DEFAULT_NAME);
		// The iteration order is that of the HashSet, so the order of thresholds in the group is
		// not the order in which metrics were added above.
		for (String metricName : metricNames) {
			MetricThreshold metricThreshold = new MetricThreshold(metricName);
			metricThreshold.setMetricSchemaSource(schemaSource);
			try {
				metricThresholdGroup.addMetricThreshold(metricThreshold);
			} catch (MetricThresholdConfigurationException e) {
				LOGGER.error("Metric threshold " + metricName + " was not added to the default group (of "
						+ metricConfiguration + " metrics) because of: " + e.getMessage());
			}
		}

		// Unlike the schema-driven group, a type-specific group must not end up empty. If every
		// add fails, this assertion fails instead of returning an empty group.
		CCSMAssert.isNotEmpty(metricThresholdGroup.getMetricThresholdList(),
				"The default " + metricConfiguration + " metric threshold group must have at least one metric threshold");
		return metricThresholdGroup;
	}

	/** Adds default thresholds for the failed and the skipped/ignored test metrics. */
	private static void addTestThresholdMetrics(@NonNull MetricThresholdConfiguration config) {
		try {
			Optional<MetricThreshold> failedTestsMetric = config
					.findThreshold(METRICS_GROUP_DEFAULT_NAME, "Failed");
			// A missing metric is skipped without any error. Only red is set for "Failed" and only
			// yellow for "Skipped/Ignored"; both use 0.0.
			failedTestsMetric.ifPresent(
					metricThreshold -> metricThreshold.setThresholdRed(DEFAULT_FAILED_TESTS_THRESHOLD_VALUE)
			);

			Optional<MetricThreshold> skippedTestsMetric = config.findThreshold(
					METRICS_GROUP_DEFAULT_NAME,
					"Skipped/Ignored"
			);
			skippedTestsMetric.ifPresent(
					metricThreshold -> metricThreshold.setThresholdYellow(DEFAULT_SKIPPED_TESTS_THRESHOLD_VALUE)
			);

		} catch (MetricThresholdConfigurationException e) {
			// Any failure stops both updates, and the configuration is still returned, possibly
			// without either value.
			LOGGER.error("Could not add test threshold metrics to {}: {}", config.getName(), e.getMessage());
		}
	}

}
