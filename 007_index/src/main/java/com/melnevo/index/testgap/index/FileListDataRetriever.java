/*
 * Builds test gap data for an explicit list of files by reading the method infos stored for
 * exactly those paths and handing them to DataRetrieverUtils.createUnassessedTestGapData. When
 * both the source branch's commits and a merge-base method index are present, the method infos are
 * narrowed to changes from the current branch. Otherwise they are read directly, with
 * cross-annotation info only when the CrossAnnotator has such indices. If a source-to-architecture
 * path map was given, the built methods have their paths rewritten through it before being
 * returned.
 */
package com.melnevo.index.testgap.index;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.TgaDataRetrieverIndexes;
import com.melnevo.index.testgap.query.MethodInfoFilter;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Class that returns {@link UnassessedTestGapData} for every file specified via their {@link UniformPath}s
 */
public class FileListDataRetriever implements ITgaDataRetriever {

	private final List<UniformPath> uniformPaths;
	private final List<String> partitions;
	private final TgaDataRetrieverIndexes dataRetrieverIndexes;
	private final CrossAnnotator crossAnnotator;
	/**
	 * Null means results keep the paths the index returned; when set, its entries are turned into
	 * string pairs and applied after the data is built.
	 */
	@Nullable
	private final Map<UniformPath, UniformPath> sourceToArchitecturePathMap;
	/**
	 * Null disables the merge-base filtering in fetchData, even when a merge-base index exists.
	 */
	@Nullable
	private final List<CommitDescriptor> codeCommitsOfSourceBranch;
	private final TestInfoFilter testInfoFilter;
	/**
	 * Per-code-scope switch passed unchanged to DataRetrieverUtils.
	 */
	private final CodeScopeAware<Boolean> tgaEnablementPerCodeScope;

	public FileListDataRetriever(List<UniformPath> uniformPaths, List<String> partitions,
			TgaDataRetrieverIndexes dataRetrieverIndexes, CrossAnnotator crossAnnotator,
			@Nullable Map<UniformPath, UniformPath> sourceToArchitecturePathMap,
			@Nullable List<CommitDescriptor> codeCommitsOfSourceBranch, TestInfoFilter testInfoFilter,
			CodeScopeAware<Boolean> tgaEnablementPerCodeScope) {
		this.uniformPaths = uniformPaths;
		this.partitions = partitions;
		this.dataRetrieverIndexes = dataRetrieverIndexes;
		this.crossAnnotator = crossAnnotator;
		this.sourceToArchitecturePathMap = sourceToArchitecturePathMap;
		this.codeCommitsOfSourceBranch = codeCommitsOfSourceBranch;
		this.testInfoFilter = testInfoFilter;
		this.tgaEnablementPerCodeScope = tgaEnablementPerCodeScope;
	}

	@Override
	public UnassessedTestGapData fetchData(MethodInfoFilter methodInfoFilter) throws StorageException {
		// Branch filtering needs both inputs; if either the commit list or the merge-base index is
		// null, the plain lookup in the else branch is used.
		boolean hasMergeBase = codeCommitsOfSourceBranch != null
				&& dataRetrieverIndexes.getMergeBaseMethodInfoIndex() != null;
		List<AssociatedMethodInfo> methodInfos;
		// Converted once, because both lookups and the merge-base filter take path strings.
		List<String> uniformPathStrings = UniformPathCompatibilityUtil.asUniformPathStrings(uniformPaths);
		if (hasMergeBase) {
			// This lookup is the one with cross-annotation info, and its result is then narrowed
			// against the merge-base index to methods changed by the given source-branch commits.
			methodInfos = dataRetrieverIndexes.getMethodInfoIndex()
					.getAssociatedMethodInfosForExactPathsWithCrossAnnotationInfo(uniformPathStrings);
			methodInfos = DataRetrieverUtils.filterAssociatedMethodInfosToChangesFromCurrentBranch(codeCommitsOfSourceBranch,
					dataRetrieverIndexes.getMergeBaseMethodInfoIndex(), uniformPathStrings, methodInfos);
		} else {
			// Cross-annotation data is only requested when the annotator has indices to resolve it
			// against.
			boolean includeCrossAnnotationInformation = crossAnnotator.hasCrossAnnotationIndices();
			methodInfos = dataRetrieverIndexes.getMethodInfoIndex().getAssociatedMethodInfosForExactPaths(uniformPathStrings,
					includeCrossAnnotationInformation);
		}

		UnassessedTestGapData unassessedTestGapData = DataRetrieverUtils.createUnassessedTestGapData(methodInfos,
				partitions, crossAnnotator, dataRetrieverIndexes, methodInfoFilter, testInfoFilter,
				tgaEnablementPerCodeScope);
		// Without a path map, the data is returned as built.
		if (sourceToArchitecturePathMap == null) {
			return unassessedTestGapData;
		}

		// Keys and values are converted with toString because the helper takes a String-to-String
		// map.
		List<UnassessedTestGapData.UnassessedMethodData> methodsWithArchitecturePaths = ArchitecturePathDataRetriever.changeUniformPathBackToArchitecturePath(
				unassessedTestGapData, sourceToArchitecturePathMap.entrySet().stream().collect(
						Collectors.toMap(entry -> entry.getKey().toString(), entry -> entry.getValue().toString())));

		// A new container holding only the remapped method list replaces the one built above.
		return new UnassessedTestGapData(methodsWithArchitecturePaths);
	}
}
