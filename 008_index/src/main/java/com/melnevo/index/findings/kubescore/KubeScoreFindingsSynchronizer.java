/*
 * Analyzes the Kubernetes content of the repository and keeps its findings in step with each
 * change. It first keeps only keys whose extension and text look like Kubernetes. It sorts them
 * into root Kustomizations with their affected files, root Helm charts and static manifests. Each
 * added or changed key is mapped to the root that owns it, and so are former Kustomization
 * children that were moved out of their root. Charts and Kustomizations are built into one
 * manifest, which is stored, and then both check runners run on it. Their findings are gathered
 * per root path in a shared list map, synchronized, and stale findings, manifests and dependencies
 * are removed afterwards.
 */
package com.melnevo.index.findings.kubescore;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.log.parse.ParseLogEntry;
import com.melnevo.core.log.parse.ParseLogIndex;
import com.melnevo.index.dependencies.DependencyListIndex;
import com.melnevo.index.findings.FindingsSynchronizingAnalyzingStepBase;
import com.melnevo.index.repository.history.EElementHistoryChangeType;
import com.melnevo.index.repository.history.ElementHistoryEntry;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import com.melnevo.index.resource.KubernetesManifestIndex;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.scanner.ambiguous_language.KubernetesLanguageDetector;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Synchronizes the findings of the Melnevo and kube-score Kubernetes checks for static manifests, root Helm charts
 * and root Kustomizations. Helm charts and Kustomizations are built into a full manifest first, which is stored in the
 * {@link KubernetesManifestIndex}; the files a root Kustomization depends on are kept in the
 * {@link DependencyListIndex}.
 */
@SuppressWarnings("unused")
public class KubeScoreFindingsSynchronizer extends FindingsSynchronizingAnalyzingStepBase {

	/**
	 * Stored in place of an empty built manifest so the index holds readable text; analyzeManifest
	 * still skips empty content, so such a path gets no findings.
	 */
	public static final String MANIFEST_ERROR_CONTENT = "Manifest could not be built. See 'Parsing issues found!' on the right side or System > Parse Log for more details.";
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected KubernetesManifestIndex kubernetesManifestIndex;

	@IndexAccess.Named(name = "dependencies", mode = EIndexAccessMode.READ_WRITE)
	protected DependencyListIndex dependencyListIndex;

	public static final String DISABLE_CPU_LIMIT_CHECK = "disable-cpu-limit-check";
	public static final String ENABLED_KUBE_SCORE_CHECKS = "enabled-kube-score-checks";
	public static final String HELM_VALUE_FOLDER = "helm-value-folder";
	public static final String HELM_VALUE_FILES_REGEX = "helm-value-files-regex";
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Every finding of this step is synchronized and removed under this one partition name.
	 */
	private final String partition = "kubescore-internal";
	/**
	 * Keyed by root path, meaning a static manifest, a Chart.yaml or a kustomization path, and
	 * never by the child files a root includes; reset at the start of each execute.
	 */
	private ListMap<String, IndexFinding> globalFindingsByUniformPath;
	private List<ParseLogEntry> parseLogEntries;
	/**
	 * Paths whose manifest came out empty; they are left out of synchronization and of the
	 * dependency index, and any dependencies stored for them are removed.
	 */
	private final Set<String> skippedKubernetesResources = new HashSet<>();
	@StepParameter(value = DISABLE_CPU_LIMIT_CHECK)
	private boolean disableCpuLimitCheck = false;
	@StepParameter(value = ENABLED_KUBE_SCORE_CHECKS, optional = true)
	private List<String> enabledKubeScoreChecks = new ArrayList<>();
	@StepParameter(value = HELM_VALUE_FOLDER, optional = true)
	private String helmValueFolder = null;
	/**
	 * Not optional, unlike the value folder: execute compiles it before any resource is analyzed.
	 */
	@StepParameter(value = HELM_VALUE_FILES_REGEX)
	private String helmValueFilesRegex = null;
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ParseLogIndex parseLogIndex;
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ElementHistoryIndex elementHistoryIndex;

