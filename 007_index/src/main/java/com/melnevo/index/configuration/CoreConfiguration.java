/*
 * Sets up the core indexes, triggers and metrics of a project's analysis on a
 * ProjectCreationProxy, and publishes the options that steer that setup. configureProject first
 * validates the test identification patterns and then runs a fixed chain of helpers. Each helper
 * registers indexes, creates triggers, or adds metrics to a schema the proxy exposes. Five
 * ConfigExposed fields decide which triggers are created and which parameters they receive.
 * registerQualityIndicators offers those options to a ConfigurationTemplate depending on the
 * project's languages. The static hasDisabledImplausibleLinesCheck reads the plausibility option
 * back from a stored project configuration. Several triggers rename their generic index names to
 * the concrete names created here, so the strings passed to createProjectIndex and renameIndex
 * must stay in step.
 */
package com.melnevo.index.configuration;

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
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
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
import com.melnevo.index.blacklisting.FindingBlacklistChangePersister;
import com.melnevo.index.blacklisting.FindingBlacklistChangeRetriever;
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
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.update.ExternalAnalysisResultsChangeRetriever;
import com.melnevo.index.external.update.ExternalAnalysisResultsPersister;
import com.melnevo.index.external.update.ExternalAnalysisResultsUpdater;
import com.melnevo.index.external.update.ExternalMetricsLastUpdateIndex;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.findings.sonarlint.analysis_step.SonarLintFindingCacheProjectIndex;
import com.melnevo.index.issue_reference.IssueReferenceIndex;
import com.melnevo.index.issue_reference.SpecItemCodeReferenceIndex;
import com.melnevo.index.issues.IssueHistoryIndex;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.merge_request.MergeBaseCacheIndex;
import com.melnevo.index.metadata.TokenElementMetadataIndex;
import com.melnevo.index.notifications.NotificationTrigger;
import com.melnevo.index.portfolio.manual_assessment.PortfolioManualAssessmentIndex;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.index.report.AnalysisReportIntegrator;
import com.melnevo.index.report.AnalysisReportPersister;
import com.melnevo.index.report.CompileCommandIntegrator;
import com.melnevo.index.report.ParsedReportIndex;
import com.melnevo.index.report.ReportResultByCodePathIndex;
import com.melnevo.index.report.UsageDataReportIntegrator;
import com.melnevo.index.repository.RepositoryLogFileIndexSynchronizer;
import com.melnevo.index.repository.artifact_store.ArtifactStoreContentUpdaterBase;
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
import com.melnevo.index.testcoverage.ProbeCoverageIndex;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testimpact.PrioritizedTestListIndex;
import com.melnevo.index.testimpact.TestListIndex;
import com.melnevo.index.testimpact.TestMinimizationJobOptionsIndex;
import com.melnevo.index.testimpact.TestMinimizationJobsIndex;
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
import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.FindingIdentificationIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;
import com.melnevo.index.usage.MethodUsageCountIndex;
import com.melnevo.index.user.UserRecentlyCommittedBranchesSynchronizer;
import com.melnevo.index.user.UserRecentlyInteractedBranchesIndex;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.LanguageGroups;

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

/**
 * Holds the option values as instance fields, so the helpers that read them are instance methods.
 * Helpers that only register fixed indexes and triggers are static.
 */
public class CoreConfiguration extends AnalysisConfigurationBase {

    /**
     * Kept as a constant because it is the option name in the annotation below, and the exposed
     * name is what identifies the option.
     */
    private static final String USAGE_ANALYSIS_ENABLED_OPTION_NAME = "Enable Method Usage Tracking";
    /**
     * Used both as the option's exposed name and inside the error messages of validateOptions, so
     * users see the same label in both places.
     */
    private static final String TEST_IDENTIFICATION_PATTERNS_OPTION_NAME = "Test identification patterns";

    /**
     * When false, configureCodeSearch still creates both search indexes but creates no trigger
     * that fills or inverts them.
     */
    @ConfigExposed(
            name = "Enable search",
            description = "Enables search in source code, commits and issues.",
            visibility = ConfigExposed.EConfigVisibility.EXPERT
    )
    private boolean searchEnabled = true;

    /**
     * Forwarded to CodeSearchSynchronizer as the "index-all-tokens" parameter. It only has an
     * effect when searchEnabled is true, because otherwise that trigger is never created.
     */
    @ConfigExposed(
            name = "Include all tokens in search",
            description = "Includes all source code tokens in the search. Otherwise, search will be limited to comments, string literals, and method names.",
            visibility = ConfigExposed.EConfigVisibility.EXPERT
    )
    private boolean searchAllTokens = false;

