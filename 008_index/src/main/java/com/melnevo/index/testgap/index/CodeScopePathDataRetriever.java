package com.melnevo.index.testgap.index;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.query.MethodInfoFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Fetches {@link UnassessedTestGapData} for a given UniformPath, potentially filtering by a CodeScope in it.
 */
public class CodeScopePathDataRetriever implements ITgaDataRetriever {
	/**
	 * The requested path, which may carry a code scope; it is turned back into a plain code path
	 * for the index lookup and its scope is used to filter the results.
	 */
	private final UniformPath uniformPath;
	private final List<String> partitions;
	private final TgaDataRetrieverIndexes dataRetrieverIndexes;
	private final CrossAnnotator crossAnnotator;
	private final TestInfoFilter testInfoFilter;
	private final CodeScopeAware<Boolean> tgaEnablementPerCodeScope;

	public CodeScopePathDataRetriever(UniformPath uniformPath, List<String> partitions,
									  TgaDataRetrieverIndexes dataRetrieverIndexes,
									  CrossAnnotator crossAnnotator, TestInfoFilter testInfoFilter,
									  CodeScopeAware<Boolean> tgaEnablementPerCodeScope) {
		this.uniformPath = uniformPath;
		this.partitions = partitions;
		this.crossAnnotator = crossAnnotator;
		this.dataRetrieverIndexes = dataRetrieverIndexes;
		this.testInfoFilter = testInfoFilter;
		this.tgaEnablementPerCodeScope = tgaEnablementPerCodeScope;
	}

	@Override
	public UnassessedTestGapData fetchData(MethodInfoFilter methodInfoFilter) throws StorageException {
		UnassessedTestGapData codeScopeUnawareData = fetchDataCodeScopeUnaware(methodInfoFilter);
		return filterAndConvertUniformPathsToCodeScopePaths(codeScopeUnawareData);
	}

	/**
	 * Retrieves data for the non-codescope-path equivalent of the given {@link #uniformPath}
	 */
	private UnassessedTestGapData fetchDataCodeScopeUnaware(MethodInfoFilter methodInfoFilter) throws StorageException {
		// The method info index is queried by plain code path, so the scope part of the requested
		// path has to be removed first.
		UniformPath codeScopeUnawarePath = uniformPath.resolveToCodePath();
		List<AssociatedMethodInfo> methodInfos =
				dataRetrieverIndexes.getMethodInfoIndex().getMethodInfosForPathPrefix(codeScopeUnawarePath);
		return DataRetrieverUtils.createUnassessedTestGapData(methodInfos, partitions,
				crossAnnotator, dataRetrieverIndexes, methodInfoFilter, testInfoFilter,
				tgaEnablementPerCodeScope);
	}

	/**
	 * Filters the given data to those in the configured CodeScope (from {@link #uniformPath}) and converts the UniformPaths
	 * to codescope paths.
	 * If the {@link #uniformPath} has no code scope, no filtering occurs, but all UniformPaths are still converted to
	 * CodeScope paths.
	 * UniformPaths for which no CodeScope exists (e.g. resources) are filtered out, as they have no CodeScope.
	 */
	private UnassessedTestGapData filterAndConvertUniformPathsToCodeScopePaths(
			UnassessedTestGapData codeScopeUnawareData) throws StorageException {
		// Loads every mapping at once, so that each method later costs one map lookup rather than
		// one index query.
		Map<UniformPath, CodeScopeName> codeScopeMappings =
				dataRetrieverIndexes.getCodeScopesMappingIndex().getAllMappings();
		Optional<CodeScopeName> originalCodeScopeName = uniformPath.getCodeScope();
		List<UnassessedTestGapData.UnassessedMethodData> filteredAndTranslatedMethods = new ArrayList<>();

		for (UnassessedTestGapData.UnassessedMethodData method : codeScopeUnawareData.getMethods()) {
			// This local hides the field of the same name: it is the plain path of the method,
			// while the field holds the requested, possibly scoped path.
			UniformPath uniformPath = method.getLocation().getUniformPath();
			CodeScopeName codeScopeOfMethod = codeScopeMappings.get(uniformPath);
			// A path with no mapping belongs to no code scope and is always dropped, even when no
			// scope was requested.
			if (codeScopeOfMethod != null) {
				// only add data with the correct CodeScope (if set)
				if (!originalCodeScopeName.isPresent() || originalCodeScopeName.get().equals(codeScopeOfMethod)) {
					// The rewritten path keeps the region of the location, so only the path part
					// of the method location changes.
					filteredAndTranslatedMethods.add(method.withUniformPath(uniformPath.asCodeScopePath(codeScopeOfMethod)));
				}
			}
		}
		// Methods keep the order the plain data had; only the dropped ones are missing.
		return new UnassessedTestGapData(filteredAndTranslatedMethods);
	}
}