	@Override
	public void execute() throws StorageException {
		globalFindingsByUniformPath = new ListMap<>();
		parseLogEntries = new ArrayList<>();

		// Keys are kept only when both the file extension and the content detector accept them, so
		// a YAML file that is not Kubernetes is ignored here and in cleanup.
		List<String> allKubernetesKeys = getKubernetesKeys(contentIndex.getAllUniformPaths());
		KubernetesResourceDiscriminator discriminator = new KubernetesResourceDiscriminator(contentIndex, getContentIndexCache(), getSchedulingCommit(), allKubernetesKeys);

		Map<String, Set<String>> rootKustomizationsWithAffectedFiles = discriminator.getRootKustomizationsWithAffectedFiles();
		Set<String> rootHelmCharts = discriminator.getRootHelmCharts();
		Set<String> staticManifests = discriminator.getStaticManifests(rootKustomizationsWithAffectedFiles, rootHelmCharts);
		// Discriminator entries are collected first; builder entries are appended later and all of
		// them are persisted together at the end.
		parseLogEntries.addAll(discriminator.getParseLogEntries());

		// Only added or changed keys start an analysis, and several changed files under one root
		// collapse into a single entry because the result is a set.
		Set<String> kubernetesResourcesToAnalyze = getKubernetesResourcesToAnalyze(staticManifests, rootHelmCharts, rootKustomizationsWithAffectedFiles);

		// resources of former kustomization children that are no longer part of that kustomization (e.g. because they were moved)
		List<String> additionalResourcesToAnalyze = getAdditionalResourcesToAnalyze(kubernetesResourcesToAnalyze,
				rootKustomizationsWithAffectedFiles, staticManifests, rootHelmCharts);
		// The set also absorbs duplicates here, so a root reached both ways is analyzed once.
		kubernetesResourcesToAnalyze.addAll(additionalResourcesToAnalyze);

		try {
			Pattern helmValueFilesRegexPattern = Pattern.compile(helmValueFilesRegex);
			for (String kubernetesResource : kubernetesResourcesToAnalyze) {
				analyzeKubernetesResource(kubernetesResource, rootKustomizationsWithAffectedFiles, helmValueFilesRegexPattern);
			}
			// Only the analyzed roots that produced a non-empty manifest are handed to
			// synchronization.
			Set<String> allAnalyzedPaths = CollectionUtils.differenceSet(kubernetesResourcesToAnalyze, skippedKubernetesResources);
			synchronizeFindings(CodeScopeAware.defaultCodeScopeWithValue(globalFindingsByUniformPath), partition, allAnalyzedPaths);
			cleanup(allKubernetesKeys, rootHelmCharts, rootKustomizationsWithAffectedFiles.keySet(), staticManifests);
			// This must run after getAdditionalResourcesToAnalyze, which reads the dependencies of
			// the previous run; writing them earlier would hide the abandoned children.
			updateDependencyListIndex(rootKustomizationsWithAffectedFiles);
			parseLogIndex.persistLogEntries(parseLogEntries);
		} catch (SolmeRioException e) {
			// A SolmeRioException aborts the remaining steps, so dependencies and parse log entries
			// of this run are not persisted either.
			LOGGER.error("Error running {}: {}", this.getClass(), e, e);
		}
	}

