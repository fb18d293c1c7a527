/*
 * Picks the added or changed token elements in the languages SonarLint handles, hashes each one by
 * its path plus text, and looks those hashes up in a persistent cache index. Elements with a cache
 * hit reuse their stored findings. The rest are grouped by code scope, analyzed with a pooled
 * SonarLint engine, and their results are written back to the cache. execute must gather elements
 * first, because that call fills elementsByPath and the cache maps that the conversion and hashing
 * steps read later; cached and fresh findings are then merged per scope and passed to the base
 * synchronizer.
 */
package com.melnevo.index.findings.sonarlint.analysis_step;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameterObject;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.findings.sonarlint.SonarLintAnalysisStepParameters;
import com.melnevo.index.findings.sonarlint.SonarLintEnginePool;
import com.melnevo.index.findings.sonarlint.SonarLintFinding;
import com.melnevo.index.findings.sonarlint.SonarLintFindingsSynchronizerBase;
import com.melnevo.index.findings.sonarlint.SonarLintProcess;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.CodeScopeDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.string.StringUtils;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneSonarLintEngine;
import org.sonarsource.sonarlint.core.commons.RuleKey;

/**
 * Analyzes added or changed files with SonarLint, reusing cached findings for files whose content is unchanged.
 */
public class SonarLintAnalysisStep extends SonarLintFindingsSynchronizerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Keyed by content hash. It is read once while gathering elements and written after each
	 * scope's successful analysis.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected SonarLintFindingCacheProjectIndex findingsCacheIndex;

	/**
	 * Findings per uniform path. Every changed path first gets an empty entry, and cache hits then
	 * append their stored findings to it.
	 */
	private final ListMap<String, SonarLintFinding> cachedFindings = new ListMap<>();
	/**
	 * Uniform paths whose findings came from the cache, grouped by code scope. getCachedFindings
	 * walks these sets to build the cached part of the result.
	 */
	private final CodeScopeAware<Set<String>> cachedFindingsPerCodeScope = CodeScopeAware.empty();

	@StepParameterObject
	private final SonarLintAnalysisStepParameters parameters = new SonarLintAnalysisStepParameters();

	/**
	 * Holds every changed element, filled before anything else runs. Both the cache write and the
	 * conversion to index findings look elements up here by path.
	 */
	private final Map<String, BasicTokenElementInfo> elementsByPath = new HashMap<>();

	/**
	 * The call order is required: getCachedFindings and analyze read state that
	 * getElementsToAnalyzeAndCachedFindings fills, and analyze merges into the map returned by
	 * getCachedFindings.
	 */
	@Override
	public void execute() throws StorageException {
		CodeScopeAware<Map<String, TokenElementInfo>> elementsToAnalyzePerCodeScope = getElementsToAnalyzeAndCachedFindings();
		CodeScopeAware<ListMap<String, IndexFinding>> findingsByPathPerCodeScope = getCachedFindings();

		analyze(elementsToAnalyzePerCodeScope, findingsByPathPerCodeScope);

		synchronizeFindings(findingsByPathPerCodeScope);
	}

	/**
	 * Builds a scope's map only from paths that were cache hits, then converts each scope's
	 * SonarLintFindings to IndexFindings using elementsByPath.
	 */
	private CodeScopeAware<ListMap<String, IndexFinding>> getCachedFindings() {
		CodeScopeAware<ListMap<String, IndexFinding>> findingsByPathPerCodeScope = CodeScopeAware.empty();

		for (CodeScopeName codeScopeName : cachedFindingsPerCodeScope.getCodeScopeNames()) {
			ListMap<String, SonarLintFinding> cachedFindingsForScope = new ListMap<>();

			Set<String> cachedFindingsForCodeScope = cachedFindingsPerCodeScope.getValue(codeScopeName);
			for (String uniformPath : cachedFindingsForCodeScope) {
				List<SonarLintFinding> collectionOrEmpty = cachedFindings.getCollectionOrEmpty(uniformPath);
				// A cache hit with an empty stored list lands here, so a file cached with zero
				// findings adds no key to its scope's map.
				if (collectionOrEmpty.isEmpty()) {
					continue;
				}

				cachedFindingsForScope.addAll(uniformPath, cachedFindings.getCollection(uniformPath));
			}
			ListMap<String, IndexFinding> sonarLintFindings = toIndexFindings(cachedFindingsForScope, elementsByPath);
			findingsByPathPerCodeScope.setValue(codeScopeName, sonarLintFindings);
		}

		return findingsByPathPerCodeScope;
	}

	private void analyze(CodeScopeAware<Map<String, TokenElementInfo>> elementsToAnalyzePerCodeScope,
						 CodeScopeAware<ListMap<String, IndexFinding>> findingsByPathPerCodeScope) {

		// Only scopes with at least one file needing fresh analysis are visited, so a scope whose
		// files were all cached keeps its cached findings unchanged.
		for (CodeScopeName codeScopeName : elementsToAnalyzePerCodeScope.getCodeScopeNames()) {
			if (parameters.selectedChecks.getValue(codeScopeName).isEmpty()) {
				// Storing an empty map here replaces any cached findings already set for this
				// scope.
				findingsByPathPerCodeScope.setValue(codeScopeName, new ListMap<>());
				continue;
			}

			ListMap<String, IndexFinding> sonarLintFindings = runSonarLint(codeScopeName, elementsToAnalyzePerCodeScope);
			// If the scope already holds cached findings, the fresh ones are added to the same
			// map; otherwise the fresh map becomes the scope's value.
			if (findingsByPathPerCodeScope.contains(codeScopeName)) {
				ListMap<String, IndexFinding> value = findingsByPathPerCodeScope.getValue(codeScopeName);
				value.addAll(sonarLintFindings);
			} else {
				findingsByPathPerCodeScope.setValue(codeScopeName, sonarLintFindings);
			}
		}
	}

	/**
	 * The engine is borrowed from the pool and handed back in finally even when analysis fails.
	 * Any exception is logged, and an empty map is returned, so a failing scope adds no new
	 * findings and writes nothing to the cache.
	 */
	private ListMap<String, IndexFinding> runSonarLint(CodeScopeName codeScopeName,
													   CodeScopeAware<Map<String, TokenElementInfo>> elementsToAnalyzePerCodeScope) {

		StandaloneSonarLintEngine engine = null;
		try (TemporaryDirectory tempDirectory = getTempDirectory("sonarlint")) {
			engine = SonarLintEnginePool.createEngine();

			// Each selected check string is parsed into a SonarLint RuleKey, which limits analysis
			// to those rules.
			List<RuleKey> includedRules = CollectionUtils.map(parameters.selectedChecks.getValue(codeScopeName), RuleKey::parse);

			SonarLintProcess process = new SonarLintProcess(parameters.selectedOptions.getValueWithDefault(codeScopeName),
					parameters.checkOptionValues.getValueWithDefault(codeScopeName),
					parameters.javaSourceLevel.getValueWithDefault(codeScopeName));

			ListMap<String, SonarLintFinding> newFindingsByPath = process.execute(engine, tempDirectory.getPath().toFile(), includedRules, elementsToAnalyzePerCodeScope.getValue(codeScopeName));

			// Only paths that appear as keys in the analysis result get a cache entry.
			writeFindingsToCacheIndex(newFindingsByPath);

			return toIndexFindings(newFindingsByPath, elementsByPath);
		} catch (Exception e) {
			LOGGER.error("Error running SonarLint.", e);
		} finally {
			SonarLintEnginePool.returnEngine(engine);
		}
		return ListMap.emptyMap();
	}

	/**
	 * Pairs each path's content hash with a copy of its findings as an ArrayList, matching the
	 * serializable value type the cache index stores. The element is looked up in elementsByPath,
	 * which was filled before analysis.
	 */
	private void writeFindingsToCacheIndex(ListMap<String, SonarLintFinding> findingsByPath) throws StorageException {
		PairList<String, ArrayList<SonarLintFinding>> hashesAndFindings = new PairList<>();
		for (String uniformPath : findingsByPath.getKeys()) {
			BasicTokenElementInfo tokenElement = this.elementsByPath.get(uniformPath);
			String hash = getContentHash(tokenElement);
			hashesAndFindings.add(hash, new ArrayList<>(Objects.requireNonNull(findingsByPath.getCollection(uniformPath))));
		}
		findingsCacheIndex.setFindings(hashesAndFindings);
	}

	private CodeScopeAware<Map<String, TokenElementInfo>> getElementsToAnalyzeAndCachedFindings() throws StorageException {
		List<TokenElementInfo> changedElements = getAddedOrChangedTokenElements(SonarLintProcess.ANALYZED_LANGUAGES);
		LOGGER.info("Processing {} changed files relevant for SonarLint", changedElements.size());

		for (TokenElementInfo element : changedElements) {
			this.elementsByPath.put(element.getUniformPath(), element);
		}

		// Seeds an empty list for every changed path before cache results are applied.
		changedElements.forEach(element -> this.cachedFindings.addAll(element.getUniformPath(), new ArrayList<>()));
		List<String> hashes = CollectionUtils.map(changedElements, SonarLintAnalysisStep::getContentHash);
		// The returned list lines up index by index with hashes. A null entry marks a cache miss.
		List<ArrayList<SonarLintFinding>> cachedFindings = findingsCacheIndex.getFindings(hashes);

		CodeScopeAware<Map<String, TokenElementInfo>> elementToAnalyzePerCodeScope = CodeScopeAware.empty();
		// Walks elements and cache results in pairs by position, so both lists must keep the order
		// of changedElements.
		CollectionUtils.forEach(changedElements, cachedFindings, (tokenElement, findingsForElement) -> getElementsToAnalyzeAndCachedFindings(elementToAnalyzePerCodeScope, tokenElement, findingsForElement));

		// Counts only the files queued for fresh analysis, summed over all scopes, not the cache
		// hits.
		LOGGER.info("Analyzing {} files with SonarLint", elementToAnalyzePerCodeScope.getValues().stream().mapToLong(Map::size).sum());
		return elementToAnalyzePerCodeScope;
	}

	private void getElementsToAnalyzeAndCachedFindings(CodeScopeAware<Map<String, TokenElementInfo>> elementToAnalyzePerCodeScope, TokenElementInfo tokenElement,
													   @Nullable ArrayList<SonarLintFinding> findingsForElement) {
		// A null result means the hash was not in the cache, so the element is queued under its
		// code scope, and that scope's map is created on first use. Any non-null result counts as
		// a hit, even an empty list.
		if (findingsForElement == null) {
			CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(tokenElement);
			if (!elementToAnalyzePerCodeScope.contains(codeScopeName)) {
				elementToAnalyzePerCodeScope.setValue(codeScopeName, new HashMap<>());
			}
			elementToAnalyzePerCodeScope.getValue(codeScopeName).put(tokenElement.getUniformPath(), tokenElement);
		} else {
			LOGGER.info("Using cached SonarLint findings for {}", tokenElement.getUniformPath());
			CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(tokenElement);
			cachedFindings.addAll(tokenElement.getUniformPath(), findingsForElement);
			if (cachedFindingsPerCodeScope.contains(codeScopeName)) {
				Set<String> value = cachedFindingsPerCodeScope.getValue(codeScopeName);
				value.add(tokenElement.getUniformPath());
			} else {
				cachedFindingsPerCodeScope.setValue(codeScopeName, CollectionUtils.asHashSet(tokenElement.getUniformPath()));
			}
		}
	}

	/**
	 * The hash covers the uniform path plus the text. Identical content at two paths therefore
	 * gets two different keys, and a moved or renamed file misses the cache even when its text is
	 * unchanged.
	 */
	private static String getContentHash(BasicTokenElementInfo tokenElement) {
		HashFunction hashFunction = Hashing.goodFastHash(128);
		return hashFunction.hashBytes(StringUtils.stringToBytes(tokenElement.getUniformPath() + tokenElement.getText())).toString();
	}
}
