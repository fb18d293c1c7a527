/*
 * Computes the code metric cell for one path of a portfolio entry by comparing the metric at the
 * entry's end commit with its value at the baseline commit. computeCell resolves the project's
 * threshold configuration and checks whether a threshold matches the column's metric at this path.
 * If one does, computeWithThreshold has the assessment computation rate the metric. If not,
 * computeWithoutThreshold reads the raw value from the metric directory and derives only a trend.
 * Both paths share one data retriever factory built from project and global storage, and each
 * falls back to a not-available cell when the metric cannot be assessed.
 */
package com.melnevo.service.portfolio.calc.handler;

import com.melnevo.core.analysis.configuration.index.model.EMetricSchemaSource;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdIdentifier;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.schema.EMetricProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.index.merge_request.MetricAssessmentComputation;
import com.melnevo.index.metrics.assessment.ETrend;
import com.melnevo.index.metrics.assessment.MetricAssessment;
import com.melnevo.index.metrics.assessment.context.MetricDataRetriever;
import com.melnevo.index.metrics.assessment.context.MetricDataRetrieverFactory;
import com.melnevo.index.metrics.threshold.MetricThresholdEvaluator;
import com.melnevo.index.metrics.threshold.MetricThresholdSelectionUtils;
import com.melnevo.index.portfolio.ColumnCellResult;
import com.melnevo.index.portfolio.DataCell;
import com.melnevo.index.portfolio.EPortfolioColumnType;
import com.melnevo.index.portfolio.NotAvailableCell;
import com.melnevo.index.portfolio.metrics.code.CodeMetricCellValue;
import com.melnevo.index.portfolio.metrics.code.CodeMetricColumn;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;
import com.melnevo.service.metrics.table.MetricTableServiceUtils;
import com.melnevo.service.portfolio.calc.ECalculationMode;
import com.melnevo.service.portfolio.calc.IPortfolioColumnHandler;
import com.melnevo.service.portfolio.calc.ResolvedPortfolioEntry;

import java.util.Optional;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.jspecify.annotations.Nullable;

public class CodeMetricColumnHandler implements IPortfolioColumnHandler<CodeMetricColumn, CodeMetricCellValue> {

	@Override
	public Class<CodeMetricColumn> columnClass() {
		return CodeMetricColumn.class;
	}

	@Override
	public EPortfolioColumnType columnType() {
		return EPortfolioColumnType.CODE_METRIC;
	}

	@Override
	public ECalculationMode mode() {
		return ECalculationMode.PRECOMPUTED;
	}

	@Override
	public ColumnCellResult<CodeMetricCellValue> computeCell(CodeMetricColumn column,
			ResolvedPortfolioEntry entry) throws StorageException {
		IStorageInfo storageInfo = entry.storageInfo();
		ProjectStorageSystem projectStorage = storageInfo.getProjectStorageSystem();
		GlobalStorageSystem globalStorage = storageInfo.getGlobalStorageSystem();
		MetricSchemaRetrieverFactory schemaFactory = new MetricSchemaRetrieverFactory(projectStorage);
		MetricThresholdConfiguration thresholdConfiguration = ProjectThresholdConfigurationUtils.getThresholdConfiguration(
				entry.thresholdConfigurationName(), storageInfo, schemaFactory
		);

		String uniformPath = entry.uniformPath().toString();
		// Both history options are built up front because either branch reads the path once at the
		// end commit and once at the baseline commit.
		HistoryAccessOption endOption = HistoryAccessOption.readCommit(entry.endCommit());
		HistoryAccessOption baselineOption = HistoryAccessOption.readCommit(entry.baselineCommit());
		MetricDataRetrieverFactory dataRetrieverFactory = new MetricDataRetrieverFactory(
				projectStorage, globalStorage, null, schemaFactory
		);
		// A threshold for the column's metric takes priority, so its rating
		// and threshold are shown instead of the plain value.
		Optional<MetricThresholdIdentifier> thresholdMatch;
		try {
			thresholdMatch = MetricThresholdSelectionUtils.findBestMatchingThresholdInConfiguration(
					thresholdConfiguration, column.metricName(), uniformPath);
		} catch (MetricThresholdConfigurationException e) {
			// Threshold configuration errors are rethrown as StorageException, the only checked
			// exception computeCell declares.
			throw new StorageException(e);
		}
		if (thresholdMatch.isPresent()) {
			return computeWithThreshold(
					uniformPath, endOption, baselineOption, thresholdConfiguration,
					thresholdMatch.get(), dataRetrieverFactory, projectStorage
			);
		}

		// The column's metric name is looked up in the public schema for the path's type. A metric
		// missing from that schema gives a not-available cell, and from here on the name reported
		// by the schema entry is used instead of the column's string.
		MetricDirectorySchema analysisProfileSchema =
				schemaFactory.createForType(entry.uniformPath().getType()).getPublicMetricSchema();
		MetricDirectorySchemaEntry canonicalEntry = analysisProfileSchema.getEntry(column.metricName());
		if (canonicalEntry == null) {
			return new NotAvailableCell(columnType());
		}
		return computeWithoutThreshold(
				uniformPath, endOption, baselineOption, canonicalEntry.getName(), dataRetrieverFactory
		);
	}