	/**
	 * Replaces the stored child lists with this run's lists. Example: roots {k1: {a, b}, k2: {c}}
	 * with k2 skipped store k1 -> [a, b] and remove any list stored for k2.
	 */
	private void updateDependencyListIndex(Map<String, Set<String>> rootKustomizationsWithAffectedFiles) throws StorageException {
		PairList<String, ArrayList<String>> rootKustomizationsWithAffectedFilesForIndex = new PairList<>();
		for (Map.Entry<String, Set<String>> rootKustomizationWithAffectedFile : rootKustomizationsWithAffectedFiles.entrySet()) {
			String rootKustomization = rootKustomizationWithAffectedFile.getKey();
			Set<String> affectedFiles = rootKustomizationWithAffectedFile.getValue();
			if(skippedKubernetesResources.contains(rootKustomization)){
				continue;
			}
			rootKustomizationsWithAffectedFilesForIndex.add(rootKustomization, new ArrayList<>(affectedFiles));
		}
		dependencyListIndex.removeDependencies(new ArrayList<>(skippedKubernetesResources));
		dependencyListIndex.setDependencies(rootKustomizationsWithAffectedFilesForIndex);
	}

	/**
	 * Each added or changed Kubernetes key maps to at most one root; keys that match no root are
	 * dropped.
	 */
	private @NonNull Set<String> getKubernetesResourcesToAnalyze(Set<String> staticManifests, Set<String> rootHelmCharts, Map<String, Set<String>> rootKustomizationsWithAffectedFiles) throws StorageException {
		List<String> addedOrChangedKeysAsStrings = contentDelta.getAddedOrChangedKeysAsStrings();
		List<String> addedOrChangedKubernetesKeys = getKubernetesKeys(addedOrChangedKeysAsStrings);
		Set<String> kubernetesResourcesToAnalyze = new HashSet<>();
		for (String addedOrChangedKey : addedOrChangedKubernetesKeys) {
			String kubernetesResourceToAnalyze = getKubernetesResourceToAnalyze(staticManifests, rootHelmCharts, rootKustomizationsWithAffectedFiles, addedOrChangedKey);
			if (kubernetesResourceToAnalyze != null) {
				kubernetesResourcesToAnalyze.add(kubernetesResourceToAnalyze);
			}
		}
		return kubernetesResourcesToAnalyze;
	}

	/**
	 * Checks in fixed order: a static manifest is its own root; otherwise the first root chart
	 * whose directory holds the key; otherwise the first root Kustomization that is the key or
	 * lists it as affected. For example, base/deploy.yaml listed under
	 * overlays/prod/kustomization.yaml returns that kustomization path. When several roots match,
	 * the iteration order of the given set or map decides which one is returned.
	 */
	private static @Nullable String getKubernetesResourceToAnalyze(Set<String> staticManifests, Set<String> rootHelmCharts, Map<String, Set<String>> rootKustomizationsWithAffectedFiles, String addedOrChangedKey) {
		if (staticManifests.contains(addedOrChangedKey)) {
			return addedOrChangedKey;
		}
		Optional<String> rootHelmChartToAnalyze = rootHelmCharts.stream()
				.filter(rootHelmChart -> KubernetesUtils.isInHelmChartDirectory(addedOrChangedKey, rootHelmChart))
				.findFirst();
		if (rootHelmChartToAnalyze.isPresent()) {
			return rootHelmChartToAnalyze.get();
		}

		Optional<Map.Entry<String, Set<String>>> rootKustomizationWithAffectedFilesToAnalyze = rootKustomizationsWithAffectedFiles.entrySet()
				.stream()
				.filter(rootKustomizationWithAffectedFiles -> rootKustomizationWithAffectedFiles.getKey()
						.equals(addedOrChangedKey) || rootKustomizationWithAffectedFiles.getValue()
						.contains(addedOrChangedKey))
				.findFirst();

		if (rootKustomizationWithAffectedFilesToAnalyze.isEmpty()) {
			// Abandoned children reach this method without the content check, so the warning is
			// limited to paths that at least carry a Kubernetes extension.
			if(hasKubernetesFileExtension(addedOrChangedKey)) {
				LOGGER.warn("Could not find a matching Kubernetes resource to analyze for {}", addedOrChangedKey);
			}
			return null;
		}

		return rootKustomizationWithAffectedFilesToAnalyze.get().getKey();
	}

