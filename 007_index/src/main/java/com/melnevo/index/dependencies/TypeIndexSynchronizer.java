/*
 * Keeps the type index and the type delta index in step with changes to the content token element
 * index. The execute method first drops entries for deleted files. It then asks a
 * language-specific type extractor which paths each changed key requires to be recomputed,
 * re-extracts types for those paths from the content index, and writes each index in one batch at
 * the end. Architecture files neither trigger recomputation nor receive type entries.
 */
package com.melnevo.index.dependencies;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.dependencies.cpp.CppTypeExtractor;
import com.melnevo.index.dependencies.type.Type;
import com.melnevo.index.resource.ContainerInfo;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The {@link TypeIndexSynchronizer} is responsible for updating the
 * {@link TypeIndex} whenever the token element index changes during the
 * analysis workflow.
 */
public class TypeIndexSynchronizer extends ChangeProcessorAnalysisStep {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The changed and deleted keys of the content index that drive each run of this step.
	 */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	@IndexAccess(value = EIndexAccessMode.READ_WRITE)
	private TypeIndex typeIndex;

	@IndexAccess(value = EIndexAccessMode.READ_WRITE)
	private TypeDeltaIndex typeDeltaIndex;

	/**
	 * Handed only to C and C++ extractors in extractTypes; like the flag below, it stays false
	 * when the parameter is not given.
	 */
	@StepParameter(value = "perform-case-sensitive-header-resolution", optional = true)
	private boolean performCaseSensitiveHeaderResolution = false;

	@StepParameter(value = "find-dependencies-in-excluded-code", optional = true)
	private boolean findCppDependenciesInExcludedCode = false;

	@Override
	public void execute() throws StorageException {
		// Deleted files are cleared from both indexes up front, so their old types are not kept
		// next to the recomputed state.
		List<String> deletedKeys = contentDelta.getDeletedKeysAsStrings();
		if (!deletedKeys.isEmpty()) {
			typeIndex.removeFiles(deletedKeys);
			typeDeltaIndex.removeEntries(deletedKeys);
		}

		Set<String> pathsToRecompute = new HashSet<>();
		for (String uniformPath : contentDelta.getAllKeysAsStrings()) {
			ITypeExtractor typeExtractor = DependencyAnalysisFactory
					.createTypeExtractor(ELanguage.fromPath(uniformPath), contentIndex);

			if (UniformPathUtils.isArchitectureFile(uniformPath)) {
				continue;
			}
			// An extractor may return paths other than the changed one, so a single changed key
			// can cause several files to be re-extracted.
			pathsToRecompute.addAll(typeExtractor.getPathsToRecompute(uniformPath, contentIndex));
		}
		// The extractors may have returned deleted paths; removing them keeps the writes below
		// from recreating entries that were cleared at the start.
		pathsToRecompute.removeAll(new HashSet<>(contentDelta.getDeletedKeysAsStrings()));

		PairList<String, TypeInfo> typeIndexValuesToSet = new PairList<>();
		PairList<String, String> typeDeltaIndexValuesToSet = new PairList<>();

		// Results are collected in two pair lists and written only after every path has been
		// processed.
		for (TokenElementInfo value : contentIndex.getTokenElements(new ArrayList<>(pathsToRecompute))) {
			extractTypes(value, typeIndexValuesToSet, typeDeltaIndexValuesToSet);
		}
		typeIndex.setValues(typeIndexValuesToSet);
		typeDeltaIndex.setEntries(typeDeltaIndexValuesToSet);
	}

	/** Extract types and adds them to the typeIndexValuesToSet */
	private void extractTypes(TokenElementInfo tokenElement, PairList<String, TypeInfo> typeIndexValuesToSet,
			PairList<String, String> typeDeltaIndexValuesToSet) {
		String elementPath = tokenElement.getUniformPath();
		if (UniformPathUtils.isArchitectureFile(elementPath)) {
			return;
		}

		String uniformPath = tokenElement.getUniformPath();
		String content = tokenElement.getText();
		ELanguage language = tokenElement.getLanguage();

		ITypeExtractor typeExtractor = DependencyAnalysisFactory.createTypeExtractor(language, contentIndex);
		// The casts rely on the factory returning a CppTypeExtractor for both C and C++.
		if (language == ELanguage.CPP || language == ELanguage.C) {
			((CppTypeExtractor) typeExtractor)
					.setPerformCaseSensitiveHeaderResolution(performCaseSensitiveHeaderResolution);
			((CppTypeExtractor) typeExtractor).setFindCppDependenciesInExcludedCode(findCppDependenciesInExcludedCode);
		}

		try {
			// The digest is recorded before extraction, so if extraction throws, the delta index
			// still gets this path's hash while the type index gets no entry for it. The failure
			// is only logged, and the remaining paths are still processed.
			String hash = ContainerInfo.calculateContentDigest(content);
			typeDeltaIndexValuesToSet.add(uniformPath, hash);
			List<Type> types = typeExtractor.extractTypes(uniformPath, content, language);
			typeIndexValuesToSet.add(uniformPath, new TypeInfo(types));
		} catch (SolmeRioException e) {
			LOGGER.warn("Failed to extract types for '" + uniformPath + "': " + e.getMessage(), e);
		}
	}
}