    /**
     * Only consulted inside configureSimulinkSupport after the SIMULINK language check passes. It
     * is only offered as an option for projects whose languages include SIMULINK.
     */
    @ConfigExposed(
            name = "Enable Simulink tracing",
            description = "Enables support for tracing from generated code to simulink models.",
            visibility = ConfigExposed.EConfigVisibility.EXPERT
    )
    private boolean simulinkTracingEnabled = false;

    /**
     * Controls whether configureReportSupport creates the UsageDataReportIntegrator trigger.
     * registerQualityIndicators only offers it when ABAP is among the languages, but
     * configureReportSupport reads it regardless of language.
     */
    @ConfigExposed(
            name = USAGE_ANALYSIS_ENABLED_OPTION_NAME,
            description = "Enables usage tracking for methods (ABAP only).",
            visibility = ConfigExposed.EConfigVisibility.EXPERT
    )
    private boolean methodUsageAnalysisEnabled = false;

    @ConfigExposed(
            name = TEST_IDENTIFICATION_PATTERNS_OPTION_NAME,
            visibility = ConfigExposed.EConfigVisibility.EXPERT,
            description = "This enables to analyze tests implemented in a custom test framework, where the test "
                    + "entities can be detected via regular expressions in the code. A list of mappings from test "
                    + "properties to regular expressions should be provided. There must be at least one mapping for "
                    + "the test's name i.e. `Name -> @test: ID-(.*)`. The regular expressions are matched against "
                    + "the raw content of the file. The nearest function to the matched name is picked as the "
                    + "corresponding code entity. The left side of the mappings specifies the name of a test's "
                    + "property. The first capture group in the regular expression should match the value of the "
                    + "corresponding field.\n"
                    + "Make sure to escape reserved characters like '(', ')' or '.' as well as commas properly with "
                    + "the escape character '\\\\'. \n"
                    + "Lines starting with '##' are ignored.",
            multilineText = true
    )
    private final PairList<String, String> testIdentifierPattern = new PairList<>();

    /**
     * Public so tests can reach it. It serves both as the exposed option name and as the key
     * hasDisabledImplausibleLinesCheck looks up in the stored "Test Coverage" group, so the two
     * stay in sync only while both use this constant.
     */
    @VisibleForTesting
    public static final String DISABLE_PLAUSIBILITY_CHECK_FOR_PATH_MAPPING = "Disable covered lines plausibility check";
    /**
     * User-facing help text for the plausibility option, kept separate only to keep the annotation
     * short.
     */
    private static final String DISABLE_PLAUSIBILITY_CHECK_FOR_PATH_MAPPING_DESCRIPTION = "Melnevo uses a heuristic to "
            + "decide to which file within Melnevo a path within a coverage report is mapped to. The heuristic "
            + "also considers the number of lines "
            + "a file has compared to the lines hat are claimed to be covered in the coverage report. In some "
            + "cases it is known that the line numbers reported by the coverage reporting tool are way larger "
            + "than the actual lines within the files. Setting this option to true disables this heuristic within "
            + "the path mapping.";

    /**
     * Forwarded to AnalysisReportIntegrator as "disable-plausibility-check". It is offered in the
     * "Test Coverage" group whenever the project has any language, and is read back from stored
     * configuration by hasDisabledImplausibleLinesCheck.
     */
    @ConfigExposed(
            name = DISABLE_PLAUSIBILITY_CHECK_FOR_PATH_MAPPING,
            description = DISABLE_PLAUSIBILITY_CHECK_FOR_PATH_MAPPING_DESCRIPTION,
            visibility = ConfigExposed.EConfigVisibility.EXPERT
    )
    private boolean disablePlausibilityCheckForPathMapping = false;

    /**
     * Field initializers run right after super() returns and before autoExpose, so the default
     * values declared above are already set when autoExpose runs.
     */
    public CoreConfiguration() {
        super();
        autoExpose();
    }