	/**
	 * Covers files that a Kustomization included in the previous run but no longer includes.
	 * Example: k previously depended on [a, old/b], b moved to new/b, and k now affects only {a}.
	 * Then new/b is abandoned, and if it is now a static manifest it is analyzed as such.
	 */
	private List<String> getAdditionalResourcesToAnalyze(
			Set<String> kubernetesResourcesToAnalyze,
			Map<String, Set<String>> rootKustomizationsWithAffectedFiles,
			Set<String> staticManifests, Set<String> rootHelmCharts
	) throws StorageException {
		List<String> additionalResourcesToAnalyze = new ArrayList<>();
		Set<String> abandonedChildResources = new HashSet<>();
		for (String kubernetesResourceToAnalyze : kubernetesResourcesToAnalyze) {
			abandonedChildResources.addAll(getAbandonedChildResources(kubernetesResourceToAnalyze, rootKustomizationsWithAffectedFiles));
		}

		for (String abandonedChildResource : abandonedChildResources) {
			String additionalResourceToAnalyze = getKubernetesResourceToAnalyze(
					staticManifests, rootHelmCharts, rootKustomizationsWithAffectedFiles, abandonedChildResource);
			if (additionalResourceToAnalyze != null) {
				additionalResourcesToAnalyze.add(additionalResourceToAnalyze);
			}
		}
		return additionalResourcesToAnalyze;
	}

	private Set<String> getAbandonedChildResources(String kubernetesResourceToAnalyze,
			Map<String, Set<String>> rootKustomizationsWithAffectedFiles) throws StorageException {
		// Reads the list stored by the previous run; a root with no stored list, such as a static
		// manifest, yields no abandoned children.
		List<String> previousKustomizationChildren = dependencyListIndex.getDependencies(kubernetesResourceToAnalyze);
		if (previousKustomizationChildren == null || previousKustomizationChildren.isEmpty()) {
			return Collections.emptySet();
		}

		// Recomputed for every root, which repeats one history lookup per changed key each time.
		Map<String, String> originPathToNewPath = getOriginPathToNewPaths(contentDelta.getAddedOrChangedKeysAsStrings());

		// Old child paths are translated to their post-move paths so they can be compared with the
		// current affected files.
		List<String> previousKustomizationChildrenNewPaths = mapPreviousKustomizationChildrenToNewPaths(previousKustomizationChildren, originPathToNewPath);
		Set<String> affectedFiles = rootKustomizationsWithAffectedFiles.get(kubernetesResourceToAnalyze);
		Set<String> abandonedChildResources = CollectionUtils.differenceSet(previousKustomizationChildrenNewPaths, affectedFiles);
		// Deleted files have nothing left to analyze, so they are not reported as abandoned.
		contentDelta.getDeletedKeysAsStrings().forEach(abandonedChildResources::remove);
		return abandonedChildResources;
	}

	/**
	 * Maps each moved file's origin path to its current path; keys without a history entry are
	 * logged and skipped, and other change types add nothing.
	 */
	private @NonNull Map<String, String> getOriginPathToNewPaths(List<String> newPaths) throws StorageException {
		Map<String, String> originPathToNewPath = new HashMap<>();
		for (String newPath : newPaths) {
			ElementHistoryEntry historyEntry = elementHistoryIndex.getHistoryEntry(newPath);
			if (historyEntry == null) {
				LOGGER.warn("Could not find history entry for {}", newPath);
				continue;
			}
			if (historyEntry.getChangeType() == EElementHistoryChangeType.MOVE) {
				String originPath = historyEntry.getOriginPath();
				originPathToNewPath.put(originPath, newPath);
			}
		}
		return originPathToNewPath;
	}

