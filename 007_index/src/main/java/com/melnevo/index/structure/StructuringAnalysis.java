package com.melnevo.index.structure;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.core.metrics.MetricsIndexSynchronizer;
import com.melnevo.index.configuration.CodeScopeUtils;
import com.melnevo.index.findings.FindingsSynchronizingAnalyzingStepBase;
import com.melnevo.index.resource.BinaryElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.shallowparser.ShallowParserFactory;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

public class StructuringAnalysis extends FindingsSynchronizingAnalyzingStepBase {

	/** Metric storing the number of files */
	public static final String NUMBER_OF_FILES_METRICS_INDEX_PARTITION = "elements";

	/** Name of string based metric storing the used language on each file */
	public static final String LANGUAGE_METRIC_PARTITION = "language";

	/** Red threshold for file sizes */
	public static final String LOC_RED_THRESHOLD_PARAMETER = "loc-red-threshold";

	/** Yellow threshold for file sizes */
	public static final String LOC_YELLOW_THRESHOLD_PARAMETER = "loc-yellow-threshold";

	/** Red threshold for file sizes in SLOC */
	public static final String SLOC_RED_THRESHOLD_PARAMETER = "sloc-red-threshold";

	/** Yellow threshold for file sizes in SLOC */
	public static final String SLOC_YELLOW_THRESHOLD_PARAMETER = "sloc-yellow-threshold";

	/** Red threshold for length of longest statement lists. */
	public static final String LSL_RED_THRESHOLD_PARAMETER = "lsl-red-threshold";

	/** Yellow threshold for length of longest statement lists. */
	public static final String LSL_YELLOW_THRESHOLD_PARAMETER = "lsl-yellow-threshold";

	/** Red threshold for maximum nesting depth. */
	public static final String NESTING_RED_THRESHOLD_PARAMETER = "nesting-red-threshold";

	/** Yellow threshold for maximum nesting depth. */
	public static final String NESTING_YELLOW_THRESHOLD_PARAMETER = "nesting-yellow-threshold";

	/** Red threshold for cyclomatic complexity. */
	public static final String COMPLEXITY_RED_THRESHOLD_PARAMETER = "complexity-red-threshold";

	/** Yellow threshold for cyclomatic complexity. */
	public static final String COMPLEXITY_YELLOW_THRESHOLD_PARAMETER = "complexity-yellow-threshold";

	/** Whether to ignore blank lines by using SLOC-based approach */
	public static final String LSL_SLOC_BASED_PARAMETER = "lsl-sloc-based";

	/** Whether or not to use a statement-based approach */
	public static final String LSL_STATEMENT_BASED_PARAMETER = "lsl-statement-based";

	/** Pattern used to filter methods by name. */
	public static final String IGNORED_METHODS_PATTERN_PARAMETER = "ignored-methods-pattern";

	/** Whether or not to use SLOC-based assessment for lsl */
	public static final String LSL_ASSESSMENT_SLOC_BASED_PARAMETER = "lsl-assessment-sloc-based";

	/** Whether or not to use SLOC-based assessment for nesting */
	public static final String NESTING_ASSESSMENT_SLOC_BASED_PARAMETER = "nesting-assessment-sloc-based";

	/** Whether or not to use SLOC-based assessment for complexity */
	public static final String COMPLEXITY_ASSESSMENT_SLOC_BASED_PARAMETER = "complexity-assessment-sloc-based";

	/**
	 * Whether or not to determine LSL metric values.
	 */
	public static final String LSL_ENABLED = "lsl-enabled";

	/**
	 * Whether or not to determine LSL assessment metric values. Requires the LSL metric to be enabled.
	 */
	public static final String LSL_ASSESSMENT_ENABLED = "lsl-assessment-enabled";

	/**
	 * Whether or not to determine nesting depth metric values.
	 */
	public static final String NESTING_DEPTH_ENABLED = "nesting-depth-enabled";

