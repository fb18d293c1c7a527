/*
 * Reads every method info whose path starts with one given uniform path and builds
 * UnassessedTestGapData from them via DataRetrieverUtils, using partitions, indexes, annotator and
 * filters fixed at construction.
 */
package com.melnevo.index.testgap.index;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.query.MethodInfoFilter;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Class returning all {@link UnassessedTestGapData.UnassessedMethodData} for a single provided {@link UniformPath}
 */
public class UniformPathDataRetriever implements ITgaDataRetriever {
	/**
	 * Its string form is used as a path prefix, so a directory path selects methods of the files
	 * below it rather than a single file.
	 */
	private final UniformPath uniformPath;
	private final List<String> partitions;
	private final TgaDataRetrieverIndexes dataRetrieverIndexes;
	private final CrossAnnotator crossAnnotator;
	private final TestInfoFilter testInfoFilter;
	private final CodeScopeAware<Boolean> tgaEnablementPerCodeScope;

	public UniformPathDataRetriever(UniformPath uniformPath, List<String> partitions,
			TgaDataRetrieverIndexes dataRetrieverIndexes, CrossAnnotator crossAnnotator, TestInfoFilter testInfoFilter,
			CodeScopeAware<Boolean> tgaEnablementPerCodeScope) {
		this.uniformPath = uniformPath;
		this.partitions = partitions;
		this.dataRetrieverIndexes = dataRetrieverIndexes;
		this.crossAnnotator = crossAnnotator;
		this.testInfoFilter = testInfoFilter;
		this.tgaEnablementPerCodeScope = tgaEnablementPerCodeScope;
	}

	@Override
	public UnassessedTestGapData fetchData(MethodInfoFilter methodInfoFilter) throws StorageException {
		// Unlike FileListDataRetriever, no merge-base filtering, cross-annotation flag or
		// architecture path remapping happens here.
		List<AssociatedMethodInfo> methodInfos = dataRetrieverIndexes.getMethodInfoIndex()
				.getMethodInfosForPathPrefix(uniformPath.toString());

		// Only methodInfoFilter varies per call; partitions, testInfoFilter and the code-scope
		// enablement come from the constructor.
		return DataRetrieverUtils.createUnassessedTestGapData(methodInfos, partitions, crossAnnotator, dataRetrieverIndexes,
				methodInfoFilter, testInfoFilter, tgaEnablementPerCodeScope);
	}
}
