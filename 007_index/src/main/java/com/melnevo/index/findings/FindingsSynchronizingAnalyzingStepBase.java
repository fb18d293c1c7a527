package com.melnevo.index.findings;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.findings.FindingsDeletionFilterUtils;
import com.melnevo.core.findings.FindingsIndex;
import com.melnevo.core.findings.FindingsSchema;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.core.findings.IndexFindingUtils;
import com.melnevo.index.configuration.CodeScopeUtils;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.resource.path_lookup.PathLookupIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * <p>
 * Synchronizes the findings with the FindingsIndex.
 * Ensures that findings of the findings index are always up-to-date with the TokenElementIndex's content.
 * </p>
 * 
 * <p>
 * This is achieved by ensuring that after this step:
 * </p>
 * <ol>
 * <li>Findings in the findings-index for a given path are not deleted on updates unless the path has been
 * 		deleted from the content or the provided findings are empty.</li>
 * <li>If the path has been deleted from the content or empty findings are provided, the corresponding entry in the
 * 		findings-index will be deleted.</li>
 * </ol>
 * 
 * Consider a {@link TokenElementIndex} content assumed to be initialized as follows:
 * 
 * <pre>
 *   ┌─────┐
 *   │ 1.c │  findings 1
 *   │ 2.c │  findings 2
 *   │ 3.c │  findings 3
 *   │ 4.c │  findings 4
 *   └─────┘
 * </pre>
 * Note the vertical lines disconnecting the content index content (on the left) from the findings index content (on the
 * right). Assume all the output paths in the findings index are part of the {@code cppcheck} partition.
 * <p>
 * When running the step with a delta that adds a new content element 5.c the step will be executed with the following
 * content and input.<br>
 * Additionally, the exemplary output of the {@code IFindingsAnalyzer} is given:
 * <pre>
 * content:
 *   ┌─────┐
 *   │ 1.c │  findings 1
 *   │ 2.c │  findings 2
 *   │ 3.c │  findings 3
 *   │ 4.c │  findings 4
 *   │·5.c·│  findings 5
 *   └─────┘
 *
 * delta.changes:
 *   2.c    ADD_OR_CHANGE
 *   3.c    DELETE
 *   5.c    ADD_OR_CHANGE
 *
 * input:
 *   2.c    findings_1
 *   5.c    findings_2
 *
 * findings index:
 *   1.c    findings 1
 *   2.c    findings 2
 *   3.c    findings 3
 *   4.c    findings 4
 *
 * output of the FindingsSynchronizingAnalyzingStepBase:
 *   2.c    findings_1
 *   3.c    <findings deleted>
 *   5.c    findings_2
 * 
 * findings index:
 *   1.c    findings 1
 *   2.c    findings_1
 *   4.c    findings 4
 *   5.c    findings_2
 * </pre>
 * <p>
 * In this example we insert a new path into the content of the TokenElementIndex (5.c) and delete a content element
 * (3.c). <br>
 * The {@code IFindingsAnalyzer} is executed with those code scopes and the results are passed into the step as
 * {@code input}. <br>
 * The results themselves are limited to the modified content: 2.c and 5.c. <br>
 * Subsequently, the step replaces the findings in the FindingsIndex for 2.c and 5.c because the path is included in
 * the delta. <br>
 * Because 3.c has been deleted in the TokenElementIndex, the step removes its findings from the findings index.
 * </p>
 */
public abstract class FindingsSynchronizingAnalyzingStepBase extends ChangeProcessorAnalysisStep {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Index containing all findings, maps partition and 'resource path' to property value. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected FindingsIndex findingsIndex;

	/** Contains the finding schema for each code scope. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected FindingsSchemaIndex findingsSchemaIndex;

	/** Gives access to paths. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected PathLookupIndex pathLookupIndex;

	/** The content of the repository. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	protected TokenElementIndex contentIndex;

	/**
	 * Read-only view of per-line token element data, injected like the other indexes.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected TokenElementLineInfoIndex tokenElementLineInfoIndex;

	/** Delta of the keys in the {@code contentIndex}. */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	protected KeyDelta contentDelta;

