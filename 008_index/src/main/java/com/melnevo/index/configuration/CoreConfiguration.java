/*
 * Builds the core set of per-project indexes, triggers and metric schema entries when a project is
 * created, and exposes a few expert options that decide which optional triggers get built.
 * configureProjectInternal first checks the test identification regexes, then runs a fixed
 * sequence of configure helpers, each of which registers its indexes and triggers on the
 * ProjectCreationProxy. Some helpers read the option fields: the search flags, the Simulink
 * tracing flag, the method usage flag, the plausibility flag and the test identification patterns.
 * Others look at the project's configured languages. registerQualityIndicators shows these same
 * options on a configuration template, choosing which ones by language. The static
 * hasDisabledImplausibleLinesCheck reads the stored plausibility option back from the persisted
 * project configuration by its option name and group.
 */
package com.melnevo.index.configuration;

import static com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility.EXPERT;
import static com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency.ISOLATED;
import static com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency.OUTPUT_ISOLATED;
import static com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency.PARALLEL;

import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.MetricSchemaProxy;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.log.parse.ParseLogIndex;
import com.melnevo.core.metrics.directory.MetricDirectoryIndexSynchronizer;
import com.melnevo.core.metrics.schema.EMetricProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.source.IndexMetricSource;
import com.melnevo.core.metrics.values.EMetricValueType;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.index.abap.AbapFileMetadataSynchronizer;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;
import com.melnevo.index.audit.analysis.xclones.ExternalXCloneIndex;
import com.melnevo.index.baseline.BaselineIndex;
import com.melnevo.index.blacklisting.BlacklistAwareMetricSynchronizer;
import com.melnevo.index.blacklisting.BranchAgnosticFindingBlacklistIndex;
import com.melnevo.index.blacklisting.ExcludedExternalFindingProcessor;
import com.melnevo.index.blacklisting.FindingBlacklistChangeContentUpdater;
import com.melnevo.index.blacklisting.FindingBlacklistChangePersister;
import com.melnevo.index.blacklisting.FindingBlacklistChangeRetriever;
import com.melnevo.index.blacklisting.FindingBlacklistCommitIndexSynchronizer;
import com.melnevo.index.blacklisting.FindingBlacklistCommitsIndex;
import com.melnevo.index.blacklisting.FindingBlacklistEventIndex;
import com.melnevo.index.blacklisting.FindingBlacklistEventSynchronizer;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistStagingIndex;
import com.melnevo.index.blacklisting.FindingsBlacklistMerger;
import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.code_change.CodeChangeIndexSynchronizer;
import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.dependencies.ExternalDependencyIndex;
import com.melnevo.index.dependencies.TypeDeltaIndex;
import com.melnevo.index.dependencies.TypeIndex;
import com.melnevo.index.external.ExternalAnalysisDeletionIndex;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.external.ExternalAnalysisProcessingCommitIndex;
import com.melnevo.index.external.ExternalAnalysisUploadIndex;
import com.melnevo.index.external.ExternalAnalysisValueIndex;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.properties.ExternalPropertiesIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.external.update.ExternalAnalysisResultsChangePersister;
import com.melnevo.index.external.update.ExternalAnalysisResultsCodeChangeSynchronizer;
import com.melnevo.index.external.update.ExternalAnalysisResultsContentUpdater;
import com.melnevo.index.external.update.ExternalAnalysisResultsProcessor;
import com.melnevo.index.external.update.ExternalAnalysisUploadsChangeRetriever;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.findings.cross_file_analysis.CrossFileAnalysisFindingsIndex;
import com.melnevo.index.findings.cross_file_analysis.CrossFileFindingsSynchronizer;
import com.melnevo.index.findings.sonarlint.analysis_step.SonarLintFindingCacheProjectIndex;
import com.melnevo.index.issue_reference.IssueReferenceIndex;
import com.melnevo.index.issue_reference.SpecItemCodeReferenceIndex;
import com.melnevo.index.issues.IssueHistoryIndex;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.IssueUnmanagedKeysHistoryIndex;
import com.melnevo.index.issues.IssueUnmanagedKeysSynchronizer;
import com.melnevo.index.merge_request.MergeBaseCacheIndex;
import com.melnevo.index.metadata.TokenElementMetadataIndex;
import com.melnevo.index.notifications.NotificationTrigger;
import com.melnevo.index.portfolio.manual_assessment.PortfolioManualAssessmentIndex;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.index.report.AnalysisReportIntegrator;
import com.melnevo.index.report.AnalysisReportPersister;
import com.melnevo.index.report.ChangedFilesSinceLastUploadIndex;
import com.melnevo.index.report.CompileCommandIntegrator;
import com.melnevo.index.report.ExternalAnalysisImportInfoByFingerprintIndex;
import com.melnevo.index.report.ExternalAnalysisImportInfoFingerprintsForPathIndex;
import com.melnevo.index.report.ParsedReportMetadataIndex;
import com.melnevo.index.report.UsageDataReportIntegrator;
import com.melnevo.index.repository.RepositoryLogFileIndexSynchronizer;
import com.melnevo.index.repository.tfs.UniformPathCasingIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemLatestRevisionCacheIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemUnmanagedKeysHistoryIndex;
import com.melnevo.index.resource.ContainerIndexSynchronizer;
import com.melnevo.index.resource.ExternalAnalysisReportArchiveIndex;
import com.melnevo.index.resource.SimulinkDataDictionaryIndex;
import com.melnevo.index.resource.SimulinkModelInfoIndex;
import com.melnevo.index.resource.SimulinkSignalLabelIndex;
import com.melnevo.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import com.melnevo.index.search.CodeSearchIndex;
import com.melnevo.index.search.CodeSearchIndexInverter;
import com.melnevo.index.search.CodeSearchSynchronizer;
import com.melnevo.index.search.InvertedCodeSearchIndex;
import com.melnevo.index.servicenow.ServiceNowExportIndex;
import com.melnevo.index.simulink.content.SimulinkFileSynchronizer;
import com.melnevo.index.simulink.signal_type.SimulinkOutputDataTypeExtractionStep;
import com.melnevo.index.simulink.signal_type.SimulinkOutputDataTypeIndex;
import com.melnevo.index.simulink.signal_type.dimensions.SimulinkDimensionalityIndex;
import com.melnevo.index.simulink.subsystems.SimulinkFileReferenceIndex;
import com.melnevo.index.simulink.tracing.DerivedTestCoverageIndex;
import com.melnevo.index.simulink.tracing.SimulinkGeneratedCodeCoverageSynchronizer;
import com.melnevo.index.simulink.tracing.SimulinkGeneratedCodeFindingsSynchronizer;
import com.melnevo.index.simulink.tracing.SimulinkPlcCoderTraceIndex;
import com.melnevo.index.simulink.tracing.TracelinkAbbreviationIndex;
import com.melnevo.index.simulink.tracing.TracelinkAbbreviationIndexSynchronizer;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.testcoverage.LineCoverageIndex;
import com.melnevo.index.testcoverage.LineCoverageTempIndex;
import com.melnevo.index.testcoverage.ProbeCoverageIndex;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testimpact.PrioritizedTestListIndex;
import com.melnevo.index.testimpact.TestExecutionMergeBarrierIndex;
import com.melnevo.index.testimpact.TestListIndex;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobOptionsIndex;
import com.melnevo.index.testimpact.suggestion.TestSuggestionJobsIndex;
import com.melnevo.index.testimpact.suggestion.change_based.ChangeBasedTestSelectionIndex;
import com.melnevo.index.tests.SpecItemTestReferenceIndex;
import com.melnevo.index.tests.TestExecutionDeltaIndex;
import com.melnevo.index.tests.TestExecutionDeltaIndexSynchronizer;
import com.melnevo.index.tests.TestExecutionIndex;
import com.melnevo.index.tests.TestExecutionIndexes;
import com.melnevo.index.tests.TestHistoryIndex;
import com.melnevo.index.tests.TestImplementationPathToExecutionPathIndex;
import com.melnevo.index.tests.extractor.TestCaseExtractionSynchronizer;
import com.melnevo.index.tests.extractor.TestPathLookupIndex;
import com.melnevo.index.tracking.FindingsTracker;
import com.melnevo.index.tracking.index.BranchAgnosticFindingIdIndex;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.FindingIdentificationIndex;
import com.melnevo.index.tracking.index.RemoteTrackingStateIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;
import com.melnevo.index.usage.MethodUsageCountIndex;
import com.melnevo.index.user.UserRecentlyCommittedBranchesSynchronizer;
import com.melnevo.index.user.UserRecentlyCommittedCommitsIndex;
import com.melnevo.index.user.UserRecentlyInteractedBranchesIndex;
import com.melnevo.index.webhook.CommitAnalyzedWebhookTrigger;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.LanguageGroups;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.VisibleForTesting;