    /**
     * Configures all indexes and triggers that realize the core functionality in the given
     * {@link ProjectCreationProxy}.
     */
    public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        // Runs before any registration, so an invalid test pattern aborts configuration before the
        // proxy has received a single index or trigger.
        validateOptions();
        // The helpers below run in this fixed order. Each one talks only to the proxy and to this
        // object's option fields.
        configureTestExecutionSupport(proxy);
        configureDependencySupport(proxy);
        configureFindingSupport(proxy);
        configureCodeChangeSupport(proxy);
        configureCodeSearch(proxy);
        configureParseErrorLog(proxy);
        configureExternalAnalysisSupport(proxy);
        configureFindingBlacklistingSupport(proxy);
        // The general indexes are created after the feature-specific helpers above and before the
        // Simulink, notification and report setup.
        configureCoreIndexes(proxy);
        configureSimulinkSupport(proxy);
        configureNotifications(proxy);
        configureReportSupport(proxy);
        configureServiceSupportIndices(proxy);
        configureAuditSupport(proxy);
        configureSpecItemSupport(proxy);
        configureTestMinimizationSupport(proxy);
        configureUserRecentActivitySupport(proxy);
        configureMetadataSupport(proxy);
    }

    /**
     * Checks each configured test pattern: its regex must compile and must declare at least one
     * capturing group. An empty pattern list passes without checks.
     */
    private void validateOptions() throws ProjectConfigurationException {
        for (Pair<String, String> pattern : testIdentifierPattern) {
            try {
                // A syntax error thrown here is caught below and rewrapped, with the property name
                // from the pair's first element and the original exception as cause.
                Pattern compiledPattern = Pattern.compile(pattern.getSecond());
                // groupCount depends only on the compiled pattern, not on the input. The empty
                // string just provides a Matcher to ask.
                Matcher matcher = compiledPattern.matcher("");
                // Example: "@test: ID-(.*)" has one group and passes, while "@test: ID-.*" has
                // none and fails. A non-capturing "(?:...)" group does not count.
                if (matcher.groupCount() < 1) {
                    // This exception is not caught by the catch below, which only handles
                    // PatternSyntaxException, so it leaves the method unchanged.
                    throw new ProjectConfigurationException(
                            "The " + TEST_IDENTIFICATION_PATTERNS_OPTION_NAME + " contain an invalid pattern for "
                                    + pattern.getFirst()
                                    + "! It needs to contain one capture group!"
                    );
                }
            } catch (PatternSyntaxException e) {
                throw new ProjectConfigurationException(
                        "The " + TEST_IDENTIFICATION_PATTERNS_OPTION_NAME + " contain an invalid regex pattern for "
                                + pattern.getFirst() + "!", e
                );
            }
        }
    }

    /**
     * Builds the test execution data flow. It creates the class-based indexes and the typed
     * indexes under explicit names, then adds a container synchronizer, a metric directory
     * synchronizer and a delta synchronizer, and finally fills the test execution metric schema.
     */
    private static void configureTestExecutionSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        proxy.createProjectIndex(TestExecutionIndex.class);
        proxy.createProjectIndex(TestExecutionDeltaIndex.class);
        proxy.createProjectIndex(TestHistoryIndex.class);
        proxy.createProjectIndex(TestImplementationPathToExecutionPathIndex.class);
        proxy.createProjectIndex(SpecItemTestReferenceIndex.class);

        // These two names are the targets of the renameIndex calls on the container synchronizer
        // below. Changing one side without the other leaves the trigger pointing at a name no
        // index has.
        proxy.createProjectIndex(TestExecutionIndexes.TEST_EXECUTION_CONTENT_INDEX_TYPE, "test-executions-content");
        proxy.createProjectIndex(TestExecutionIndexes.TEST_EXECUTION_DIRECTORY_INDEX_TYPE, "test-execution-dir");

        // The metrics, metric directory and metric trend names here must match the targets renamed
        // on testExecutionDirSynchronizer.
        proxy.createProjectIndex(TestExecutionIndexes.TEST_EXECUTION_METRICS_INDEX_TYPE, "test-execution-metrics");
        // The schema index name comes from a shared constant, and the same constant is used in the
        // renameIndex call below, so both refer to one index.
        proxy.createProjectIndex(
                TestExecutionIndexes.TEST_EXECUTION_METRIC_SCHEMA_INDEX_TYPE,
                TestExecutionIndexes.TEST_EXECUTION_METRIC_SCHEMA_INDEX_NAME
        );
        proxy.createProjectIndex(
                TestExecutionIndexes.TEST_EXECUTION_METRICS_DIRECTORY_INDEX_TYPE,
                "test-execution-metrics-dir"
        );
        proxy.createProjectIndex(
                TestExecutionIndexes.TEST_EXECUTION_METRICS_TREND_INDEX_TYPE,
                "test-execution-metric-trend"
        );
        // setCost returns the builder, so the variable holds the same builder, now marked cheap,
        // and the renames below apply to it.
        TriggerBuilder containerIndexSynchronizerTrigger = new TriggerBuilder(
                ContainerIndexSynchronizer.class,
                ETriggerConcurrency.OUTPUT_ISOLATED
        )
                .setCost(ETriggerCost.CHEAP);
        // Maps the trigger's generic "content" and "dir" index names onto the test execution
        // indexes created above.
        containerIndexSynchronizerTrigger.renameIndex("content", "test-executions-content");
        containerIndexSynchronizerTrigger.renameIndex("dir", "test-execution-dir");

        // Both synchronizers in this method are registered with the same extra "test-execution"
        // argument.
        proxy.createTrigger(containerIndexSynchronizerTrigger, "test-execution");

        // Reuses the generic metric directory synchronizer for test executions by renaming all
        // four of its metric indexes to the test execution ones.
        TriggerBuilder testExecutionDirSynchronizer = new TriggerBuilder(
                MetricDirectoryIndexSynchronizer.class,
                ETriggerConcurrency.OUTPUT_ISOLATED
        );
        testExecutionDirSynchronizer.renameIndex("metrics", "test-execution-metrics");
        testExecutionDirSynchronizer.renameIndex("metrics-dir", "test-execution-metrics-dir");
        testExecutionDirSynchronizer.renameIndex("metric-trend", "test-execution-metric-trend");
        testExecutionDirSynchronizer.renameIndex(
                "metric-schema",
                TestExecutionIndexes.TEST_EXECUTION_METRIC_SCHEMA_INDEX_NAME
        );
        // Sets "use-hidden-metrics-index" to false for this instance of the synchronizer.
        testExecutionDirSynchronizer.setTriggerParameter("use-hidden-metrics-index", false);
        testExecutionDirSynchronizer.setCost(ETriggerCost.CHEAP);
        proxy.createTrigger(testExecutionDirSynchronizer, "test-execution");

        proxy.createTrigger(new TriggerBuilder(
                TestExecutionDeltaIndexSynchronizer.class,
                ETriggerConcurrency.OUTPUT_ISOLATED
        ));

        // Runs after the indexes exist and fills the schema the proxy exposes for test execution
        // metrics.
        configureTestExecutionMetrics(proxy.getTestExecutionMetricsSchema());
    }

    /**
     * Declares the test execution metrics. Each one reads an index source whose key equals its id,
     * and each uses SUM aggregation, so aggregated values add up: failed counts of 1 and 0
     * aggregate to 1.
     */
    private static void configureTestExecutionMetrics(MetricSchemaProxy schema) throws ProjectConfigurationException {
        // Besides summing, "count" is marked as a size metric where low values are bad.
        schema.addMetric(
                "count", schema.createMetricIndexSource("count"),
                "Count",
                "The number of test cases", EMetricValueType.NUMERIC,
                MetricDirectorySchemaEntry.EAggregation.SUM,
                EMetricProperty.SIZE_METRIC, EMetricProperty.LOW_IS_BAD
        );
        schema.addMetric(
                "failed", schema.createMetricIndexSource("failed"), "Failed",
                "The number of failed tests", EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM
        );
        schema.addMetric(
                "skipped", schema.createMetricIndexSource("skipped"),
                "Skipped/Ignored",
                "The number of skipped tests", EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM
        );
        schema.addMetric(
                "successful", schema.createMetricIndexSource("successful"),
                "Successful",
                "The number of successful tests", EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM
        );
        schema.addMetric(
                "inconclusive", schema.createMetricIndexSource("inconclusive"),
                "Inconclusive",
                "The number of inconclusive tests", EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM
        );
        // The assessment-typed result is also summed. Its EMPTY_ASSESSMENT_IS_NEUTRAL property is
        // set so an empty assessment counts as neutral.
        schema.addMetric(
                "result", schema.createMetricIndexSource("result"),
                "Result",
                "The result of this test execution", EMetricValueType.ASSESSMENT,
                MetricDirectorySchemaEntry.EAggregation.SUM, EMetricProperty.EMPTY_ASSESSMENT_IS_NEUTRAL
        );
        // Duration is numeric and summed, and marked as a size metric.
        schema.addMetric(
                "duration", schema.createMetricIndexSource("duration"),
                "Duration",
                "The duration of this test execution", EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM,
                EMetricProperty.SIZE_METRIC
        );
    }

    /**
     * Registers only indexes for test minimization. This method creates no trigger.
     */
    private static void configureTestMinimizationSupport(ProjectCreationProxy proxy)
            throws ProjectConfigurationException {
        proxy.createProjectIndex(TestMinimizationJobsIndex.class);
        proxy.createProjectIndex(TestMinimizationJobOptionsIndex.class);
        proxy.createProjectIndex(PrioritizedTestListIndex.class);
    }

    private static void configureAuditSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        proxy.createProjectIndex(ExternalXCloneIndex.class);
    }

    /**
     * Creates the same NotificationTrigger after revision analysis in exactly two states, live and
     * catch-up live. Other analysis states get no notification trigger from here.
     */
    private static void configureNotifications(ProjectCreationProxy proxy) {
        proxy.addPostRevisionAnalysisTrigger(EAnalysisState.LIVE_ANALYSIS, NotificationTrigger.class);
        proxy.addPostRevisionAnalysisTrigger(EAnalysisState.CATCHUP_LIVE_ANALYSIS, NotificationTrigger.class);
    }

    private static void configureDependencySupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        proxy.createProjectIndex(TypeIndex.class);
        proxy.createProjectIndex(TypeDeltaIndex.class);
    }

    /**
     * Registers indexes used throughout the product. Apart from the stored-query loop, each index
     * is created once by class.
     */
    private static void configureCoreIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        proxy.createProjectIndex(LineCoverageIndex.class);
        proxy.createProjectIndex(ProbeCoverageIndex.class);

        proxy.createProjectIndex(IssueIndex.class);
        proxy.createProjectIndex(IssueHistoryIndex.class);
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

        // Creates one StoredQueryIndex per enum constant under that constant's own index name, so
        // adding a constant to EStoredQueryType adds an index here with no other change.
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

        // Runs after the spec item indexes are registered.
        createTestExtractionTrigger(proxy);
    }

    private static void configureServiceSupportIndices(ProjectCreationProxy proxy)
            throws ProjectConfigurationException {
        proxy.createProjectIndex(MergeBaseCacheIndex.class);
    }

    private static void configureParseErrorLog(ProjectCreationProxy proxy)
            throws ProjectConfigurationException {
        proxy.createProjectIndex(ParseLogIndex.class);
    }

    /**
     * The search indexes are always created so they exist even when search is switched off. Only
     * the triggers depend on searchEnabled.
     */
    private void configureCodeSearch(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        proxy.createProjectIndex(CodeSearchIndex.class);
        proxy.createProjectIndex(InvertedCodeSearchIndex.class);
        if (searchEnabled) {
            // The synchronizer runs in parallel and gets searchAllTokens as "index-all-tokens".
            // The inverter runs output-isolated and is marked expensive.
            proxy.createTrigger(
                    new TriggerBuilder(CodeSearchSynchronizer.class, ETriggerConcurrency.PARALLEL).setTriggerParameter(
                            "index-all-tokens",
                            searchAllTokens
                    ));
            proxy.createTrigger(
                    new TriggerBuilder(CodeSearchIndexInverter.class, ETriggerConcurrency.OUTPUT_ISOLATED).setCost(
                            ETriggerCost.EXPENSIVE));
        }
    }

    /**
     * When reached through configureProject, the pattern list has already passed validateOptions.
     * Every regex handed over here therefore compiles and has a capture group.
     */
    private void createTestExtractionTrigger(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        TriggerBuilder trigger = new TriggerBuilder(
                TestCaseExtractionSynchronizer.class,
                ETriggerConcurrency.OUTPUT_ISOLATED
        );
        // Wraps the whole pattern list as a single trigger parameter named
        // "custom-framework-test-detection-patterns".
        trigger.setTriggerParameter("custom-framework-test-detection-patterns",
                ITriggerParameter.of(testIdentifierPattern));
        proxy.createTrigger(trigger);
    }

    /**
     * Registers the finding tracking indexes, then one output-isolated FindingsTracker trigger
     * marked expensive.
     */
    private static void configureFindingSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        proxy.createProjectIndex(TrackedFindingsIndex.class);
        proxy.createProjectIndex(TrackedFindingsByIdIndex.class);
        proxy.createProjectIndex(FindingChurnListIndex.class);
        proxy.createProjectIndex(FindingChurnCountIndex.class);
        proxy.createProjectIndex(FindingIdentificationIndex.class);
        proxy.createProjectIndex(SonarLintFindingCacheProjectIndex.class);

        proxy.createTrigger(
                new TriggerBuilder(FindingsTracker.class, ETriggerConcurrency.OUTPUT_ISOLATED).setCost(
                        ETriggerCost.EXPENSIVE));
    }

    /**
     * Registers the code change and method info indexes together with one expensive,
     * output-isolated synchronizer.
     */
    private static void configureCodeChangeSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        proxy.createProjectIndex(CodeChangeIndex.class);
        proxy.createProjectIndex(MethodInfoIndex.class);

        proxy.createTrigger(
                new TriggerBuilder(CodeChangeIndexSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED)
                        .setCost(ETriggerCost.EXPENSIVE)
        );
    }

    /**
     * Registers the indexes for external analysis uploads, then the triggers that retrieve,
     * persist and apply external results.
     */
    private static void configureExternalAnalysisSupport(ProjectCreationProxy proxy)
            throws ProjectConfigurationException {
        proxy.createProjectIndex(ExternalAnalysisImportSessionIndex.class);
        proxy.createProjectIndex(ExternalAnalysisResultIndex.class);
        proxy.createProjectIndex(ExternalAnalysisPartitionIndex.class);
        proxy.createProjectIndex(ExternalAnalysisDeletionIndex.class);
        proxy.createProjectIndex(ExternalAnalysisStatusIndex.class);
        proxy.createProjectIndex(ExternalAnalysisReportArchiveIndex.class);

        proxy.createProjectIndex(ExternalResultsPartitionLastUpdateIndex.class);
        proxy.createProjectIndex(ExternalMetricsLastUpdateIndex.class);
        // This CommitTreeIndex gets its own name because configureFindingBlacklistingSupport
        // creates a second CommitTreeIndex under "finding-blacklist-commit-tree". The distinct
        // names keep the two apart.
        proxy.createProjectIndex(CommitTreeIndex.class, "external-analysis-commit-tree");

        proxy.createProjectIndex(SimulinkPlcCoderTraceIndex.class);

        // The builder comes from a shared helper for periodic triggers. The same builder is
        // registered both as a normal trigger and as a post-build-completeness trigger.
        TriggerBuilder externalAnalysisResultsChangeRetrieverTriggerBuilder = ExternalUploadChangeRetrieverBase.configurePeriodicTrigger(
                ExternalAnalysisResultsChangeRetriever.class
        );
        proxy.createTrigger(externalAnalysisResultsChangeRetrieverTriggerBuilder);
        proxy.addPostBuildCompletenessAnalysisTrigger(externalAnalysisResultsChangeRetrieverTriggerBuilder);

        proxy.createProjectIndex(ExternalDependencyIndex.class);

        // Persister and updater both run in parallel, as does the repository log file synchronizer
        // below.
        proxy.createTrigger(new TriggerBuilder(ExternalAnalysisResultsPersister.class, ETriggerConcurrency.PARALLEL));
        proxy.createTrigger(new TriggerBuilder(ExternalAnalysisResultsUpdater.class, ETriggerConcurrency.PARALLEL));
        proxy.createTrigger(
                new TriggerBuilder(RepositoryLogFileIndexSynchronizer.class, ETriggerConcurrency.PARALLEL));
    }

    /**
     * Mirrors the external analysis setup for finding blacklists: indexes plus a separately named
     * commit tree, a periodic retriever registered twice, and persister, merger and metric
     * synchronizer triggers.
     */
    private static void configureFindingBlacklistingSupport(ProjectCreationProxy proxy)
            throws ProjectConfigurationException {

        proxy.createProjectIndex(FindingBlacklistIndex.class);
        proxy.createProjectIndex(FindingBlacklistStagingIndex.class);
        proxy.createProjectIndex(CommitTreeIndex.class, "finding-blacklist-commit-tree");
        proxy.createProjectIndex(BranchAgnosticFindingBlacklistIndex.class);

        TriggerBuilder findingsBlacklistChangeRetrieverTriggerBuilder = ExternalUploadChangeRetrieverBase.configurePeriodicTrigger(
                FindingBlacklistChangeRetriever.class
        );
        proxy.createTrigger(findingsBlacklistChangeRetrieverTriggerBuilder);
        // Same builder as the line above, also added as a post-build-completeness trigger.
        proxy.addPostBuildCompletenessAnalysisTrigger(findingsBlacklistChangeRetrieverTriggerBuilder);

        proxy.createTrigger(new TriggerBuilder(FindingBlacklistChangePersister.class, ETriggerConcurrency.PARALLEL));
        proxy.createTrigger(new TriggerBuilder(FindingsBlacklistMerger.class, ETriggerConcurrency.PARALLEL));
        // Output-isolated, unlike the parallel persister and merger above.
        proxy.createTrigger(
                new TriggerBuilder(BlacklistAwareMetricSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
    }

    /**
     * The four indexes at the top are created for every project. Everything after the language
     * check is only set up when SIMULINK is among the configured languages.
     */
    private void configureSimulinkSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        proxy.createProjectIndex(SimulinkModelInfoIndex.class);
        proxy.createProjectIndex(SimulinkDataDictionaryIndex.class);
        proxy.createProjectIndex(SimulinkFileReferenceIndex.class);
        proxy.createProjectIndex(DerivedTestCoverageIndex.class);

        Set<ELanguage> allConfiguredLanguages = proxy.getAllConfiguredLanguages();
        // Returns early for non-Simulink projects, which skips the file synchronizer, the tracing
        // setup, the later indexes and the data type extraction step.
        if (!allConfiguredLanguages.contains(ELanguage.SIMULINK)) {
            return;
        }
        proxy.createTrigger(new TriggerBuilder(SimulinkFileSynchronizer.class, ETriggerConcurrency.PARALLEL));
        // Tracing needs both the SIMULINK language and the simulinkTracingEnabled option. Only
        // then are the abbreviation index, three tracing synchronizers and the model coverage
        // metrics added.
        if (simulinkTracingEnabled) {
            proxy.createProjectIndex(TracelinkAbbreviationIndex.class);
            proxy.createTrigger(new TriggerBuilder(
                    TracelinkAbbreviationIndexSynchronizer.class,
                    ETriggerConcurrency.OUTPUT_ISOLATED
            ));
            proxy.createTrigger(new TriggerBuilder(
                    SimulinkGeneratedCodeFindingsSynchronizer.class,
                    ETriggerConcurrency.OUTPUT_ISOLATED
            ));
            proxy.createTrigger(new TriggerBuilder(
                    SimulinkGeneratedCodeCoverageSynchronizer.class,
                    ETriggerConcurrency.OUTPUT_ISOLATED
            ));
            // The model coverage metrics go into the code metric schema, not the test execution
            // schema.
            addModelCoverageMetrics(proxy.getCodeMetricSchema());
        }
        proxy.createProjectIndex(SimulinkOutputDataTypeIndex.class);
        proxy.createProjectIndex(SimulinkDimensionalityIndex.class);
        proxy.createProjectIndex(SimulinkSignalLabelIndex.class);
        // Uses the builder constructor that takes only the class, so no concurrency is chosen
        // explicitly here.
        proxy.createTrigger(new TriggerBuilder(SimulinkOutputDataTypeExtractionStep.class));

    }

    /**
     * Adds two hidden numeric metrics and one visible ratio computed from them. The hidden ones
     * carry the description "internal" and are summed.
     */
    private static void addModelCoverageMetrics(MetricSchemaProxy schema) throws ProjectConfigurationException {
        schema.addMetric(
                "model-coverable-lines",
                new IndexMetricSource("model-coverable-lines"), "Model Coverable Lines",
                "internal",
                EMetricValueType.NUMERIC, MetricDirectorySchemaEntry.EAggregation.SUM, EMetricProperty.HIDDEN
        );
        schema.addMetric(
                "model-covered-lines",
                new IndexMetricSource("model-covered-lines"), "Model Covered Lines",
                "internal",
                EMetricValueType.NUMERIC,
                MetricDirectorySchemaEntry.EAggregation.SUM, EMetricProperty.HIDDEN
        );
        // The ratio divides covered by coverable lines, e.g. 30 covered of 40 coverable gives
        // 0.75. It is a ratio metric where low values are bad, with aggregation NONE.
        schema.addMetric(
                "model-line-coverage",
                schema.createDivisionMetricSource(
                        "model-covered-lines",
                        "model-coverable-lines",
                        0.0,
                        Collections.emptySet()
                ),
                "Model Line Coverage",
                "The line coverage of the model determined from test coverage of generated code.",
                EMetricValueType.NUMERIC,
                MetricDirectorySchemaEntry.EAggregation.NONE,
                EMetricProperty.RATIO_METRIC,
                EMetricProperty.LOW_IS_BAD
        );
    }

    /**
     * Registers report indexes and the triggers that integrate uploaded reports. Two of those
     * triggers depend on option fields, which makes this an instance method.
     */
    private void configureReportSupport(ProjectCreationProxy proxy) throws ProjectConfigurationException {
        proxy.createProjectIndex(ParsedReportIndex.class);
        proxy.createProjectIndex(ReportResultByCodePathIndex.class);
        proxy.createProjectIndex(ArtifactStoreContentUpdaterBase.ReportCommitDeltaIndex.class);

        // The usage data integrator exists only when method usage analysis is switched on. That
        // option is only offered for ABAP projects.
        if (methodUsageAnalysisEnabled) {
            proxy.createTrigger(new TriggerBuilder(UsageDataReportIntegrator.class, ETriggerConcurrency.PARALLEL));
        }
        proxy.createTrigger(new TriggerBuilder(CompileCommandIntegrator.class, ETriggerConcurrency.PARALLEL));
        // The persister uses the single-argument builder, so no concurrency is chosen here, unlike
        // the parallel integrators around it.
        proxy.createTrigger(new TriggerBuilder(AnalysisReportPersister.class));
        // Passes disablePlausibilityCheckForPathMapping as "disable-plausibility-check" and marks
        // the integrator expensive. setTriggerParameter and setCost chain on the same builder.
        TriggerBuilder analysisReportIntegratorTriggerBuilder = new TriggerBuilder(
                AnalysisReportIntegrator.class, ETriggerConcurrency.PARALLEL
        )
                .setTriggerParameter("disable-plausibility-check",
                        disablePlausibilityCheckForPathMapping
                ).setCost(ETriggerCost.EXPENSIVE);
        proxy.createTrigger(analysisReportIntegratorTriggerBuilder);
    }

    /**
     * Registers the recently interacted branches index plus a parallel synchronizer for recently
     * committed branches.
     */
    private static void configureUserRecentActivitySupport(ProjectCreationProxy proxy)
            throws ProjectConfigurationException {
        proxy.createProjectIndex(UserRecentlyInteractedBranchesIndex.class);
        proxy.createTrigger(
                new TriggerBuilder(UserRecentlyCommittedBranchesSynchronizer.class,
                        ETriggerConcurrency.PARALLEL));
    }

    private static void configureMetadataSupport(ProjectCreationProxy proxy)
            throws ProjectConfigurationException {
        // Creates the ABAP metadata synchronizer when at least one configured language is in
        // LanguageGroups.SAP_LANGUAGES. An empty language set makes anyMatch false, so no trigger
        // is created.
        if (proxy.getAllConfiguredLanguages().stream().anyMatch(LanguageGroups.SAP_LANGUAGES::contains)) {
            proxy.createTrigger(new TriggerBuilder(AbapFileMetadataSynchronizer.class, ETriggerConcurrency.PARALLEL));
        }
    }

    /**
     * Always returns true for this configuration.
     */
    public boolean isCoreConfiguration() {
        return true;
    }

    /**
     * Requires a class with the same simple name from another package. The fully qualified name
     * keeps it distinct from this class.
     */
    @Override
    public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
        return List.of(com.melnevo.core.runtime.impl.analysis.CoreConfiguration.class);
    }

    /**
     * Registers the configuration options of this configuration in the given {@link ConfigurationTemplate}.
     *
     * @param template  - {@linkplain ConfigurationTemplate} which to add to.
     * @param languages - Set of languages, for which this project is configured. Some options are only
     *                  registered if certain languages are present.
     * @param tools     - Set of tools, for which this project is enabled.
     */
    public void registerQualityIndicators(
            ConfigurationTemplate template, Set<ELanguage> languages,
            Set<EAnalysisTool> tools
    ) throws ProjectConfigurationException {
        // Registers this configuration first, then the options. The three global options for
        // search and test patterns are registered for every project.
        template.registerConfiguration(this);
        // getOptionForField takes field names as strings, so renaming any option field means
        // updating the matching string here.
        template.registerGlobalOption(getOptionForField("searchEnabled"));
        template.registerGlobalOption(getOptionForField("searchAllTokens"));
        template.registerGlobalOption(getOptionForField("testIdentifierPattern"));
        // With at least one language, the plausibility option is placed in the "Test Coverage"
        // item under "Testing". hasDisabledImplausibleLinesCheck later looks up that same "Test
        // Coverage" group name.
        if (!languages.isEmpty()) {
            template.registerConfigurationItems(
                    "Test Coverage",
                    "Testing",
                    List.of(getOptionForField("disablePlausibilityCheckForPathMapping"))
            );
        }
        // The Simulink tracing option appears only for Simulink projects, and the method usage
        // option only for ABAP projects, even though both fields always exist.
        if (languages.contains(ELanguage.SIMULINK)) {
            template.registerGlobalOption(getOptionForField("simulinkTracingEnabled"));
        }
        if (languages.contains(ELanguage.ABAP)) {
            template.registerGlobalOption(getOptionForField("methodUsageAnalysisEnabled"));
        }
    }

    /**
     * Reads whether the plausibility check was disabled, using the stored project configuration
     * rather than this object's field. A missing configuration or a missing "Test Coverage" group
     * yields false.
     */
    public static boolean hasDisabledImplausibleLinesCheck(ProjectStorageSystem projectStorageSystem)
            throws StorageException {
        ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(
                projectStorageSystem, false);
        if (projectConfiguration == null) {
            return false;
        }
        AnalysisProfile embeddedProfile = projectConfiguration.getEmbeddedDefaultProfile();
        // A configuration without an embedded default profile fails this assertion instead of
        // returning false.
        CCSMAssert.isNotNull(embeddedProfile, "Embedded profile must not be null");

        AnalysisGroup testCoverageGroup = embeddedProfile.getGroup("Test Coverage");
        if (testCoverageGroup == null) {
            return false;
        }
        // The lookup key is the exposed option name, not the field name.
        String optionValue = testCoverageGroup.getOptionValue(DISABLE_PLAUSIBILITY_CHECK_FOR_PATH_MAPPING);
        // Boolean.parseBoolean gives true only for "true" in any letter case. "TRUE" yields true,
        // while "yes", an empty string or null all yield false.
        return Boolean.parseBoolean(optionValue);
    }
}