	/** A caching wrapper around {@link #contentIndex}. */
	private TokenElementIndexCache contentIndexCache = null;

	/**
	 * Consulted after subclass overrides and the content cache but before loading full token
	 * elements, so paths it knows avoid a full content-index read.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected BasicTokenElementIndex basicTokenElementIndex;

	/**
	 * Returns the lazily created cache for {@link #contentIndex}.
	 */
	public TokenElementIndexCache getContentIndexCache() throws StorageException {
		// The cache is built on first use only; loadPresentElementsFromContentIndexCache relies on
		// it staying null when no caller has asked for it yet.
		if (this.contentIndexCache == null) {
			this.contentIndexCache = new TokenElementIndexCache(contentIndex, CollectionUtils.emptyList());
		}
		return contentIndexCache;
	}

	/**
	 * @deprecated use {@link #synchronizeFindingsForTokenElementIndexDelta(com.melnevo.core.analysis.configuration.model.CodeScopeAware, String)}
	 */
	@Deprecated
	protected CodeScopeAware<CounterSet<String>> synchronizeFindingsForTokenElementIndexDelta(
			ListMap<String, IndexFinding> findings, String findingIndexPartition) throws StorageException {
		// Legacy entry point: all findings are placed in the default code scope, and every added
		// or changed path of contentDelta counts as analyzed.
		return synchronizeFindings(CodeScopeAware.defaultCodeScopeWithValue(findings), findingIndexPartition, new HashSet<>(contentDelta.getAddedOrChangedKeysAsStrings()));
	}

	/**
	 * Synchronizes the findings for the added or changed paths of {@link #contentDelta}.
	 */
	protected CodeScopeAware<CounterSet<String>> synchronizeFindingsForTokenElementIndexDelta(
		CodeScopeAware<ListMap<String, IndexFinding>> findings, String findingIndexPartition) throws StorageException {
		// The set of analyzed paths is always the added or changed keys of contentDelta, so a path
		// of the delta without findings has its findings in this partition cleared.
		return synchronizeFindings(findings, findingIndexPartition, new HashSet<>(contentDelta.getAddedOrChangedKeysAsStrings()));
	}

