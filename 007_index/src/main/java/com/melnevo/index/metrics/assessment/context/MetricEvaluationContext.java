/*
 * Resolves metric values, schema entries and directory entries for one uniform path by asking the
 * factory for the data retriever that matches a schema source and querying it at a history access
 * option. Callers set the current option, and optionally a baseline option, before reading values.
 * Threshold values are looked up under a path that getThresholdPath builds from this context's
 * path and the threshold's sub path. If that lookup finds nothing, it is retried once with the
 * schema source implied by the built path.
 */
package com.melnevo.index.metrics.assessment.context;

import com.melnevo.core.analysis.configuration.index.model.EMetricSchemaSource;
import com.melnevo.core.analysis.configuration.index.model.EvaluatedMetricThreshold;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdBase;
import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;

import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jetbrains.annotations.VisibleForTesting;

public class MetricEvaluationContext implements IMetricEvaluationContext {

	/**
	 * Never null: a null constructor argument is stored as an empty string, so the static path
	 * logic only has to handle empty values.
	 */
	private final @NonNull String uniformPath;

	protected final MetricDataRetrieverFactory metricDataRetrieverFactory;

	/**
	 * Null until setCurrentHistoryAccessOption runs, and passed as-is to the retrievers by every
	 * current-value and current-existence query, so it has to be set first.
	 */
	protected HistoryAccessOption currentHistoryAccessOption;
	/**
	 * Empty means there is no baseline, and baseline reads then return empty without touching
	 * storage; passing null to the setter resets it to empty.
	 */
	protected Optional<HistoryAccessOption> baselineHistoryAccessOption = Optional.empty();

	public MetricEvaluationContext(
			String uniformPath, MetricDataRetrieverFactory metricDataRetrieverFactory
	) {
		this.uniformPath = StringUtils.emptyIfNull(uniformPath);
		this.metricDataRetrieverFactory = metricDataRetrieverFactory;
	}

	private IMetricDataRetriever getDataRetrieverBySource(EMetricSchemaSource source) {
		return metricDataRetrieverFactory.get(source);
	}

	@Override
	public void setCurrentHistoryAccessOption(HistoryAccessOption historyAccessOption) {
		CCSMAssert.isNotNull(historyAccessOption);
		this.currentHistoryAccessOption = historyAccessOption;
	}

	@Override
	public void setBaselineHistoryAccessOption(HistoryAccessOption historyAccessOption) {
		this.baselineHistoryAccessOption = Optional.ofNullable(historyAccessOption);
	}

	@Override
	public Optional<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntry(MetricThresholdBase threshold)
			throws StorageException {
		return getMetricDirectorySchemaEntry(threshold.getMetricName(), threshold.getMetricSchemaSource());
	}

	@Override
	public Optional<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntry(
			String metricName, EMetricSchemaSource schemaSource
	) throws StorageException {
		return getDataRetrieverBySource(schemaSource).getMetricDirectorySchemaEntry(metricName);
	}

	@Override
	public boolean doesMetricDirectoryEntryExistAtCurrentAccessOption() throws StorageException {
		// The retriever is chosen from the schema source implied by this context's own path, not
		// by any threshold.
		return getDataRetrieverBySource(EMetricSchemaSource.determineFromSubPath(uniformPath))
				.hasDirectoryEntry(uniformPath, currentHistoryAccessOption);
	}

	@Override
	public String getThresholdPath(EvaluatedMetricThreshold threshold) {
		return getThresholdPath(threshold.getSubPath());
	}

	@Override
	public String getThresholdPath(String subPath) {
		return getThresholdPath(uniformPath, subPath);
	}

