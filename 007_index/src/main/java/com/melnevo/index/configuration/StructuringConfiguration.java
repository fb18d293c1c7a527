/*
 * Declares the settings of the structure analysis and turns them into project setup: file size,
 * method length, nesting depth and cyclomatic complexity, each with thresholds, SLOC/LOC switches,
 * metric descriptors and finding descriptors that can differ per code scope.
 * registerQualityIndicators publishes these options to a ConfigurationTemplate and can change
 * shared state, such as setting disableLocMetrics when no code language is present.
 * configureProject then reads the fields to add metrics to the code metric schema, builds one
 * trigger that hands thresholds and flags to StructuringAnalysis, and adds findings schema entries
 * per code scope. applyQualityIndicatorOptions adds findings density metrics for one quality
 * indicator category, driven by three boolean flags.
 */
package com.melnevo.index.configuration;

import static com.melnevo.core.runtime.impl.analysis.CoreConfiguration.addFindingsCountByCategoryToSchema;

import com.melnevo.core.analysis.IndexBasedAnalysisConstants;
import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.MetricSchemaProxy;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.index.model.CodeScope;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.MetricDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.NumericThresholds;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.findings.metrics.EFindingsMetricCategory;
import com.melnevo.core.metrics.AssessedRange;
import com.melnevo.core.metrics.schema.EMetricProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry.EAggregation;
import com.melnevo.core.metrics.values.EMetricValueType;
import com.melnevo.index.structure.StructuringAnalysis;
import com.melnevo.index.structure.metrics.FindingsDensityForSingleCategoryMetric;
import com.melnevo.index.structure.metrics.FindingsDensityMetric;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.registry.CheckDescriptionLoader;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** Configurable attributes for the structuring analysis. */
@SuppressWarnings("UnstableApiUsage")
public class StructuringConfiguration extends AnalysisConfigurationBase {

	/** Category for structure findings. */
	public static final String METRIC_VIOLATIONS_FINDINGS_CATEGORY = "Metric Violations";

	/** Finding group for nesting depth. */
	public static final String NESTING_DEPTH_FINDING_GROUP = "Nesting Depth";

	/** Nesting depth finding type id. */
	public static final String NESTING_DEPTH_TYPE_ID = IndexFinding.makeFindingTypeId(
			METRIC_VIOLATIONS_FINDINGS_CATEGORY,
			NESTING_DEPTH_FINDING_GROUP);

	/** Finding group for LSL. */
	public static final String METHOD_LENGTH_FINDING_GROUP = "LSL";

	/** Method length finding type id. */
	public static final String METHOD_LENGTH_TYPE_ID = IndexFinding.makeFindingTypeId(
			METRIC_VIOLATIONS_FINDINGS_CATEGORY,
			METHOD_LENGTH_FINDING_GROUP);

	/** Finding group for complexity. */
	public static final String CYCLOMATIC_COMPLEXITY_FINDING_GROUP = "Cyclomatic Complexity";

	/** Cyclomatic complexity finding type id. */
	public static final String COMPLEXITY_TYPE_ID = IndexFinding.makeFindingTypeId(
			METRIC_VIOLATIONS_FINDINGS_CATEGORY,
			CYCLOMATIC_COMPLEXITY_FINDING_GROUP);

	/** Config name for disabling LOC metrics. */
	public static final String DISABLE_LOC_METRICS_CONFIG_NAME = "Disable LOC metrics";

	/** Lines of code metric. */
	public static final String LINES_OF_CODE_METRIC = "loc";

	/** Lines of code metric name. */
	public static final String LINES_OF_CODE_METRIC_NAME = "Lines of Code";

	/** Source lines of code metric. */
	private static final String SOURCE_LINES_OF_CODE_METRIC = "sloc";

	/** Source lines of code metric name. */
	public static final String SOURCE_LINES_OF_CODE_METRIC_NAME = "Source Lines of Code";

	/** Number of files metric. */
	private static final String FILES_METRIC = "files";

	/** Files metric name. */
	public static final String FILES_METRIC_NAME = "Files";

	/** Language metric */
	private static final String LANGUAGE_METRIC = "language";

	/** Language metric name */
	public static final String LANGUAGE_METRIC_NAME = "Language";

	/** Longest method length metric. */
	private static final String LONGEST_METHOD_LENGTH_METRIC = "lsl";

	/** Longest method length metric name. */
	public static final String LONGEST_METHOD_LENGTH_METRIC_NAME = "Longest Method Length";

	/** Maximum nesting depth metric. */
	private static final String MAXIMUM_NESTING_DEPTH_METRIC = "nesting";

	/** Maximum nesting depth metric name. */
	public static final String MAXIMUM_NESTING_DEPTH_METRIC_NAME = "Maximum Nesting Depth";

	/** Maximum cyclomatic complexity metric. */
	private static final String MAXIMUM_CYCLOMATIC_COMPLEXITY_METRIC = "complexity";

	/** Maximum cyclomatic complexity metric name. */
	public static final String MAXIMUM_CYCLOMATIC_COMPLEXITY_METRIC_NAME = "Maximum Cyclomatic Complexity";

	/** File size assessment metric name. */
	public static final String FILE_SIZE_ASSESSMENT_METRIC_NAME = "File Size Assessment";

	/** Method length assessment metric name. */
	public static final String METHOD_LENGTH_ASSESSMENT_METRIC_NAME = "Method Length Assessment";

	/** Nesting depth assessment metric name. */
	public static final String NESTING_DEPTH_ASSESSMENT_METRIC_NAME = "Nesting Depth Assessment";

	/** Cyclomatic complexity assessment metric name. */
	public static final String CYCLOMATIC_COMPLEXITY_ASSESSMENT_METRIC_NAME = "Cyclomatic Complexity Assessment";

	/** Code scope metric. */
	public static final String CODE_SCOPE_METRIC = "code-scope";

