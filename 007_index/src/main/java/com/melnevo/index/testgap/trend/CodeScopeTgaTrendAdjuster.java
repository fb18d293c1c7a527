package com.melnevo.index.testgap.trend;

import com.melnevo.index.resource.CodeScopesMappingIndex;
import com.melnevo.index.resource.metrics.code_scopes.CodeScopesMetricsUtils;
import com.melnevo.index.testgap.MethodLocation;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Utility class encapsulating logic to be able to recalculate the test gap graphs when the mapping from
 * the folders to the mapping index of a code scope was adjusted.
 */
class CodeScopeTgaTrendAdjuster implements ITgaTrendAdjuster {

	/**
	 * All paths in the same code scope as the given path, used as the in-scope set for every
	 * filter below.
	 */
	private final Set<UniformPath> allSubPathsInSameCodeScope;
	private final TgaTrendDataCache trendDataCache;

	/** Constructor */
	public CodeScopeTgaTrendAdjuster(UniformPath codeScopePath, CodeScopesMappingIndex codeScopesMappingIndex,
			TgaTrendDataCache cache) throws StorageException {
		trendDataCache = cache;
		allSubPathsInSameCodeScope = CodeScopesMetricsUtils
				.getAllSubPathsInSameCodeScope(codeScopesMappingIndex, codeScopePath);
	}

	/** Files in the cached data which no longer belong to the code scope and need to be removed */
	@Override
	public void invalidateRemovedFiles() {
		// Removes cached paths that have left the code scope before any recalculation uses the
		// cache.
		trendDataCache.invalidateFiles(
				CollectionUtils.differenceSet(trendDataCache.getKnownUniformPaths(), allSubPathsInSameCodeScope));
	}

	/** Filters out touched methods that need no update of their graph, since they are not in the code scope */
	@Override
	public Set<MethodLocation> filterTouchedMethodsThatNeedNoUpdate(Set<MethodLocation> methods) {
		// Retains only methods whose file lies in the code scope, despite the method name.
		return CollectionUtils.filterToSet(methods,
				method -> allSubPathsInSameCodeScope.contains(method.getUniformPath()));
	}

	/** Files which have been touched and still belong to the code scope, plus files newly added to it */
	@Override
	public Set<UniformPath> adjustFilesThatNeedToBeRecalculated(Set<UniformPath> touchedFiles) {
		Stream<UniformPath> filteredFiles = filterTouchedPathsThatNeedNoUpdate(touchedFiles.stream());
		// Files new to the scope are included although untouched, since no cached trend exists for
		// them.
		return Stream.concat(filteredFiles, pathsThatWereAddedToTheCodeScope()).collect(Collectors.toSet());
	}

	private Stream<UniformPath> pathsThatWereAddedToTheCodeScope() {
		// Scope paths the cache does not know yet; depends on the cache's current known paths at
		// call time.
		return CollectionUtils
				.differenceSet(allSubPathsInSameCodeScope, trendDataCache.getKnownUniformPaths()).stream();
	}

	private Stream<UniformPath> filterTouchedPathsThatNeedNoUpdate(Stream<UniformPath> touchedPaths) {
		return touchedPaths.filter(allSubPathsInSameCodeScope::contains);
	}
}