public class CoreConfiguration extends AnalysisConfigurationBase {

	/**
	 * Used as the name in the method usage option's annotation, so the visible option label and
	 * this constant cannot drift apart.
	 */
	private static final String USAGE_ANALYSIS_ENABLED_OPTION_NAME = "Enable Method Usage Tracking";

	/**
	 * Shared by the option annotation and both error messages in validateOptions, so a rejected
	 * pattern is reported under the same label the user sees.
	 */
	private static final String TEST_IDENTIFICATION_PATTERNS_OPTION_NAME = "Test identification patterns";

	/** Whether or not search (i.e. "find text") support is enabled. */
	@ConfigExposed(name = "Enable search", description = "Enables search in source code, commits and issues.", visibility = EXPERT)
	private boolean searchEnabled = true;

	/**
	 * If true, this index all tokens for search only if {@link #searchEnabled} is true.
	 * Otherwise, only comments, string literals and method names are searched.
	 */
	@ConfigExposed(name = "Include all tokens in search", description = "Includes all source code tokens in the"
			+ " search. Otherwise, search will be limited to comments, string literals, and method names.", visibility = EXPERT)
	private boolean searchAllTokens = false;

	/** Whether or not Simulink tracing is enabled. */
	@ConfigExposed(name = "Enable Simulink tracing", description = "Enables support for tracing from generated code"
			+ " to simulink models.", visibility = EXPERT)
	private boolean simulinkTracingEnabled = false;

	/** Whether usage analysis on methods should be enabled or not. */
	@ConfigExposed(name = USAGE_ANALYSIS_ENABLED_OPTION_NAME, description = "Enables usage tracking for methods (ABAP only).", visibility = EXPERT)
	private boolean methodUsageAnalysisEnabled = false;

	/**
	 * Each pair maps a test property name to a regex that needs at least one capture group.
	 * validateOptions checks every pair, and createTestExtractionTrigger passes the whole list to
	 * the test extraction trigger. The field is final, so only its contents can vary, never the
	 * reference.
	 */
	@ConfigExposed(name = TEST_IDENTIFICATION_PATTERNS_OPTION_NAME,
			visibility = EXPERT, description = "This enables to analyze tests implemented in a custom test framework," +
			" where the test entities can be detected via regular expressions in the code. A list of mappings from " +
			"test properties to regular expressions should be provided. There must be at least one mapping for the " +
			"test's name i.e. `Name -> @test: ID-(.*)`."
			+ " The regular expressions are matched against the raw content of the file. The nearest function to the"
			+ " matched name is picked as the corresponding code entity. The left side of the mappings specifies the"
			+ " name of a test's property. The first capture group in the regular expression should match the value"
			+ " of the corresponding field."
			+ "\nMake sure to escape reserved characters like '(', ')' or '.' as well as commas properly with the escape character '\\\\'. "
			+ "\nLines starting with '##' are ignored.", multilineText = true)
	private final PairList<String, String> testIdentifierPattern = new PairList<>();