	/**
	 * Whether or not to determine nesting depth assessment metric values. Requires the nesting depth metric to be enabled.
	 */
	public static final String NESTING_DEPTH_ASSESSMENT_ENABLED = "nesting-depth-assessment-enabled";

	/**
	 * Whether or not to determine cyclomatic complexity metric values.
	 */
	public static final String COMPLEXITY_ENABLED = "complexity-enabled";

	/**
	 * Whether or not to determine cyclomatic complexity ASSESSMENT values. Requires the complexity metric to be enabled.
	 */
	public static final String COMPLEXITY_ASSESSMENT_ENABLED = "complexity-assessment-enabled";

	/** Red threshold for file sizes */
	@StepParameter(LOC_RED_THRESHOLD_PARAMETER)
	private CodeScopeAware<Integer> locRedThreshold;

	/** Yellow threshold for file sizes */
	@StepParameter(LOC_YELLOW_THRESHOLD_PARAMETER)
	private CodeScopeAware<Integer> locYellowThreshold;

	/** Red threshold for file sizes in SLOC */
	@StepParameter(SLOC_RED_THRESHOLD_PARAMETER)
	private CodeScopeAware<Integer> slocRedThreshold;

	/** Yellow threshold for file sizes in SLOC */
	@StepParameter(SLOC_YELLOW_THRESHOLD_PARAMETER)
	private CodeScopeAware<Integer> slocYellowThreshold;

	/** Red threshold for length of longest statement lists. */
	@StepParameter(LSL_RED_THRESHOLD_PARAMETER)
	private CodeScopeAware<Integer> lslRedThreshold;

	/** Yellow threshold for length of longest statement lists. */
	@StepParameter(LSL_YELLOW_THRESHOLD_PARAMETER)
	private CodeScopeAware<Integer> lslYellowThreshold;

	/** Red threshold for maximum nesting depth. */
	@StepParameter(NESTING_RED_THRESHOLD_PARAMETER)
	private CodeScopeAware<Integer> nestingRedThreshold;

	/** Yellow threshold for maximum nesting depth. */
	@StepParameter(NESTING_YELLOW_THRESHOLD_PARAMETER)
	private CodeScopeAware<Integer> nestingYellowThreshold;

	/** Red threshold for cyclomatic complexity. */
	@StepParameter(COMPLEXITY_RED_THRESHOLD_PARAMETER)
	private CodeScopeAware<Integer> complexityRedThreshold;

	/** Yellow threshold for cyclomatic complexity. */
	@StepParameter(COMPLEXITY_YELLOW_THRESHOLD_PARAMETER)
	private CodeScopeAware<Integer> complexityYellowThreshold;

	/** Whether to use SLOC based analysis.*/
	@StepParameter(value = LSL_SLOC_BASED_PARAMETER, optional = true)
	private CodeScopeAware<Boolean> lslSlocBased = CodeScopeAware.defaultCodeScopeWithValue(false);

	/** Whether to use a statement-based approach */
	@StepParameter(value = LSL_STATEMENT_BASED_PARAMETER, optional = true)
	private CodeScopeAware<Boolean> lslStatementBased = CodeScopeAware.defaultCodeScopeWithValue(false);

	/** Filter pattern for methods for which no LSL metric should be determined */
	@StepParameter(value = IGNORED_METHODS_PATTERN_PARAMETER, optional = true)
	private CodeScopeAware<String> ignoredMethodsPattern = CodeScopeAware.defaultCodeScopeWithValue("");

	/** Whether to use SLOC based assessment for LSL **/
	@StepParameter(value = LSL_ASSESSMENT_SLOC_BASED_PARAMETER, optional = true)
	private CodeScopeAware<Boolean> lslAssessmentSlocBased =
			CodeScopeAware.defaultCodeScopeWithValue(false);

