/*
 * Evaluates the metric threshold badges of a merge request by reading metric values at the newest
 * commit of the source branch and comparing them against the base commit through one shared
 * evaluation context. Threshold configurations come from a global index that is opened on first
 * use, and each configuration found is cached by name for the lifetime of the evaluator. A single
 * metric can be checked on its own, or a list of badge entries can be grouped by configuration
 * name and threshold group and evaluated per group. Failures from storage or configuration lookups
 * come back as error results instead of propagating to the caller.
 */
package com.melnevo.index.merge_request;

import com.melnevo.core.analysis.configuration.index.MetricThresholdConfigurationIndex;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdIdentifier;
import com.melnevo.core.analysis.configuration.model.option.metric_badges.MetricBadgesConfigurationEntry;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.index.merge_request.metrics.IMergeRequestMetricGroupEvaluationResult;
import com.melnevo.index.merge_request.metrics.IMergeRequestSingleMetricAssessmentEvaluationResult;
import com.melnevo.index.merge_request.metrics.MergeRequestEvaluatedMetricGroup;
import com.melnevo.index.merge_request.metrics.MergeRequestMetricGroupEvaluationError;
import com.melnevo.index.metrics.assessment.ETrend;
import com.melnevo.index.metrics.assessment.MetricAssessment;
import com.melnevo.index.metrics.assessment.context.IMetricEvaluationContext;
import com.melnevo.index.metrics.assessment.context.MetricDataRetrieverFactory;
import com.melnevo.index.metrics.assessment.context.NonCodeMetricEvaluationContext;
import com.melnevo.index.metrics.threshold.MetricThresholdEvaluator;
import com.melnevo.index.metrics.threshold.MetricThresholdSelectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Evaluates the metric thresholds that should be checked for the mergeRequest.
 */
public class MergeRequestMetricEvaluator {

    /**
     * Memoized, so the global index is opened at most once and only when the first configuration
     * lookup calls get().
     */
    private final SupplierWithException<MetricThresholdConfigurationIndex, StorageException> metricThresholdConfigurationIndex;
    private final IMetricEvaluationContext evaluationContext;
    private final MetricSchemaRetrieverFactory metricSchemaRetrieverFactory;
    private final MetricDataRetrieverFactory metricDataRetrieverFactory;

    /**
     * Keyed by threshold configuration name; only non-null configurations are stored, so a name
     * the index cannot resolve is queried again on every later lookup.
     */
    private final Map<String, MetricThresholdConfiguration> thresholdConfigurationCache = new HashMap<>();

    public MergeRequestMetricEvaluator(
            GlobalStorageSystem globalStorage,
            ProjectStorageSystem projectStorage,
            String sourceBranchName,
            CommitDescriptor baseCommit
    ) throws StorageException {
        // The source side is whatever commit is latest on the branch, while the base side is the
        // exact commit passed in.
        this(globalStorage, projectStorage, CommitDescriptor.latestOnBranch(sourceBranchName), baseCommit);
    }

    private MergeRequestMetricEvaluator(
            GlobalStorageSystem globalStorage,
            ProjectStorageSystem projectStorage,
            CommitDescriptor sourceCommit,
            CommitDescriptor baseCommit
    ) throws StorageException {
        metricThresholdConfigurationIndex = SupplierWithException.memoize(
                () -> globalStorage.openGlobalIndex(MetricThresholdConfigurationIndex.class)
        );
        // The same schema retriever factory is handed to the data retriever factory here and later
        // to each MetricAssessmentComputation, so all of them share one instance.
        this.metricSchemaRetrieverFactory = new MetricSchemaRetrieverFactory(projectStorage);
        this.metricDataRetrieverFactory = new MetricDataRetrieverFactory(
                projectStorage, globalStorage, null, metricSchemaRetrieverFactory
        );
        this.evaluationContext = new NonCodeMetricEvaluationContext("", metricDataRetrieverFactory);
        // Current-side reads go to the source commit and baseline reads to the base commit; both
        // are set here so that every evaluate call finds the context ready.
        evaluationContext.setCurrentHistoryAccessOption(HistoryAccessOption.readCommit(sourceCommit));
        evaluationContext.setBaselineHistoryAccessOption(HistoryAccessOption.readCommit(baseCommit));
    }

    /**
     * Public single-metric entry point that never throws: a missing configuration or a storage
     * failure is turned into an error result for the given badge entry.
     */
    public IMergeRequestSingleMetricAssessmentEvaluationResult evaluateMetricThreshold(MetricBadgesConfigurationEntry metricDescription) {

        try {
            Optional<MetricThresholdConfiguration> thresholdConfiguration =
                    getMetricThresholdConfiguration(metricDescription.thresholdConfigurationName());

            if (thresholdConfiguration.isEmpty()) {
                return IMergeRequestSingleMetricAssessmentEvaluationResult.fromError(
                        metricDescription,
                        new MetricThresholdConfigurationException("Failed to load threshold configuration '%s'."
                                .formatted(metricDescription.thresholdConfigurationName()))
                );
            }

            return evaluateMetricThreshold(thresholdConfiguration.get(), metricDescription);
        } catch (StorageException e) {
            return IMergeRequestSingleMetricAssessmentEvaluationResult.fromError(
                    metricDescription, new MetricThresholdConfigurationException(e.getMessage(), e)
            );
        }
    }