	/**
	 * Public because it is also the key that hasDisabledImplausibleLinesCheck reads from the
	 * stored "Test Coverage" group. Renaming it changes the key, and values already stored under
	 * the old name would then read as false.
	 */
	@VisibleForTesting
	public static final String DISABLE_PLAUSIBILITY_CHECK_FOR_PATH_MAPPING = "Disable covered lines plausibility check";

	/**
	 * Only used as the option's description text; it has no effect on behaviour.
	 */
	private static final String DISABLE_PLAUSIBILITY_CHECK_FOR_PATH_MAPPING_DESCRIPTION =
			"Melnevo uses a heuristic to decide to which file within Melnevo a path within a coverage "
					+ "report is mapped to. The heuristic also considers the number of lines a file has "
					+ "compared to the lines hat are claimed to"
					+ " be covered in the coverage report. In some cases it is known that the line numbers "
					+ "reported by the coverage reporting tool are way larger than the actual lines within "
					+ "the files. Setting this option to true disables this heuristic within the path mapping.";

	/**
	 * Its value reaches AnalysisReportIntegrator as the "disable-plausibility-check" trigger
	 * parameter in configureReportSupport. The false default keeps the line-count heuristic
	 * switched on.
	 */
	@ConfigExposed(name = DISABLE_PLAUSIBILITY_CHECK_FOR_PATH_MAPPING, description = DISABLE_PLAUSIBILITY_CHECK_FOR_PATH_MAPPING_DESCRIPTION, visibility = EXPERT)
	private boolean disablePlausibilityCheckForPathMapping = false;

	/**
	 * autoExpose is inherited from AnalysisConfigurationBase. registerQualityIndicators later
	 * looks options up by field name through getOptionForField, so renaming an exposed field also
	 * means updating those string literals.
	 */
	public CoreConfiguration() {
		autoExpose();
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Runs before anything is registered on the proxy. An invalid test pattern therefore
		// aborts project configuration before any index or trigger has been created.
		validateOptions();
		configureTestExecutionSupport(proxy);
		configureDependencySupport(proxy);
		configureFindingSupport(proxy);
		configureCodeChangeSupport(proxy);
		configureCodeSearch(proxy);
		configureParseErrorLog(proxy);
		configureExternalAnalysisSupport(proxy);
		configureFindingBlacklistingSupport(proxy);
		configureCoreIndexes(proxy);
		configureSimulinkSupport(proxy);
		configureNotifications(proxy);
		configureReportSupport(proxy);
		configureServiceSupportIndices(proxy);
		configureAuditSupport(proxy);
		configureIssueSupport(proxy);
		configureSpecItemSupport(proxy);
		configureTestSuggestionsSupport(proxy);
		configureUserRecentActivitySupport(proxy);
		configureMetadataSupport(proxy);
		configureCrossFileFindingsAnalysisSupport(proxy);
		configureCommitAnalyzedWebhookSupport(proxy);
		configureServiceNowSupport(proxy);
	}

	/**
	 * The two issue indexes, plus the history index for unmanaged keys and its synchronizer. The
	 * synchronizer is built without a concurrency argument, so it gets whatever default
	 * TriggerBuilder uses.
	 */
	private static void configureIssueSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(IssueIndex.class);
		proxy.createProjectIndex(IssueHistoryIndex.class);

