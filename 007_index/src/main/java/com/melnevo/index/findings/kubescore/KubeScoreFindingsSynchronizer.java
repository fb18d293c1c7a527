package com.melnevo.index.findings.kubescore;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.log.parse.EParseLogOrigin;
import com.melnevo.core.log.parse.ParseLogEntry;
import com.melnevo.core.log.parse.ParseLogIndex;
import com.melnevo.index.findings.FindingsSynchronizingAnalyzingStepBase;
import com.melnevo.index.findings.kubescore.entitites.KubernetesEntity;
import com.melnevo.index.findings.kubescore.entitites.KubernetesEntityDependency;
import com.melnevo.index.resource.KubernetesManifestIndex;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.scanner.ambiguous_language.KubernetesLanguageDetector;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.parser.ParserException;
import org.yaml.snakeyaml.scanner.ScannerException;

/**
 * Imports findings reported by kube-score.
 */
public class KubeScoreFindingsSynchronizer extends FindingsSynchronizingAnalyzingStepBase {

	private static final String HELM_EXE_VM_PROPERTY_NAME = "com.melnevo.worker.helm-executable";
	private static final String KUSTOMIZE_EXE_VM_PROPERTY_NAME = "com.melnevo.worker.kustomize-executable";

	private static final java.util.regex.Pattern COMMA_SPLIT_PATTERN = java.util.regex.Pattern.compile("\\s*,\\s*");

	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "kubernetes-manifest")
	protected KubernetesManifestIndex kubernetesManifestIndex;

	public static final String DISABLE_CPU_LIMIT_CHECK = "disable-cpu-limit-check";

	public static final String HELM_VALUE_FOLDER = "helm-value-folder";

	public static final String HELM_VALUE_FILES_REGEX = "helm-value-files-regex";

	/** {@link Logger} */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Findings partition of this step. */
	private final String partition = "kubescore-internal";

	/** All findings gathered during execution of this step by URI. */
	private ListMap<String, IndexFinding> globalFindingsByUniformPath;

	/** All parse log entries gathered during execution of this step. */
	private List<ParseLogEntry> parseLogEntries;

	/** Whether the CPU limit check of kube-score is disabled. */
	@StepParameter(value = DISABLE_CPU_LIMIT_CHECK)
	private boolean disableCpuLimitCheck = false;

	/** Folder, relative to the chart directory, that contains additional helm value files. */
	@StepParameter(value = HELM_VALUE_FOLDER, optional = true)
	private String helmValueFolder = null;

	/** Regex that the names of additional helm value files must match. */
	@StepParameter(value = HELM_VALUE_FILES_REGEX)
	private String helmValueFilesRegex = null;

	/** Used to persist parse log entries. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ParseLogIndex parseLogIndex;

	@Override
	public void execute() throws StorageException {
		globalFindingsByUniformPath = new ListMap<>();
		parseLogEntries = new ArrayList<>();

		ListMap<String, String> sourcesToAnalyze = getSourcesToAnalyze();
		List<String> manifestKeysToAnalyze = sourcesToAnalyze.getCollection("static");
		List<String> helmKeysToAnalyze = sourcesToAnalyze.getCollection("helm");
		List<String> kustomizeKeysToAnalyze = sourcesToAnalyze.getCollection("kustomize");

		try {
			if (helmKeysToAnalyze != null) {
				// The pattern is compiled once per run and reused for every chart.
				Pattern helmValueFilesRegexPattern = Pattern.compile(helmValueFilesRegex);
				for (String helmKeyToAnalyze : helmKeysToAnalyze) {
					analyzeHelmChart(helmKeyToAnalyze, helmValueFilesRegexPattern);
				}
			}

			if (kustomizeKeysToAnalyze != null) {
				for (String kustomizeKeyToAnalyze : kustomizeKeysToAnalyze) {
					analyzeKustomization(kustomizeKeyToAnalyze);
				}
			}

			if (manifestKeysToAnalyze != null) {
				for (String manifestKeyToAnalyze : manifestKeysToAnalyze) {
					analyzeManifest(manifestKeyToAnalyze);
				}
			}

			// Findings of all three kinds are synchronized together in one partition, with the
			// uniform paths that have findings as scope.
			synchronizeFindings(CodeScopeAware.defaultCodeScopeWithValue(globalFindingsByUniformPath), partition,
					globalFindingsByUniformPath.getKeys());

			// cleanup receives the lists of all keys still being analyzed, and every path in the
			// content index that is missing from those lists loses its findings in this partition.
			cleanup(Objects.requireNonNull(helmKeysToAnalyze), Objects.requireNonNull(kustomizeKeysToAnalyze),
					Objects.requireNonNull(manifestKeysToAnalyze));

			// Parse log entries are persisted last, so entries from every phase, including
			// cleanup, are stored; a SolmeRioException skips this.
			parseLogIndex.persistLogEntries(parseLogEntries);
		} catch (SolmeRioException e) {
			LOGGER.error("Error running {}: {}", this.getClass(), e, e);
		}
	}

	/**
	 * Gets the "kustomize" executable or its location.
	 *
	 * Returns the value of the VM property `com.melnevo.worker.kustomize-executable` if present. This property may
	 * either contain the local path to a downloaded and installed `kustomize` tool or the word `kustomize` if
	 * `kustomize` is available on the PATH of the Melnevo worker environment. Returns `kustomize` as default otherwise.
	 */
	public static String loadConfiguredKustomizeExe() {
		return System.getProperty(KUSTOMIZE_EXE_VM_PROPERTY_NAME, "kustomize");
	}

	/**
	 * Gets the "helm" executable or its location.
	 *
	 * Returns the value of the VM property `com.melnevo.worker.helm-executable` if present. This property may either
	 * contain the local path to a downloaded and installed `helm` tool or the word `helm` if `helm` is available on
	 * the PATH of the Melnevo worker environment. Returns `helm` as default otherwise.
	 */
	public static String loadConfiguredHelmExe() {
		return System.getProperty(HELM_EXE_VM_PROPERTY_NAME, "helm");
	}

	/**
	 * Clears all files which are no longer present. silently ignores not found keys.
	 *
	 * @param helmKeysToAnalyze helm keys which are still existing.
	 * @param kustomizeKeysToAnalyze kustomize keys which are still existing.
	 * @param manifestKeysToAnalyze manifest keys which are still existing.
	 */
	private void cleanup(List<String> helmKeysToAnalyze, List<String> kustomizeKeysToAnalyze,
						 List<String> manifestKeysToAnalyze) throws StorageException {
		// The index result is mutated by the removals below.
		List<String> allKeys = contentIndex.getAllUniformPaths();

		helmKeysToAnalyze.forEach(allKeys::remove);
		kustomizeKeysToAnalyze.forEach(allKeys::remove);
		manifestKeysToAnalyze.forEach(allKeys::remove);
		// This runs after synchronizeFindings, so stale paths are cleared only once the current
		// findings are in place.
		findingsIndex.removeFindingsForPartitionsAndPaths(partition, allKeys);
		List<String> deletedKeysAsStrings = contentDelta.getDeletedKeysAsStrings();
		kubernetesManifestIndex.removeKubernetesManifests(deletedKeysAsStrings);
		// Kustomizations that were not selected for analysis, such as nested ones, also lose their
		// stored rendered manifest.
		List<String> childKustomizations = allKeys.stream()
				.filter(key -> key.endsWith("kustomization.yaml"))
				.toList();
		kubernetesManifestIndex.removeKubernetesManifests(childKustomizations);
	}

	@Override
	protected Optional<BasicTokenElementInfo> overrideBasicTokenElementInfoForOffsetAndDeletions(String uniformPath)
			throws StorageException {
		// Findings on kustomization and Chart files are placed in the rendered manifest stored by
		// this step rather than in the source file, so offsets come from that stored manifest.
		if (!uniformPath.endsWith("kustomization.yaml") && !uniformPath.endsWith("Chart.yaml")) {
			return Optional.empty();
		}

		TokenElementInfo elementInfoKubernetes = kubernetesManifestIndex.getKubernetesManifest(uniformPath);
		if (elementInfoKubernetes == null) {
			LogManager.getLogger().error("Did not find kubernetes manifest for {}", uniformPath);
			return Optional.empty();
		}
		return Optional.of(elementInfoKubernetes);
	}

	/**
	 * Separates all keys into kustomization/helm files and rest. If there is a conflict the deepest path is prioritized.
	 *
	 * @return the lists of keys that should be analyzed.
	 */
	private ListMap<String, String> getSourcesToAnalyze() throws StorageException {
		List<String> keysToAnalyze = getAddedOrChangedKubernetesKeys();
		List<String> manifestKeysToAnalyze = new ArrayList<>();

		List<String> helmKeysToAnalyze = CollectionUtils.filter(keysToAnalyze,
				uniformPath -> removeExtension(uniformPath).endsWith("Chart"));

		// Every file below a chart folder belongs to that chart, so it is dropped from the
		// remaining keys before kustomizations are looked for. Because of this, a chart always
		// beats a kustomization inside it.
		for (String chart : helmKeysToAnalyze) {
			keysToAnalyze = CollectionUtils.filter(keysToAnalyze,
					uniformPath -> !uniformPath.startsWith(UniformPathUtils.getParentPath(chart)));
		}

		List<String> kustomizeKeysToAnalyze = CollectionUtils.filter(keysToAnalyze,
				uniformPath -> removeExtension(uniformPath).endsWith("kustomization"));

		Set<String> keysToRemove = new HashSet<>();

		// The kustomizations are processed first so their sources are removed from the remaining
		// keys. A kustomization nested inside another, or one with sources unknown to Melnevo,
		// is collected in keysToRemove instead of being built on its own.
		for (String kustomize : kustomizeKeysToAnalyze) {
			keysToAnalyze = computeKeysToAnalyze(kustomize, keysToRemove, keysToAnalyze, kustomizeKeysToAnalyze);
		}

		kustomizeKeysToAnalyze.removeAll(keysToRemove);

		// What is left after this call is either claimed by a kustomization found upward, claimed
		// by a chart found upward, or analyzed as a standalone manifest.
		kustomizeKeysToAnalyze = getKeysFromKustomizationAndHelmCharts(keysToAnalyze, kustomizeKeysToAnalyze,
				manifestKeysToAnalyze, helmKeysToAnalyze);

		ListMap<String, String> sourcesToAnalyzePerType = new ListMap<>();
		sourcesToAnalyzePerType.addAll("static", manifestKeysToAnalyze);
		sourcesToAnalyzePerType.addAll("helm", helmKeysToAnalyze);
		sourcesToAnalyzePerType.addAll("kustomize", kustomizeKeysToAnalyze);

		return sourcesToAnalyzePerType;
	}

	private List<String> getKeysFromKustomizationAndHelmCharts(List<String> keysToAnalyze,
															   List<String> kustomizeKeysToAnalyze, List<String> manifestKeysToAnalyze, List<String> helmKeysToAnalyze) throws StorageException {
		// Each pass removes at least the head key or filters it away (the chart or kustomization
		// prefix covers it), so the loop terminates.
		while (!keysToAnalyze.isEmpty()) {
			String kustomization = findKustomization(keysToAnalyze.getFirst());

			if (kustomization == null) {
				keysToAnalyze.removeFirst();
				continue;
			}

			if (!kustomization.isEmpty()) {
				Set<String> affectedSourceFiles = getFilesAffectedByKustomization(kustomization, new HashSet<>());
				if (validateSources(affectedSourceFiles, kustomization)) {
					kustomizeKeysToAnalyze.add(kustomization);
				}

				keysToAnalyze.removeFirst();
				// Files and nested kustomizations covered by this kustomization are removed from
				// both lists; the kustomization itself stays, so it is not filtered out of its own
				// list.
				keysToAnalyze = CollectionUtils.filter(keysToAnalyze, uniformPath -> !affectedSourceFiles.contains(uniformPath));
				kustomizeKeysToAnalyze = CollectionUtils.filter(kustomizeKeysToAnalyze, uniformPath ->
						!affectedSourceFiles.contains(uniformPath) || uniformPath.equals(kustomization));
				continue;
			}

			String chart = findChart(keysToAnalyze.getFirst());

			if (chart.isEmpty()) {
				manifestKeysToAnalyze.add(keysToAnalyze.removeFirst());
				continue;
			}

			helmKeysToAnalyze.add(chart);
			// The chart's own folder prefix also covers the head key, which is how it leaves the
			// list without an explicit removeFirst.
			keysToAnalyze = CollectionUtils.filter(keysToAnalyze,
					uniformPath -> !uniformPath.startsWith(UniformPathUtils.getParentPath(chart)));
		}
		return kustomizeKeysToAnalyze;
	}

	/**
	 * Computes affected sources for kustomization and returns the keys to analyze without them. Marks the
	 * kustomization for removal if its sources are invalid, and nested kustomizations as well.
	 */
	private List<String> computeKeysToAnalyze(String kustomize, Set<String> keysToRemove, List<String> keysToAnalyze,
											  List<String> kustomizeKeysToAnalyze) throws StorageException {
		// A kustomization already marked as nested or invalid is not expanded again, which also
		// keeps its sources from being dropped on its behalf.
		if (keysToRemove.contains(kustomize)) {
			return keysToAnalyze;
		}

		Set<String> affectedSourceFiles = getFilesAffectedByKustomization(kustomize, new HashSet<>());

		if (!validateSources(affectedSourceFiles, kustomize)) {
			keysToRemove.add(kustomize);
		}

		keysToAnalyze = CollectionUtils.filter(keysToAnalyze, uniformPath -> !affectedSourceFiles.contains(uniformPath));
		// Any other kustomization that appears among the sources is nested, so it is built only as
		// part of this one and never on its own.
		keysToRemove.addAll(CollectionUtils.filter(kustomizeKeysToAnalyze, uniformPath ->
				affectedSourceFiles.contains(uniformPath) && !uniformPath.equals(kustomize)));
		return keysToAnalyze;
	}

	/**
	 * Determines the Kubernetes files in the content index.
	 *
	 * @return A list of all Kubernetes manifest files of the workspace.
	 */
	private List<String> getAddedOrChangedKubernetesKeys() throws StorageException {
		List<String> addedOrChangedKeysAsStrings = contentIndex.getAllUniformPaths();
		return CollectionUtils.filter(addedOrChangedKeysAsStrings, this::isKubernetesContent);
	}

	private boolean isKubernetesContent(String uniformPath) {
		try {
			// The extension must match a Kubernetes extension before the content heuristic is run.
			boolean correctFileExtension = Arrays.stream(ELanguage.KUBERNETES.getFileExtensions())
					.anyMatch(extension -> extension.equals(UniformPathUtils.getExtension(uniformPath)));
			return correctFileExtension && KubernetesLanguageDetector
					.isLikelyKubernetesContent(contentIndex.getTokenElement(uniformPath).getText());
		} catch (StorageException e) {
			// A storage failure excludes the file from analysis but records why in the parse log.
			parseLogEntries.add(
					new ParseLogEntry(EParseLogOrigin.KUBE_SCORE, "Error checking file content: " + e, uniformPath,
							getSchedulingCommit(), 0));
			return false;
		}
	}

	/**
	 * Retrieves all files affected by a kustomization.
	 *
	 * Only returns files tracked by Melnevo. Returns files on all levels of the file hierarchy. This means if the
	 * root kustomization depends on a directory of kustomizations, then this method returns all files of the root
	 * directory, the sub directories including their kustomizations.
	 *
	 * @param kustomizationUniformPath path of kustomization yaml unified.
	 * @param visited file paths of already visited kustomization yaml files.
	 * @return Set of paths of all affected files.
	 */
	private Set<String> getFilesAffectedByKustomization(String kustomizationUniformPath, Set<String> visited) {
		// The visited set stops recursion when kustomizations reference each other in a cycle. A
		// non-kustomization path or a repeat visit contributes nothing.
		if (!removeExtension(kustomizationUniformPath).endsWith("kustomization")
				|| visited.contains(kustomizationUniformPath)) {
			return Collections.emptySet();
		}

		try {
			visited.add(kustomizationUniformPath);
			String kustomizationContent = getContentForUniformPath(kustomizationUniformPath);
			Map<String, Object> parsedYaml = new Yaml(new SafeConstructor(new LoaderOptions())).load(kustomizationContent);
			Set<String> sources = KustomizationReader.getFilesForKustomization(kustomizationUniformPath, parsedYaml);

			// Entries without a dot in their last segment are treated as directories and are
			// replaced by the files of that directory's kustomization.yaml. A directory without
			// one is logged and contributes nothing.
			Set<String> directories = getDirectories(sources);
			sources.removeAll(directories);

			for (String directory : directories) {
				String kustomization = directory + "/kustomization.yaml";
				if (contentIndex.getTokenElement(kustomization) != null) {
					sources.addAll(getFilesAffectedByKustomization(kustomization, visited));
				} else {
					parseLogEntries.add(
							new ParseLogEntry(EParseLogOrigin.KUBE_SCORE,
									"Error! Interpreted as directory, but no kustomization.yaml found: " +
											directory, kustomizationUniformPath, getSchedulingCommit(), 0));
				}
			}
			// The kustomization itself is part of its source set, so validation and the temporary
			// copy both include it.
			sources.add(kustomizationUniformPath);
			return sources;
		} catch (ScannerException | ParserException | StorageException e) {
			parseLogEntries.add(
					new ParseLogEntry(EParseLogOrigin.KUBE_SCORE, "Error checking file content: " + e,
							kustomizationUniformPath, getSchedulingCommit(), 0));
			// On a YAML or storage error the result is empty, and validateSources on an empty set
			// returns true, so callers must not read an empty set as "nothing to check".
			return Collections.emptySet();
		}
	}

	/**
	 * Validates all source file paths.
	 *
	 * Returns true if all file paths are found in Melnevo. Otherwise writes the first unknown one to the parse log
	 * and returns false. Used, to only analyze conflict free kustomization (those that affect only known files in the
	 * IDE branch) structures. A Kustomization is conflict free, if all affected source files are known by Melnevo.
	 * Does not validate directories.
	 *
	 * @param sources the paths of the files to be validated.
	 * @param kustomization path of the kustomization to be validated.
	 * @return true if sources are validated. Else false.
	 */
	private boolean validateSources(Iterable<String> sources, String kustomization) throws StorageException {
		for (String source : sources) {
			if (contentIndex.getTokenElement(source) == null) {
				parseLogEntries.add(
						new ParseLogEntry(EParseLogOrigin.KUBE_SCORE,
								"Error! Source unknown to Melnevo: " + source,
								kustomization, getSchedulingCommit(), 0));
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the directories of the given paths.
	 *
	 * Returns all paths whose last element of the last part does not contain a '.' character.
	 *
	 * @param sources paths that can point to directories or files.
	 * @return a set of all directories based on the given sources.
	 */
	private static Set<String> getDirectories(Iterable<String> sources) {
		Set<String> result = new HashSet<>();

		for (String source : sources) {
			String[] segments = UniformPathUtils.splitPath(source);
			// A path whose last segment has no dot, such as "base/overlays", counts as a
			// directory; a file named without an extension is classified the same way.
			if (!segments[segments.length - 1].contains(".")) {
				result.add(source);
			}
		}

		return result;
	}

	/** Removes last extension of given path. */
	private static String removeExtension(String uniformPath) {
		// Only the last dot is cut, so "a/kustomization.yaml" becomes "a/kustomization", which is
		// why callers compare with endsWith.
		return StringUtils.removeLastPart(uniformPath, '.');
	}

	/**
	 * Executes the build-in checks of Melnevo (without KubeScore).
	 *
	 * Runs the checks implemented the Melnevo's shallow parser and add their findings to {@link
	 * KubeScoreFindingsSynchronizer#globalFindingsByUniformPath}.
	 */
	private void executeOwnImplementedChecks(String fileContent, String uniformPath) {
		// A new runner is created per file, so its parse log entries belong to this file only.
		KubernetesMelnevoChecksRunner runner = new KubernetesMelnevoChecksRunner(getSchedulingCommit());
		List<IndexFinding> findings = runner.run(fileContent, uniformPath);
		parseLogEntries.addAll(runner.getParseLogEntries());
		if (!findings.isEmpty()) {
			globalFindingsByUniformPath.addAll(uniformPath, findings);
		}
	}

	/**
	 * Executes the kube-score checks for a manifest file.
	 *
	 * Runs the checks from kube-score and add their findings to {@link KubeScoreFindingsSynchronizer#globalFindingsByUniformPath}.
	 */
	private void executeKubeScore(String fileContent, String uniformPath) {
		// The CPU-limit switch from the step parameter is passed to every kube-score run.
		KubernetesKubeScoreChecksRunner runner =
				new KubernetesKubeScoreChecksRunner(getSchedulingCommit(), disableCpuLimitCheck);
		List<IndexFinding> findings = runner.run(fileContent, uniformPath);
		parseLogEntries.addAll(runner.getParseLogEntries());
		if (!findings.isEmpty()) {
			globalFindingsByUniformPath.addAll(uniformPath, findings);
		}
	}

	private void analyzeManifest(String uniformPath) throws SolmeRioException {
		String fileContent = getContentForUniformPath(uniformPath);
		executeOwnImplementedChecks(fileContent, uniformPath);
		executeKubeScore(fileContent, uniformPath);
	}

	private void analyzeKustomization(String uniformPath) throws SolmeRioException {
		Set<String> affectedSourceFiles = getFilesAffectedByKustomization(uniformPath, new HashSet<>());
		if (!validateSources(affectedSourceFiles, uniformPath)) {
			return;
		}

		// The kustomization's sources are copied to a temporary tree, and kustomize runs there,
		// because it needs real files on disk.
		String manifestContent =
				getManifestFromKustomization(contentIndex.getTokenElements(new ArrayList<>(affectedSourceFiles)),
						uniformPath);
		// A failed build still stores a placeholder manifest, so finding offsets for this path
		// resolve against something and the UI shows the hint text.
		if (manifestContent.isEmpty()) {
			storeFullManifest(uniformPath,
					"Kustomize error. Could not be analyzed. See 'Parsing issues found!' on the right side for " +
							"more details.");
		} else {
			storeFullManifest(uniformPath, manifestContent);
			executeOwnImplementedChecks(manifestContent, uniformPath);
			executeKubeScore(manifestContent, uniformPath);
		}
	}

	private void analyzeHelmChart(String uniformPath, Pattern helmValueFilesRegexPattern) throws SolmeRioException {
		validateChartName(uniformPath);

		List<String> chartFiles = getHelmChartFiles(uniformPath);

		String manifestContent =
				getManifestFromHelmChart(contentIndex.getTokenElements(chartFiles), uniformPath, helmValueFilesRegexPattern);
		// A chart that renders nothing stores no manifest and produces no findings; Helm's errors
		// are already in the parse log.
		if (manifestContent.isEmpty()) {
			return;
		}

		storeFullManifest(uniformPath, manifestContent);
		executeOwnImplementedChecks(manifestContent, uniformPath);
		executeKubeScore(manifestContent, uniformPath);
	}

	private List<String> getHelmChartFiles(String uniformPath) throws StorageException {
		String parent = UniformPathUtils.getParentPath(uniformPath);
		// Everything under the chart folder is copied, including values, templates and subcharts.
		List<String> chartFiles = contentIndex.getUniformPathsStartingWith(parent);
		List<String> pathsOfLocalDependencyCharts = getPathsOfLocalDependencyCharts(uniformPath);
		for (String pathOfLocalDependencyChart : pathsOfLocalDependencyCharts) {
			chartFiles.addAll(contentIndex.getUniformPathsStartingWith(pathOfLocalDependencyChart));
		}
		return chartFiles;
	}

	private List<String> getPathsOfLocalDependencyCharts(String uniformPath) throws StorageException {
		String yamlContent = getContentForUniformPath(uniformPath);
		KubernetesEntity entity = KubernetesUtils.readEntityContent(uniformPath, yamlContent);
		if (entity == null) {
			return CollectionUtils.emptyList();
		}

		List<KubernetesEntityDependency> dependencies = entity.getDependencies();
		if (dependencies == null) {
			return CollectionUtils.emptyList();
		}

		List<String> localDependencyPaths = new ArrayList<>();
		String prefix = "file://";
		for (KubernetesEntityDependency dependency : dependencies) {
			String repository = dependency.getRepository();
			if (repository != null && repository.startsWith(prefix)) {
				String repositoryPath = repository.substring(prefix.length());
				String resolvedRepositoryPath = UniformPathUtils.resolveRelativePath(uniformPath, repositoryPath);
				localDependencyPaths.add(resolvedRepositoryPath);
			}
		}
		return localDependencyPaths;
	}

	private void storeFullManifest(String uniformPath, String manifestContent) throws StorageException {
		List<IToken> tokens = ScannerUtils.getTokens(manifestContent, ELanguage.KUBERNETES, uniformPath);
		try {
			// The manifest is parsed with the line parser, so every line is one shallow entity;
			// findings are then mapped by line.
			List<ShallowEntity> shallowEntities =
					ShallowParserFactory.createParser(ELanguage.LINE).parseTopLevel(tokens);
			TokenElementInfo tokenElementInfo = new TokenElementInfo(uniformPath, ELanguage.KUBERNETES, false,
					manifestContent, CollectionUtils.emptyList(), CollectionUtils.emptyList(),
					tokens, shallowEntities);
			kubernetesManifestIndex.setKubernetesManifest(uniformPath, tokenElementInfo);
		} catch (ShallowParserException e) {
			LOGGER.error("Could not parse manifest in {}", uniformPath, e);
		}
	}

	/** Ensures that `Chart.yaml` is located in a helm chart folder with the right `name`. */
	private void validateChartName(String uniformPath) throws StorageException {
		// A Chart.yaml at the repository root has no folder name to compare, so no check is made.
		String folderName = UniformPathUtils.getElementName(UniformPathUtils.getParentPath(uniformPath));
		if (folderName.isEmpty()) {
			return;
		}

		String content = getContentForUniformPath(uniformPath);
		Map<String, Object> parsedYaml;
		try {
			parsedYaml = new Yaml(new SafeConstructor(new LoaderOptions())).load(content);
		} catch (ParserException | ScannerException e) {
			parseLogEntries.add(
					new ParseLogEntry(EParseLogOrigin.KUBE_SCORE, "Error loading yaml: " + e, uniformPath,
							getSchedulingCommit(), 0));
			return;
		}

		String nameFromChartYaml = (String) parsedYaml.get("name");
		// A mismatch is only logged as a warning; the chart is still analyzed.
		if (!nameFromChartYaml.equals(folderName)) {
			parseLogEntries.add(new ParseLogEntry(EParseLogOrigin.KUBE_SCORE,
					"Warning. Chart name '" + nameFromChartYaml + "' does not match folder name '" + folderName +
							"'.", uniformPath, getSchedulingCommit(), 0));
		}
	}

	/**
	 * Build the `kustomize build <kustomizationDirectory>` command suitable to run with
	 * {@link ProcessBuilder#ProcessBuilder(java.util.List)}.
	 */
	private static List<String> getKustomizeCommand(String kustomizationDirectory) {
		List<String> command = new ArrayList<>();
		command.add(loadConfiguredKustomizeExe());
		command.add("build");
		command.add(kustomizationDirectory);
		return command;
	}

	/**
	 * Build the `helm template <path> -f <helm_value_file1> -f <helm_value_file2> ...` command suitable to run with
	 * {@link ProcessBuilder#ProcessBuilder(java.util.List)}.
	 */
	private static List<String> getHelmCommand(String path, List<String> valueFiles) {
		List<String> command = new ArrayList<>();
		command.add(loadConfiguredHelmExe());
		command.add("template");
		command.add(path);
		for (String file : valueFiles) {
			command.add("-f");
			command.add(file);
		}
		return command;
	}

	/**
	 * Build the `helm dependency update <path>` command suitable to run with
	 * {@link ProcessBuilder#ProcessBuilder(java.util.List)}.
	 */
	private static List<String> getHelmDependencyCommand(String path) {
		List<String> command = new ArrayList<>();
		command.add(loadConfiguredHelmExe());
		command.add("dependency");
		command.add("update");
		command.add(path);
		return command;
	}

	/**
	 * Finds the deepest Chart.yaml file above the originalPath. Returns empty string if nonexistent.
	 */
	private String findChart(String originalPath) throws StorageException {
		Set<String> candidates = new HashSet<>();
		String parent = UniformPathUtils.getParentPath(originalPath);
		// Only ancestor folders are tried, and the loop stops at the root, so a Chart.yaml sitting
		// at the repository root is never a candidate.
		while (!parent.isEmpty()) {
			candidates.add(UniformPathUtils.concatenate(parent, "Chart.yaml"));
			candidates.add(UniformPathUtils.concatenate(parent, "Chart.yml"));

			parent = UniformPathUtils.getParentPath(parent);
		}

		List<String> allCharts = CollectionUtils.filter(contentIndex.getAllUniformPaths(), candidates::contains);

		// Depth counts path segments, so with "a/Chart.yaml" and "a/b/Chart.yaml" both present,
		// the latter (3 segments) wins. Ties keep the first chart seen, and an empty string means
		// none was found.
		int maxDepth = 0;
		String rootChart = "";
		for (String chart : allCharts) {
			int currentDepth = UniformPathUtils.splitPath(chart).length;
			if (currentDepth > maxDepth) {
				maxDepth = currentDepth;
				rootChart = chart;
			}
		}
		return rootChart;
	}

	/**
	 * Finds the closest kustomization yaml (kustomization.yaml, kustomization.yml) from originalPath.
	 *
	 * Returns empty string if nonexistent.
	 * Returns null string, if there is a conflict found because of fileSource.kustomization out of reach
	 */
	private String findKustomization(String originalPath) throws StorageException {
		String parent = UniformPathUtils.getParentPath(originalPath);

		while (!parent.isEmpty()) {
			String kustomizationCandidate =
					UniformPathUtils.concatenate(parent, "kustomization.");
			// The prefix "dir/kustomization." matches both the .yaml and .yml spelling; only the
			// first hit is used when both exist.
			List<String> result = contentIndex.getEntriesByPathPrefix(kustomizationCandidate).getFirstList();
			if (!result.isEmpty()) {
				String kustomization = result.getFirst();
				Set<String> affectedFiles = getFilesAffectedByKustomization(kustomization, new HashSet<>());
				// A null return marks a conflict: the nearest kustomization refers to a source
				// unknown to Melnevo. The caller then drops the key without treating it as a
				// plain manifest or a chart member.
				if (!validateSources(affectedFiles, kustomization)) {
					return null;
				}
				// A kustomization that does not list this file is skipped, and the search
				// continues upward, so an enclosing kustomization can still claim it.
				if (affectedFiles.contains(originalPath)) {
					return kustomization;
				}
			}

			parent = UniformPathUtils.getParentPath(parent);
		}
		// An empty string, unlike null, means no kustomization claims the file, so the caller goes
		// on to look for a Helm chart.
		return "";
	}

	private String getManifestFromHelmChart(List<TokenElementInfo> tokenElements, String uniformPath, Pattern helmValueFilesRegexPattern) throws SolmeRioException {
		try (TemporaryDirectory tempDirectory = getTempDirectory("kubernetes")) {
			String chartDirectory = UniformPathUtils.getParentPath(uniformPath);

			String tempPath = tempDirectory.getPath().toString();
			createTemporaryFiles(tempPath, tokenElements);

			// The temporary tree mirrors uniform paths, so the chart folder is the temp root
			// joined with the chart's parent path.
			String tempChartDirectory = UniformPathUtils.concatenate(tempPath, chartDirectory);

			List<String> additionalValueFiles =
					getAdditionalValueFiles(chartDirectory, tempDirectory.getPath().toFile(),
							helmValueFilesRegexPattern);
			List<String> helmTemplateCommand = getHelmCommand(tempChartDirectory, additionalValueFiles);
			List<String> helmDependencyCommand = getHelmDependencyCommand(tempChartDirectory);

			return buildHelmChart(helmTemplateCommand, helmDependencyCommand, uniformPath);
		} catch (IOException e) {
			throw new SolmeRioException(e.getMessage(), e);
		}
	}

	private String buildHelmChart(List<String> helmTemplateCommand, List<String> helmDependencyCommand,
								  String uniformPath) throws IOException {
		ProcessUtils.ExecutionResult result = ProcessUtils.execute(new ProcessBuilder(helmTemplateCommand));
		String error = result.getStderr();

		// Helm reports chart dependencies that are declared but not vendored with this message;
		// only then is "helm dependency update" run and the template rendered again, so charts
		// without dependencies cost a single process run.
		if (error.contains("found in Chart.yaml, but missing in charts/ directory")) {
			ProcessUtils.ExecutionResult tmpResult = ProcessUtils.execute(new ProcessBuilder(helmDependencyCommand));

			result = ProcessUtils.execute(new ProcessBuilder(helmTemplateCommand));
			error = result.getStderr();

			// The dependency-update error is appended only when the second render still fails, so
			// a noisy update that was followed by a successful render leaves no parse log entry.
			if (!error.isEmpty() && !tmpResult.getStderr().isEmpty()) {
				error += " | Error loading dependency charts: " + tmpResult.getStderr();
			}
		}

		if (!error.isEmpty()) {
			addParseLogEntries("Helm", error, uniformPath);
		}
		// Stdout is returned even when stderr was non-empty; an empty string means no manifest was
		// rendered, and callers treat it that way.
		return result.getStdout();
	}

	private List<String> getAdditionalValueFiles(String chartDirectory, File tempDirectory,
												 Pattern helmValueFilesRegexPattern) throws StorageException {
		if (helmValueFolder == null) {
			return CollectionUtils.emptyList();
		}
		String prefix;
		// helmValueFolder is relative to the chart folder; a chart at the root uses it as it
		// stands.
		if (!chartDirectory.isEmpty()) {
			prefix = UniformPathUtils.concatenate(chartDirectory, helmValueFolder);
		} else {
			prefix = helmValueFolder;
		}

		// Only the file name, not the whole path, must fully match the regex. Matches are returned
		// as absolute paths inside the temporary tree, since Helm reads them from there.
		return contentIndex.getEntriesByPathPrefix(prefix).stream().map(ImmutablePair::getFirst)
				.filter(path -> helmValueFilesRegexPattern.matcher(UniformPathUtils.getElementName(path)).matches())
				.map(path -> UniformPathUtils.concatenate(tempDirectory.toPath().toAbsolutePath().toString(), path))
				.toList();
	}

	private String getManifestFromKustomization(List<TokenElementInfo> tokenElements, String uniformPath) throws SolmeRioException {
		try (TemporaryDirectory tempDirectory = getTempDirectory("kubernetes")) {
			String tempPath = tempDirectory.getPath().toString();
			// Only the root kustomization gets origin and transformer annotations, so the rendered
			// output records the source file of each resource.
			patchBuildMetadataAndCreateTemporaryFiles(tempPath, tokenElements, uniformPath);

			String tempPathKustomizationDirectory =
					UniformPathUtils.concatenate(tempPath, UniformPathUtils.getParentPath(uniformPath));

			List<String> kustomizeCommand = getKustomizeCommand(tempPathKustomizationDirectory);
			ProcessUtils.ExecutionResult result = ProcessUtils.execute(new ProcessBuilder(kustomizeCommand));

			String error = result.getStderr();
			if (!error.isEmpty()) {
				addParseLogEntries("Kustomize", error, uniformPath);
			}
			return result.getStdout();

		} catch (IOException e) {
			throw new SolmeRioException(e.getMessage(), e);
		}
	}

	/**
	 * Add an {@link ParseLogEntry} for each affected tool including the file, for which is was used.
	 */
	private void addParseLogEntries(String affectedTool, String error, String uniformPath) {
		// One entry per stderr line, each prefixed with the tool name, e.g. "Helm Error: ...".
		StringUtils.splitLinesAsList(error)
				.forEach(errorLine ->
						parseLogEntries.add(
								new ParseLogEntry(EParseLogOrigin.KUBE_SCORE, affectedTool + " " + errorLine,
										uniformPath, getSchedulingCommit(), 0)));
	}

	/** Create files using absolute path as relative path in provided directory. */
	private static void createTemporaryFiles(String tempDirectory,
											 List<TokenElementInfo> tokenElementInfos) throws IOException {
		for (TokenElementInfo tokenElementInfo : tokenElementInfos) {
			createTemporaryFile(tempDirectory, tokenElementInfo.getUniformPath(), tokenElementInfo.getText());
		}
	}

	/**
	 * Create files using absolute path as relative path in provided directory but modifies the root kustomization.
	 *
	 * This modified version enables buildMetadata for originAnnotations. If origin annotations are
	 * enabled, kustomize will add annotations to the output YAML describing the source file of each resource.
	 */
	private void patchBuildMetadataAndCreateTemporaryFiles(String tempDirectory,
														   List<TokenElementInfo> tokenElements,
														   String uniformPathRootKustomization) throws IOException {
		for (TokenElementInfo tokenElement : tokenElements) {
			String text = tokenElement.getText();
			if (tokenElement.getUniformPath().equals(uniformPathRootKustomization)) {
				text = getPatchedKustomizationContent(tokenElement);
			}
			createTemporaryFile(tempDirectory, tokenElement.getUniformPath(), text);
		}
	}

	/** Create temporary file and directories. */
	private static void createTemporaryFile(String tempDirectory, String uniformPath, String content) throws IOException {
		// The uniform path is taken as a path relative to the temp directory, so the tree
		// structure, and with it the relative references, stays intact.
		Path path = Path.of(tempDirectory, uniformPath);
		Files.createDirectories(Objects.requireNonNull(path.getParent()));
		FileSystemUtils.writeFileUTF8(path, content);
	}

	/** Adds or modifies the buildMetadata entity to include [originAnnotations, transformerAnnotations]. */
	private String getPatchedKustomizationContent(TokenElementInfo tokenElementInfo) {
		String fullBuildMetadata = "buildMetadata: [originAnnotations, transformerAnnotations]";
		String text = tokenElementInfo.getText();

		// This is a plain text search, not YAML parsing, so the first occurrence anywhere in the
		// file is taken, even inside a comment.
		int posBuildMetadata = text.indexOf("buildMetadata:");
		if (posBuildMetadata == -1) {
			// Without an existing entry, the flow-style list is appended on a new final line.
			return text + "\n" + fullBuildMetadata;
		}

		int posOpeningBracket = text.indexOf('[', posBuildMetadata);
		int posClosingBracket = text.indexOf(']', posBuildMetadata);

		if (posOpeningBracket == -1 || posClosingBracket == -1) {
			parseLogEntries.add(new ParseLogEntry(EParseLogOrigin.KUBE_SCORE,
					"Warning: Found 'buildMetadata:' but no brackets '[]'. See content: " + text,
					tokenElementInfo.getUniformPath(), getSchedulingCommit(), 0));

			// Line separators are normalized first, so the search for "\n" also works for CRLF
			// files. The rest of the line after "buildMetadata:" is replaced by the full list.
			text = StringUtils.normalizeLineSeparatorsPlatformIndependent(text);
			int posNextLineBreak = text.indexOf("\n", posBuildMetadata);
			return text.substring(0, posBuildMetadata) + fullBuildMetadata + text.substring(posNextLineBreak);
		} else {
			return addOptionsIfMissing(text, posOpeningBracket, posClosingBracket);
		}
	}

	/** Adds the 'transformerAnnotations' and 'originAnnotations' options to the content of the buildMetadata entity. */
	private static String addOptionsIfMissing(String text, int posOpeningBracket, int posClosingBracket) {
		// Example: "[ managedByLabel ,originAnnotations ]" yields the options managedByLabel and
		// originAnnotations, and transformerAnnotations is added. The set removes duplicates, and
		// the output order is unspecified.
		String trimmedText = text.substring(posOpeningBracket + 1, posClosingBracket).trim();
		String[] options = COMMA_SPLIT_PATTERN.split(trimmedText);

		Set<String> existingOptions;
		// Splitting an empty string gives one empty element, which must not become an option.
		if (options.length == 1 && options[0].isEmpty()) {
			existingOptions = new HashSet<>();
		} else {
			existingOptions = new HashSet<>(Arrays.asList(options));
		}

		existingOptions.add("transformerAnnotations");
		existingOptions.add("originAnnotations");

		return text.substring(0, posOpeningBracket + 1) +
				String.join(",", existingOptions) + text.substring(posClosingBracket);
	}

	/** Gets content of a file in the index by uniformPath. */
	private String getContentForUniformPath(String uniformPath) throws StorageException {
		// The path is converted for the cache's key format; a missing element fails the assertion
		// instead of returning null.
		TokenElementInfo value = getContentIndexCache().getTokenElementInfo(UniformPathCompatibilityUtil.convert(uniformPath));
		CCSMAssert.isNotNull(value, "No token element found for uniform path" + uniformPath);
		return value.getText();
	}

}