	/** Whether the LOC and SLOC metrics are disabled (hidden). */
	@ConfigExposed(name = "Disable LOC metrics", description = "Disables calculation of LOC and SLOC.", visibility = ConfigExposed.EConfigVisibility.EXPERT)
	private boolean disableLocMetrics = false;

	// configuration options for file size.

	/** Measure file size in SLOC instead of LOC. */
	@ConfigExposed(name = "SLOC-Based", description = "Measure file size in SLOC instead of LOC.")
	private CodeScopeAware<Boolean> fileSizeSLOCBased = CodeScopeAware.defaultCodeScopeWithValue(true);

	/** The file size thresholds. */
	@ConfigExposed(name = "Thresholds", description = "Thresholds for file size.")
	private CodeScopeAware<NumericThresholds> fileSizeThresholds =
			CodeScopeAware.defaultCodeScopeWithValue(new NumericThresholds(300, 750));

	/** Assessment metric descriptor for file size quality indicator. */
	private final CodeScopeAware<MetricDescriptor> fileSizeAssessmentMetric =
			CodeScopeAware.defaultCodeScopeWithValue(new MetricDescriptor(FILE_SIZE_ASSESSMENT_METRIC_NAME,
					"Assessment metric for the file size which measures what fraction of the code is part of long "
							+ "files. The assessment is independent of findings being tolerated or not."));

	/**
	 * Whether use measure file size in SLOC for the file size assessment quality
	 * indicator instead of LOC.
	 */
	@ConfigExposed(name = "File Size Assessment is SLOC-Based", description = "Measure file size for file size assessment in SLOC instead of LOC.")
	private CodeScopeAware<Boolean> fileSizeAssessmentMetricSLOCBased = CodeScopeAware.defaultCodeScopeWithValue(true);

	/** Finding descriptor. */
	private final CodeScopeAware<FindingDescriptor> fileSizeFinding =
			CodeScopeAware.defaultCodeScopeWithValue(new FindingDescriptor("Long File",
					EAnalysisTool.MELNEVO,
					EnumSet.allOf(ELanguage.class),
					EFindingEnablement.AUTO,
					CheckDescriptionLoader.getCheckDescription(StructuringConfiguration.class,
							"cqse-file-size.md").orElseThrow(),
					Map.of("Value", "The actual value of the metric.")));

	// configuration options for method length.

	/** Measure method length in SLOC instead of LOC. */
	@ConfigExposed(name = "SLOC-Based", description = "Measure method length in SLOC instead of LOC.")
	public CodeScopeAware<Boolean> methodLengthSLOCBased = CodeScopeAware.defaultCodeScopeWithValue(true);

	/** Measure method length by counting the number of Statements. */
	@ConfigExposed(name = "Statements-Based", description = "Measure method length by counting the number of "
			+ "Statements instead of LOC or SLOC.")
	private CodeScopeAware<Boolean> methodLengthNumberOfStatements = CodeScopeAware.defaultCodeScopeWithValue(false);

	/** Ignored methods pattern. */
	@ConfigExposed(name = "Ignore Methods matching", description = "" +
			"Ignore methods whose names match the provided regex pattern.\n" +
			"The pattern must match the full method name.\n" +
			"For example, `^[A-Z].*` can be used to ignore methods starting with an uppercase letter.\n" +
			"")
	private CodeScopeAware<String> ignoredMethodsPattern = CodeScopeAware.defaultCodeScopeWithValue("");

	/** The method length threshold. */
	@ConfigExposed(name = "Method Length Thresholds", description = "Thresholds for method length.")
	private CodeScopeAware<NumericThresholds> methodLengthThresholds =
			CodeScopeAware.defaultCodeScopeWithValue(new NumericThresholds(30, 75));

	/** Length of the longest method per file. */
	private final CodeScopeAware<MetricDescriptor> methodLengthMetric =
			CodeScopeAware.defaultCodeScopeWithValue(new MetricDescriptor("Method Length",
					"The length of the longest method per file."));

	/** Assessment for method length per file. */
	private final CodeScopeAware<MetricDescriptor> methodLengthAssessmentMetric =
			CodeScopeAware.defaultCodeScopeWithValue(new MetricDescriptor(METHOD_LENGTH_ASSESSMENT_METRIC_NAME,
					"Assessment metric for the method length which measures what fraction of the code is part of long "
							+ "methods. The assessment is independent of findings being tolerated or not."));

	/**
	 * Whether use measure method length in SLOC for the method length assessment
	 * quality indicator instead of LOC.
	 */
	@ConfigExposed(name = "Method Length Assessment is SLOC-Based", description = "Measure size for method length "
			+ "assessment in SLOC instead of LOC.")
	private CodeScopeAware<Boolean> methodLengthAssessmentMetricSLOCBased = CodeScopeAware.defaultCodeScopeWithValue(true);

	/** Whether to use a method-based metric for method-length assessments. */
	@ConfigExposed(name = "Method Length Assessment is Method-Based", description = "Aggregate method length "
			+ "assessment by method instead of by file.")
	private boolean methodLengthAssessmentMetricMethodBased = true;

	/** Finding descriptor. */
	private final CodeScopeAware<FindingDescriptor> methodLengthFinding =
			CodeScopeAware.defaultCodeScopeWithValue(new FindingDescriptor("Long Method",
					EAnalysisTool.MELNEVO,
					EnumSet.allOf(ELanguage.class),
					EFindingEnablement.AUTO,
					CheckDescriptionLoader.getCheckDescription(StructuringConfiguration.class,
							"cqse-method-length.md").orElseThrow(),
					Map.of("Value", "The actual value of the metric.")));

	// configuration options for nesting depth.

	/** The nesting depth threshold. */
	@ConfigExposed(name = "Nesting Depth Thresholds", description = "Thresholds for nesting depth.")
	private CodeScopeAware<NumericThresholds> nestingDepthThresholds =
			CodeScopeAware.defaultCodeScopeWithValue(new NumericThresholds(3, 5));