	/** Whether to use SLOC based assessment for nesting **/
	@StepParameter(value = NESTING_ASSESSMENT_SLOC_BASED_PARAMETER, optional = true)
	private CodeScopeAware<Boolean> nestingAssessmentSlocBased =
			CodeScopeAware.defaultCodeScopeWithValue(false);

	/** Whether to use SLOC based assessment for complexity **/
	@StepParameter(value = COMPLEXITY_ASSESSMENT_SLOC_BASED_PARAMETER, optional = true)
	private CodeScopeAware<Boolean> complexityAssessmentSlocBased =
			CodeScopeAware.defaultCodeScopeWithValue(false);

	/**
	 * Whether or not to determine LSL metric values.
	 */
	@StepParameter(LSL_ENABLED)
	private CodeScopeAware<Boolean> lslEnabled = CodeScopeAware.defaultCodeScopeWithValue(true);

	/**
	 * Whether or not to determine LSL assessment metric values. Requires the LSL metric to be enabled.
	 */
	@StepParameter(LSL_ASSESSMENT_ENABLED)
	private CodeScopeAware<Boolean> lslAssessmentEnabled = CodeScopeAware.defaultCodeScopeWithValue(false);

	/**
	 * Whether or not to determine nesting depth metric values.
	 */
	@StepParameter(NESTING_DEPTH_ENABLED)
	private CodeScopeAware<Boolean> nestingDepthEnabled = CodeScopeAware.defaultCodeScopeWithValue(true);

	/**
	 * Whether or not to determine nesting depth assessment metric values. Requires the nesting depth metric to be enabled.
	 */
	@StepParameter(NESTING_DEPTH_ASSESSMENT_ENABLED)
	private CodeScopeAware<Boolean> nestingDepthAssessmentEnabled = CodeScopeAware.defaultCodeScopeWithValue(false);

	/**
	 * Whether or not to determine cyclomatic complexity metric values.
	 */
	@StepParameter(COMPLEXITY_ENABLED)
	private CodeScopeAware<Boolean> complexityEnabled = CodeScopeAware.defaultCodeScopeWithValue(false);

	/**
	 * Whether or not to determine cyclomatic complexity ASSESSMENT values. Requires the complexity metric to be enabled.
	 */
	@StepParameter(COMPLEXITY_ASSESSMENT_ENABLED)
	private CodeScopeAware<Boolean> complexityAssessmentEnabled = CodeScopeAware.defaultCodeScopeWithValue(false);

	/** The metrics index */
	@IndexAccess(indexName = "metrics", value = EIndexAccessMode.READ_WRITE)
	private MetricsIndex metricsIndex;

	/** The binary content index */
	@IndexAccess(indexName = "binary-content", value = EIndexAccessMode.READ_ONLY)
	private BinaryElementIndex binaryElementIndex;

	/** The metrics synchronizer */
	private MetricsIndexSynchronizer metricsSynchronizer;

	/** Findings generated for each code scope */
	private final CodeScopeAware<ListMap<String, IndexFinding>> findingsPerCodeScope = CodeScopeAware.empty();

	@Override
	public void execute() throws StorageException {
		// The synchronizer is created fresh for every execution and collects all partitions until
		// synchronize() writes them in one pass at the end.
		metricsSynchronizer = new MetricsIndexSynchronizer(metricsIndex, contentDelta);

		runFileCountAnalysis();

		CodeScopeAware<List<TokenElementInfo>> elementsPerCodeScope = CodeScopeUtils.groupElementsByCodeScope(
				getContentIndexCache().getValues(getAddedOrChangedPathsWithoutArchitectures()));

		// This must run before any analysis, because every analysis appends findings to the
		// per-scope ListMap created here.
		initializeFindings(elementsPerCodeScope.getCodeScopeNames());

		runLocAnalysis(elementsPerCodeScope);

		runShallowParsedAnalysis(elementsPerCodeScope);
		storeLanguageMetric();
		storeCodeScopeMetric(elementsPerCodeScope);

		// Metrics are written before findings are synchronized; both rely on the partitions and
		// findings collected by all of the earlier steps.
		metricsSynchronizer.synchronize();
		synchronizeFindingsForTokenElementIndexDelta(findingsPerCodeScope, "structuring");
	}