	/**
	 * Children that were not moved keep their previous path unchanged.
	 */
	private static @NonNull List<String> mapPreviousKustomizationChildrenToNewPaths(List<String> previousKustomizationChildren,
																				Map<String, String> originPathToNewPath) {
		List<String> previousKustomizationChildrenNewPaths = new ArrayList<>();
		for (String previousKustomizationChild : previousKustomizationChildren) {
			String newPath = originPathToNewPath.get(previousKustomizationChild);
			if (newPath == null) {
				previousKustomizationChildrenNewPaths.add(previousKustomizationChild);
			} else {
				previousKustomizationChildrenNewPaths.add(newPath);
			}
		}
		return previousKustomizationChildrenNewPaths;
	}

	/**
	 * Charts and Kustomizations are built into a manifest first; any other root is a static file
	 * and its content is analyzed directly.
	 */
	private void analyzeKubernetesResource(String kubernetesResourcePath, Map<String, Set<String>> rootKustomizationsWithAffectedFiles,
			Pattern helmValueFilesRegexPattern) throws SolmeRioException {
		if (KubernetesUtils.isHelmChart(kubernetesResourcePath)) {
			HelmChartBuilder builder = new HelmChartBuilder(contentIndex, getContentIndexCache(), getSchedulingCommit(), kubernetesResourcePath,
					helmValueFolder, helmValueFilesRegexPattern);
			buildAndAnalyzeKubernetesManifest(kubernetesResourcePath, builder);
		} else if (KubernetesUtils.isKustomization(kubernetesResourcePath)) {
			KustomizationBuilder builder = new KustomizationBuilder(contentIndex, getSchedulingCommit(), kubernetesResourcePath,
					rootKustomizationsWithAffectedFiles.get(kubernetesResourcePath));
			buildAndAnalyzeKubernetesManifest(kubernetesResourcePath, builder);
		} else {
			String fileContent = KubernetesUtils.getContentForUniformPath(kubernetesResourcePath, getContentIndexCache());
			analyzeManifest(kubernetesResourcePath, fileContent);
		}
	}

	/**
	 * Parse log entries are collected even when the build yields an empty manifest. The manifest
	 * is stored before analysis, so the error text is stored even for a root that analyzeManifest
	 * then skips.
	 */
	private void buildAndAnalyzeKubernetesManifest(String kubernetesResourcePath, KubernetesManifestBuilder builder) throws SolmeRioException {
		String manifestContent = builder.build();
		parseLogEntries.addAll(builder.getParseLogEntries());
		storeFullManifest(kubernetesResourcePath, manifestContent);
		analyzeManifest(kubernetesResourcePath, manifestContent);
	}

	/**
	 * Findings are removed under this partition for every Kubernetes key that is not a root, for
	 * example a child file of a Kustomization. Stored manifests are dropped for deleted keys.
	 * Non-root files ending in kustomization.yaml also lose their stored manifest and their
	 * dependency list.
	 */
	private void cleanup(List<String> allKubernetesKeys, Set<String> rootHelmCharts, Set<String> rootKustomizations,
			Set<String> staticManifests) throws StorageException {
		Set<String> rootFiles = CollectionUtils.unionSet(rootKustomizations, rootHelmCharts, staticManifests);
		Set<String> nonRootFiles = CollectionUtils.differenceSet(allKubernetesKeys, rootFiles);
		findingsIndex.removeFindingsForPartitionsAndPaths(partition, new ArrayList<>(nonRootFiles));

		List<String> deletedKeysAsStrings = contentDelta.getDeletedKeysAsStrings();
		kubernetesManifestIndex.removeKubernetesManifests(deletedKeysAsStrings);
		List<String> childKustomizations = nonRootFiles.stream().filter(key -> key.endsWith("kustomization.yaml")).toList();
		kubernetesManifestIndex.removeKubernetesManifests(childKustomizations);
		dependencyListIndex.removeDependencies(childKustomizations);
	}

