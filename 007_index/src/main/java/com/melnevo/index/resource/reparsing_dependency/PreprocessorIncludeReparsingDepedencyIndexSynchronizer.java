package com.melnevo.index.resource.reparsing_dependency;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.resource.BasicTokenElementIndex;

import eu.galriro.check.framework.preprocessor.c.IncludeDirective;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This analysis synchronizes the include dependencies to this commit.
 */
public class PreprocessorIncludeReparsingDepedencyIndexSynchronizer extends ChangeProcessorAnalysisStep {

	/**
	 * We need the basic content index to access the token element info for the basic content of a file which also
	 * contains the file name and language.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex basicTokenElementIndex;

	/**
	 * Storage key in the delta of the {@link BasicTokenElementIndex}.
	 */
	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta basicContentIndexDelta;

	/**
	 * The index we are synchronizing on branches this commit is in. Since no historical accesses are necessary, the
	 * base index is sufficient.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = PreprocessorIncludeReparsingDependencyIndex.INDEX_NAME)
	private PreprocessorIncludeReparsingDependencyIndex reparsingDependencyIndex;

	/**
	 * Removed paths lose their entries, while added or changed paths get their include lists fully
	 * replaced.
	 */
	@Override
	public void execute() throws StorageException {
		List<String> deletedUniformPaths = basicContentIndexDelta.getDeletedKeysAsStrings();
		Map<String, ArrayList<String>> updatedValues = computeUpdatedValues(
				basicContentIndexDelta.getAddedOrChangedKeysAsStrings());
		reparsingDependencyIndex.putUpdatedValuesForChangedPaths(updatedValues, deletedUniformPaths);
	}

	/**
	 * Only the files in RELEVANT_LANGUAGES get an entry. A changed file in any other language
	 * keeps whatever entry it already had.
	 */
	private Map<String, ArrayList<String>> computeUpdatedValues(List<String> addedOrChangedUniformPaths) throws StorageException {
		Map<String, ArrayList<String>> result = new HashMap<>(addedOrChangedUniformPaths.size());
		List<BasicTokenElementInfo> basicElements = basicTokenElementIndex.getTokenElements(addedOrChangedUniformPaths);

		for (BasicTokenElementInfo basicElement : basicElements) {
			ELanguage language = basicElement.getLanguage();
			if (!PreprocessorIncludeReparseTrigger.RELEVANT_LANGUAGES.contains(language)) {
				continue;
			}

			// The text is rescanned here to find the include directives, because they are not
			// stored in the token element.
			List<IToken> tokens = ScannerUtils.getTokens(basicElement.getText(), language,
					basicElement.getUniformPath());
			// Directives whose included path cannot be determined yield null and are skipped.
			List<String> includedPaths = IncludeDirective.createFromTokens(tokens).stream()
					.map(IncludeDirective::getIncludedFilePath)
					.filter(Objects::nonNull)
					.toList();
			// this list may contain duplicates, but that's fine
			ArrayList<String> includeDependencyTargets = new ArrayList<>(CollectionUtils.map(includedPaths, PreprocessorIncludeReparsingDependencyIndex::buildDependencyTargetStorageKeyForIncludeName));
			result.put(basicElement.getUniformPath(), includeDependencyTargets);
		}

		return result;
	}

}
