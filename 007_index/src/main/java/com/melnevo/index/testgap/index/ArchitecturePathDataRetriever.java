/*
 * Retrieves unassessed test gap data for an architecture path. It resolves the path to the source
 * uniform paths mapped into it, fetches method data for those source paths, and relabels each
 * method with its architecture path. The architecture root path takes a separate branch. All
 * architectures below it are found by walking containers, all their source paths are fetched in
 * one query, and then each architecture's mapping relabels the methods that belong to it.
 */
package com.melnevo.index.testgap.index;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.resource.ContainerIndex;
import com.melnevo.index.resource.ContainerInfo;
import com.melnevo.index.resource.ResourceServiceUtils;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.index.UnassessedTestGapData.UnassessedMethodData;
import com.melnevo.index.testgap.query.MethodInfoFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * {@link ITgaDataRetriever} for a given uniform path that retrieves test gap data for methods
 * by architecture paths.
 */
public class ArchitecturePathDataRetriever implements ITgaDataRetriever {

	/**
	 * Path this retriever was built for; fetchData decides between the root branch and the
	 * single-architecture branch from it.
	 */
	private final String uniformPath;
	/**
	 * Partitions whose test infos count when the last tested timestamp of a method is computed.
	 */
	private final List<String> partitions;
	private final TgaDataRetrieverIndexes dataRetrieverIndexes;
	private final CrossAnnotator crossAnnotator;
	private final TestInfoFilter testInfoFilter;
	/**
	 * Per-code-scope switch; methods in scopes where it is disabled are dropped before test data
	 * is loaded.
	 */
	private final CodeScopeAware<Boolean> tgaEnablementPerCodeScope;

	public ArchitecturePathDataRetriever(String uniformPath, List<String> partitions,
			TgaDataRetrieverIndexes dataRetrieverIndexes, CrossAnnotator crossAnnotator,
			TestInfoFilter testInfoFilter, CodeScopeAware<Boolean> tgaEnablementPerCodeScope) {
		this.uniformPath = uniformPath;
		this.partitions = partitions;
		this.crossAnnotator = crossAnnotator;
		this.dataRetrieverIndexes = dataRetrieverIndexes;
		this.testInfoFilter = testInfoFilter;
		this.tgaEnablementPerCodeScope = tgaEnablementPerCodeScope;
	}

	@Override
	public UnassessedTestGapData fetchData(MethodInfoFilter methodInfoFilter) throws StorageException {
		// The root path is not a single architecture, so no path mappings can be looked up for it
		// directly.
		if (ArchitectureMetricsUtils.isArchitectureRootPath(uniformPath)) {
			return new UnassessedTestGapData(createDataForRootPathToArchitectures(methodInfoFilter));
		} else {
			// The prefix form of the path is used, so getRecursivePathMappings collects mappings
			// for everything below this architecture path.
			String pathWithSlash = ResourceServiceUtils.getUniformPathPrefixContainerAware(
					dataRetrieverIndexes.getContainerIndex(), uniformPath);
			Map<String, String> sourceToArchitecturePathMap =
					ArchitectureMetricsUtils.getRecursivePathMappings(
							dataRetrieverIndexes.getMetricsToArchitectureMetricsMappingIndex(), pathWithSlash);

			// The keys of the mapping are source code paths, so the query runs on source paths and
			// returns methods still carrying source locations.
			UnassessedTestGapData dataWithoutArchitecturePaths =
					fetchDataForUniformPaths(sourceToArchitecturePathMap.keySet(), methodInfoFilter);
			// A method whose source path has no entry in the mapping is dropped here.
			List<UnassessedMethodData> methodsWithArchitecturePaths =
					changeUniformPathBackToArchitecturePath(dataWithoutArchitecturePaths, sourceToArchitecturePathMap);
			return new UnassessedTestGapData(methodsWithArchitecturePaths);
		}
	}

