package com.melnevo.index.testgap.trend;

import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import com.melnevo.index.testgap.MethodLocation;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Adjusts existing trend data according to the differences between the current
 * architecture and the architecture the trend data was generated for.
 */
class ArchitectureTgaTrendAdjuster implements IArchitectureTgaTrendAdjuster {

	private final Map<String, String> sourceToArchitecturePathMap;
	private final TgaTrendDataCache trendDataCache;

	public ArchitectureTgaTrendAdjuster(String architecturePath,
			MetricsToArchitectureMetricsMappingIndex architectureMappingIndex,
			TgaTrendDataCache cache) throws StorageException {
		this.trendDataCache = cache;
		// The mapping is read once on construction; later changes to the mapping index are not
		// seen by this instance.
		this.sourceToArchitecturePathMap = ArchitectureMetricsUtils.getRecursivePathMappings(architectureMappingIndex,
				architecturePath);
	}

	/**
	 * Invalidates files that were previously known but have since been removed from
	 * the architecture by either being renamed or deleted. These need to be removed
	 * from trend data.
	 */
	@Override
	public void invalidateFilesRemovedFromTheArchitecture() {
		// Paths the cache knows that are no longer mapped in the architecture are dropped from the
		// trend data.
		trendDataCache.invalidateFiles(
				CollectionUtils.differenceSet(trendDataCache.getKnownUniformPaths(), sourceToArchitecturePathMap.keySet()));
	}

	/**
	 * Filters out methods that need no update. Methods that were not originally
	 * covered by the TGA trend data as well as previously known methods with new
	 * names and/or paths need no update. Previously known methods with the same
	 * path and name, however, need to be updated as the TGA trend might have
	 * originally counted the findings for this method toward a different path in
	 * the previous architecture.
	 */
	@Override
	public Set<MethodLocation> filterTouchedMethodsThatNeedNoUpdate(Set<MethodLocation> methods) {
		// Keeps only methods whose file is part of the current architecture mapping.
		return CollectionUtils.filterToSet(methods,
				method -> sourceToArchitecturePathMap.containsKey(method.getUniformPath()));
	}

	/**
	 * Prepares the file paths which need to be recalculated due to an architecture
	 * change. This includes paths from any files which were changed/added as well
	 * as those which have been added to the architecture. Files which were known to
	 * the cache and now are not part of the architecture any longer are filtered
	 * out.
	 */
	@Override
	public Set<String> adjustFilesThatNeedToBeRecalculated(Set<String> touchedFiles) {
		Stream<String> filteredFiles = filterTouchedPathsThatNeedNoUpdate(touchedFiles.stream());
		// Collecting into a set merges paths that are both touched and newly added to the
		// architecture.
		return Stream.concat(filteredFiles, pathsThatWereAddedToTheArchitecture()).collect(Collectors.toSet());
	}

	/**
	 * Determines which paths were added to the architecture since the trend data
	 * cache was computed the last time. These need to be included in the analysis
	 * as they may have added testgaps.
	 */
	private Stream<String> pathsThatWereAddedToTheArchitecture() {
		// Mapped paths the cache has never seen are included even if untouched, since their test
		// gaps were never counted.
		return CollectionUtils.differenceSet(sourceToArchitecturePathMap.keySet(), trendDataCache.getKnownUniformPaths())
				.stream();
	}

	/**
	 * Filters out the given touched paths which do not need to be included in TGA
	 * data because they have not been part of the TGA trend data and probably do
	 * not even contain any methods.
	 */
	private Stream<String> filterTouchedPathsThatNeedNoUpdate(Stream<String> touchedPaths) {
		return touchedPaths.filter(sourceToArchitecturePathMap::containsKey);
	}
}