	/** Deepest nesting per file. */
	private final CodeScopeAware<MetricDescriptor> nestingDepthMetric =
			CodeScopeAware.defaultCodeScopeWithValue(new MetricDescriptor("Nesting Depth", "The deepest nesting per file."));

	/** Assessment for nesting depth per file. */
	private final CodeScopeAware<MetricDescriptor> nestingDepthAssessmentMetric =
			CodeScopeAware.defaultCodeScopeWithValue(new MetricDescriptor(NESTING_DEPTH_ASSESSMENT_METRIC_NAME,
					"Assessment metric for the nesting depth which measures what fraction of the code is part of deeply"
							+ " nested methods. The assessment is independent of findings being tolerated or not."));

	/**
	 * Whether use measure nesting depth in SLOC for the nesting depth assessment
	 * quality indicator instead of LOC.
	 */
	@ConfigExposed(name = "Nesting Depth Assessment is SLOC-Based", description = "Measure size for nesting depth"
			+ " assessment in SLOC instead of LOC.")
	private CodeScopeAware<Boolean> nestingDepthAssessmentMetricSLOCBased = CodeScopeAware.defaultCodeScopeWithValue(true);

	/** Whether to use a method-based metric for nesting depth assessments. */
	@ConfigExposed(name = "Nesting Depth Assessment is Method-Based", description = "Aggregate nesting depth "
			+ "assessment by method instead of by file.")
	private boolean nestingDepthAssessmentMetricMethodBased = true;

	/** Finding descriptor. */
	private final CodeScopeAware<FindingDescriptor> nestingDepthFinding =
			CodeScopeAware.defaultCodeScopeWithValue(new FindingDescriptor("Deep Nesting", EAnalysisTool.MELNEVO,
					EnumSet.allOf(ELanguage.class), EFindingEnablement.AUTO,
					CheckDescriptionLoader.getCheckDescription(StructuringConfiguration.class,
							"cqse-nesting-depth.md").orElseThrow(),
					Map.of("Value", "The actual value of the metric.")));

	// configuration options for cyclomatic complexity.

	/** The cyclomatic complexity threshold. */
	@ConfigExposed(name = "Cyclomatic Complexity Thresholds", description = "Thresholds for cyclomatic complexity.")
	private CodeScopeAware<NumericThresholds> complexityThresholds =
			CodeScopeAware.defaultCodeScopeWithValue(new NumericThresholds(10, 20));

	/** Deepest cyclomatic complexity per file. */
	private final CodeScopeAware<MetricDescriptor> complexityMetric =
			CodeScopeAware.defaultCodeScopeWithValue(new MetricDescriptor("Cyclomatic Complexity",
					"The deepest cyclomatic complexity per file."));

	/** Assessment for complexity per file. */
	private final CodeScopeAware<MetricDescriptor> complexityAssessmentMetric =
			CodeScopeAware.defaultCodeScopeWithValue(new MetricDescriptor(CYCLOMATIC_COMPLEXITY_ASSESSMENT_METRIC_NAME,
					"Assessment for cyclomatic complexity per file."));

	/**
	 * Whether use measure cyclomatic complexity in SLOC for the cyclomatic
	 * complexity assessment quality indicator instead of LOC.
	 */
	@ConfigExposed(name = "Cyclomatic Complexity Assessment is SLOC-Based", description = "Measure size for "
			+ "cyclomatic complexity assessment in SLOC instead of LOC.")
	private CodeScopeAware<Boolean> complexityAssessmentMetricSLOCBased = CodeScopeAware.defaultCodeScopeWithValue(true);

	/** Whether to use a method-based metric for complexity assessments. */
	@ConfigExposed(name = "Cyclomatic Complexity Assessment is Method-Based", description = "Aggregate cyclomatic "
			+ "complexity assessment by method instead of by file.")
	private boolean complexityAssessmentMetricMethodBased = true;

	/** Finding descriptor. */
	private final CodeScopeAware<FindingDescriptor> complexityFinding =
			CodeScopeAware.defaultCodeScopeWithValue(
					new FindingDescriptor("High Cyclomatic Complexity", EAnalysisTool.MELNEVO,
							EnumSet.allOf(ELanguage.class), EFindingEnablement.AUTO,
							CheckDescriptionLoader.getCheckDescription(getClass(),
									"cqse-complexity.md").orElseThrow(),
							Map.of("Value", "The actual value of the metric.")));

	/** Findings Density */
	@ConfigExposed(name = "Findings Density", description = "Enables metric for the findings density for this quality indicator.")
	public boolean qualityIndicatorFindingsDensityMetric = false;

	/** Findings Density (Red) */
	@ConfigExposed(name = "Findings Density (Red)", description = "Enables metric for the red findings density for this quality indicator.")
	public boolean qualityIndicatorFindingsDensityRedMetric = false;

	/** Findings Density (Yellow) */
	@ConfigExposed(name = "Findings Density (Yellow)", description = "Enables metric for the yellow findings density for this quality indicator.")
	public boolean qualityIndicatorFindingsDensityYellowMetric = false;