	/**
	 * Each code scope starts with an empty findings map; scopes without elements get no entry.
	 */
	private void initializeFindings(List<CodeScopeName> codeScopeNames) {
		codeScopeNames.forEach(codeScope -> findingsPerCodeScope.setValue(codeScope, new ListMap<>()));
	}

	/**
	 * Runs the analysis for finding the number of files (resources). Does not
	 * use the content index to access all resources.
	 */
	private void runFileCountAnalysis() {
		PairList<String, Serializable> fileCounts = new PairList<>();
		for (String uniformPath : getAddedOrChangedPathsWithoutArchitectures()) {
			// Each non-architecture file counts as 1.0, so summing the partition over a folder
			// gives its file count.
			fileCounts.add(uniformPath, 1.0);
		}

		// Architecture files get null so they carry no file count while still overwriting any old
		// value.
		addNullValues(fileCounts, getAddedOrChangedArchitectures());

		metricsSynchronizer.addPartition(NUMBER_OF_FILES_METRICS_INDEX_PARTITION, fileCounts);
	}

	/** Returns modified or added paths excluding architectures. */
	private List<String> getAddedOrChangedPathsWithoutArchitectures() {
		// Only architecture files are excluded; every other added or changed path, whatever its
		// language, is kept.
		return CollectionUtils.filter(contentDelta.getAddedOrChangedKeysAsStrings(),
				uniformPath -> !UniformPathUtils.isArchitectureFile(uniformPath));
	}

	/** Returns modified or added architectures. */
	private List<String> getAddedOrChangedArchitectures() {
		return CollectionUtils.filter(contentDelta.getAddedOrChangedKeysAsStrings(), UniformPathUtils::isArchitectureFile);
	}

	/**
	 * Perform analysis that requires no parsing just the file content (just
	 * lines of code).
	 */
	private void runLocAnalysis(CodeScopeAware<List<TokenElementInfo>> elementsPerCodeScope) {
		PairList<String, Serializable> loc = new PairList<>();
		PairList<String, Serializable> sloc = new PairList<>();
		for (CodeScopeName codeScopeName : elementsPerCodeScope.getCodeScopeNames()) {
			List<TokenElementInfo> elementsForScope = elementsPerCodeScope.getValue(codeScopeName);

			// A fresh analyzer is created per code scope so that thresholds and collected findings
			// of one scope never leak into another.
			LOCAnalyzer locAnalysis = runStructuringAnalysis(new LOCAnalyzer(binaryElementIndex),
					"file size threshold (lines of code)", locRedThreshold.getValueWithDefault(codeScopeName),
					locYellowThreshold.getValueWithDefault(codeScopeName), elementsForScope);
			loc.addAll(locAnalysis.getMetricValues());
			findingsPerCodeScope.getValue(codeScopeName)
					.addAll(locAnalysis.getFindings());

			SLOCAnalyzer slocAnalysis = runStructuringAnalysis(new SLOCAnalyzer(),
					"file size threshold (source lines of code)", slocRedThreshold.getValueWithDefault(codeScopeName),
					slocYellowThreshold.getValueWithDefault(codeScopeName), elementsForScope);
			sloc.addAll(slocAnalysis.getMetricValues());
			findingsPerCodeScope.getValue(codeScopeName)
					.addAll(slocAnalysis.getFindings());
		}
		// Architecture files have no lines of code metric; writing null clears any previous value
		// for them.
		List<String> unsupportedPaths = CollectionUtils.filter(contentDelta.getAddedOrChangedKeysAsStrings(),
				UniformPathUtils::isArchitectureFile);
		addNullValues(loc, unsupportedPaths);
		addNullValues(sloc, unsupportedPaths);
		metricsSynchronizer.addPartition("loc", loc);
		metricsSynchronizer.addPartition("sloc", sloc);
	}

