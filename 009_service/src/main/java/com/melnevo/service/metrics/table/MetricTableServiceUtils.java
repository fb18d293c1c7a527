/*
 * Builds the rows of a metric table below a uniform path and evaluates metric assessments for
 * those rows. collectAllSubPaths resolves a resolution strategy for the root and creates a
 * descriptor for the root. It creates one descriptor per child, extending a child to its deepest
 * single-child chain when its container info names one. It then sets each descriptor's
 * content-excluded flag from the extended resource type index, and at the empty root it drops
 * architecture artifact paths. The remaining static helpers load a threshold configuration by
 * name, build a default UNKNOWN assessment, and compute assessments from a threshold identifier or
 * a best-matching threshold, turning threshold errors into empty results.
 */
package com.melnevo.service.metrics.table;

import com.google.common.collect.Iterables;
import com.melnevo.core.analysis.configuration.index.model.EvaluatedMetricThreshold;
import com.melnevo.core.analysis.configuration.index.model.MetricThreshold;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdIdentifier;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.schema.EMetricProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.core.metrics.values.MetricValueBase;
import com.melnevo.index.merge_request.MetricAssessmentComputation;
import com.melnevo.index.metrics.assessment.ETrend;
import com.melnevo.index.metrics.assessment.MetricAssessment;
import com.melnevo.index.metrics.assessment.TrendDelta;
import com.melnevo.index.metrics.threshold.MetricThresholdSelectionUtils;
import com.melnevo.index.resource.ContainerInfo;
import com.melnevo.index.resource.EExtendedResourceType;
import com.melnevo.index.resource.ExtendedResourceTypeIndex;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.resource.resolution_strategy.IResourceResolutionStrategy;
import com.melnevo.index.resource.resolution_strategy.ResourceResolutionStrategyFactory;
import com.melnevo.index.resource.utils.EResourceType;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.compress.utils.Lists;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Holds only static helpers; the logger is the only field.
 */
public class MetricTableServiceUtils {

	/**
	 * Used only by the two assessment methods, which log a threshold error before returning an
	 * empty result.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Returns the root descriptor, an empty middle list and the child descriptors. Children are
	 * gathered only when the strategy has container info for the root; otherwise the child list
	 * stays empty.
	 */
	public static RootedList<SinglePathDescriptor> collectAllSubPaths(UniformPath uniformRootPath,
			HistoryAccessOption historyAccess, ProjectStorageSystem storageSystem) throws StorageException {
		String rootPath = uniformRootPath.toString();
		IResourceResolutionStrategy resourceResolutionStrategy = ResourceResolutionStrategyFactory
				.getStrategy(uniformRootPath, storageSystem);

		// The relative part is "", so this descriptor stands for the root itself.
		SinglePathDescriptor rootPathDescriptor = new SinglePathDescriptor(rootPath, "",
				resourceResolutionStrategy.getResourceTypeForPath(uniformRootPath, historyAccess));

		List<SinglePathDescriptor> childPathDescriptors = new ArrayList<>();

		ContainerInfo rootInfo = resourceResolutionStrategy.getContainerInfoForPath(uniformRootPath, historyAccess);
		if (rootInfo != null) {
			childPathDescriptors.addAll(collectChildPaths(rootPath, resourceResolutionStrategy, rootInfo, historyAccess));
		}

		// Root and children get their content-excluded flags in one batch lookup, and this happens
		// before the architecture filter, which only removes entries.
		updateContentExcludes(historyAccess, storageSystem,
				Iterables.concat(Collections.singletonList(rootPathDescriptor), childPathDescriptors));

		// Only at the empty project root are architecture artifact paths dropped from the
		// children; the root descriptor is always kept.
		if (StringUtils.isEmpty(rootPath)) {
			childPathDescriptors = childPathDescriptors.stream()
					.filter(pathDescriptor -> !ArchitectureMetricsUtils.isArchitectureArtifactPath(pathDescriptor.getUniformPath()))
					.collect(Collectors.toList());
		}

		return new RootedList<>(rootPathDescriptor, new ArrayList<>(), childPathDescriptors);
	}