	/**
	 * Copies into a list because the method info index takes a list. Cross-annotation info is not
	 * loaded here; DataRetrieverUtils checks cross annotations through the CrossAnnotator instead.
	 */
	private UnassessedTestGapData fetchDataForUniformPaths(Collection<String> uniformPaths,
			MethodInfoFilter methodInfoFilter) throws StorageException {
		List<String> uniformPathList = new ArrayList<>(uniformPaths);
		List<AssociatedMethodInfo> methodInfos =
				dataRetrieverIndexes.getMethodInfoIndex()
						.getAssociatedMethodInfosForExactPathsWithoutCrossAnnotationInfo(uniformPathList);
		return DataRetrieverUtils.createUnassessedTestGapData(methodInfos, partitions, crossAnnotator,
				dataRetrieverIndexes, methodInfoFilter, testInfoFilter, tgaEnablementPerCodeScope);
	}

	private List<UnassessedMethodData> createDataForRootPathToArchitectures(MethodInfoFilter methodInfoFilter)
			throws StorageException {
		ContainerIndex containerIndex = dataRetrieverIndexes.getContainerIndex();
		ContainerInfo containerInfo =
				containerIndex.getContainer(ArchitectureMetricsUtils.ROOT_PATH_TO_ARCHITECTURES);
		// With no root container there are no architectures, so the result is empty rather than an
		// error.
		if (containerInfo == null) {
			return CollectionUtils.emptyList();
		}
		Set<String> architectures = getArchitectures(containerInfo, containerIndex);

		// Mappings are kept per architecture because one source path may belong to several
		// architectures and must be relabelled once for each of them.
		List<Map<String, String>> pathMappings = new ArrayList<>();
		Set<String> sourcePaths = new HashSet<>();
		for (String architecture : architectures) {
			Map<String, String> sourceToArchitecturePathMap =
					ArchitectureMetricsUtils
							.getRecursivePathMappings(dataRetrieverIndexes.getMetricsToArchitectureMetricsMappingIndex(),
									architecture);
			pathMappings.add(sourceToArchitecturePathMap);
			sourcePaths.addAll(sourceToArchitecturePathMap.keySet());
		}

		// A single fetch over the union of all source paths avoids one storage query per
		// architecture.
		UnassessedTestGapData dataWithoutArchitecturePaths =
				fetchDataForUniformPaths(sourcePaths, methodInfoFilter);
		List<UnassessedMethodData> methods = new ArrayList<>();
		// Each mapping keeps only the methods whose source path it contains. For example, a method
		// in a file mapped by two architectures appears twice, once under each architecture path.
		for (Map<String, String> pathMapping : pathMappings) {
			List<UnassessedMethodData> translatedMethods =
					changeUniformPathBackToArchitecturePath(dataWithoutArchitecturePaths, pathMapping);
			methods.addAll(translatedMethods);
		}
		return methods;
	}

	/**
	 * Depth-first walk of the container tree. A child that is an architecture root component is
	 * collected and not descended into, and any other child is searched recursively.
	 */
	private static Set<String> getArchitectures(ContainerInfo containerInfo, ContainerIndex containerIndex)
			throws StorageException {
		Set<String> architectures = new HashSet<>();
		Set<String> children = containerInfo.getChildren();
		for (String child : children) {
			if (UniformPathUtils.isArchitectureRootComponent(child)) {
				architectures.add(child);
			} else {
				architectures.addAll(getArchitectures(containerIndex.getContainer(child), containerIndex));
			}
		}
		return architectures;
	}

	/**
	 * Changes the uniform path in each method to a new uniform path (= the architecture path). Returns the changed
	 * list. Will not modify the original
	 * list.
	 */
	static List<UnassessedMethodData> changeUniformPathBackToArchitecturePath(
			UnassessedTestGapData dataWithoutArchitecturePaths,
			@NonNull Map<String, String> sourceToArchitecturePathMap) {
		// build new list to make sure, that we don't affect the methods-objects in the provided data
		List<UnassessedMethodData> translatedMethods = new ArrayList<>();
		for (UnassessedMethodData method : dataWithoutArchitecturePaths.getMethods()) {
			// Lookup uses the method's current (source) uniform path as the key into the mapping.
			String architecturePath = sourceToArchitecturePathMap.get(method.getLocation().getUniformPath());
			if (architecturePath == null) {
				continue;
			}
			// withUniformPath yields the relabelled method that is stored here, and the returned
			// list is the only one changed.
			translatedMethods.add(method.withUniformPath(UniformPathCompatibilityUtil.convert(architecturePath)));
		}
		return translatedMethods;
	}
}