	/**
	 * Perform analysis that require the shallow parsed file.
	 */
	private void runShallowParsedAnalysis(CodeScopeAware<List<TokenElementInfo>> elementsPerCodeScope) {
		// Nesting, LSL and complexity each write their own metric and assessment partitions, so
		// their order among themselves does not matter.
		runStructuringAnalysisWithAssessment(
				ShallowParsedStatementNestingDepthAnalyzer::new, "nesting depth threshold", nestingRedThreshold,
				nestingYellowThreshold, nestingAssessmentSlocBased, "nesting",
				"nesting-method-assessment", elementsPerCodeScope, nestingDepthAssessmentEnabled,
				nestingDepthEnabled);

		runLslAnalysis(elementsPerCodeScope);

		runStructuringAnalysisWithAssessment(
				CyclomaticComplexityAnalyzer::new, "cyclomatic complexity threshold",
				complexityRedThreshold, complexityYellowThreshold, complexityAssessmentSlocBased, "complexity",
				"complexity-method-assessment", elementsPerCodeScope, complexityAssessmentEnabled,
				complexityEnabled);
	}

	private void runLslAnalysis(CodeScopeAware<List<TokenElementInfo>> elementsPerCodeScope) {
		// LSL needs its own instance per scope because the SLOC, statement-based and
		// ignored-method settings may differ between scopes.
		CodeScopeAware<ShallowParsedLongestStatementListAnalyzer> instancePerCodeScope = CodeScopeAware.empty();
		CodeScopeAware<String> messageCorePerCodeScope = CodeScopeAware.empty();
		elementsPerCodeScope.parameter().forEach((codeScope, element) -> {
			// The message core follows the same precedence as the analyzer mode: statement-based
			// wins over SLOC-based, which wins over plain lines.
			String messageCore = determineMessageCore(codeScope);
			messageCorePerCodeScope.setValue(codeScope, messageCore);
			instancePerCodeScope.setValue(codeScope, new ShallowParsedLongestStatementListAnalyzer(
					lslSlocBased.getValueWithDefault(codeScope),
					lslStatementBased.getValueWithDefault(codeScope),
					Pattern.compile(ignoredMethodsPattern.getValueWithDefault(codeScope))));

		});

		runStructuringAnalysisWithAssessment(instancePerCodeScope, messageCorePerCodeScope,
				lslRedThreshold, lslYellowThreshold, lslAssessmentSlocBased, "lsl", "lsl-method-assessment",
				elementsPerCodeScope, lslAssessmentEnabled, lslEnabled);
	}

	private @NonNull String determineMessageCore(CodeScopeName codeScopeName) {
		// Statement-based is checked first, so when both flags are set the message names
		// statements.
		if (lslStatementBased.getValueWithDefault(codeScopeName)) {
			return "method length threshold (statements)";
		}
		if (lslSlocBased.getValueWithDefault(codeScopeName)) {
			return "method length threshold (source lines of code)";
		}
		return "method length threshold (lines of code)";
	}

	/** Stores the utilized code language for each file. */
	private void storeLanguageMetric() throws StorageException {
		List<String> uniformPaths = getAddedOrChangedPathsWithoutArchitectures();
		Set<String> uniformPathsAsSet = new HashSet<>(uniformPaths);
		List<TokenElementInfo> tokenElementInfos = getContentIndexCache().getValues(uniformPaths);

		// Collectors.toMap throws on duplicate keys unless a merge function is given, so this
		// relies on getValues returning at most one element per uniform path.
		Map<String, Serializable> uniformPathLanguageMap = tokenElementInfos.stream().collect(Collectors.toMap(
				BasicTokenElementInfo::getUniformPath, tokenElementInfo -> {
					// The remove() call makes only the first element seen for a path count its
					// language; a repeated path gets an empty CounterSet instead, so the language
					// is never counted twice for one file.
					if (uniformPathsAsSet.remove(tokenElementInfo.getUniformPath())) {
						return new CounterSet(tokenElementInfo.getLanguage().getReadableName(), 1);
					}
					return new CounterSet();
				}));
		metricsSynchronizer.addPartition(LANGUAGE_METRIC_PARTITION, new PairList<>(uniformPathLanguageMap));
	}