    /**
     * Builds a fresh MetricThresholdEvaluator for each metric and converts both checked exceptions
     * from the assessment into error results tied to the entry.
     */
    private IMergeRequestSingleMetricAssessmentEvaluationResult evaluateMetricThreshold(
            MetricThresholdConfiguration thresholdConfiguration,
            MetricBadgesConfigurationEntry metricDescription
    ) {

        try {
            return IMergeRequestSingleMetricAssessmentEvaluationResult.fromSuccess(getMetricAssessmentFromThresholdConfiguration(
                    thresholdConfiguration,
                    metricDescription.metricName(),
                    createThresholdConfigurationInterval(thresholdConfiguration),
                    metricDescription.metricThresholdGroupName(),
                    evaluationContext
            ));
        } catch (StorageException e) {
            return IMergeRequestSingleMetricAssessmentEvaluationResult.fromError(
                    metricDescription, new MetricThresholdConfigurationException(e.getMessage(), e)
            );
        } catch (MetricThresholdConfigurationException e) {
            // Configuration problems such as an unknown metric name keep their original exception
            // and message.
            return IMergeRequestSingleMetricAssessmentEvaluationResult.fromError(metricDescription, e);
        }
    }

    /**
     * Evaluates the given metrics, grouped by their threshold configuration name and metric threshold group name.
     * Returns one evaluation result per group.
     */
    public Set<IMergeRequestMetricGroupEvaluationResult> evaluateMetricGroups(List<MetricBadgesConfigurationEntry> metricDescriptions) {

        // Entries sharing both configuration name and threshold group land in one list in
        // encounter order; for example (A,g1,m1), (A,g1,m2) and (A,g2,m3) yield two groups, with
        // m1 and m2 in the first.
        Map<Pair<String, String>, List<MetricBadgesConfigurationEntry>> metricDescriptionsPerGroup = metricDescriptions
                .stream()
                .collect(Collectors.groupingBy(metricDescription -> new Pair<>(
                        metricDescription.thresholdConfigurationName(),
                        metricDescription.metricThresholdGroupName()
                )));

        return metricDescriptionsPerGroup.entrySet().stream().map(metricGroup -> {
            var thresholdConfigurationName = metricGroup.getKey().getFirst();
            var groupName = metricGroup.getKey().getSecond();
            List<String> metricNames = metricGroup.getValue()
                                                  .stream()
                                                  .map(MetricBadgesConfigurationEntry::metricName)
                                                  .toList();

            // Each group resolves its configuration again, but the name cache means the index is
            // queried only once per configuration found.
            return evaluateMetricGroup(thresholdConfigurationName, groupName, metricNames);
        }).collect(Collectors.toSet());
    }

    public IMergeRequestMetricGroupEvaluationResult evaluateMetricGroup(
            String thresholdConfigurationName, String metricGroupName,
            List<String> metricNames
    ) {
        // A missing configuration or storage failure turns the whole group into one error result;
        // failures of single metrics stay inside the group as individual error results.
        try {
            List<IMergeRequestSingleMetricAssessmentEvaluationResult> metricAssessmentResults = evaluateMetrics(
                    thresholdConfigurationName, metricGroupName, metricNames
            );

            return aggregateEvaluatedMetrics(metricGroupName, metricAssessmentResults);
        } catch (StorageException e) {
            return new MergeRequestMetricGroupEvaluationError(
                    metricGroupName,
                    new MetricThresholdConfigurationException(e.getMessage(), e)
            );
        } catch (MetricThresholdConfigurationException e) {
            return new MergeRequestMetricGroupEvaluationError(metricGroupName, e);
        }

    }

    private List<IMergeRequestSingleMetricAssessmentEvaluationResult> evaluateMetrics(
            String thresholdConfigurationName,
            String metricGroupName,
            List<String> metricNames
    ) throws MetricThresholdConfigurationException, StorageException {
        Optional<MetricThresholdConfiguration> thresholdConfiguration =
                getMetricThresholdConfiguration(thresholdConfigurationName);

        if (thresholdConfiguration.isEmpty()) {
            throw new MetricThresholdConfigurationException("Failed to load threshold configuration '%s'."
                    .formatted(thresholdConfigurationName));
        }

        // Wraps each name in a new badge entry so the single-metric overload is reused; one
        // failing metric yields an error result without stopping the others.
        return metricNames.stream().map(metricName -> evaluateMetricThreshold(
                thresholdConfiguration.get(),
                new MetricBadgesConfigurationEntry(thresholdConfigurationName, metricGroupName, metricName)
        )).toList();
    }