	/**
	 * @param findingsPerCodeScope the findings property values per code scope and path.
	 * @param allAnalyzedPaths     the analyzed paths. For analyzed paths without findings, the findings of the
	 *                             partition are deleted from the index.
	 */
	protected CodeScopeAware<CounterSet<String>> synchronizeFindings(
		CodeScopeAware<ListMap<String, IndexFinding>> findingsPerCodeScope, String findingIndexPartition,
		Collection<String> allAnalyzedPaths)
		throws StorageException {

		// Delete findings of deleted files from index.
		findingsIndex.removeFindingsForPartitionsAndPaths(findingIndexPartition, contentDelta.getDeletedKeysAsStrings());

		/*
		 * quick return if no files were analyzed, we have no more text to analyze.
		 * Should happen if the only changes were deletions.
		 */
		if (allAnalyzedPaths.isEmpty()) {
			// Deletions above have already been applied; with nothing analyzed there are no
			// findings to set, so an empty result is returned.
			return CodeScopeAware.empty();
		}

		/*
		 * In case no findings are reported for a analyzed path, we still need to generate a pair with an empty collection
		 * otherwise the findings from these files will not be deleted from the index. Therefore, all paths without findings
		 * initially receive an empty List.
		 */
		Set<String> analyzedPathsWithFindings = determineAnalyzedPathsWithFindings(findingsPerCodeScope, allAnalyzedPaths);
		// Paths without findings start with an empty list; findings for the remaining paths are
		// appended per code scope below, so each analyzed path appears in the pair list.
		PairList<String, List<IndexFinding>> filteredFindings = initializeEmptyFindingsListsForPathsWithoutFindings(allAnalyzedPaths, analyzedPathsWithFindings);

		// We load the TokenElements only for analyzed files with findings.
		Map<String, BasicTokenElementInfo> tokenElements = loadBasicTokenElements(analyzedPathsWithFindings);

		// If one path shows up in several code scopes, the scope seen last in the loop wins.
		Map<String, CodeScopeName> uniformPathToCodeScopeMapping = new HashMap<>();
		Map<CodeScopeName, FindingsSchema> codeScopeToFindingSchemaMapping = new HashMap<>();
		for (var findingsInCodeScope : findingsPerCodeScope) {
			CodeScopeName codeScopeName = findingsInCodeScope.getKey();
			// Findings here are not limited to allAnalyzedPaths; paths with findings outside the
			// delta are written too, though their token elements were not loaded and their offsets
			// stay unadjusted.
			PairList<String, List<IndexFinding>> filteredFindingsForCodeScope = filterFindingsAndFillOffsets(findingsInCodeScope.getValue(), tokenElements);
			filteredFindings.addAll(filteredFindingsForCodeScope);

			FindingsSchema findingsSchema = findingsSchemaIndex.getFindingsSchema(codeScopeName);
			codeScopeToFindingSchemaMapping.put(codeScopeName, findingsSchema);

			// Paths with empty finding lists are mapped too; paths given no findings at all get no
			// code scope entry.
			findingsInCodeScope.getValue().getKeys().forEach(path -> uniformPathToCodeScopeMapping.put(path, codeScopeName));
		}

		// Writing an empty list for a path clears that path's findings in this partition.
		return findingsIndex.setFindings(findingIndexPartition, filteredFindings, codeScopeToFindingSchemaMapping, uniformPathToCodeScopeMapping);
	}

	/**
	 * Only paths that are both analyzed and have at least one finding are collected; an empty list
	 * counts as no findings.
	 */
	private static @NonNull Set<String> determineAnalyzedPathsWithFindings(CodeScopeAware<ListMap<String, IndexFinding>> findingsPerCodeScope, Collection<String> allAnalyzedPaths) {
		Set<String> analyzedPathsWithFindings = new HashSet<>();
		for (var codeScopeName : findingsPerCodeScope.getCodeScopeNames()) {
			ListMap<String, IndexFinding> findingsInCodeScope = findingsPerCodeScope.getValue(codeScopeName);
			for (var findingsInPath : findingsInCodeScope.entrySet()) {
				if (allAnalyzedPaths.contains(findingsInPath.getKey()) && !findingsInPath.getValue().isEmpty()) {
					analyzedPathsWithFindings.add(findingsInPath.getKey());
				}
			}
		}
		return analyzedPathsWithFindings;
	}

	/**
	 * Returns one empty list for each analyzed path lacking findings; duplicates in
	 * allAnalyzedPaths give duplicate pairs.
	 */
	private static @NonNull PairList<String, List<IndexFinding>> initializeEmptyFindingsListsForPathsWithoutFindings(Collection<String> allAnalyzedPaths, Set<String> analyzedPathsWithFindings) {
		PairList<String, List<IndexFinding>> filteredFindings = new PairList<>();
		for (String uniformPath : allAnalyzedPaths) {
			if (!analyzedPathsWithFindings.contains(uniformPath)) {
				/*
				 * We cannot check that uniformPath is in the schema for the code scope because this requires provided
				 * path -> codeScopeName mapping and a mapping for the files without findings is not available.
				 */
				filteredFindings.add(uniformPath, new ArrayList<>(0));
			}
		}
		return filteredFindings;
	}

