/*
 * Builds the data for a bar chart slide that sets, for each requested metric, its value at the
 * report baseline beside its value at the report end for one project path, together with an
 * assessment of that metric. createSlideResult resolves the project, storage, branch and both
 * timestamps from the slide parameters and report profile. It then picks a metric retrieval
 * strategy for the path's type, asserts that every requested metric exists in the schema, loads
 * the threshold configuration and hands all of it to collectMetricResults. That method reads both
 * values per metric through loadMetricValue and uses the threshold-based assessment, or a default
 * assessment when none is found. The existing slide is never consulted, so every call recomputes
 * the whole result.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.core.metrics.values.EMetricValueType;
import com.melnevo.core.metrics.values.MetricValueBase;
import com.melnevo.index.merge_request.MetricAssessmentComputation;
import com.melnevo.index.metrics.assessment.MetricAssessment;
import com.melnevo.index.metrics.assessment.context.MetricDataRetrieverFactory;
import com.melnevo.index.metrics.threshold.MetricThresholdEvaluator;
import com.melnevo.index.quality_report.slides.MetricBarChartSlide;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;
import com.melnevo.service.metrics.table.MetricTableServiceUtils;
import com.melnevo.service.reports.ReportSlideWithRenderData;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Renders a {@link MetricBarChartSlide}. */
public class MetricBarChartSlideRenderer
		extends SlideRendererBase<MetricBarChartSlide.MetricBarChartSlideParameters> {

	/** Creates a new instance. */
	public MetricBarChartSlideRenderer(SlideRenderContext<MetricBarChartSlide.MetricBarChartSlideParameters> slideRenderContext) {
		super(slideRenderContext);
	}

	@Override
	public MetricBarChartSlide.MetricBarChartSlideResult createSlideResult(
			@Nullable ReportSlideWithRenderData existingSlide) throws StorageException {
		ProjectInfo projectInfo = renderContext.resolveProject(getParameters().getProjectBranchPath());
		IStorageInfo projectAwareStorageInfo = renderContext.getLocalStorageInfo(projectInfo);
		UniformPath uniformPath = ReportUtils.determineUniformPath(getParameters().getProjectBranchPath());
		String branch = ReportUtils.determineBranch(projectAwareStorageInfo,
				getParameters().getProjectBranchPath());
		// Both timestamps come from the report profile, but only the end timestamp fixes the
		// history view built next; that view drives assessments and fallback schema lookups, while
		// loadMetricValue reads each value at its own timestamp.
		long baselineTimestamp = getReportProfile().getBaselineWithType().getTimestamp();
		long reportEndTimestamp = getReportProfile().getEndWithType().getTimestamp();
		HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(branch, reportEndTimestamp);
		// This schema retriever factory is shared by the retrieval strategy and the threshold
		// loading; buildMetricAssessmentComputer creates a separate one of its own.
		MetricSchemaRetrieverFactory schemaRetrieverFactory = new MetricSchemaRetrieverFactory(projectAwareStorageInfo.getProjectStorageSystem());

		IMetricRetrievalStrategy metricRetrievalStrategy =
				MetricRetrievalStrategyFactory.getStrategy(uniformPath.getType(),
						projectAwareStorageInfo.getProjectStorageSystem(),
						projectAwareStorageInfo.getGlobalStorageSystem(),
						renderContext.getUser(),
						schemaRetrieverFactory
				);

		// Result order follows the schema's entry order, not the order of the requested names,
		// because the list is produced by filtering the schema's entries.
		List<MetricDirectorySchemaEntry> relevantMetrics =
				loadAndAssertMetricsByName(metricRetrievalStrategy.getMetricDirectorySchema(),
						getParameters().getMetricNames());

		MetricThresholdConfiguration thresholdConfiguration = MetricTableServiceUtils.loadThresholdConfiguration(
				getReportProfile().getThresholdProfileName(),
				projectAwareStorageInfo, schemaRetrieverFactory
		);

		List<MetricBarChartSlide.SingleMetricResult> metricResults =
				collectMetricResults(baselineTimestamp, reportEndTimestamp, uniformPath, metricRetrievalStrategy,
						relevantMetrics, thresholdConfiguration, historyAccess, projectAwareStorageInfo);
		// Comments are rendered from the current parameters on every call.
		return new MetricBarChartSlide.MetricBarChartSlideResult(metricResults,
				getSlideCommentRenderData(getParameters().getProjectBranchPath(), getParameters().getComments()));
	}


	private @NonNull List<MetricBarChartSlide.SingleMetricResult> collectMetricResults(long baselineTimestamp,
																					   long reportEndTimestamp,
																					   UniformPath uniformPath,
																					   IMetricRetrievalStrategy metricRetrievalStrategy,
																					   List<MetricDirectorySchemaEntry> relevantMetrics,
																					   MetricThresholdConfiguration thresholdConfiguration,
																					   HistoryAccessOption historyAccess, IStorageInfo projectAwareStorageInfo
	) throws StorageException {
		// Built once per slide and reused for every metric in the loop below.
		MetricAssessmentComputation assessmentComputation = buildMetricAssessmentComputer(projectAwareStorageInfo, thresholdConfiguration);
		List<MetricBarChartSlide.SingleMetricResult> result = new ArrayList<>();
		for (MetricDirectorySchemaEntry metric : relevantMetrics) {
			// Either value may be null when no directory entry exists for the path at that
			// timestamp; the null is passed on unchanged into the single result.
			MetricValueBase<?> endValue =
					loadMetricValue(reportEndTimestamp, historyAccess.getBranchName(), metricRetrievalStrategy,
							metric, uniformPath);
			MetricValueBase<?> baselineValue =
					loadMetricValue(baselineTimestamp, historyAccess.getBranchName(), metricRetrievalStrategy,
							metric, uniformPath);
			// The assessment is always taken at the report end through historyAccess, never at the
			// baseline.
			MetricAssessment metricAssessment = MetricTableServiceUtils.getMetricAssessmentFromThresholdConfiguration(
							uniformPath.toString(), historyAccess, thresholdConfiguration, metric.getName(), assessmentComputation)
					.orElse(null);
			// Fallback when the threshold configuration yields no assessment: the schema and
			// directory entry are read at the report end, and a default assessment is derived from
			// them.
			if (metricAssessment == null) {
				MetricDirectorySchema schema = metricRetrievalStrategy.getMetricDirectorySchema(historyAccess);
				MetricDirectoryEntry metricDirectoryEntry =
						metricRetrievalStrategy.getMetricDirectoryEntry(uniformPath, historyAccess);
				metricAssessment = MetricTableServiceUtils.getDefaultMetricAssessment(uniformPath.toString(), schema,
						metric.getName(), metricDirectoryEntry);
			}
			result.add(new MetricBarChartSlide.SingleMetricResult(metric.getName(), baselineValue, endValue, metricAssessment));
		}
		return result;
	}

	/**
	 * Re-resolves the threshold evaluator from the configuration's name and wires it with fresh
	 * schema and data retriever factories on the same project and global storage and the current
	 * user.
	 */
	private @NonNull MetricAssessmentComputation buildMetricAssessmentComputer(IStorageInfo storageInfo,
																			   MetricThresholdConfiguration thresholdConfiguration) throws StorageException {
		ProjectStorageSystem projectStorageSystem = storageInfo.getProjectStorageSystem();
		MetricSchemaRetrieverFactory schemaRetrieverFactory = new MetricSchemaRetrieverFactory(projectStorageSystem);
		String thresholdConfigurationName = thresholdConfiguration.getName();
		MetricThresholdEvaluator thresholdConfigurationInterval =
				ProjectThresholdConfigurationUtils.getThresholdEvaluator(thresholdConfigurationName,
						storageInfo, schemaRetrieverFactory);
		MetricDataRetrieverFactory metricDataRetrieverFactory =
				new MetricDataRetrieverFactory(projectStorageSystem, storageInfo.getGlobalStorageSystem(),
						renderContext.getUser(), schemaRetrieverFactory);
		return new MetricAssessmentComputation(thresholdConfigurationInterval, schemaRetrieverFactory,
				metricDataRetrieverFactory);
	}

	/**
	 * Keeps each schema entry whose name is requested, then asserts that the counts match.
	 * Example: names [A, B] with only A in the schema gives 1 entry against 2 names and fails the
	 * assertion; duplicate names such as [A, A] also fail, since they yield 1 entry against 2.
	 */
	private static List<MetricDirectorySchemaEntry> loadAndAssertMetricsByName(
			MetricDirectorySchema schema, List<String> metricNames) {
		List<MetricDirectorySchemaEntry> relevantMetrics = schema.getAllEntries()
				.stream()
				.filter(entry -> metricNames.contains(entry.getName()))
				.collect(Collectors.toList());

		CCSMAssert.isTrue(metricNames.size() == relevantMetrics.size(),
				ReportUtils.getMetricSchemaAssertionErrorMessage(schema, metricNames));
		return relevantMetrics;
	}

	private static @Nullable MetricValueBase<?> loadMetricValue(long timestamp,
																@NonNull String resolvedBranch,
																IMetricRetrievalStrategy retrievalStrategy,
																MetricDirectorySchemaEntry metricEntry,
																UniformPath uniformPath
	) throws StorageException {
		// Assertions run before any storage read, so an empty branch or an unsupported metric type
		// fails at once.
		CCSMAssert.isNotEmpty(resolvedBranch, "No branch given");

		CCSMAssert.isTrue(
				metricEntry.getValueType() == EMetricValueType.NUMERIC || metricEntry.getValueType() == EMetricValueType.ASSESSMENT,
				"Only numeric or assessment metrics are supported.");

		// Each call builds its own history view at the given timestamp, so baseline and end values
		// are read from their own points in history.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readTimestamp(resolvedBranch, timestamp);
		MetricDirectoryEntry entry = retrievalStrategy.getMetricDirectoryEntry(uniformPath, historyAccessOption);
		// A path with no directory entry at this timestamp yields null instead of a value.
		if (entry == null) {
			return null;
		}

		// The value offset is looked up in the schema of the same history point as the entry, so a
		// metric whose position differs between baseline and end still reads the right slot.
		MetricDirectorySchema schema = retrievalStrategy.getMetricDirectorySchema(historyAccessOption);
		int metricOffset = schema.getValuePosition(metricEntry.getName());
		return MetricValueBase.createWithRawValue(metricEntry, entry.getValue(metricOffset));
	}

}
