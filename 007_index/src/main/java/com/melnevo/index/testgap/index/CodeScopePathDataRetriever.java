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
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** {@link ITgaDataRetriever} implementation for code scope {@link UniformPath}s. */
public class CodeScopePathDataRetriever implements ITgaDataRetriever {

	private final UniformPath uniformPath;
	private final List<String> partitions;
	private final TgaDataRetrieverIndexes dataRetrieverIndexes;
	private final CrossAnnotator crossAnnotator;
	private final TestInfoFilter testInfoFilter;
	private final CodeScopeAware<Boolean> tgaEnablementPerCodeScope;

	public CodeScopePathDataRetriever(UniformPath uniformPath, List<String> partitions, TgaDataRetrieverIndexes dataRetrieverIndexes, CrossAnnotator crossAnnotator, TestInfoFilter testInfoFilter, CodeScopeAware<Boolean> tgaEnablementPerCodeScope) {
		this.uniformPath = uniformPath;
		this.partitions = partitions;
		this.crossAnnotator = crossAnnotator;
		this.dataRetrieverIndexes = dataRetrieverIndexes;
		this.testInfoFilter = testInfoFilter;
		this.tgaEnablementPerCodeScope = tgaEnablementPerCodeScope;
	}

	@Override
	public UnassessedTestGapData fetchData(MethodInfoFilter methodInfoFilter) throws StorageException {
		Optional<CodeScopeName> codeScopeName = uniformPath.getCodeScope();
		// A disabled code scope yields empty data without touching the indexes.
		if (codeScopeName.isPresent() && !tgaEnablementPerCodeScope.getValue(codeScopeName.get())) {
			return new UnassessedTestGapData();
		}
		UnassessedTestGapData codeScopeUnawareData = fetchDataCodeScopeUnaware(methodInfoFilter);
		return filterAndConvertUniformPathsToCodeScopePaths(codeScopeUnawareData);
	}

	private UnassessedTestGapData fetchDataCodeScopeUnaware(MethodInfoFilter methodInfoFilter) throws StorageException {
		// Resolving to the code path strips the code scope so the method index, which stores plain
		// paths, can be queried by prefix.
		UniformPath codeScopeUnawarePath = uniformPath.resolveToCodePath();
		List<AssociatedMethodInfo> methodInfos = dataRetrieverIndexes.getMethodInfoIndex()
				.getMethodInfosForPathPrefix(codeScopeUnawarePath.toString());
		return DataRetrieverUtils.createUnassessedTestGapData(methodInfos, partitions, crossAnnotator,
				dataRetrieverIndexes, methodInfoFilter, testInfoFilter, tgaEnablementPerCodeScope);
	}

	/**
	 * Filters the {@code codeScopeUnawareData} for those methods that lie within
	 * the code scope denoted by this retriever's {@link #uniformPath}, and converts the methods'
	 * {@link UniformPath}s to those of the requested code scope.
	 */
	private UnassessedTestGapData filterAndConvertUniformPathsToCodeScopePaths(UnassessedTestGapData codeScopeUnawareData) throws StorageException {
		// All mappings are loaded once per call rather than per method.
		Map<UniformPath, CodeScopeName> codeScopeMappings = dataRetrieverIndexes.getCodeScopesMappingIndex().getAllMappings();
		Optional<CodeScopeName> originalCodeScopeName = this.uniformPath.getCodeScope();
		List<UnassessedTestGapData.UnassessedMethodData> filteredAndTranslatedMethods = new ArrayList<>();
		for (UnassessedTestGapData.UnassessedMethodData method : codeScopeUnawareData.getMethods()) {
			UniformPath uniformPath = UniformPathCompatibilityUtil.convert(method.getLocation().getUniformPath());
			// The mapping is keyed by the method's exact uniform path, so only files listed there
			// are kept.
			CodeScopeName codeScopeOfMethod = codeScopeMappings.get(uniformPath);

			if (codeScopeOfMethod == null) {
				/* don't add this method to the result if it does not
				 * lie within any code scope */
				continue;
			}
			/* If the requested uniform path does not contain a code scope itself
			 * we add everything that lies within the given path regardless of
			 * its code scope. Otherwise only methods of that code scope are added.
			 */
			if (originalCodeScopeName.isPresent() && !originalCodeScopeName.get()
					.equals(codeScopeOfMethod)) {
				continue;
			}

			// The result path takes the method's own code scope, which equals the requested one
			// whenever a scope was requested.
			filteredAndTranslatedMethods.add(method.withUniformPath(uniformPath.asCodeScopePath(codeScopeOfMethod)));
		}
		return new UnassessedTestGapData(filteredAndTranslatedMethods);
	}
}