    private static IMergeRequestMetricGroupEvaluationResult aggregateEvaluatedMetrics(
            String metricGroupName, List<IMergeRequestSingleMetricAssessmentEvaluationResult> metricAssessmentResults
    ) {
        // Collectors.groupingBy rejects null keys with a NullPointerException, so every result
        // must report a non-null trend.
        Map<ETrend, List<IMergeRequestSingleMetricAssessmentEvaluationResult>> metricsPerTrend =
                metricAssessmentResults
                        .stream()
                        .collect(Collectors.groupingBy(IMergeRequestSingleMetricAssessmentEvaluationResult::getMetricTrend));

        // Filters the full result list rather than a trend bucket, so a new violation appears here
        // regardless of which trend it was sorted into.
        List<IMergeRequestSingleMetricAssessmentEvaluationResult> metricsWithNewThresholdViolations =
                metricAssessmentResults
                        .stream()
                        .filter(IMergeRequestSingleMetricAssessmentEvaluationResult::isNewThresholdViolation)
                        .toList();

        // Trends with no metrics get an empty list; for trends [UP, UP, DOWN] the UP list holds
        // two results, DOWN one, and NA and STABLE are empty. The low-is-bad flag is true as soon
        // as any single result reports it.
        return new MergeRequestEvaluatedMetricGroup(
                metricGroupName,
                metricAssessmentResults
                        .stream()
                        .anyMatch(IMergeRequestSingleMetricAssessmentEvaluationResult::lowIsBad),
                metricsPerTrend.getOrDefault(ETrend.NA, CollectionUtils.emptyList()),
                metricsPerTrend.getOrDefault(ETrend.DOWN, CollectionUtils.emptyList()),
                metricsPerTrend.getOrDefault(ETrend.STABLE, CollectionUtils.emptyList()),
                metricsPerTrend.getOrDefault(ETrend.UP, CollectionUtils.emptyList()),
                metricsWithNewThresholdViolations
        );
    }

    /**
     * First call for a name asks the index and caches a non-null answer; later calls for that name
     * are served from the cache without touching storage.
     */
    private Optional<MetricThresholdConfiguration> getMetricThresholdConfiguration(String thresholdConfigurationName) throws StorageException {

        if (!thresholdConfigurationCache.containsKey(thresholdConfigurationName)) {
            MetricThresholdConfiguration value =
                    metricThresholdConfigurationIndex.get().getConfigurationAndLoadBaseConfiguration(thresholdConfigurationName);

            if (value != null) {
                thresholdConfigurationCache.put(thresholdConfigurationName, value);
            }
        }

        // Empty when the index returned null, which the callers report as a failed configuration
        // load.
        return Optional.ofNullable(thresholdConfigurationCache.get(thresholdConfigurationName));
    }

    private static MetricThresholdEvaluator createThresholdConfigurationInterval(MetricThresholdConfiguration thresholdConfiguration) {
        return new MetricThresholdEvaluator(thresholdConfiguration);
    }

    /**
     * Resolves the metric by display name within the optional threshold group, then computes the
     * assessment against the current and baseline commits of the shared context.
     */
    private MetricAssessment getMetricAssessmentFromThresholdConfiguration(
            MetricThresholdConfiguration thresholdConfiguration,
            String metricName,
            MetricThresholdEvaluator thresholdConfigurationInterval,
            String metricThresholdGroupName,
            IMetricEvaluationContext evaluationContext
    ) throws MetricThresholdConfigurationException, StorageException {

        Optional<MetricThresholdIdentifier> thresholdIdentifier =
                getMetricThresholdIdentifier(thresholdConfiguration, metricThresholdGroupName, metricName);

        if (thresholdIdentifier.isEmpty()) {
            // For metric M in group G of configuration C the message reads "metric threshold M in
            // group G of threshold configuration C"; with a null group the group part is omitted.
            throw new MetricThresholdConfigurationException("Failed to find threshold identifier for " +
                    "metric threshold %s%s of threshold configuration %s"
                            .formatted(metricName,
                                    metricThresholdGroupName != null ? " in group " + metricThresholdGroupName : "",
                                    thresholdConfiguration.getName()
                            )
            );
        }

        // Built fresh for each call; it shares this evaluator's schema and data retriever factories.
        MetricAssessmentComputation assessmentComputation =
                new MetricAssessmentComputation(
                        thresholdConfigurationInterval, metricSchemaRetrieverFactory, metricDataRetrieverFactory
                );

        // The context decides which commits are read; the identifier decides which threshold of
        // the configuration is applied.
        return assessmentComputation.createMetricAssessmentResult(evaluationContext, thresholdIdentifier.get());
    }

    private static Optional<MetricThresholdIdentifier> getMetricThresholdIdentifier(
            MetricThresholdConfiguration thresholdConfiguration,
            String metricThresholdGroupName,
            String metricName
    ) throws MetricThresholdConfigurationException {
        // Matching is by display name, so the lookup uses the metric name from the badge entry as
        // given, scoped to the group when one is set.
        return MetricThresholdSelectionUtils.findThresholdInConfigurationByDisplayName(
                thresholdConfiguration,
                metricThresholdGroupName, metricName
        );
    }
}
