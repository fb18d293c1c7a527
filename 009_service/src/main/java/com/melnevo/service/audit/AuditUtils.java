package com.melnevo.service.audit;

import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Audit utility class that has some generic audit related functionalities.
 */
public class AuditUtils {

	/**
	 * Retrieve the relative {@link UniformPath}s for the given {@link UniformPath}.
	 *
	 * @param baseUniformPath path to find the subpaths for.
	 * @return list of all uniform paths for the given base uniform path or all files if it's the
	 * root path.
	 */
	public static List<UniformPath> getSubUniformPaths(IStorageInfo storageInfo, HistoryAccessOption historyOption,
			UniformPath baseUniformPath) throws StorageException {
		// Returns string paths from the content index, converted to uniform paths; an empty list
		// is possible when nothing matches.
		ProjectStorageSystem projectStorageSystem = storageInfo.getProjectStorageSystem();
		TokenElementIndex contentIndex = projectStorageSystem.openProjectIndex(TokenElementIndex.class,
				"content", historyOption);

		String baseUniformPathString = baseUniformPath.toString();
		// Architecture paths are not file prefixes, so files are selected by membership in the
		// architecture's source path set instead of by prefix.
		if (baseUniformPath.isArchitecturePath()) {
			Set<String> architectureFreeSourcePaths = ArchitectureMetricsUtils
					.getArchitectureFreeSourcePaths(baseUniformPathString, projectStorageSystem, historyOption);

			return UniformPathCompatibilityUtil.convertCollection(
					contentIndex.getAllUniformPaths().stream().filter(architectureFreeSourcePaths::contains)
							.collect(Collectors.toCollection(ArrayList::new)));
		}
		return UniformPathCompatibilityUtil.convertCollection(contentIndex.getUniformPathsStartingWith(baseUniformPathString));
	}

	/**
	 * For a given file uniform path and metric key, access the metric value.
	 *
	 * @param uniformPath         to file for which the value is accessed
	 * @param metricDirectoryIndex helper object that contains all metric directories
	 * @param schema               which the metric key comes from
	 * @param metricKey            name of the metric
	 * @return The numeric value of the metric if it exists.
	 */
	public static Optional<Integer> getFileMetricValueAsNumber(String uniformPath,
			MetricDirectoryIndex metricDirectoryIndex, MetricDirectorySchema schema, String metricKey)
			throws StorageException {
		// Index of the metric in the schema list
		int valuePosition = schema.getValuePosition(metricKey);
		// A key not in the schema yields -1; that and a missing entry or value all give an empty
		// result rather than an error.
		if (valuePosition == -1)
			return Optional.empty();
		MetricDirectoryEntry entry = metricDirectoryIndex.getMetricDirectoryEntry(uniformPath);
		if (entry == null)
			return Optional.empty();
		Object rawValue = entry.getValueWithoutNullAssert(valuePosition);
		if (rawValue == null)
			return Optional.empty();
		if (rawValue instanceof Number) {
			// Percentage values are normalized to be between [0,1]
			if (metricKey.equals("Clone Coverage")) {
				return Optional.of((int) (((Number) rawValue).doubleValue() * 100));
			}
			// Other numeric values are truncated toward zero, e.g. 7.9 becomes 7.
			return Optional.of(((Number) rawValue).intValue());
		} else {
			// Non-numeric stored values are treated as an error, not as absence.
			throw new IllegalStateException("Obtained metric value not a Number.");
		}
	}

}