	private void storeCodeScopeMetric(CodeScopeAware<List<TokenElementInfo>> elementsPerCodeScope) {
		PairList<String, Serializable> uniformPathToCodeScopeMapping = new PairList<>();
		for (CodeScopeName codeScopeName : elementsPerCodeScope.getCodeScopeNames()) {
			List<TokenElementInfo> tokenElementInfos = elementsPerCodeScope.getValue(codeScopeName);
			// Each file is tagged with a single-entry CounterSet holding its scope name, so
			// aggregating over a folder counts files per code scope.
			tokenElementInfos
					.forEach(elementInfo -> uniformPathToCodeScopeMapping.add(elementInfo.getUniformPath(),
							new CounterSet(List.of(codeScopeName.name()))));
		}
		metricsSynchronizer.addPartition("code-scope", uniformPathToCodeScopeMapping);
	}

	/** Utility function for running an {@link NumericMetricAnalyzerBase}. */
	private static <T extends NumericMetricAnalyzerBase> T runStructuringAnalysis(T instance, String messageCore,
																				  int redThreshold, int yellowThreshold, Collection<TokenElementInfo> elements) {
		// Both thresholds are set with the same message core; which values count as red or yellow
		// is left to the analyzer.
		instance.setFindingThreshold(redThreshold, ETrafficLightColor.RED, messageCore);
		instance.setFindingThreshold(yellowThreshold, ETrafficLightColor.YELLOW, messageCore);
		instance.analyze(elements);
		return instance;
	}

	private static List<TokenElementInfo> filterShallowParseableElements(List<TokenElementInfo> elements) {
		return CollectionUtils.filter(elements,
				element -> ShallowParserFactory.supportsLanguage(element.getLanguage()));
	}