	/**
	 * Combines two path strings. If both are empty the result is empty. If only one is empty, the
	 * other is returned with its outer separators stripped. If both are equal, or one lies below
	 * the other, the deeper path is returned; for example, a file path under a folder sub path
	 * returns the file path.
	 */
	@VisibleForTesting
	static String getThresholdPath(String uniformPathString, String subPathString) {
		if (StringUtils.isEmpty(uniformPathString) && StringUtils.isEmpty(subPathString)) {
			return "";
		}

		if (StringUtils.isEmpty(uniformPathString)) {
			return stripPrefixAndSuffixFromPath(subPathString);
		}
		if (StringUtils.isEmpty(subPathString)) {
			return stripPrefixAndSuffixFromPath(uniformPathString);
		}

		UniformPath uniformPath = UniformPathCompatibilityUtil.convert(uniformPathString);
		UniformPath subPath = UniformPathCompatibilityUtil.convert(subPathString);

		if (Objects.equals(uniformPath, subPath)) {
			return uniformPath.toString();
		}

		if (uniformPath.hasAncestor(subPath)) {
			return uniformPath.toString();
		}

		if (subPath.hasAncestor(uniformPath)) {
			return subPath.toString();
		}

		// Two non-code paths of different types are unrelated, so the sub path is used on its own.
		// Otherwise the part taken from index 0 of the other path is resolved under whichever path
		// is non-code (the sub path is checked first), and under the context path when the sub
		// path is a code path.
		if (!uniformPath.isCodePath() && !subPath.isCodePath() && uniformPath.getType() != subPath.getType()) {
			return subPath.toString();
		} else if (!subPath.isCodePath()) {
			return subPath.resolve(uniformPath.getSubPath(0)).toString();
		} else {
			return uniformPath.resolve(subPath.getSubPath(0)).toString();
		}
	}

	/**
	 * Removes a trailing separator first and then a leading one, so "/a/b/" becomes "a/b".
	 */
	private static String stripPrefixAndSuffixFromPath(String path) {
		return StringUtils.stripPrefix(StringUtils.stripSuffix(path, UniformPathUtils.SEPARATOR),
				UniformPathUtils.SEPARATOR);
	}

	@Override
	public Optional<Object> getMetricValueAtCurrentHistoryAccessOption(EvaluatedMetricThreshold threshold)
			throws StorageException {
		return getMetricValue(threshold, currentHistoryAccessOption);
	}

	@Override
	public Optional<Object> getMetricValueAtBaselineHistoryAccessOption(EvaluatedMetricThreshold threshold)
			throws StorageException {
		if (baselineHistoryAccessOption.isEmpty()) {
			return Optional.empty();
		}
		return getMetricValue(threshold, baselineHistoryAccessOption.get());
	}

	/**
	 * Example: a threshold declares source A but its combined path implies source B. The lookup
	 * under A returns empty, so it is retried under B. If both sources are the same, the empty
	 * result is returned without a second query.
	 */
	private Optional<Object> getMetricValue(
			EvaluatedMetricThreshold threshold, HistoryAccessOption historyAccessOption
	) throws StorageException {
		String thresholdPath = getThresholdPath(threshold);
		Optional<Object> value =
				getMetricValue(threshold.getMetricName(), thresholdPath, threshold.getMetricSchemaSource(),
						historyAccessOption
				);

		if (value.isPresent()) {
			return value;
		}

		EMetricSchemaSource differentSchemaSource = EMetricSchemaSource.determineFromSubPath(thresholdPath);
		if (differentSchemaSource != threshold.getMetricSchemaSource()) {
			// Retry with the schema source derived from the threshold path
			return getMetricValue(threshold.getMetricName(), thresholdPath, differentSchemaSource,
					historyAccessOption
			);
		} else {
			return Optional.empty();
		}
	}

	/**
	 * A single-source lookup with no fallback to another schema source.
	 */
	@Override
	public Optional<Object> getMetricValue(
			String metricName, String uniformPathWithSubPath, EMetricSchemaSource schemaSource,
			HistoryAccessOption historyAccessOption
	) throws StorageException {
		return getDataRetrieverBySource(schemaSource).getMetricValue(metricName, uniformPathWithSubPath,
				historyAccessOption
		);
	}

	@Override
	public Optional<MetricDirectoryEntry> getMetricDirectoryEntry(
			String uniformPathWithSubPath, EMetricSchemaSource schemaSource, HistoryAccessOption historyAccessOption
	) throws StorageException {
		return getDataRetrieverBySource(schemaSource).getDirectoryEntry(uniformPathWithSubPath, historyAccessOption);
	}

}