	/**
	 * Reads the option fields as they stand when it is called, so a change made earlier by
	 * registerQualityIndicators (for example disableLocMetrics set to true) shows up here as
	 * hidden LOC and SLOC metrics. Schema metrics come first, then the trigger, then the findings
	 * schema entries.
	 */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The list of code scope names decides which scopes get their own thresholds, size metric
		// and value metric in the assessment metrics; a scope not in this list gets no per-scope
		// entry in them.
		createStructuringMetrics(proxy.getCodeMetricSchema(), proxy.getCodeScopeNames());
		// Language and code scope are counter-set metrics aggregated by union, so a folder shows
		// the combined set of its files.
		createLanguageMetric(proxy.getCodeMetricSchema());
		createCodeScopeMetric(proxy.getCodeMetricSchema());
		// The three global findings density metrics are registered whatever the
		// qualityIndicatorFindingsDensity flags say; those flags only govern the per-category
		// metrics added in applyQualityIndicatorOptions.
		createFindingsDensityMetrics(proxy.getCodeMetricSchema());
		createTriggers(proxy);
		// Findings schema entries are made per code scope, because the file size finding group
		// ("LoC" or "SLOC") and the finding descriptors can differ from one scope to the next.
		for (CodeScope codeScope : proxy.getCodeScopes()) {
			createFindingsSchemaEntries(proxy, codeScope.getName());
		}
	}

	/* Creates triggers to compute custom metrics. */
	private void createTriggers(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// One builder collects every parameter for StructuringAnalysis, run with parallel
		// concurrency; nothing reaches the project until createTrigger at the end of this method.
		TriggerBuilder metricsSynchronizer =
				new TriggerBuilder(StructuringAnalysis.class, ETriggerConcurrency.PARALLEL);

		// Methods
		metricsSynchronizer.setTriggerParameter("lsl-sloc-based", methodLengthSLOCBased);
		// The statement-based switch and the ignored-methods pattern also affect how method length
		// is measured; the pattern defaults to an empty string.
		metricsSynchronizer.setTriggerParameter("lsl-statement-based", methodLengthNumberOfStatements);
		metricsSynchronizer.setTriggerParameter("ignored-methods-pattern", ignoredMethodsPattern);

		// Only the assessment SLOC flags for method length, nesting and complexity go to the
		// trigger; the file size assessment flag is used only when the schema metric is built in
		// createAssessmentMetric.
		metricsSynchronizer.setTriggerParameter("lsl-assessment-sloc-based", methodLengthAssessmentMetricSLOCBased);
		metricsSynchronizer.setTriggerParameter("nesting-assessment-sloc-based", nestingDepthAssessmentMetricSLOCBased);
		metricsSynchronizer.setTriggerParameter("complexity-assessment-sloc-based", complexityAssessmentMetricSLOCBased);
		// Enablement is taken from the metric descriptor holders, so the analysis can learn per
		// scope whether each value metric is enabled.
		metricsSynchronizer.setMetricEnablementParameter("lsl-enabled", methodLengthMetric);
		metricsSynchronizer.setMetricEnablementParameter("nesting-depth-enabled", nestingDepthMetric);
		metricsSynchronizer.setMetricEnablementParameter("complexity-enabled", complexityMetric);

		// thresholds.
		addThresholds(metricsSynchronizer, LINES_OF_CODE_METRIC, fileSizeThresholds);
		// LOC and SLOC both take fileSizeThresholds, so "loc-..." and "sloc-..." parameters carry
		// the same numbers; the SLOC-Based switch chooses which of the two counts is the file
		// size.
		addThresholds(metricsSynchronizer, SOURCE_LINES_OF_CODE_METRIC, fileSizeThresholds);
		// The prefixes match the schema metric keys "lsl", "nesting" and "complexity", which ties
		// trigger parameters to the metrics they rate.
		addThresholds(metricsSynchronizer, LONGEST_METHOD_LENGTH_METRIC, methodLengthThresholds);
		addThresholds(metricsSynchronizer, MAXIMUM_NESTING_DEPTH_METRIC, nestingDepthThresholds);
		addThresholds(metricsSynchronizer, MAXIMUM_CYCLOMATIC_COMPLEXITY_METRIC, complexityThresholds);

		// Assessment enablement goes separately from value metric enablement, so a value metric
		// can be computed while its assessment is turned off.
		metricsSynchronizer.setMetricEnablementParameter("lsl-assessment-enabled", methodLengthAssessmentMetric);
		metricsSynchronizer.setMetricEnablementParameter("nesting-depth-assessment-enabled", nestingDepthAssessmentMetric);
		metricsSynchronizer.setMetricEnablementParameter("complexity-assessment-enabled", complexityAssessmentMetric);

		// Hands the fully populated builder to the project; parameters are gathered on the builder
		// until this call.
		proxy.createTrigger(metricsSynchronizer);
	}

	/**
	 * Adds a red and a yellow parameter for one metric key. For prefix "lsl" this yields
	 * "lsl-red-threshold" and "lsl-yellow-threshold", each holding one number per code scope.
	 */
	private static void addThresholds(TriggerBuilder metricsSynchronizer, String attributeNamePrefix,
									  CodeScopeAware<NumericThresholds> thresholds) {
		// map runs over the per-scope thresholds, so each code scope keeps its own red and yellow
		// value.
		metricsSynchronizer.setTriggerParameter(attributeNamePrefix + "-red-threshold",
				thresholds.map(NumericThresholds::getRedThreshold));
		metricsSynchronizer.setTriggerParameter(attributeNamePrefix + "-yellow-threshold",
				thresholds.map(NumericThresholds::getYellowThreshold));
	}

	/**
	 * Adds the base size metrics (files, LOC, SLOC), then per quality indicator a value metric
	 * followed by its assessment. LOC and SLOC get HIDDEN when disableLocMetrics is true. The file
	 * size assessment uses "file-size" as its key stem and takes its value metric per scope from
	 * determineFileSizeAssessmentValueMetricPerCodeScope, because the file size can be measured in
	 * LOC or SLOC.
	 */
	private void createStructuringMetrics(MetricSchemaProxy schema, List<CodeScopeName> codeScopeNames) throws ProjectConfigurationException {

		// base metrics

		// files metric
		schema.addMetric(FILES_METRIC, schema.createMetricIndexSource("elements"), FILES_METRIC_NAME,
				"Number of Files", EMetricValueType.NUMERIC, EAggregation.SUM, EMetricProperty.SIZE_METRIC,
				EMetricProperty.QUALITY_NEUTRAL);

		// LOC metric
		createNumericMetric(LINES_OF_CODE_METRIC, LINES_OF_CODE_METRIC_NAME, schema, EAggregation.SUM,
				!disableLocMetrics, EMetricProperty.SIZE_METRIC, EMetricProperty.QUALITY_NEUTRAL);

		// SLOC metric
		createNumericMetric(SOURCE_LINES_OF_CODE_METRIC, SOURCE_LINES_OF_CODE_METRIC_NAME, schema, EAggregation.SUM,
				!disableLocMetrics, EMetricProperty.SIZE_METRIC, EMetricProperty.QUALITY_NEUTRAL);

		// Assessments
		createAssessmentMetric("file-size",
				determineFileSizeAssessmentValueMetricPerCodeScope(codeScopeNames),
				fileSizeAssessmentMetric,
				fileSizeThresholds, fileSizeAssessmentMetricSLOCBased, schema,
				CodeScopeUtils.isMetricEnabled(fileSizeAssessmentMetric),
				codeScopeNames);

		// LSL
		createNumericMetric(LONGEST_METHOD_LENGTH_METRIC, LONGEST_METHOD_LENGTH_METRIC_NAME, schema, EAggregation.MAX,
				CodeScopeUtils.isMetricEnabled(methodLengthMetric));
		// With the method-based switch on and the assessment enabled, "lsl-assessment" reads the
		// index source "lsl-method-assessment"; otherwise it is built from the "lsl" values with
		// thresholds and size weighting.
		createAssessmentMetricWithMethodAggregation(LONGEST_METHOD_LENGTH_METRIC, methodLengthAssessmentMetric,
				methodLengthThresholds, methodLengthAssessmentMetricSLOCBased, methodLengthAssessmentMetricMethodBased,
				"lsl-method-assessment", schema, codeScopeNames);

		// Nesting Depth
		createNumericMetric(MAXIMUM_NESTING_DEPTH_METRIC, MAXIMUM_NESTING_DEPTH_METRIC_NAME, schema, EAggregation.MAX,
				CodeScopeUtils.isMetricEnabled(nestingDepthMetric));
		// Same pattern for nesting depth: key "nesting-assessment", method-based source
		// "nesting-method-assessment".
		createAssessmentMetricWithMethodAggregation(MAXIMUM_NESTING_DEPTH_METRIC, nestingDepthAssessmentMetric,
				nestingDepthThresholds, nestingDepthAssessmentMetricSLOCBased, nestingDepthAssessmentMetricMethodBased,
				"nesting-method-assessment", schema, codeScopeNames);

		// Cyclomatic Complexity
		createNumericMetric(MAXIMUM_CYCLOMATIC_COMPLEXITY_METRIC, MAXIMUM_CYCLOMATIC_COMPLEXITY_METRIC_NAME, schema,
				EAggregation.MAX,
				CodeScopeUtils.isMetricEnabled(complexityMetric));
		// Same pattern for complexity: key "complexity-assessment", method-based source
		// "complexity-method-assessment".
		createAssessmentMetricWithMethodAggregation(MAXIMUM_CYCLOMATIC_COMPLEXITY_METRIC, complexityAssessmentMetric,
				complexityThresholds, complexityAssessmentMetricSLOCBased, complexityAssessmentMetricMethodBased,
				"complexity-method-assessment", schema, codeScopeNames);
	}


	/**
	 * Picks, per code scope, which metric holds the file size being rated: "sloc" when
	 * fileSizeSLOCBased is true for that scope, else "loc". This is distinct from
	 * fileSizeAssessmentMetricSLOCBased, which picks the size weighting in createAssessmentMetric.
	 * Example: fileSizeSLOCBased true with the assessment flag false gives value metric "sloc" and
	 * size metric "loc".
	 */
	@SuppressWarnings("ConstantConditions")
	private @NonNull CodeScopeAware<String> determineFileSizeAssessmentValueMetricPerCodeScope
			(List<CodeScopeName> codeScopeNames) {
		// Starts empty and gets one entry for each listed scope; scopes not in the list stay
		// unset.
		CodeScopeAware<String> fileSizeAssessmentValueMetricPerCodeScope = CodeScopeAware.empty();
		codeScopeNames.forEach((codeScopeName) -> {
			// The Boolean from getValueWithDefault is unboxed in the condition, so this relies on
			// a value always being returned for the scope.
			if (fileSizeSLOCBased.getValueWithDefault(codeScopeName)) {
				fileSizeAssessmentValueMetricPerCodeScope.setValue(codeScopeName, SOURCE_LINES_OF_CODE_METRIC);
			} else {
				fileSizeAssessmentValueMetricPerCodeScope.setValue(codeScopeName, LINES_OF_CODE_METRIC);
			}
		});
		return fileSizeAssessmentValueMetricPerCodeScope;
	}

	/**
	 * The index source shares the metric key "language"; each file contributes a counter set and
	 * folders take the union.
	 */
	private static void createLanguageMetric(MetricSchemaProxy schema) throws ProjectConfigurationException {
		schema.addMetric(LANGUAGE_METRIC,
				schema.createMetricIndexSource(LANGUAGE_METRIC),
				LANGUAGE_METRIC_NAME,
				"Mapped Language of File",
				EMetricValueType.COUNTER_SET, EAggregation.UNION, EMetricProperty.QUALITY_NEUTRAL);
	}

	/**
	 * Adds the same code scope metric in both cases; the global feature toggle only decides
	 * whether it also carries HIDDEN.
	 */
	private static void createCodeScopeMetric(MetricSchemaProxy schema) throws ProjectConfigurationException {
		String displayDescription = "The Code Scope(s) a file or folder is mapped to";
		// The toggle is read once for the whole project, not per code scope.
		if (EFeatureToggle.ENABLE_CODE_SCOPES.isEnabled()) {
			schema.addMetric(CODE_SCOPE_METRIC,
					schema.createMetricIndexSource(CODE_SCOPE_METRIC),
					"Code Scope",
					displayDescription,
					EMetricValueType.COUNTER_SET, EAggregation.UNION,
					EMetricProperty.QUALITY_NEUTRAL);
		} else {
			schema.addMetric(CODE_SCOPE_METRIC,
					schema.createMetricIndexSource(CODE_SCOPE_METRIC),
					"Code Scope",
					displayDescription,
					EMetricValueType.COUNTER_SET, EAggregation.UNION,
					EMetricProperty.QUALITY_NEUTRAL,
					EMetricProperty.HIDDEN);
		}
	}

	/** Same as {@link #createAssessmentMetric} but also handles method based quality indicators. */
	private static void createAssessmentMetricWithMethodAggregation(String valueMetric,
													 CodeScopeAware<MetricDescriptor> assessmentMetric,
													 CodeScopeAware<NumericThresholds> thresholds, CodeScopeAware<Boolean> sizeIsSLOCBased,
													 boolean useMethodBasedMetric, String methodBasedMetricName, MetricSchemaProxy schema,
													 List<CodeScopeName> codeScopeNames)
			throws ProjectConfigurationException {
		// Enablement is computed once across all scopes by CodeScopeUtils, and that one answer
		// picks the branch below for every scope.
		boolean metricEnabled = CodeScopeUtils.isMetricEnabled(assessmentMetric);
		// The method-based source is used only when the metric is enabled as well as method-based.
		// A method-based but disabled metric falls to the else branch, where
		// createAssessmentMetric returns at once, so nothing is added either way.
		if (metricEnabled && useMethodBasedMetric) {
			// In this branch thresholds and sizeIsSLOCBased are not read; the name and description
			// come from the default scope's descriptor, so per-scope descriptor texts are not used
			// here.
			schema.addMetric(valueMetric + "-assessment",
					schema.createMetricIndexSource(methodBasedMetricName),
					assessmentMetric.getValueForDefaultCodeScope().getName(),
					assessmentMetric.getValueForDefaultCodeScope().getDescription(),
					EMetricValueType.ASSESSMENT, EAggregation.SUM);
		} else {
			// Every listed scope gets the same value metric key, because unlike file size these
			// metrics have no LOC/SLOC variant per scope.
			CodeScopeAware<String> valueMetricPerCodeScope = CodeScopeAware.empty();
			codeScopeNames.forEach(
					codeScopeName -> valueMetricPerCodeScope.setValue(codeScopeName, valueMetric));
			// Passing metricEnabled on lets createAssessmentMetric skip the whole schema entry
			// when the descriptor is disabled.
			createAssessmentMetric(valueMetric, valueMetricPerCodeScope, assessmentMetric, thresholds,
					sizeIsSLOCBased, schema,
					metricEnabled, codeScopeNames);
		}
	}

	/**
	 * Builds a traffic-light assessment metric keyed metricName + "-assessment", with ranges and a
	 * size metric per code scope. The value metric holder names per scope the metric to be rated,
	 * the size metric weights it, and the descriptor supplies the display name and description.
	 */
	@SuppressWarnings("ConstantConditions")
	/**
	 * @param assessmentMetric The {@link MetricDescriptor} that gives the name and
	 *                         description of the generated metric.
	 */
	private static void createAssessmentMetric(String metricName,
											   CodeScopeAware<String> valueMetric, CodeScopeAware<MetricDescriptor> assessmentMetric,
											   CodeScopeAware<NumericThresholds> thresholds, CodeScopeAware<Boolean> sizeIsSLOCBased,
											   MetricSchemaProxy schema, boolean metricEnabled, List<CodeScopeName> codeScopeNames)
			throws ProjectConfigurationException {
		// A disabled assessment adds no schema entry at all, rather than a hidden one.
		if (!metricEnabled) {
			return;
		}

		// Both holders start empty and get an entry for each scope in codeScopeNames.
		CodeScopeAware<List<AssessedRange>> assessmentRangesPerCodeScope = CodeScopeAware.empty();
		CodeScopeAware<String> sizeMetricPerCodeScope = CodeScopeAware.empty();

		for (CodeScopeName codeScopeName : codeScopeNames) {
			// Two ranges per scope: green from -1 to the yellow threshold and yellow from the
			// yellow to the red threshold; no range is listed at or above red. With yellow 30 and
			// red 75 this gives (-1, 30) green and (30, 75) yellow.
			List<AssessedRange> assessmentRanges = List.of(
					new AssessedRange(-1, thresholds.getValueWithDefault(codeScopeName).getYellowThreshold(),
							ETrafficLightColor.GREEN),
					new AssessedRange(thresholds.getValueWithDefault(codeScopeName).getYellowThreshold(),
							thresholds.getValueWithDefault(codeScopeName).getRedThreshold(),
							ETrafficLightColor.YELLOW));

			// Ranges are stored per scope, so different thresholds per code scope give different
			// ratings for the same value.
			assessmentRangesPerCodeScope.setValue(codeScopeName, assessmentRanges);

			// Picks the size metric per scope: "sloc" if that scope's flag is true, else "loc"; as
			// in the method above, the unboxing relies on a value being returned.
			if (sizeIsSLOCBased.getValueWithDefault(codeScopeName)) {
				sizeMetricPerCodeScope.setValue(codeScopeName, SOURCE_LINES_OF_CODE_METRIC);
			} else {
				sizeMetricPerCodeScope.setValue(codeScopeName, LINES_OF_CODE_METRIC);
			}

		}

		// The key is metricName + "-assessment", for example "file-size-assessment". The scopes
		// whose descriptor is disabled are handed to the source as a separate set, while the name
		// and description come from the default scope's descriptor.
		schema.addMetric(metricName + "-assessment",
				schema.createAssessmentMetricSource(valueMetric, sizeMetricPerCodeScope, assessmentRangesPerCodeScope,
						CodeScopeUtils.getCodeScopesWithDisabledMetric(assessmentMetric)),
				assessmentMetric.getValueForDefaultCodeScope().getName(),
				assessmentMetric.getValueForDefaultCodeScope().getDescription(),
				EMetricValueType.ASSESSMENT, EAggregation.SUM);
	}

	/** Creates a new numeric metric, which is hidden if not enabled. */
	private static void createNumericMetric(String name, String displayName, MetricSchemaProxy schema,
											EAggregation aggregation, boolean enabled,
											EMetricProperty... properties) throws ProjectConfigurationException {
		// A disabled metric is still added to the schema, only marked HIDDEN, so anything that
		// refers to its key still finds it.
		if (!enabled) {
			// Arrays.copyOf gives a new array one slot longer, so the caller's varargs array is
			// left unchanged. For (SIZE_METRIC, QUALITY_NEUTRAL) the result is (SIZE_METRIC,
			// QUALITY_NEUTRAL, HIDDEN).
			properties = Arrays.copyOf(properties, properties.length + 1);
			properties[properties.length - 1] = EMetricProperty.HIDDEN;
		}
		// The display name is passed as both name and description, and the index source uses the
		// metric key itself.
		schema.addMetric(name, schema.createMetricIndexSource(name), displayName, displayName,
				EMetricValueType.NUMERIC, aggregation, properties);
	}

	/**
	 * Adds one findings schema entry each for file size, method length, nesting depth and
	 * complexity in the given code scope, taking that scope's finding descriptors.
	 */
	private void createFindingsSchemaEntries(ProjectCreationProxy proxy, CodeScopeName codeScopeName) {
		// The file size group follows the SLOC-Based switch of this scope: "SLOC" when true, "LoC"
		// otherwise.
		String fileSizeFindingsGroup = "LoC";
		if (fileSizeSLOCBased.getValueWithDefault(codeScopeName)) {
			fileSizeFindingsGroup = "SLOC";
		}

		// File size passes category and group separately, since its group varies per scope; the
		// other three use type ids built once from the same "Metric Violations" category and a
		// fixed group.
		proxy.addFindingsSchemaEntry(
				METRIC_VIOLATIONS_FINDINGS_CATEGORY, fileSizeFindingsGroup,
				fileSizeFinding.getValue(codeScopeName), codeScopeName);
		proxy.addFindingsSchemaEntry(METHOD_LENGTH_TYPE_ID, methodLengthFinding.getValue(codeScopeName), codeScopeName);
		proxy.addFindingsSchemaEntry(NESTING_DEPTH_TYPE_ID, nestingDepthFinding.getValue(codeScopeName), codeScopeName);
		proxy.addFindingsSchemaEntry(COMPLEXITY_TYPE_ID, complexityFinding.getValue(codeScopeName), codeScopeName);
	}

	/**
	 * Registers the three global density metrics (all, red, yellow) every time the project is set
	 * up.
	 */
	private static void createFindingsDensityMetrics(MetricSchemaProxy schema) throws ProjectConfigurationException {
		FindingsDensityMetric.FINDINGS_DENSITY.registerInSchema(schema);
		FindingsDensityMetric.FINDINGS_DENSITY_RED.registerInSchema(schema);
		FindingsDensityMetric.FINDINGS_DENSITY_YELLOW.registerInSchema(schema);
	}

	/**
	 * Returns true unconditionally.
	 */
	@Override
	public boolean isCoreConfiguration() {
		return true;
	}

	/**
	 * Makes this configuration's options available in the given template for the template's code
	 * scope, then registers quality indicator groups by language. Code languages get file size,
	 * method length, nesting depth and complexity; otherwise LOC metrics are turned off. Findings
	 * densities depend on a separate language check, so they can be registered in either case.
	 */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages, Set<EAnalysisTool> tools)
			throws ProjectConfigurationException {
		CodeScopeName codeScopeName = template.getCodeScope();
		// autoExpose and registerConfiguration run before anything else, whatever the languages
		// are.
		autoExpose(codeScopeName);

		template.registerConfiguration(this);

		if (IndexBasedAnalysisConstants.containsCodeLanguage(languages)) {
			// Applies only when COBOL is the sole language; one more language alongside it skips
			// this step.
			if (languages.size() == 1 && languages.contains(ELanguage.COBOL)) {
				// Calls multiply(2) on this scope's method-length and file-size thresholds before
				// the groups that show them are registered; nesting and complexity thresholds are
				// left as they are.
				methodLengthThresholds.getValueWithDefault(codeScopeName).multiply(2);
				fileSizeThresholds.getValueWithDefault(codeScopeName).multiply(2);
			}

			// The order here sets the order of the groups in the template.
			registerFileSize(template, codeScopeName);
			registerMethodLength(template, codeScopeName);
			registerNestingDepth(template, codeScopeName);
			registerCyclomaticComplexity(template, codeScopeName);
		} else {
			// Without a code language, LOC and SLOC are switched off in the shared field, so a
			// later configureProject adds them as HIDDEN; the option is then registered as global.
			disableLocMetrics = true;
			template.registerGlobalOption(getOptionForField("disableLocMetrics", codeScopeName));
		}
		// This check is separate from the code-language check above, so densities can be
		// registered even when LOC metrics were just disabled.
		if (IndexBasedAnalysisConstants.containsFindingsDensityLanguage(languages)) {
			registerFindingsDensities(template, codeScopeName);
		}
	}

	/**
	 * Registers the all, red and yellow density options in that order; each is a separate quality
	 * indicator option read later by addFindingsDensityMetricsForCategory.
	 */
	private void registerFindingsDensities(ConfigurationTemplate template, CodeScopeName codeScopeName) {
		registerFindingsDensityMetrics(template, codeScopeName);
		registerFindingsDensityRedMetrics(template, codeScopeName);
		registerFindingsDensityYellowMetrics(template, codeScopeName);
	}

	/**
	 * Exposes the flag that adds a density metric over all findings of the category.
	 */
	private void registerFindingsDensityMetrics(ConfigurationTemplate template, CodeScopeName codeScopeName) {
		template.registerQualityIndicatorOption(getOptionForField("qualityIndicatorFindingsDensityMetric", codeScopeName));
	}

	/**
	 * Exposes the flag for the yellow findings density of the category.
	 */
	private void registerFindingsDensityYellowMetrics(ConfigurationTemplate template, CodeScopeName codeScopeName) {
		template.registerQualityIndicatorOption(getOptionForField("qualityIndicatorFindingsDensityYellowMetric", codeScopeName));
	}

	/**
	 * Exposes the flag for the red findings density of the category.
	 */
	private void registerFindingsDensityRedMetrics(ConfigurationTemplate template, CodeScopeName codeScopeName) {
		template.registerQualityIndicatorOption(getOptionForField("qualityIndicatorFindingsDensityRedMetric", codeScopeName));
	}

	/**
	 * File size is one code-scope-aware group under "Structure" that mixes metric and finding
	 * descriptors with options taken by field name; the field names must match the declared
	 * fields.
	 */
	private void registerFileSize(ConfigurationTemplate template, CodeScopeName codeScopeName) {
		template.registerConfigurationItemsCodeScopeAware("File Size", "Structure", List.of(
				fileSizeAssessmentMetric.getValue(codeScopeName),
				getOptionForField("fileSizeAssessmentMetricSLOCBased", codeScopeName),
				getOptionForField("fileSizeThresholds", codeScopeName),
				fileSizeFinding.getValue(codeScopeName),
				getOptionForField("fileSizeSLOCBased", codeScopeName)
		));
	}

	/**
	 * Method length is split into three calls because methodLengthAssessmentMetricMethodBased is a
	 * plain boolean, not per scope, and so goes through registerConfigurationItems in between.
	 */
	private void registerMethodLength(ConfigurationTemplate template, CodeScopeName codeScopeName) {
		template.registerConfigurationItemsCodeScopeAware("Method Length", "Structure", List.of(
				methodLengthMetric.getValue(codeScopeName),
				methodLengthAssessmentMetric.getValue(codeScopeName)
		));
		// Registered without code scope awareness, so its value applies to every scope.
		template.registerConfigurationItems("Method Length", "Structure", List.of(
				getOptionForField("methodLengthAssessmentMetricMethodBased", codeScopeName)
		));
		// The rest of the method length options, including how length is measured and the
		// ignored-methods pattern, are per scope.
		template.registerConfigurationItemsCodeScopeAware("Method Length", "Structure", List.of(
				getOptionForField("methodLengthAssessmentMetricSLOCBased", codeScopeName),
				getOptionForField("methodLengthThresholds", codeScopeName),
				methodLengthFinding.getValue(codeScopeName),
				getOptionForField("methodLengthSLOCBased", codeScopeName),
				getOptionForField("methodLengthNumberOfStatements", codeScopeName),
				getOptionForField("ignoredMethodsPattern", codeScopeName)
		));
	}

	/**
	 * Nesting depth puts all of its items, including the plain boolean method-based option, into a
	 * single code-scope-aware call under "Structure".
	 */
	private void registerNestingDepth(ConfigurationTemplate template, CodeScopeName codeScopeName) {
		template.registerConfigurationItemsCodeScopeAware("Nesting Depth", "Structure", List.of(
				nestingDepthMetric.getValue(codeScopeName),
				nestingDepthAssessmentMetric.getValue(codeScopeName),
				getOptionForField("nestingDepthAssessmentMetricMethodBased", codeScopeName),
				getOptionForField("nestingDepthAssessmentMetricSLOCBased", codeScopeName),
				getOptionForField("nestingDepthThresholds", codeScopeName),
				nestingDepthFinding.getValue(codeScopeName)
		));
	}

	/**
	 * Complexity passes null in the slot where the other groups pass "Structure", and like method
	 * length keeps its plain boolean method-based option in a separate non-code-scope-aware call.
	 */
	private void registerCyclomaticComplexity(ConfigurationTemplate template, CodeScopeName codeScopeName) {
		template.registerConfigurationItemsCodeScopeAware("Cyclomatic Complexity", null, List.of(
				complexityMetric.getValue(codeScopeName),
				complexityAssessmentMetric.getValue(codeScopeName)
		));
		template.registerConfigurationItems("Cyclomatic Complexity", null, List.of(
				getOptionForField("complexityAssessmentMetricMethodBased", codeScopeName)
		));
		template.registerConfigurationItemsCodeScopeAware("Cyclomatic Complexity", null, List.of(
				getOptionForField("complexityAssessmentMetricSLOCBased", codeScopeName),
				getOptionForField("complexityThresholds", codeScopeName),
				complexityFinding.getValue(codeScopeName)
		));
	}

	/**
	 * Called with a quality indicator name; that name is used as the findings category for the
	 * density metrics.
	 */
	@Override
	public void applyQualityIndicatorOptions(String qualityIndicatorName, ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		addFindingsDensityMetricsForCategory(qualityIndicatorName, proxy.getCodeMetricSchema());
	}

	/**
	 * Each enabled flag adds its own metric, so all three, any one or none may be added for the
	 * category.
	 */
	private void addFindingsDensityMetricsForCategory(String category, MetricSchemaProxy schema) throws ProjectConfigurationException {
		if (qualityIndicatorFindingsDensityMetric) {
			addFindingsDensityMetricForCategory(category, EFindingsMetricCategory.ALL, schema);
		}
		if (qualityIndicatorFindingsDensityRedMetric) {
			addFindingsDensityMetricForCategory(category, EFindingsMetricCategory.RED, schema);
		}
		if (qualityIndicatorFindingsDensityYellowMetric) {
			addFindingsDensityMetricForCategory(category, EFindingsMetricCategory.YELLOW, schema);
		}
	}

	/**
	 * First adds the findings count for the category and color to the schema, then registers a
	 * density metric built from a count metric for the same category.
	 */
	private static void addFindingsDensityMetricForCategory(String category, EFindingsMetricCategory color,
															MetricSchemaProxy schema)
			throws ProjectConfigurationException {
		// The boolean passed here is true, whereas the count metric created on the next line
		// passes false.
		addFindingsCountByCategoryToSchema(schema, category, true, color);
		// The color's findings summary metric supplies the count metric for the category, which
		// the density metric wraps before registering itself in the schema.
		new FindingsDensityForSingleCategoryMetric(
				color.getFindingsSummaryMetric().createFindingsCountMetricForCategory(category, false))
				.registerInSchema(schema);
	}

}