		proxy.createProjectIndex(IssueUnmanagedKeysHistoryIndex.class);
		proxy.createTrigger(new TriggerBuilder(IssueUnmanagedKeysSynchronizer.class));
	}

	private void validateOptions() throws ProjectConfigurationException {
		// An empty pattern list passes without any checks. Each pair is checked on its own, and
		// the first bad one stops the loop with an exception naming that pair's property.
		for (Pair<String, String> pattern : testIdentifierPattern) {
			try {
				Pattern compiledPattern = Pattern.compile(pattern.getSecond());
				// The empty input string does not matter here, because groupCount depends only on
				// the compiled pattern and not on the text being matched. The matcher is used only
				// to read that count.
				Matcher matcher = compiledPattern.matcher("");
				// Counts capturing groups only. "@test: ID-(.*)" has one group and passes; "@test:
				// ID-.*" has zero and is rejected; a pattern with two groups also passes. A
				// non-capturing "(?:...)" does not count toward the total.
				if (matcher.groupCount() < 1) {
					throw new ProjectConfigurationException(
							"The " + TEST_IDENTIFICATION_PATTERNS_OPTION_NAME + " contain an invalid pattern for "
									+ pattern.getFirst() + "! It needs to contain one capture group!");
				}
			} catch (PatternSyntaxException e) {
				// Wraps the syntax error as its cause, so the underlying regex message stays
				// available to whoever handles the configuration exception.
				throw new ProjectConfigurationException(
						"The " + TEST_IDENTIFICATION_PATTERNS_OPTION_NAME + " contain an invalid regex pattern for "
								+ pattern.getFirst() + "!", e);
			}
		}
	}

	/**
	 * Configures indexes and trigger for test execution support.
	 */
	private static void configureTestExecutionSupport(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {

		// Registers the test execution indexes that have their own classes first. The generic
		// content, directory and metric indexes follow, created by type under explicit names.
		proxy.createProjectIndex(TestExecutionIndex.class);
		proxy.createProjectIndex(TestExecutionDeltaIndex.class);
		proxy.createProjectIndex(TestHistoryIndex.class);
		proxy.createProjectIndex(TestImplementationPathToExecutionPathIndex.class);
		proxy.createProjectIndex(SpecItemTestReferenceIndex.class);
		proxy.createProjectIndex(TestExecutionMergeBarrierIndex.class);
		// The explicit names given here are the same strings the placeholder resolutions below
		// point to. If a name is changed in one place, it must be changed in the matching
		// resolveIndexNamePlaceholder call as well.
		proxy.createProjectIndex(TestExecutionIndexes.TEST_EXECUTION_CONTENT_INDEX_TYPE,
				"test-executions-content");
		proxy.createProjectIndex(TestExecutionIndexes.TEST_EXECUTION_DIRECTORY_INDEX_TYPE, "test-execution-dir");
		proxy.createProjectIndex(TestExecutionIndexes.TEST_EXECUTION_METRICS_INDEX_TYPE, "test-execution-metrics");
		// Uses a shared name constant instead of a literal, so the metric synchronizer below
		// resolves to the same schema index.
		proxy.createProjectIndex(TestExecutionIndexes.TEST_EXECUTION_METRIC_SCHEMA_INDEX_TYPE,
				TestExecutionIndexes.TEST_EXECUTION_METRIC_SCHEMA_INDEX_NAME);
		proxy.createProjectIndex(TestExecutionIndexes.TEST_EXECUTION_METRICS_DIRECTORY_INDEX_TYPE,
				"test-execution-metric-directory");
		proxy.createProjectIndex(TestExecutionIndexes.TEST_EXECUTION_METRICS_TREND_INDEX_TYPE,
				"test-execution-metric-trend");

		// Binds the generic container synchronizer to the test execution indexes. Its
		// token-element placeholder points to "test-executions-content" and its container
		// placeholder points to "test-execution-dir". It runs output-isolated at CHEAP cost.
		TriggerBuilder containerIndexSynchronizerTrigger =
				new TriggerBuilder(ContainerIndexSynchronizer.class, OUTPUT_ISOLATED);
		containerIndexSynchronizerTrigger.configureScheduling(config -> config.setCost(ETriggerCost.CHEAP));
		containerIndexSynchronizerTrigger.resolveIndexNamePlaceholder("token-element-index-placeholder"
				, "test-executions-content");
		containerIndexSynchronizerTrigger.resolveIndexNamePlaceholder("container-placeholder",
				"test-execution-dir");
		// The second argument, "test-execution", is passed to both generic test execution triggers
		// in this method.
		proxy.createTrigger(containerIndexSynchronizerTrigger, "test-execution");

		// Reuses the generic metric directory synchronizer by pointing its four placeholders
		// (metrics, directory, trend, schema) at the test execution metric indexes created above.
		TriggerBuilder testExecutionDirSynchronizer =
				new TriggerBuilder(MetricDirectoryIndexSynchronizer.class, OUTPUT_ISOLATED);
		testExecutionDirSynchronizer.resolveIndexNamePlaceholder("metrics-placeholder",
				"test-execution-metrics");
		testExecutionDirSynchronizer.resolveIndexNamePlaceholder("metric-directory-placeholder",
				"test-execution-metric-directory");
		testExecutionDirSynchronizer.resolveIndexNamePlaceholder("metric-trend-placeholder",
				"test-execution-metric-trend");
		testExecutionDirSynchronizer.resolveIndexNamePlaceholder("metric-schema-placeholder",
				TestExecutionIndexes.TEST_EXECUTION_METRIC_SCHEMA_INDEX_NAME);
		// Set explicitly to false for this instance, in contrast to the other parameters, which
		// only resolve index names.
		testExecutionDirSynchronizer.setTriggerParameter("use-hidden-metrics-index",
				false);
		testExecutionDirSynchronizer.configureScheduling(config -> config.setCost(ETriggerCost.CHEAP));
		proxy.createTrigger(testExecutionDirSynchronizer, "test-execution");

		// Keeps the test execution delta index up to date; it is output-isolated and uses the
		// default scheduling cost.
		proxy.createTrigger(new TriggerBuilder(TestExecutionDeltaIndexSynchronizer.class, OUTPUT_ISOLATED));

		// Fills the test execution metric schema that the proxy supplies, using the metric
		// definitions below.
		configureTestExecutionMetrics(proxy.getTestExecutionMetricsSchema());
	}

	private static void configureTestExecutionMetrics(MetricSchemaProxy schema) throws ProjectConfigurationException {
		// The count metric is marked SIZE_METRIC and LOW_IS_BAD. Every metric here sums up the
		// directory tree, so a folder with suites of 10 and 15 test cases reports a count of 25.
		schema.addMetric("count", schema.createMetricIndexSource("count"), "Count", "The number of test cases",
				EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM,
				EMetricProperty.SIZE_METRIC, EMetricProperty.LOW_IS_BAD);
		// The failed, skipped, successful and inconclusive counts carry no extra properties. They
		// are plain summed numbers.
		schema.addMetric("failed", schema.createMetricIndexSource("failed"), "Failed", "The number of failed tests",
				EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM);
		schema.addMetric("skipped", schema.createMetricIndexSource("skipped"), "Skipped/Ignored",
				"The number of skipped tests",
				EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM);
		schema.addMetric("successful", schema.createMetricIndexSource("successful"), "Successful",
				"The number of successful tests", EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM
		);
		schema.addMetric("inconclusive", schema.createMetricIndexSource(
						"inconclusive"), "Inconclusive",
				"The number of inconclusive tests",
				EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM);

		// The only ASSESSMENT-valued metric in this schema. With EMPTY_ASSESSMENT_IS_NEUTRAL set,
		// an execution with no result value counts as neutral.
		schema.addMetric("result", schema.createMetricIndexSource("result"), "Result",
				"The result of this test execution",
				EMetricValueType.ASSESSMENT, MetricDirectorySchemaEntry.EAggregation.SUM,
				EMetricProperty.EMPTY_ASSESSMENT_IS_NEUTRAL);
		// Durations are summed like sizes, so two executions of 2 and 3 time units give a folder
		// total of 5.
		schema.addMetric("duration", schema.createMetricIndexSource("duration"), "Duration",
				"The duration of this test execution", EMetricValueType.NUMERIC,
				MetricDirectorySchemaEntry.EAggregation.SUM, EMetricProperty.SIZE_METRIC);
	}

	/**
	 * Registers indexes only. No triggers for test suggestions are created here.
	 */
	private static void configureTestSuggestionsSupport(ProjectCreationProxy proxy) {
		proxy.createProjectIndex(TestSuggestionJobsIndex.class);
		proxy.createProjectIndex(TestSuggestionJobOptionsIndex.class);
		proxy.createProjectIndex(ChangeBasedTestSelectionIndex.class);
		proxy.createProjectIndex(PrioritizedTestListIndex.class);
	}

	private static void configureAuditSupport(ProjectCreationProxy proxy) {
		proxy.createProjectIndex(ExternalXCloneIndex.class);
	}

	/**
	 * Registers NotificationTrigger after revision analysis, but only for analysis states whose
	 * isLive returns true.
	 */
	private static void configureNotifications(ProjectCreationProxy proxy) {
		Arrays.stream(EAnalysisState.values()).filter(EAnalysisState::isLive)
				.forEach(state -> proxy.addPostRevisionAnalysisTrigger(state, NotificationTrigger.class));
	}

	/**
	 * Registers the type and type-delta indexes with no triggers.
	 */
	private static void configureDependencySupport(ProjectCreationProxy proxy) {
		proxy.createProjectIndex(TypeIndex.class);
		proxy.createProjectIndex(TypeDeltaIndex.class);
	}

	/**
	 * Registers indexes shared across features with no triggers. Several Simulink indexes are
	 * created here whether or not Simulink is configured.
	 */
	private static void configureCoreIndexes(ProjectCreationProxy proxy) {
		proxy.createProjectIndex(LineCoverageIndex.class);
		proxy.createProjectIndex(LineCoverageTempIndex.class);
		proxy.createProjectIndex(ProbeCoverageIndex.class);
		proxy.createProjectIndex(UniformPathCasingIndex.class);
		proxy.createProjectIndex(TaskIndex.class);
		proxy.createProjectIndex(BaselineIndex.class);
		proxy.createProjectIndex(ProjectOptionIndex.class);
		proxy.createProjectIndex(CommitAlertIndex.class);
		proxy.createProjectIndex(MetricsToArchitectureMetricsMappingIndex.class);
		proxy.createProjectIndex(ExternalArchitectureUploadIndex.class);
		proxy.createProjectIndex(ArchitectureUploadAnalysisStateIndex.class);
		proxy.createProjectIndex(MethodUsageCountIndex.class);
		proxy.createProjectIndex(TestPathLookupIndex.class);
		proxy.createProjectIndex(SimulinkOutputDataTypeIndex.class);
		proxy.createProjectIndex(SimulinkDimensionalityIndex.class);
		proxy.createProjectIndex(SimulinkSignalLabelIndex.class);
		proxy.createProjectIndex(SimulinkDataDictionaryIndex.class);
		proxy.createProjectIndex(SimulinkFileReferenceIndex.class);
		proxy.createProjectIndex(TestListIndex.class);
		proxy.createProjectIndex(TokenElementMetadataIndex.class);
		proxy.createProjectIndex(PortfolioManualAssessmentIndex.class);

		// Creates one StoredQueryIndex for each enum value, each under that value's own index
		// name. Adding a value to EStoredQueryType therefore adds one more index, and duplicate
		// names would collide.
		for (StoredQueryIndex.EStoredQueryType storedQueryType : StoredQueryIndex.EStoredQueryType.values()) {
			proxy.createProjectIndex(StoredQueryIndex.class, storedQueryType.getIndexName());
		}

	}

	/**
	 * Instance method because createTestExtractionTrigger reads the testIdentifierPattern field.
	 */
	private void configureSpecItemSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		proxy.createProjectIndex(SpecItemCodeReferenceIndex.class);
		proxy.createProjectIndex(IssueReferenceIndex.class);
		proxy.createProjectIndex(SpecItemIndex.class);
		proxy.createProjectIndex(SpecItemHistoryIndex.class);
		proxy.createProjectIndex(SpecItemUnmanagedKeysHistoryIndex.class);
		proxy.createProjectIndex(SpecItemLatestRevisionCacheIndex.class);

		createTestExtractionTrigger(proxy);
	}

	private static void configureServiceSupportIndices(ProjectCreationProxy proxy) {
		proxy.createProjectIndex(MergeBaseCacheIndex.class);
	}

	/**
	 * Registers only the parse log index.
	 */
	private static void configureParseErrorLog(ProjectCreationProxy proxy) {
		proxy.createProjectIndex(ParseLogIndex.class);
	}

	/** Creates indexes and trigger for code search */
	private void configureCodeSearch(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Both search indexes are created even when search is off. Only the triggers that fill
		// them depend on searchEnabled.
		proxy.createProjectIndex(CodeSearchIndex.class);
		proxy.createProjectIndex(InvertedCodeSearchIndex.class);
		if (searchEnabled) {
			// searchAllTokens is passed on as "index-all-tokens". Because it only reaches this
			// trigger, it has no effect while searchEnabled is false.
			proxy.createTrigger(new TriggerBuilder(CodeSearchSynchronizer.class, PARALLEL)
					.setTriggerParameter("index-all-tokens", searchAllTokens));
			// Inverts the code search index. It is output-isolated and scheduled as EXPENSIVE,
			// while the synchronizer that feeds it runs in PARALLEL.
			proxy.createTrigger(new TriggerBuilder(CodeSearchIndexInverter.class, OUTPUT_ISOLATED)
					.configureScheduling(config -> config.setCost(ETriggerCost.EXPENSIVE)));
		}
	}

	private void createTestExtractionTrigger(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder(TestCaseExtractionSynchronizer.class,
				OUTPUT_ISOLATED);
		// Passes the entire pattern list, already checked by validateOptions, as one trigger
		// parameter wrapped with ITriggerParameter.of.
		trigger.setTriggerParameter("custom-framework-test-detection-patterns",
				ITriggerParameter.of(testIdentifierPattern));

		proxy.createTrigger(trigger);
	}

	/** Adds index and triggers for finding related data. */
	private static void configureFindingSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Registers the finding tracking indexes. One FindingsTracker trigger follows,
		// output-isolated and EXPENSIVE.
		proxy.createProjectIndex(TrackedFindingsIndex.class);
		proxy.createProjectIndex(TrackedFindingsByIdIndex.class);
		proxy.createProjectIndex(FindingChurnListIndex.class);
		proxy.createProjectIndex(FindingChurnCountIndex.class);
		proxy.createProjectIndex(FindingIdentificationIndex.class);
		proxy.createProjectIndex(BranchAgnosticFindingIdIndex.class);
		proxy.createProjectIndex(RemoteTrackingStateIndex.class);
		proxy.createProjectIndex(SonarLintFindingCacheProjectIndex.class);
		proxy.createProjectIndex(ExternalPropertiesIndex.class);

		proxy.createTrigger(new TriggerBuilder(FindingsTracker.class, OUTPUT_ISOLATED)
				.configureScheduling(config -> config.setCost(ETriggerCost.EXPENSIVE)));
	}

	/** Registers the {@link CodeChangeIndex} as well as the trigger responsible for updating it. */
	private static void configureCodeChangeSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Registers the code change and method info indexes together with the synchronizer that
		// updates the code change index.
		proxy.createProjectIndex(CodeChangeIndex.class);
		proxy.createProjectIndex(MethodInfoIndex.class);
		proxy.createTrigger(new TriggerBuilder(CodeChangeIndexSynchronizer.class, OUTPUT_ISOLATED)
				.configureScheduling(config -> config.setCost(ETriggerCost.EXPENSIVE)));
	}

	/** Adds index and triggers for {@link ExternalAnalysisUploadIndex} */
	private static void configureExternalAnalysisSupport(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// Creates the external analysis indexes, including a CommitTreeIndex under its own name.
		// The same class is created again under a different name for blacklisting, so the two are
		// told apart only by name.
		proxy.createProjectIndex(ExternalAnalysisImportSessionIndex.class);
		proxy.createProjectIndex(ExternalAnalysisUploadIndex.class);
		proxy.createProjectIndex(ExternalAnalysisValueIndex.class);
		proxy.createProjectIndex(ExternalAnalysisProcessingCommitIndex.class);
		proxy.createProjectIndex(ExternalAnalysisPartitionIndex.class);
		proxy.createProjectIndex(ExternalAnalysisDeletionIndex.class);
		proxy.createProjectIndex(ExternalAnalysisStatusIndex.class);
		proxy.createProjectIndex(ExternalAnalysisReportArchiveIndex.class);
		proxy.createProjectIndex(ExternalResultsPartitionLastUpdateIndex.class);
		proxy.createProjectIndex(CommitTreeIndex.class, "external-analysis-commit-tree");
		proxy.createProjectIndex(SimulinkPlcCoderTraceIndex.class);

		// Builds the periodic change retriever through the shared base-class helper. createTrigger
		// returns the trigger's name, which is then registered as a post-build-completeness
		// trigger.
		TriggerBuilder externalAnalysisResultsChangeRetrieverTriggerBuilder =
				ExternalUploadChangeRetrieverBase.configurePeriodicTrigger(ExternalAnalysisUploadsChangeRetriever.class);
		String changeRetrieverTriggerName = proxy.createTrigger(externalAnalysisResultsChangeRetrieverTriggerBuilder,
				EExternalUploadType.EXTERNAL_ANALYSIS.getConnectorId());
		proxy.addPostBuildCompletenessAnalysisTrigger(changeRetrieverTriggerName);

		// The persister and content updater are created under the same EXTERNAL_ANALYSIS connector
		// id as the retriever. The persister uses the default concurrency, while the updater runs
		// in PARALLEL.
		proxy.createTrigger(new TriggerBuilder(ExternalAnalysisResultsChangePersister.class),
				EExternalUploadType.EXTERNAL_ANALYSIS.getConnectorId());
		proxy.createProjectIndex(ExternalDependencyIndex.class);
		proxy.createTrigger(new TriggerBuilder(ExternalAnalysisResultsContentUpdater.class, PARALLEL),
				EExternalUploadType.EXTERNAL_ANALYSIS.getConnectorId());

		// These three triggers are created without a connector id argument, all in PARALLEL.
		proxy.createTrigger(new TriggerBuilder(ExternalAnalysisResultsProcessor.class, PARALLEL));
		proxy.createTrigger(new TriggerBuilder(ExternalAnalysisResultsCodeChangeSynchronizer.class, PARALLEL));
		proxy.createTrigger(new TriggerBuilder(RepositoryLogFileIndexSynchronizer.class, PARALLEL));
	}

	/** Adds index and triggers for {@link FindingBlacklistIndex} */
	private static void configureFindingBlacklistingSupport(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// Mirrors the external analysis setup for finding exclusions, this time using the
		// FINDING_EXCLUSION connector id and a separately named commit tree index.
		proxy.createProjectIndex(FindingBlacklistIndex.class);
		proxy.createProjectIndex(FindingBlacklistCommitsIndex.class);
		proxy.createProjectIndex(FindingBlacklistStagingIndex.class);
		proxy.createProjectIndex(CommitTreeIndex.class, "finding-blacklist-commit-tree");
		proxy.createProjectIndex(BranchAgnosticFindingBlacklistIndex.class);
		proxy.createProjectIndex(FindingBlacklistEventIndex.class);

		// As with external analysis, the name returned for the periodic retriever is what is
		// handed to addPostBuildCompletenessAnalysisTrigger.
		TriggerBuilder findingsBlacklistChangeRetrieverTriggerBuilder =
				ExternalUploadChangeRetrieverBase.configurePeriodicTrigger(FindingBlacklistChangeRetriever.class);
		String changeRetrieverTriggerName = proxy.createTrigger(findingsBlacklistChangeRetrieverTriggerBuilder,
				EExternalUploadType.FINDING_EXCLUSION.getConnectorId());
		proxy.createTrigger(new TriggerBuilder(FindingBlacklistChangePersister.class),
				EExternalUploadType.FINDING_EXCLUSION.getConnectorId());
		proxy.addPostBuildCompletenessAnalysisTrigger(changeRetrieverTriggerName);
		proxy.createTrigger(new TriggerBuilder(FindingBlacklistChangeContentUpdater.class, PARALLEL),
				EExternalUploadType.FINDING_EXCLUSION.getConnectorId());
		// The remaining blacklist triggers have no connector id. The merger and the
		// excluded-finding processor run in PARALLEL; the metric, commit index and event
		// synchronizers are output-isolated.
		proxy.createTrigger(new TriggerBuilder(FindingsBlacklistMerger.class, PARALLEL));
		proxy.createTrigger(new TriggerBuilder(BlacklistAwareMetricSynchronizer.class, OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(FindingBlacklistCommitIndexSynchronizer.class, OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(ExcludedExternalFindingProcessor.class, PARALLEL));
		proxy.createTrigger(new TriggerBuilder(FindingBlacklistEventSynchronizer.class, OUTPUT_ISOLATED));
	}

	private void configureSimulinkSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// These four indexes are registered before the language check, so they exist even in
		// projects without Simulink.
		proxy.createProjectIndex(SimulinkModelInfoIndex.class);
		proxy.createProjectIndex(SimulinkDataDictionaryIndex.class);
		proxy.createProjectIndex(SimulinkFileReferenceIndex.class);
		proxy.createProjectIndex(DerivedTestCoverageIndex.class);

		// Returns early when Simulink is not among the configured languages, which skips every
		// Simulink trigger below, including the tracing ones, whatever the flag says.
		if (!proxy.getAllConfiguredLanguages().contains(ELanguage.SIMULINK)) {
			// Simulink language is not configured
			// DO NOT add Simulink specific Triggers or Indexes
			return;
		}

		// The Simulink file synchronizer runs whenever Simulink is configured, independent of the
		// tracing flag.
		proxy.createTrigger(new TriggerBuilder(SimulinkFileSynchronizer.class, PARALLEL));

		// Tracing needs both the Simulink language and simulinkTracingEnabled. Only then are the
		// tracelink index, the three generated-code synchronizers and the model coverage metrics
		// added.
		if (simulinkTracingEnabled) {
			proxy.createProjectIndex(TracelinkAbbreviationIndex.class);
			proxy.createTrigger(new TriggerBuilder(TracelinkAbbreviationIndexSynchronizer.class, OUTPUT_ISOLATED));
			proxy.createTrigger(new TriggerBuilder(SimulinkGeneratedCodeFindingsSynchronizer.class, OUTPUT_ISOLATED));
			proxy.createTrigger(new TriggerBuilder(SimulinkGeneratedCodeCoverageSynchronizer.class, OUTPUT_ISOLATED));
			// Model coverage metrics go into the code metric schema, not a separate schema.
			addModelCoverageMetrics(proxy.getCodeMetricSchema());
		}

		// Reached only with Simulink configured; registers the signal data indexes and the output
		// data type extraction step.
		proxy.createProjectIndex(SimulinkOutputDataTypeIndex.class);
		proxy.createProjectIndex(SimulinkDimensionalityIndex.class);
		proxy.createProjectIndex(SimulinkSignalLabelIndex.class);
		proxy.createTrigger(new TriggerBuilder(SimulinkOutputDataTypeExtractionStep.class));
	}

	/** Adds metrics for line coverage on model files. */
	private static void addModelCoverageMetrics(MetricSchemaProxy schema) throws ProjectConfigurationException {

		// The two inputs are HIDDEN and sum up the directory tree, so a folder's totals are the
		// sums of its files' line counts.
		schema.addMetric("model-coverable-lines", new IndexMetricSource("model-coverable-lines"),
				"Model Coverable Lines", "internal", EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM,
				EMetricProperty.HIDDEN);
		schema.addMetric("model-covered-lines", new IndexMetricSource("model-covered-lines"),
				"Model Covered Lines", "internal", EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM,
				EMetricProperty.HIDDEN);
		// Derives the ratio from the two hidden sums. For example, 30 covered of 40 coverable
		// lines gives 0.75. The ratio itself uses aggregation NONE, so it is not summed across
		// files.
		schema.addMetric("model-line-coverage",
				schema.createDivisionMetricSource("model-covered-lines", "model-coverable-lines",
						0.0, Collections.emptySet()),
				"Model Line Coverage",
				"The line coverage of the model determined from test coverage of generated code.",
				EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.NONE, EMetricProperty.RATIO_METRIC,
				EMetricProperty.LOW_IS_BAD);
	}

	/** Adds index and triggers for {@link ParsedReportMetadataIndex} */
	private void configureReportSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Report indexes are always created. The usage data integrator is added only when
		// methodUsageAnalysisEnabled is true.
		proxy.createProjectIndex(ChangedFilesSinceLastUploadIndex.class);
		proxy.createProjectIndex(ParsedReportMetadataIndex.class);
		proxy.createProjectIndex(ExternalAnalysisImportInfoByFingerprintIndex.class);
		proxy.createProjectIndex(ExternalAnalysisImportInfoFingerprintsForPathIndex.class);
		if (methodUsageAnalysisEnabled) {
			proxy.createTrigger(new TriggerBuilder(UsageDataReportIntegrator.class, PARALLEL));
		}
		proxy.createTrigger(new TriggerBuilder(CompileCommandIntegrator.class, PARALLEL));
		// The report persister is the only trigger here with ISOLATED concurrency; the integrators
		// run in PARALLEL.
		proxy.createTrigger(new TriggerBuilder(AnalysisReportPersister.class, ISOLATED));
		// Passes the plausibility option as "disable-plausibility-check" and schedules the
		// integrator as EXPENSIVE.
		TriggerBuilder analysisReportIntegratorTriggerBuilder =
				new TriggerBuilder(AnalysisReportIntegrator.class, PARALLEL)
						.setTriggerParameter("disable-plausibility-check",
								disablePlausibilityCheckForPathMapping)
						.configureScheduling(config -> config.setCost(ETriggerCost.EXPENSIVE));
		proxy.createTrigger(analysisReportIntegratorTriggerBuilder);
	}

	/** Adds index and triggers for {@link UserRecentlyInteractedBranchesIndex} */
	private static void configureUserRecentActivitySupport(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// Two user activity indexes and one PARALLEL synchronizer for recently committed branches.
		proxy.createProjectIndex(UserRecentlyInteractedBranchesIndex.class);
		proxy.createProjectIndex(UserRecentlyCommittedCommitsIndex.class);
		proxy.createTrigger(new TriggerBuilder(UserRecentlyCommittedBranchesSynchronizer.class, PARALLEL));
	}

	/**
	 * Adds the {@link AbapFileMetadataSynchronizer} trigger if any SAP language is configured.
	 */
	private static void configureMetadataSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Adds the ABAP metadata synchronizer if at least one configured language is in
		// LanguageGroups.SAP_LANGUAGES. One matching language is enough.
		if (proxy.getAllConfiguredLanguages().stream().anyMatch(LanguageGroups.SAP_LANGUAGES::contains)) {
			proxy.createTrigger(new TriggerBuilder(AbapFileMetadataSynchronizer.class, PARALLEL));
		}
	}

	/**
	 * Adds the {@link CrossFileFindingsSynchronizer} trigger
	 */
	private static void configureCrossFileFindingsAnalysisSupport(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// The cross-file findings index and the PARALLEL synchronizer that fills it.
		proxy.createProjectIndex(CrossFileAnalysisFindingsIndex.class);
		proxy.createTrigger(new TriggerBuilder(CrossFileFindingsSynchronizer.class, PARALLEL));
	}

	/**
	 * Adds the {@link CommitAnalyzedWebhookTrigger}
	 */
	private static void configureCommitAnalyzedWebhookSupport(ProjectCreationProxy proxy) {
		// Unlike configureNotifications, there is no isLive filter here, so the webhook trigger is
		// registered for every EAnalysisState value.
		Arrays.stream(EAnalysisState.values())
				.forEach(state -> proxy.addPostRevisionAnalysisTrigger(state, CommitAnalyzedWebhookTrigger.class));
	}

	/**
	 * Registers only the ServiceNow export index.
	 */
	private static void configureServiceNowSupport(ProjectCreationProxy proxy) {
		proxy.createProjectIndex(ServiceNowExportIndex.class);
	}

	@Override
	public boolean isCoreConfiguration() {
		// Always true for this configuration.
		return true;
	}

	@Override
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		// Fully qualified because the required configuration class has the same simple name as
		// this class and lives in a runtime package.
		return List.of(com.melnevo.core.runtime.impl.analysis.CoreConfiguration.class);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) throws ProjectConfigurationException {
		// The configuration and the three search and test pattern options are always registered.
		// The other options depend on which languages are present.
		template.registerConfiguration(this);
		template.registerGlobalOption(getOptionForField("searchEnabled"));
		template.registerGlobalOption(getOptionForField("searchAllTokens"));
		template.registerGlobalOption(getOptionForField("testIdentifierPattern"));

		// The plausibility option is placed in the "Test Coverage" group under "Testing" only when
		// at least one language is set. hasDisabledImplausibleLinesCheck reads the option back
		// from a group with this same name.
		if (!languages.isEmpty()) {
			template.registerConfigurationItems("Test Coverage",
					"Testing",
					List.of(getOptionForField("disablePlausibilityCheckForPathMapping")));
		}

		// The Simulink tracing option is offered only for Simulink projects, matching the language
		// check in configureSimulinkSupport.
		if (languages.contains(ELanguage.SIMULINK)) {
			template.registerGlobalOption(getOptionForField("simulinkTracingEnabled"));
		}

		// The method usage option is offered only when ABAP is among the languages.
		if (languages.contains(ELanguage.ABAP)) {
			template.registerGlobalOption(getOptionForField("methodUsageAnalysisEnabled"));
		}
	}

	/**
	 * Reads the stored plausibility option. It returns false when there is no project
	 * configuration or no "Test Coverage" group, and asserts that the embedded default profile is
	 * not null.
	 */
	public static boolean hasDisabledImplausibleLinesCheck(ProjectStorageSystem
																   projectStorageSystem) throws StorageException {
		ProjectConfiguration projectConfiguration =
				ProjectConfigurationUtils.getProjectConfiguration(projectStorageSystem);
		if (projectConfiguration == null) {
			// no project configuration available
			return false;
		}

		AnalysisProfile embeddedProfile = projectConfiguration.getEmbeddedDefaultProfile();
		CCSMAssert.isNotNull(embeddedProfile, "Embedded profile must not be null");

		AnalysisGroup testCoverageGroup = embeddedProfile.getGroup("Test Coverage");
		if (testCoverageGroup == null) {
			return false;
		}

		// Boolean.parseBoolean returns true only for "true", ignoring case. A missing value (null)
		// or any other text therefore means the check stays enabled.
		String optionValue = testCoverageGroup.getOptionValue(DISABLE_PLAUSIBILITY_CHECK_FOR_PATH_MAPPING);
		return Boolean.parseBoolean(optionValue);
	}

}