	@Override
	protected Optional<BasicTokenElementInfo> overrideBasicTokenElementInfoForOffsetAndDeletions(String uniformPath)
			throws StorageException {
		// Only kustomization.yaml and Chart.yaml paths take the stored built manifest; every other
		// path gets an empty result.
		if(! (uniformPath.endsWith("kustomization.yaml") || uniformPath.endsWith("Chart.yaml"))){
			return Optional.empty();
		}
		TokenElementInfo elementInfoKubernetes = kubernetesManifestIndex.getKubernetesManifest(uniformPath);
		if (elementInfoKubernetes == null) {
			LOGGER.error("Did not find kubernetes manifest for {}", uniformPath);
			return Optional.empty();
		}
		return Optional.of(elementInfoKubernetes);
	}

	/**
	 * Relies on getTokenElements returning one element per key in the same order, because both
	 * lists are read by the same index.
	 */
	private @NonNull List<String> getKubernetesKeys(List<String> keys) throws StorageException {
		List<TokenElementInfo> tokenElements = contentIndex.getTokenElements(keys);
		List<String> kubernetesKeys = new ArrayList<>();
		for (int i = 0; i < keys.size(); i++) {
			if (isKubernetesContent(keys.get(i), tokenElements.get(i))) {
				kubernetesKeys.add(keys.get(i));
			}
		}
		return kubernetesKeys;
	}

	private static boolean isKubernetesContent(String uniformPath, TokenElementInfo tokenElement) {
		return hasKubernetesFileExtension(uniformPath) && KubernetesLanguageDetector
				.isLikelyKubernetesContent(tokenElement.getText());
	}

	private static boolean hasKubernetesFileExtension(String uniformPath) {
		return Arrays.stream(ELanguage.KUBERNETES.getFileExtensions())
				.anyMatch(extension -> extension.equals(UniformPathUtils.getExtension(uniformPath)));
	}

	/**
	 * An empty manifest marks the path as skipped, and no runner is called for it.
	 */
	private void analyzeManifest(String uniformPath, String manifestContent) {
		if (manifestContent.isEmpty()) {
			skippedKubernetesResources.add(uniformPath);
			return;
		}
		// Both runners add to the same path, so the path's findings are the union of Melnevo and
		// kube-score checks.
		executeKubernetesChecks(new KubernetesMelnevoChecksRunner(), manifestContent, uniformPath);
		executeKubernetesChecks(new KubernetesKubeScoreChecksRunner(disableCpuLimitCheck, enabledKubeScoreChecks), manifestContent, uniformPath);
	}

	private void executeKubernetesChecks(KubernetesChecksRunner runner, String fileContent, String uniformPath) {
		List<IndexFinding> findings = runner.run(fileContent, uniformPath);
		globalFindingsByUniformPath.addAll(uniformPath, findings);
	}

	/**
	 * The text is tokenized as Kubernetes but split with the line parser. If parsing fails, only a
	 * log entry is written and nothing is stored, so a later lookup for that path finds no
	 * manifest.
	 */
	private void storeFullManifest(String uniformPath, String manifestContent) throws StorageException {
		if (manifestContent.isEmpty()) {
			manifestContent = MANIFEST_ERROR_CONTENT;
		}
		List<IToken> tokens = ScannerUtils.getTokens(manifestContent, ELanguage.KUBERNETES, uniformPath);
		try {
			List<ShallowEntity> shallowEntities = ShallowParserFactory.createParser(ELanguage.LINE)
					.parseTopLevel(tokens);
			TokenElementInfo tokenElementInfo = new TokenElementInfo(uniformPath, ELanguage.KUBERNETES, false,
					manifestContent, CollectionUtils.emptyList(), CollectionUtils.emptyList(), tokens, shallowEntities);
			kubernetesManifestIndex.setKubernetesManifest(uniformPath, tokenElementInfo);
		} catch (ShallowParserException e) {
			LOGGER.error("Could not parse manifest in {}", uniformPath, e);
		}
	}

}