	/**
	 * Returns findings with offsets filled in from the file text and findings on deleted regions
	 * dropped. Empty lists are skipped here because the empty entries are already produced by
	 * initializeEmptyFindingsListsForPathsWithoutFindings.
	 */
	private static PairList<String, List<IndexFinding>> filterFindingsAndFillOffsets(
		ListMap<String, IndexFinding> findings,
		Map<String, BasicTokenElementInfo> tokenElementsWithFindings) {

		PairList<String, List<IndexFinding>> filteredFindings = new PairList<>();

		for (var entry : findings) {
			String uniformPath = entry.getKey();
			List<IndexFinding> findingsInFile = entry.getValue();

			if (findingsInFile.isEmpty()) {
				continue;
			}

			BasicTokenElementInfo elementInfo = tokenElementsWithFindings.get(uniformPath);

			if (elementInfo == null) {
				// No token element could be loaded for this path, so the findings are kept as they are.
				LOGGER.error(
					"Could not find token element for findings adjustment. Keeping these findings without adjustment: {}",
					uniformPath);
				// Offsets are not filled and deletion filtering is skipped for these findings.
				filteredFindings.add(uniformPath, findingsInFile);
				continue;
			}

			// One converter per file is shared by all findings of that file.
			LineOffsetConverter converter = new LineOffsetConverter(elementInfo.getText());
			for (IndexFinding indexFinding : findingsInFile) {
				try {
					// The text is looked up by the finding's own location path, which may differ
					// from the key; a path absent from the map yields a NullPointerException,
					// which is not caught here.
					String fileContent = tokenElementsWithFindings.get(indexFinding.getLocation().getUniformPath())
						.getText();
					IndexFindingUtils.fillInMissingOffsets(indexFinding, fileContent, converter);
				} catch (IllegalArgumentException exception) {
					// A finding whose offsets cannot be filled is logged and still kept, then
					// passed to the deletion filter.
					LOGGER.error("Could not adjust offsets for {}", uniformPath, exception);
				}
			}

			// The file text length bounds the deletion filter, so offsets must be filled first.
			filteredFindings.add(uniformPath,
				FindingsDeletionFilterUtils.filterFindings(findingsInFile, elementInfo.getFilterDeletions(),
					elementInfo.getText().length()));
		}

		return filteredFindings;
	}

	/**
	 * Can be overridden in subclasses to override the used BasicTokenElementInfo for loading files.
	 * This is useful to alter the offsets or set the deletion flag.
	 */
	protected Optional<BasicTokenElementInfo> overrideBasicTokenElementInfoForOffsetAndDeletions(String uniformPath)
		throws StorageException {
		// The default provides no override, so loading falls through to the index sources.
		return Optional.empty();
	}

	/**
	 * Returns the added or changed {@link TokenElementInfo}s for the given set of languages.
	 */
	protected List<TokenElementInfo> getAddedOrChangedTokenElements(Set<ELanguage> languages)
		throws StorageException {
		// Reading through the cache creates it, which lets later element loading reuse these
		// entries.
		return CollectionUtils
			.filter(getContentIndexCache().getValues(contentDelta.getAddedOrChangedKeysAsStrings()),
				element -> languages
					.contains(element.getLanguage()));
	}

	/**
	 * Returns the added or changed {@link TokenElementInfo}s for the given set of languages, grouped by their code
	 * scope.
	 */
	protected CodeScopeAware<List<TokenElementInfo>> getAddedOrChangedTokenElementsByCodeScope(Set<ELanguage> languages)
		throws StorageException {
		return CodeScopeUtils.groupElementsByCodeScope(getAddedOrChangedTokenElements(languages));
	}