	/**
	 * Depends on getExtendedResourceInfos returning a list in the same order and of the same
	 * length as the paths. The descriptors are iterated a second time, so the iterable must yield
	 * them in the same order again.
	 */
	private static void updateContentExcludes(HistoryAccessOption historyAccess, ProjectStorageSystem storageSystem,
			Iterable<SinglePathDescriptor> result) throws StorageException {
		List<String> uniformPaths = Lists
				.newArrayList(Iterables.transform(result, SinglePathDescriptor::getUniformPath).iterator());
		List<EnumSet<EExtendedResourceType>> additionalResourceInfos = getExtendedResourceInfos(storageSystem, uniformPaths, historyAccess);
		Iterator<SinglePathDescriptor> it = result.iterator();
		// Advances the descriptor iterator in step with the index. A null info entry counts as not
		// excluded.
		for (int i = 0; i < uniformPaths.size(); ++i) {
			boolean isContentExcluded =
					additionalResourceInfos.get(i) != null
							&& additionalResourceInfos.get(i).contains(EExtendedResourceType.CONTENT_EXCLUDED);
			it.next().setIsContentExcluded(isContentExcluded);
		}
	}

	/**
	 * Looks up container infos for all children of the root in one call.
	 * collectPathAndResourceTypes reads that list by position, so it must line up with
	 * rootInfo.getChildren(). Descriptors that buildPathDescriptor rejects as empty are dropped
	 * from the result.
	 */
	private static Collection<SinglePathDescriptor> collectChildPaths(String rootPath,
																	  IResourceResolutionStrategy resourceResolutionStrategy, ContainerInfo rootInfo,
																	  HistoryAccessOption historyAccessOption) throws StorageException {
		List<ContainerInfo> childInfos = resourceResolutionStrategy
				.getContainerInfosForPaths(
						rootInfo.getChildren().stream().map(UniformPathCompatibilityUtil::convert)
								.collect(Collectors.toList()),
						historyAccessOption);
		// Null infos are skipped. Collectors.toMap throws IllegalStateException if two infos share
		// a uniform path.
		Map<String, ContainerInfo> childInfoMap = childInfos.stream().filter(Objects::nonNull)
				.collect(Collectors.toMap(ContainerInfo::getUniformPath, Function.identity()));
		Map<String, EResourceType> pathsAndResourceTypes = expandPathResourceTypes(rootPath, resourceResolutionStrategy,
			rootInfo, historyAccessOption, childInfos);

		// The lambda can throw StorageException, so it is adapted to a plain Function before it
		// goes into the stream.
		return pathsAndResourceTypes.entrySet().stream()
				.map(CollectionUtils
						.asSneakyFunction(entry -> createSinglePathDescriptor(rootPath, resourceResolutionStrategy,
								historyAccessOption, entry, childInfoMap.get(entry.getKey()))))
				.filter(Optional::isPresent).map(Optional::get).collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/**
	 * Architecture root components, children without container info, and containers with an empty
	 * deepest relative path keep their own path and type. Any other child is extended and its type
	 * resolved again for the longer path. For example, a container "src" whose deepest relative
	 * path is "main" gives "src" + SEPARATOR + "main".
	 */
	private static Optional<SinglePathDescriptor> createSinglePathDescriptor(String rootPath,
			IResourceResolutionStrategy resourceResolutionStrategy, HistoryAccessOption historyAccessOption,
			Map.Entry<String, EResourceType> pathAndResourceType, ContainerInfo containerInfo) throws StorageException {
		if (UniformPathUtils.isArchitectureRootComponent(pathAndResourceType.getKey()) || containerInfo == null
			|| containerInfo.getDeepestRelativePathWithMoreThanOneChild().isEmpty()) {
			return buildPathDescriptor(rootPath, pathAndResourceType.getKey(), pathAndResourceType.getValue());
		} else {
			String fullPath = containerInfo.getUniformPath() + UniformPathUtils.SEPARATOR
				+ containerInfo.getDeepestRelativePathWithMoreThanOneChild();
			return buildPathDescriptor(rootPath, fullPath,
				resourceResolutionStrategy.getResourceTypeForPath(UniformPathCompatibilityUtil.convert(fullPath),
					historyAccessOption));
		}
	}

	/**
	 * Starts from collectPathAndResourceTypes and then applies the strategy's child types for the
	 * root, which replace any earlier entry for the same path.
	 */
	private static @NonNull Map<String, EResourceType> expandPathResourceTypes(String rootPath,
		IResourceResolutionStrategy resourceResolutionStrategy, ContainerInfo rootInfo,
		HistoryAccessOption historyAccessOption, List<ContainerInfo> childInfos) throws StorageException {
		Map<String, EResourceType> pathsAndResourceTypes = collectPathAndResourceTypes(rootPath, childInfos,
			resourceResolutionStrategy, rootInfo, historyAccessOption);
		pathsAndResourceTypes.putAll(resourceResolutionStrategy.getResourceChildTypesForPath(UniformPathCompatibilityUtil.convert(rootPath), false, historyAccessOption));
		return pathsAndResourceTypes;
	}

	/**
	 * The relative path is fullPath with rootPath plus the separator stripped from its front; for
	 * example, root R and full path R + SEPARATOR + "x" give "x".
	 */
	private static Optional<SinglePathDescriptor> buildPathDescriptor(String rootPath, String fullPath,
			EResourceType resourceType) {
		// This is a FILE whose path is exactly the architecture root plus a separator, i.e. with
		// an empty name; it is not listed.
		boolean isDummyElementInEmptyComponent = (fullPath.equals(rootPath + UniformPathUtils.SEPARATOR))
				&& rootPath.startsWith(UniformPath.EType.ARCHITECTURE.getPrefix())
				&& resourceType == EResourceType.FILE;

		if (isDummyElementInEmptyComponent) {
			return Optional.empty();
		}

		return Optional
				.of(new SinglePathDescriptor(rootPath, StringUtils.stripPrefix(fullPath, rootPath + UniformPathUtils.SEPARATOR),
						resourceType));
	}

	/**
	 * Children whose info at the same index is null take their type from the root's child type
	 * map, defaulting to FILE. The map is keyed by the converted UniformPath, while the result is
	 * keyed by the String path.
	 */
	private static Map<String, EResourceType> collectPathAndResourceTypes(String rootPath,
			List<ContainerInfo> childInfos, IResourceResolutionStrategy resourceResolutionStrategy,
			ContainerInfo rootInfo, HistoryAccessOption historyAccessOption) throws StorageException {
		List<String> childPaths = new ArrayList<>(rootInfo.getChildren());

		Map<String, EResourceType> childrenWithResourceType = rootInfo.getChildrenWithResourceType();
		Map<String, EResourceType> result = new HashMap<>();

		for (int i = 0; i < childPaths.size(); i++) {
			if (childInfos.get(i) == null) {
				result.put(childPaths.get(i), childrenWithResourceType
						.getOrDefault(UniformPathCompatibilityUtil.convert(childPaths.get(i)), EResourceType.FILE));
			}
		}

		// The strategy's child types are added last, so they override the defaults set in the
		// loop.
		result.putAll(resourceResolutionStrategy.getResourceChildTypesForPath(
			UniformPathCompatibilityUtil.convert(rootPath), false, historyAccessOption));
		return result;
	}

	/**
	 * Opens the index for the given history option; the returned list is read by position against
	 * uniformPaths.
	 */
	private static List<EnumSet<EExtendedResourceType>> getExtendedResourceInfos(ProjectStorageSystem storageSystem,
			List<String> uniformPaths, HistoryAccessOption historyAccessOption) throws StorageException {
		ExtendedResourceTypeIndex extendedResourceIndex = storageSystem
				.openProjectIndex(ExtendedResourceTypeIndex.class, historyAccessOption);
		return extendedResourceIndex.getAllResourceTypes(uniformPaths);
	}

	/** Loads the {@link MetricThresholdConfiguration} with the given name. */
	public static MetricThresholdConfiguration loadThresholdConfiguration(String thresholdConfigurationName,
			IStorageInfo storageInfo, MetricSchemaRetrieverFactory schemaRetrieverFactory) throws StorageException {
		// A null result is turned into a JAX-RS NotFoundException (404) that names the
		// configuration.
		MetricThresholdConfiguration thresholdConfiguration = ProjectThresholdConfigurationUtils
				.getThresholdConfiguration(thresholdConfigurationName, storageInfo, schemaRetrieverFactory);
		if (thresholdConfiguration == null) {
			throw new NotFoundException("Threshold Configuration '" + thresholdConfigurationName + "' doesn't exist.");
		}
		return thresholdConfiguration;
	}

	/**
	 * Returns the default {@link MetricAssessment} for the given uniform path,
	 * which is a {@link ETrafficLightColor#UNKNOWN} assessment without a
	 * threshold. If the raw metric value is not null, it will be part of the
	 * returned assessment.
	 */
	public static MetricAssessment getDefaultMetricAssessment(String uniformPath, MetricDirectorySchema schema,
			String metricName, @Nullable MetricDirectoryEntry metricEntry) {
		// A position of -1 means the schema has no such metric, which is reported as 404.
		int valuePosition = schema.getValuePosition(metricName);
		if (valuePosition == -1) {
			throw new NotFoundException("Metric \"" + metricName + "\" not known or configured for project.");
		}

		MetricDirectorySchemaEntry entry = schema.getEntry(valuePosition);
		Object value = null;
		boolean metricEntryAvailable = false;
		// On the "-architecture-files-" path, metrics without the ARCHITECTURE_RELEVANT property
		// are treated as if no entry existed: the value stays null and metricEntryAvailable stays
		// false.
		boolean shouldBeHiddenForArchitectureSummary = uniformPath.equals("-architecture-files-") && !entry.hasProperty(EMetricProperty.ARCHITECTURE_RELEVANT);
		if (metricEntry != null && !shouldBeHiddenForArchitectureSummary) {
			// A missing value at this position yields null rather than an exception.
			value = metricEntry.getValueOrDefault(valuePosition, null);
			metricEntryAvailable = true;
		}
		// The threshold carries the metric name with both bounds 0.0, the color is UNKNOWN and the
		// trend is NA; the last argument tells whether an entry was used.
		return new MetricAssessment(entry, MetricValueBase.createWithRawValue(entry, value), ETrafficLightColor.UNKNOWN,
				ETrend.NA, TrendDelta.NOT_AVAILABLE, new EvaluatedMetricThreshold(new MetricThreshold(metricName), 0.0, 0.0),
				metricEntryAvailable);
	}

	/**
	 * Computes the {@link MetricAssessment} of the threshold with the given identifier for the given path, with the
	 * trend against the baseline. Empty if the project does not know the threshold's metric or the threshold cannot
	 * be evaluated.
	 */
	public static Optional<MetricAssessment> getMetricAssessmentByIdentifier(String uniformPath,
			HistoryAccessOption historyAccessOption, HistoryAccessOption baselineHistoryAccessOption,
			MetricThresholdIdentifier thresholdIdentifier, MetricAssessmentComputation assessmentComputation)
			throws StorageException {
		// Compares against the baseline option. A MetricThresholdConfigurationException is logged
		// and becomes empty, while StorageException propagates to the caller.
		try {
			return assessmentComputation.computeSingleAssessment(uniformPath, thresholdIdentifier,
					historyAccessOption, baselineHistoryAccessOption);
		} catch (MetricThresholdConfigurationException e) {
			LOGGER.error("Evaluation of threshold failed: " + e.getMessage(), e);
			return Optional.empty();
		}
	}

	/**
	 * Computes a {@link MetricAssessment} for the metric with the given name for
	 * the project at the given branch and commit using the given threshold
	 * configuration.
	 */
	public static Optional<MetricAssessment> getMetricAssessmentFromThresholdConfiguration(String uniformPath,
			HistoryAccessOption historyAccessOption,
			MetricThresholdConfiguration thresholdConfiguration, String metricName,
			MetricAssessmentComputation assessmentComputation) throws StorageException {
		try {
			Optional<MetricThresholdIdentifier> thresholdIdentifier = MetricThresholdSelectionUtils
					.findBestMatchingThresholdInConfiguration(
							thresholdConfiguration, metricName, uniformPath);

			// No matching threshold for this metric and path gives empty without logging.
			if (thresholdIdentifier.isEmpty()) {
				return Optional.empty();
			}
			// This call passes no baseline option, unlike getMetricAssessmentByIdentifier.
			return assessmentComputation.computeSingleAssessment(uniformPath, thresholdIdentifier.get(), historyAccessOption);
		} catch (MetricThresholdConfigurationException e) {
			LOGGER.error("Error during search for best threshold: " + e.getMessage(), e);
		} catch (BadRequestException e) {
			LOGGER.error("Evaluation of threshold failed: " + e.getMessage(), e);
		}
		return Optional.empty();
	}

	/**
	 * The result lines up by index with pathDescriptors and is computed in one batch call to the
	 * index.
	 */
	public static List<Boolean> areTestCode(List<SinglePathDescriptor> pathDescriptors,
											ExtendedResourceTypeIndex resourceTypeIndex) throws StorageException {
		List<String> uniformPaths = pathDescriptors.stream()
			.map(SinglePathDescriptor::getUniformPath)
			.toList();
		return resourceTypeIndex.isTestCode(uniformPaths);
	}
}