	private ColumnCellResult<CodeMetricCellValue> computeWithThreshold(String uniformPath, HistoryAccessOption endOption,
			HistoryAccessOption baselineOption, MetricThresholdConfiguration thresholdConfiguration,
			MetricThresholdIdentifier thresholdIdentifier, MetricDataRetrieverFactory dataRetrieverFactory,
			ProjectStorageSystem projectStorage) throws StorageException {
		// The evaluator and the assessment computation are built on each call from the
		// configuration already resolved for this entry, so the rating follows that entry's
		// threshold configuration.
		MetricThresholdEvaluator thresholdEvaluator = new MetricThresholdEvaluator(thresholdConfiguration);
		MetricAssessmentComputation assessmentComputation = new MetricAssessmentComputation(
				thresholdEvaluator, new MetricSchemaRetrieverFactory(projectStorage), dataRetrieverFactory
		);
		// Both an absent assessment and one that is present but not available in the project end
		// in the same not-available cell.
		return MetricTableServiceUtils.getMetricAssessmentByIdentifier(
						uniformPath, endOption, baselineOption, thresholdIdentifier, assessmentComputation)
				.filter(MetricAssessment::isAvailableInProject)
				.<ColumnCellResult<CodeMetricCellValue>>map(assessment -> new DataCell<>(new CodeMetricCellValue(assessment)))
				.orElseGet(() -> new NotAvailableCell(columnType()));
	}

	private ColumnCellResult<CodeMetricCellValue> computeWithoutThreshold(String uniformPath,
			HistoryAccessOption endOption, HistoryAccessOption baselineOption, String canonicalMetricName,
			MetricDataRetrieverFactory dataRetrieverFactory) throws StorageException {
		// The retriever is chosen by the schema source that the path determines. Its retrieval
		// strategy supplies the schema used both for the default assessment and for the value
		// position below, which keeps the two lookups consistent.
		MetricDataRetriever retriever = (MetricDataRetriever) dataRetrieverFactory.get(
				EMetricSchemaSource.determineFromSubPath(uniformPath));
		MetricDirectorySchema strategySchema =
				retriever.getMetricRetrievalStrategy().getMetricDirectorySchema();
		// A path with no directory entry at the end commit passes null on, and the default
		// assessment then decides availability. An unavailable result returns here before the
		// baseline is read.
		MetricDirectoryEntry currentEntry = retriever.getDirectoryEntry(uniformPath, endOption).orElse(null);

		MetricAssessment baseAssessment = MetricTableServiceUtils.getDefaultMetricAssessment(
				uniformPath, strategySchema, canonicalMetricName, currentEntry);
		if (!baseAssessment.isAvailableInProject()) {
			return new NotAvailableCell(columnType());
		}

		// The baseline value is read at the position that the strategy schema gives for the
		// canonical name. When there is no baseline entry the value stays null, which makes the
		// trend NA.
		int valuePosition = strategySchema.getValuePosition(canonicalMetricName);
		MetricDirectoryEntry baselineEntry = retriever.getDirectoryEntry(uniformPath, baselineOption).orElse(null);
		Object baselineRawValue = baselineEntry == null ? null : baselineEntry.getValueOrDefault(valuePosition, null);
		ETrend trend = computeTrend(baseAssessment.getSchemaEntry(), baseAssessment.getValue(), baselineRawValue);

		// Every field is copied from the default assessment except the trend, which is replaced by
		// the one computed against the baseline.
		MetricAssessment assessmentWithTrend = new MetricAssessment(
				baseAssessment.getSchemaEntry(),
				baseAssessment.getValue(),
				trend,
				baseAssessment.getRating(),
				baseAssessment.getBaselineRating(),
				baseAssessment.getTrendDelta(),
				baseAssessment.isAvailableInProject(),
				baseAssessment.getMetricThreshold()
		);
		return new DataCell<>(new CodeMetricCellValue(assessmentWithTrend));
	}

	/**
	 * The values are compared as doubles only when both are numbers, so a missing baseline or a
	 * non-numeric value gives NA. The LOW_IS_BAD property flips the order of the comparison. For a
	 * current value of 12 and a baseline of 10, the result is positive when the property is set
	 * and negative when it is not. fromValueComparison then maps that sign.
	 */
	private static ETrend computeTrend(MetricDirectorySchemaEntry schemaEntry,
			@Nullable Object currentRawValue, @Nullable Object baselineRawValue) {
		if (currentRawValue instanceof Number current && baselineRawValue instanceof Number baseline) {
			int comparison;
			if (schemaEntry.hasProperty(EMetricProperty.LOW_IS_BAD)) {
				comparison = Double.compare(current.doubleValue(), baseline.doubleValue());
			} else {
				comparison = Double.compare(baseline.doubleValue(), current.doubleValue());
			}
			return ETrend.fromValueComparison(comparison);
		}
		return ETrend.NA;
	}
}
