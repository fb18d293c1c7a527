package com.melnevo.index.resource;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import com.melnevo.index.resource.utils.EResourceType;
import com.melnevo.index.tests.TestExecutionIndexes;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Shared utils for resource Services. */
public abstract class ResourceServiceUtils {

	/**
	 * Given a uniform path that represents some architecture element, this method resolves to the unique architecture element path for which metrics were
	 * persisted. If the incoming uniform path does not refer to any architecture element, it is returned as is. If the uniform path refers to some
	 * architecture element, the architecture elements' leaf paths are resolved and
	 * <ul>
	 * <li>if there is exactly one leaf path and it shares the same name as the incoming path, this one element leaf path is returned</li>
	 * <li>In all other cases, an empty {@link Optional} is returned.</li>
	 * </ul>
	 */
	public static Optional<String> resolveUniqueArchitectureElementPath(String uniformPath,
			MetricsToArchitectureMetricsMappingIndex metricsToArchitectureMetricsMappingIndex) throws StorageException {
		// Non-architecture paths count as already unique, so callers get them back unchanged
		// rather than an empty result.
		if (!ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			/*
			 * the uniformPath does not point to an architecture element, so we can say that the unique path of this non-existent architecture element is the
			 * incoming path
			 */
			return Optional.of(uniformPath);
		} else if (uniformPath.endsWith("/")
				|| UniformPathUtils.isArchitectureRootComponent(uniformPath)) {
			// paths ending with a slash and root components are not resolved
			return Optional.empty();
		}
		// Resolution only succeeds for exactly one leaf; zero leaves or several ambiguous leaves
		// both fall through to the empty result.
		Set<String> leafPaths = ArchitectureMetricsUtils.getLeafPaths(metricsToArchitectureMetricsMappingIndex, uniformPath);
		if (leafPaths.size() == 1) {
			String resolvedPath = CollectionUtils.getAny(leafPaths);
			// Comparing only the last path segment guards against a single leaf that is an
			// ancestor or differently named element, which would report another element's metrics.
			if (!UniformPathUtils.getElementName(uniformPath).equals(UniformPathUtils.getElementName(resolvedPath))) {
				// name of the resolved path doesn't match the name of the incoming path -> the resolved path is likely a parent path
				return Optional.empty();
			}

			return Optional.ofNullable(resolvedPath);
		}

		return Optional.empty();
	}

	/** Opens the index containing the actual resource contents depending on if it lies in the production or test tree of a project. */
	public static TokenElementIndex openContentIndex(String uniformPathString, HistoryAccessOption historyAccessOption,
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		// The string overload only converts the path; the choice of index is made in the
		// UniformPath overload.
		UniformPath uniformPath = UniformPathCompatibilityUtil.convert(uniformPathString);
		return openContentIndex(uniformPath, historyAccessOption, projectStorageSystem);
	}

	/** Opens the index containing the actual resource contents depending on if it lies in the production or test tree of a project. */
	public static TokenElementIndex openContentIndex(UniformPath uniformPath, HistoryAccessOption historyAccessOption,
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		// The order of checks decides the index, so a path that is a non-code path is never looked
		// up in the test or code indexes.
		if (uniformPath.isNonCodePath()) {
			return projectStorageSystem.openProjectIndex(ProcessArtifactIndexes.PROCESS_ARTIFACT_INDEX_TYPE, "process-artifacts", historyAccessOption);
		} else if (uniformPath.isTestImplementationPath() || uniformPath.isTestExecutionPath()) {
			return projectStorageSystem.openProjectIndex(TestExecutionIndexes.TEST_EXECUTION_CONTENT_INDEX_TYPE, "test-executions-content", historyAccessOption);
		} else {
			// Everything that is neither non-code nor test goes to the regular token element
			// index.
			return TokenElementIndex.open(projectStorageSystem, historyAccessOption);
		}
	}