	/**
	 * Utility function for running an {@link NumericMetricAnalyzerBase} and its
	 * assessment companion.
	 */
	private <T extends NumericMetricAnalyzerBase> void runStructuringAnalysisWithAssessment(CodeScopeAware<T> instance,
																							CodeScopeAware<String> messageCore, CodeScopeAware<Integer> redThreshold,
																							CodeScopeAware<Integer> yellowThreshold, CodeScopeAware<Boolean> assessmentSlocBased,
																							String metricPartition, String assessmentPartition,
																							CodeScopeAware<List<TokenElementInfo>> elementsPerCodeScope,
																							CodeScopeAware<Boolean> assessmentEnablementPerCodeScope, CodeScopeAware<Boolean> metricEnablement) {
		PairList<String, Serializable> metrics = new PairList<>();
		PairList<String, Serializable> assessmentMetrics = new PairList<>();

		for (CodeScopeName codeScopeName : elementsPerCodeScope.getCodeScopeNames()) {
			// getValue is used without a default here, unlike the thresholds, so the enablement
			// flags must resolve for every code scope present in the elements.
			if (metricEnablement.getValue(codeScopeName)) {
				// Elements whose language has no shallow parser are dropped before analysis and
				// assessment, so they end up only among the null-valued paths below.
				List<TokenElementInfo> shallowParseableElements = filterShallowParseableElements(
						elementsPerCodeScope.getValue(codeScopeName));
				NumericMetricAnalyzerBase analyzer = runStructuringAnalysis(instance.getValue(codeScopeName),
						messageCore.getValue(codeScopeName),
						redThreshold.getValueWithDefault(codeScopeName), yellowThreshold.getValueWithDefault(codeScopeName),
						shallowParseableElements);
				ListMap<String, IndexFinding> newFindings = analyzer.getFindings();
				// Findings are appended to the list prepared in initializeFindings, so that list
				// must exist for every scope before any analysis runs.
				findingsPerCodeScope.getValue(codeScopeName).addAll(newFindings);
				metrics.addAll(analyzer.getMetricValues());

				// The assessment is only computed when the metric itself ran, since it is derived
				// from the findings just produced for this scope.
				if (assessmentEnablementPerCodeScope.getValue(codeScopeName)) {
					FindingsBasedMethodAssessor assessor =
							new FindingsBasedMethodAssessor(assessmentSlocBased.getValueWithDefault(codeScopeName));
					assessmentMetrics
							.addAll(assessor.computeAssessmentMetricValues(shallowParseableElements, newFindings));
				}
			}
		}

		// Every added or changed path not covered above, including architectures, files in scopes
		// where the metric is disabled and files no shallow parser supports, gets an explicit null
		// so stale values from earlier runs are replaced.
		addNullValues(metrics,
				CollectionUtils.subtract(contentDelta.getAddedOrChangedKeysAsStrings(), metrics.extractFirstList()));
		metricsSynchronizer.addPartition(metricPartition, metrics);

		// Paths without an assessment get an empty Assessment rather than null, so the assessment
		// partition always holds one value per added or changed path.
		addEmptyAssessments(assessmentMetrics, CollectionUtils.subtract(contentDelta.getAddedOrChangedKeysAsStrings(),
				assessmentMetrics.extractFirstList()));
		metricsSynchronizer.addPartition(assessmentPartition, assessmentMetrics);
	}

	private <T extends NumericMetricAnalyzerBase> void runStructuringAnalysisWithAssessment(Supplier<T> instanceSupplier,
																							String messageCore, CodeScopeAware<Integer> redThreshold,
																							CodeScopeAware<Integer> yellowThreshold,
																							CodeScopeAware<Boolean> assessmentSlocBased, String metricPartition,
																							String assessmentPartition,
																							CodeScopeAware<List<TokenElementInfo>> elementsPerCodeScope,
																							CodeScopeAware<Boolean> assessmentEnablementPerCodeScope, CodeScopeAware<Boolean> metricEnablement) {
		CodeScopeAware<String> messageCorePerCodeScope = CodeScopeAware.empty();
		CodeScopeAware<T> instancePerCodeScope = CodeScopeAware.empty();
		// A new analyzer is obtained from the supplier for every scope because each instance
		// accumulates its own findings and metric values.
		elementsPerCodeScope.parameter().forEach((codeScopeName, elements) -> {
			messageCorePerCodeScope.setValue(codeScopeName, messageCore);
			instancePerCodeScope.setValue(codeScopeName, instanceSupplier.get());
		});

		runStructuringAnalysisWithAssessment(instancePerCodeScope, messageCorePerCodeScope, redThreshold,
				yellowThreshold, assessmentSlocBased, metricPartition, assessmentPartition, elementsPerCodeScope,
				assessmentEnablementPerCodeScope, metricEnablement);
	}

	private static void addEmptyAssessments(PairList<String, Serializable> metricValues,
											Collection<String> uniformPaths) {
		for (String uniformPath : uniformPaths) {
			// An empty Assessment stands for "no rating" and replaces an older assessment for the
			// path.
			metricValues.add(uniformPath, new Assessment());
		}
	}

	/** Represents a value of <code>null</code> as metric value for the given set of uniform paths. */
	private static void addNullValues(PairList<String, Serializable> metricValues, Collection<String> uniformPaths) {
		for (String uniformPath : uniformPaths) {
			// A null value marks the path as having no metric value, replacing anything stored for
			// it earlier.
			metricValues.add(uniformPath, null);
		}
	}
}
