/*
 * Recomputes, for each added or changed file in a relevant language, the storage keys of the files
 * it includes, and hands them with the deleted paths to the reparsing dependency index. execute
 * takes the key delta of the basic token element index and rescans each file's text. It resolves
 * every include token either directly from the directive or, when only macro expansion yields the
 * path, from the recorded preprocessor expansion at that token's position. Two single-entry caches
 * keep the last loaded expansions and token element for one uniform path, so repeated lookups for
 * the same file reuse the first load.
 */
package com.melnevo.index.resource.reparsing_dependency;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.PreprocessorExpansionsIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.preprocessor.c.IncludeDirective;
import eu.galriro.check.framework.preprocessor.c.IncludeDirectiveMatcher;
import eu.galriro.check.framework.preprocessor.c.PreprocessorIncludeTokenReplacement;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Synchronizes the {@link PreprocessorIncludeReparsingDependencyIndex} based on changes in
 * {@link BasicTokenElementIndex} (i.e. changes of the file contents).
 */
public class PreprocessorIncludeReparsingDependencyIndexSynchronizer extends ChangeProcessorAnalysisStep {

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex basicTokenElementIndex;

	/**
	 * Keys added, changed or deleted in the basic token element index; only these paths are
	 * recomputed or removed.
	 */
	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta basicContentIndexDelta;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private PreprocessorIncludeReparsingDependencyIndex reparsingDependencyIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private PreprocessorExpansionsIndex preprocessorExpansionsIndex;
	/**
	 * Holds one uniform path and its expansions; a request for any other path replaces it, so
	 * lookups for consecutive include tokens of one file share a single load.
	 */
	private Pair<String, List<PreprocessorTokenReplacement>> cachedPreprocessorExpansions = null;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "content")
	private TokenElementIndex tokenElementIndex;
	/**
	 * Same single-entry scheme as the expansions cache, but the cached element may be null; that
	 * null is cached too, so a repeated miss for the same path does not query the index again.
	 */
	private Pair<@NonNull String, @Nullable TokenElementInfo> cachedTokenElementInfo = null;

	@Override
	public void execute() throws StorageException {
		// Deleted paths are passed separately from the recomputed map so the index can drop their
		// entries.
		List<String> deletedUniformPaths = basicContentIndexDelta.getDeletedKeysAsStrings();
		Map<String, ArrayList<String>> updatedValues = computeUpdatedValues(
				basicContentIndexDelta.getAddedOrChangedKeysAsStrings());
		this.reparsingDependencyIndex.putUpdatedValuesForChangedPaths(updatedValues, deletedUniformPaths);
	}

	private Map<String, ArrayList<String>> computeUpdatedValues(List<String> addedOrChangedUniformPaths)
			throws StorageException {
		// Files skipped for their language get no key, so the map may hold fewer entries than
		// there were changed paths.
		Map<String, ArrayList<String>> result = HashMap.newHashMap(addedOrChangedUniformPaths.size());
		List<BasicTokenElementInfo> basicElements = this.basicTokenElementIndex.getTokenElements(addedOrChangedUniformPaths);
		for (BasicTokenElementInfo basicElement : basicElements) {
			ELanguage language = basicElement.getLanguage();
			if (!PreprocessorIncludeReparseTrigger.RELEVANT_LANGUAGES.contains(language)) {
				continue;
			}
			String uniformPath = basicElement.getUniformPath();
			// These tokens come from the raw text; their offsets are later mapped onto the
			// filtered token list of the token element index.
			List<IToken> tokens = ScannerUtils.getTokens(basicElement.getText(), language, uniformPath);
			List<String> includedPaths = new ArrayList<>();
			for (IToken token : tokens) {
				Optional<String> includedPath = determineIncludeDirectivePathIfAny(uniformPath, token);
				if (includedPath.isPresent()) {
					includedPaths.add(includedPath.get());
				}
			}
			// Each include name becomes a dependency target storage key; order of appearance and
			// duplicates are kept, and a file without includes still gets an empty list.
			ArrayList<String> includeDependencyTargets = new ArrayList<>(
					CollectionUtils.map(includedPaths,
							PreprocessorIncludeReparsingDependencyIndex::buildDependencyTargetStorageKeyForIncludeName));
			result.put(uniformPath, includeDependencyTargets);
		}
		return result;
	}

	/**
	 * INCLUDE tokens can result in one of two things: - an {@link IncludeDirective} if the include path can be
	 * resolved immediately and has no macros; - a {@link PreprocessorIncludeTokenReplacement} if the include path can
	 * only be resolved after macro expansion.
	 */
	private Optional<String> determineIncludeDirectivePathIfAny(String uniformPath, IToken token)
			throws StorageException {
		Optional<String> includedPath = Optional.empty();
		IncludeDirectiveMatcher includeDirectiveMatcher = new IncludeDirectiveMatcher(token);
		// Any token that is not an include directive yields empty without touching either index.
		if (!includeDirectiveMatcher.match()) {
			return Optional.empty();
		}
		Optional<IncludeDirective> includeDirective = IncludeDirective
				.createIncludeDirectiveFromIncludeDirectiveMatcher(includeDirectiveMatcher, token, false);
		if (includeDirective.isPresent()) {
			includedPath = Optional.of(includeDirective.get().getIncludedFilePath());
		} else {
			// The path could not be read from the directive itself, so it is taken from the
			// macro-expanded include recorded at this token's offset.
			PreprocessorIncludeTokenReplacement expansionAtToken = findIncludePreprocessorExpansionAtOffset(
					token.getOffset(),
					uniformPath);
			if (expansionAtToken == null) {
				return Optional.empty();
			}
			String uniformPathOfIncludedFile = expansionAtToken.uniformPathOfIncludedFile;
			// Resolved paths starting with "/" are dropped: "/a/b.h" yields empty, while "lib/b.h"
			// is kept.
			if (!uniformPathOfIncludedFile.startsWith("/")) {
				includedPath = Optional.of(uniformPathOfIncludedFile);
			}
		}
		return includedPath;
	}

	/**
	 * Returns the {@link PreprocessorIncludeTokenReplacement} at the given offset in the given file in the Basic Token
	 * Index or `null` if the offset does not indicate an #include.
	 */
	private PreprocessorIncludeTokenReplacement findIncludePreprocessorExpansionAtOffset(int offset,
			String uniformPath) throws StorageException {
		PreprocessorIncludeTokenReplacement expansionAtToken = null;
		TokenElementInfo tokenElement = loadTokenElementInfo(uniformPath);
		if (tokenElement == null) {
			return null;
		}
		UnmodifiableList<IToken> filteredFileTokens = tokenElement.getTokens();
		// Converts the scanned token's character offset into a position in the filtered token
		// list, which is what replacesOriginalTokenIndex compares against.
		int tokenIndex = TokenStreamUtils.indexOfByOffset(filteredFileTokens, offset);
		// The first include replacement covering that index wins; other replacements covering it
		// are passed over, and if none match, null is returned.
		for (PreprocessorTokenReplacement expansion : loadPreprocessorExpansions(uniformPath)) {
			if (expansion.replacesOriginalTokenIndex(tokenIndex)
					&& expansion instanceof PreprocessorIncludeTokenReplacement preprocessorIncludeTokenReplacement) {
				expansionAtToken = preprocessorIncludeTokenReplacement;
				break;
			}
		}
		return expansionAtToken;
	}

	private List<PreprocessorTokenReplacement> loadPreprocessorExpansions(String uniformPath) throws StorageException {
		// Reloads only on the first call or when the path differs from the cached one.
		if (this.cachedPreprocessorExpansions == null || !this.cachedPreprocessorExpansions.getFirst().equals(uniformPath)) {
			this.cachedPreprocessorExpansions = Pair.createPair(
					uniformPath,
					this.preprocessorExpansionsIndex.getExpansionsForUniformPath(uniformPath)
			);
		}
		return this.cachedPreprocessorExpansions.getSecond();
	}

	private @Nullable TokenElementInfo loadTokenElementInfo(String uniformPath) throws StorageException {
		if (this.cachedTokenElementInfo == null || !this.cachedTokenElementInfo.getFirst().equals(uniformPath)) {
			this.cachedTokenElementInfo = Pair.createPair(
					uniformPath,
					this.tokenElementIndex.getTokenElement(uniformPath)
			);
		}
		return this.cachedTokenElementInfo.getSecond();
	}
}