	/**
	 * Creates a {@link MetricDirectoryEntry} with an "empty" child that is not shown in the UI. We need this because an empty entry means "no data
	 * available", and will show error messages in the UI.
	 */
	public static MetricDirectoryEntry createEmptyMetricDirectoryEntry(UniformPath uniformPath) {
		MetricDirectorySchema emptySchema = MetricDirectorySchema.EMPTY;
		MetricDirectoryEntry entry = new MetricDirectoryEntry(uniformPath.toString(), emptySchema);
		// The hidden child keeps the entry non-empty, because an entry without children would be
		// read as "no data available".
		entry.insertOrUpdateChild(new MetricDirectoryEntry("empty", emptySchema));
		return entry;
	}

	/**
	 * Verifies that the values array length is less or equal to the number of schema entries. If it is less, it will add default values for the missing
	 * entries and concatenate them to the end of the values array for the root element, as well as for all children of that entry.
	 */
	public static void adjustSchemaEntries(MetricDirectorySchema schema, MetricDirectoryEntry entry) {
		Object[] values = entry.getValues();
		// More values than schema entries cannot be repaired by padding, so this is treated as a
		// broken precondition rather than trimmed.
		CCSMAssert.isTrue(values.length <= schema.getAllEntries().size(), () -> String.format("Received more entries \"%s\" than expected by the schema %s",
				Arrays.toString(values), schema));
		if (values.length < schema.getAllEntries().size()) {
			// Only the missing tail is padded; existing values keep their positions, which must
			// line up with the schema entry indices.
			Object[] newValues = calculateDeltaToSchema(schema, values);
			updateEntry(newValues, entry);
		}
	}

	private static Object[] calculateDeltaToSchema(MetricDirectorySchema schema, Object[] values) {
		Object[] newValues = new Object[schema.getAllEntries().size() - values.length];
		for (int i = 0; i < newValues.length; i++) {
			// Example: with 5 schema entries and 3 values, the new array has length 2 and takes
			// the defaults of schema entries 3 and 4.
			newValues[i] = schema.getEntry(values.length + i).getValueType().getDefaultValue();
		}
		return newValues;
	}

	private static void updateEntry(Object[] newAdditionalValues, MetricDirectoryEntry entry) {
		entry.setValues(CollectionUtils.concatenateArrays(entry.getValues(), newAdditionalValues));
		// Children get the same padding as the root so every row in the entry matches the schema
		// length.
		for (Map.Entry<String, Object[]> childEntry : entry.getChildMetricsMap().entrySet()) {
			Object[] newValue = CollectionUtils.concatenateArrays(childEntry.getValue(), newAdditionalValues);
			entry.setChildMetrics(childEntry.getKey(), newValue);
		}
	}

	/** Safe resolution of the prefix w.r.t. to folders and container files. */
	public static String getUniformPathPrefixContainerAware(ContainerIndex containerIndex, String uniformPathPrefix) throws StorageException {
		// Null or empty prefixes mean "no restriction" and are normalized to the empty string.
		if (StringUtils.isEmpty(uniformPathPrefix)) {
			return "";
		}
		String uniformPathWithoutTrailingSlash = StringUtils.stripSuffix(uniformPathPrefix, UniformPathUtils.SEPARATOR);
		// The type is looked up without the trailing slash, so "a/b/" and "a/b" resolve the same
		// way.
		EResourceType resourceType = containerIndex.getResourceType(uniformPathWithoutTrailingSlash);
		if (resourceType == EResourceType.CONTAINER) {
			// Containers always end in the separator so the prefix matches only their contents,
			// not siblings sharing the same name start.
			return uniformPathWithoutTrailingSlash + UniformPathUtils.SEPARATOR;
		} else if (resourceType == EResourceType.FILE) {
			return uniformPathWithoutTrailingSlash;
		} else {
			// Unknown paths are returned exactly as given, including any trailing slash.
			return uniformPathPrefix;
		}
	}

}