	/**
	 * Loads the given paths and returns them as map. For each path contains a mapping to the loaded
	 * {@link BasicTokenElementInfo}. A path is NOT contained in the returned map if it could not be loaded from any
	 * source.
	 */
	private Map<String, BasicTokenElementInfo> loadBasicTokenElements(Set<String> uniformPaths)
		throws StorageException {
		// Sources are tried in order, most specific first: subclass override, already cached
		// content, basic token index, full content index. Each stage only sees paths still
		// missing, so an earlier source always wins.
		List<String> missingPaths = new ArrayList<>(uniformPaths);
		Map<String, BasicTokenElementInfo> newElements;

		newElements = loadMissingElementsFromSubclasses(missingPaths);
		missingPaths.removeAll(newElements.keySet());

		Map<String, BasicTokenElementInfo> result = new HashMap<>(newElements);
		newElements = loadPresentElementsFromContentIndexCache(missingPaths);
		missingPaths.removeAll(newElements.keySet());
		result.putAll(newElements);

		newElements = loadElementsFromBasicTokenIndex(missingPaths);
		missingPaths.removeAll(newElements.keySet());
		result.putAll(newElements);

		newElements = loadElementsFromTokenIndex(missingPaths);
		missingPaths.removeAll(newElements.keySet());
		result.putAll(newElements);

		// Paths missing from every source are logged; their findings are later kept without offset
		// adjustment.
		if (!missingPaths.isEmpty()) {
			LOGGER.error(
				"Could not find basic token elements for paths. Ignored findings for these paths. {}",
				missingPaths);
		}
		return result;
	}

	private Map<String, BasicTokenElementInfo> loadMissingElementsFromSubclasses(List<String> missingPaths)
		throws StorageException {
		Map<String, BasicTokenElementInfo> newElements = new HashMap<>();
		for (var uniformPath : missingPaths) {
			Optional<BasicTokenElementInfo> overrideElement = overrideBasicTokenElementInfoForOffsetAndDeletions(
				uniformPath);
			if (overrideElement.isPresent()) {
				newElements.put(uniformPath, overrideElement.get());
			}
		}
		return newElements;
	}

	private Map<String, BasicTokenElementInfo> loadPresentElementsFromContentIndexCache(List<String> missingPaths)
		throws StorageException {
		// Creating the cache here would only cost work; the last stage creates it if still needed.
		if (contentIndexCache == null) {
			// The contentIndexCache is intentionally not created here; the remaining elements are loaded from the
			// BasicTokenElementIndex or the content index afterwards.
			return Map.of();
		}

		Map<String, BasicTokenElementInfo> cachedElements = new HashMap<>();
		for (var uniformPath : missingPaths) {
			Optional<TokenElementInfo> cachedElement = contentIndexCache.getElementIfPresentInCache(uniformPath);
			if (cachedElement.isPresent()) {
				cachedElements.put(uniformPath, cachedElement.get());
			}
		}
		return cachedElements;
	}

	private Map<String, BasicTokenElementInfo> loadElementsFromBasicTokenIndex(List<String> missingPaths) throws StorageException {
		Map<String, BasicTokenElementInfo> newElements = new HashMap<>();
		List<@Nullable BasicTokenElementInfo> basicElements = basicTokenElementIndex.getTokenElements(missingPaths);
		// The index returns a list parallel to the requested paths, with null for unknown ones.
		for (int i = 0; i < missingPaths.size(); i++) {
			String uniformPath = missingPaths.get(i);
			BasicTokenElementInfo basicElement = basicElements.get(i);
			if (basicElement != null) {
				newElements.put(uniformPath, basicElement);
			}
		}
		return newElements;
	}

	private Map<String, BasicTokenElementInfo> loadElementsFromTokenIndex(List<String> missingPaths) throws StorageException {
		Map<String, BasicTokenElementInfo> newElements = new HashMap<>();
		// This creates the cache if it does not exist yet.
		List<@Nullable TokenElementInfo> tokenElements = getContentIndexCache().getValues(missingPaths);
		for (int i = 0; i < missingPaths.size(); i++) {
			String uniformPath = missingPaths.get(i);
			BasicTokenElementInfo tokenElement = tokenElements.get(i);
			if (tokenElement != null) {
				newElements.put(uniformPath, tokenElement);
			}
		}
		return newElements;
	}

}
