/*
 * Finds the PHP files to check in each code scope: files added or changed in the delta, plus every
 * file under a directory whose composer.json was added, changed or deleted. Only scopes with a
 * non-empty set of active rules are kept. For each scope, a DependencyResolver adds referenced and
 * sibling files as context, and both sets are written into one temporary tree. PHPStanExecutor
 * runs over that tree, and PHPStanReportReader parses its report. Findings are then cut down to
 * the scope's active rules, and a single synchronizeFindings call over all analyzed paths stores
 * them under FINDINGS_PARTITION.
 */
package com.melnevo.index.findings.phpstan;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.index.dependencies.TypeDependencyIndex;
import com.melnevo.index.dependencies.TypeIndex;
import com.melnevo.index.findings.FindingsSynchronizingAnalyzingStepBase;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.CodeScopeDetail;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Runs PHPStan over a given input and returns the found code findings.
 */
@AnalysisStep(hints = {EAnalysisStepParameter.MERGE_INPUT_DELTAS})
public class PHPStanFindingSynchronizer extends FindingsSynchronizingAnalyzingStepBase {

	@VisibleForTesting
	public static final String FINDINGS_PARTITION = "phpstan-internal";

	@VisibleForTesting
	public static final String PHP_EXECUTABLE = "php";
	@VisibleForTesting
	public static final String COMPOSER_EXECUTABLE = "composer";
	// These names bind the CodeScopeAware parameter fields below through @StepParameter, so
	// renaming a constant changes the expected configuration key.
	public static final String ACTIVE_RULES_PARAMETER_NAME = "active-rules";
	public static final String LEVEL_PARAMETER_NAME = "level";
	public static final String IGNORE_ERRORS_PARAMETER_NAME = "ignore-errors";
	public static final String ADDITIONAL_PARAMETERS_PARAMETER_NAME = "additional-parameters";

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TypeDependencyIndex typeDependencyIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TypeIndex typeIndex;

	// A scope with no entry here, or with an empty set, is dropped before PHPStan runs; otherwise
	// the set is matched against each finding's group name.
	@StepParameter(ACTIVE_RULES_PARAMETER_NAME)
	private CodeScopeAware<Set<String>> activeRules;

	// Passed through to the generated config, where a negative value is written as "max" instead
	// of a number.
	@StepParameter(LEVEL_PARAMETER_NAME)
	private CodeScopeAware<Integer> level;

	@StepParameter(IGNORE_ERRORS_PARAMETER_NAME)
	private CodeScopeAware<List<String>> ignoreErrors;

	// Converted with toMap and written as extra entries of the config's parameters object, next to
	// the fixed keys.
	@StepParameter(ADDITIONAL_PARAMETERS_PARAMETER_NAME)
	private CodeScopeAware<PairList<String, Boolean>> additionalParameters;

	@Override
	public void execute() throws Exception {
		Map<CodeScopeName, Map<String, TokenElementInfo>> tokenElementsToAnalyzePerCodeScope =
				getTokenElementsToAnalyze();
		CodeScopeAware<ListMap<String, IndexFinding>> codeScopeAwareFindings = CodeScopeAware.empty();

		for (Map.Entry<CodeScopeName, Map<String, TokenElementInfo>> entry : tokenElementsToAnalyzePerCodeScope
				.entrySet()) {
			CodeScopeName codeScope = entry.getKey();
			Map<String, TokenElementInfo> tokenElementsToAnalyze = entry.getValue();
			// Computed per scope, so context files are only collected for the files of that scope.
			List<TokenElementInfo> referencedElements = getAdditionalReferencedElements(tokenElementsToAnalyze);
			PHPStanReport report =
					executePhpStan(tokenElementsToAnalyze.values(), referencedElements,
							level.getValue(codeScope), ignoreErrors.getValue(codeScope),
							additionalParameters.getValue(codeScope));
			// The report was relativized against the analysis directory, where files sit at their
			// uniform paths, so the reader can map entries back to index paths.
			ListMap<String, IndexFinding> findings =
					new PHPStanReportReader(pathLookupIndex.createLoggingPreloadedLookup()).parseReport(report);
			codeScopeAwareFindings.setValue(codeScope, filterFindings(findings, codeScope));
		}

		// Covers every file that was analyzed, including files that produced no findings, not just
		// the keys of the findings maps.
		Set<String> analyzedPaths =
				tokenElementsToAnalyzePerCodeScope.values().stream()
						.map(Map::keySet)
						.flatMap(Collection::stream)
						.collect(Collectors.toSet());
		synchronizeFindings(codeScopeAwareFindings, FINDINGS_PARTITION, analyzedPaths);
	}

	/**
	 * Extract files that match this step's supported language, have active rules in their code scope and are possibly
	 * affected by the current changes.
	 */
	private Map<CodeScopeName, Map<String, TokenElementInfo>> getTokenElementsToAnalyze() throws StorageException {
		UnmodifiableSet<ELanguage> supportedLanguages = EAnalysisTool.PHPSTAN.getSupportedLanguages();
		// getValues can return null for paths with no content entry, so nulls are dropped before
		// the language and scope checks.
		return getContentIndexCache().getValues(getPossiblePathsToAnalyze()).stream()
				.filter(Objects::nonNull)
				.filter(element -> supportedLanguages.contains(element.getLanguage()))
				.filter(tokenElementInfo -> {
					CodeScopeName scopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(tokenElementInfo);
					// The pattern match also rejects a null scope name, which would otherwise fail
					// in groupingBy below, since that collector does not accept null keys.
					return scopeName instanceof CodeScopeName codeScope
							&& (activeRules.contains(codeScope) && !activeRules.getValue(codeScope).isEmpty());
				})
				.collect(Collectors.groupingBy(CodeScopeDetail::getCodeScopeNameFromTokenElement,
						Collectors.toMap(BasicTokenElementInfo::getUniformPath, Function.identity())));
	}

	/**
	 * Returns the files that are possibly affected (since changes in underlying
	 * folders affect the results of this analysis). We need to collect all changed
	 * files and any sort of changes in the project structure itself that may affect
	 * the underlying analysis (i.e. composer changes). For each affected composer
	 * file we need to collect all files underneath that affect the composer file.
	 */
	private Set<String> getPossiblePathsToAnalyze() throws StorageException {
		// Deleted composer files count too, because removing one can change how the files under it
		// resolve.
		List<UniformPath> changedComposerFiles =
				Stream.concat(contentDelta.getAddedOrChangedKeysAsStrings().stream(),
								contentDelta.getDeletedKeysAsStrings().stream())
						.filter(path -> path.endsWith("composer.json")).map(UniformPathCompatibilityUtil::convert)
						.toList();

		Set<String> uniformPaths = new HashSet<>();

		if (!changedComposerFiles.isEmpty()) {
			for (UniformPath changedComposerFile : changedComposerFiles) {
				UniformPath directory = changedComposerFile.getParent();
				// The index lookup is a plain string prefix match, so "proj" would also return
				// "proj2/a.php"; the hasDescendant filter keeps only true descendants of the
				// directory, e.g. "proj/src/a.php".
				uniformPaths.addAll(contentIndex.getUniformPathsStartingWith(directory.toString()).stream()
						.map(UniformPathCompatibilityUtil::convert)
						.filter(directory::hasDescendant).map(UniformPath::toString).toList());
			}
		}

		// Only added or changed keys are added here; a deleted file can only enter through a
		// composer directory listing.
		uniformPaths.addAll(contentDelta.getAddedOrChangedKeysAsStrings());
		return uniformPaths;
	}

	/**
	 * Calculates all referenced files that are potentially required for the analysis.
	 * This also includes every file that resides in the same directory as a file
	 * under test, as this is potentially required for PHPStan to do its job.
	 */
	private List<TokenElementInfo> getAdditionalReferencedElements(
			Map<String, TokenElementInfo> tokenElementsToAnalyze) throws StorageException {
		// A new resolver, with its own sibling cache, is built for each scope, so cached directory
		// listings do not carry over between scopes.
		List<String> additionalReferencedFiles =
				new DependencyResolver(typeIndex, typeDependencyIndex, contentIndex).getAdditionalReferencedFiles(
						tokenElementsToAnalyze.keySet());
		// Paths that have no content entry come back as null and are skipped.
		return getContentIndexCache().getValues(additionalReferencedFiles).stream().filter(Objects::nonNull).toList();
	}

	private PHPStanReport executePhpStan(Collection<TokenElementInfo> tokenElementsToAnalyze,
										 List<TokenElementInfo> referencedElements,
										 int level,
										 List<String> ignoreErrors,
										 PairList<String, Boolean> additionalParameters)
			throws IOException, SolmeRioException {
		// Returns early without creating temporary directories or starting a process.
		if (tokenElementsToAnalyze.isEmpty()) {
			return PHPStanReport.EMPTY;
		}

		// try-with-resources closes the temporary tree after the report is relativized, and also
		// when PHPStan fails.
		try (AnalysisDirectories analysisDirectories = prepareAnalysisDirectories(tokenElementsToAnalyze,
				referencedElements)) {

			// If a composer setup was prepared, its parent directory becomes the working
			// directory; otherwise PHPStan runs in the analysis directory itself.
			Path workingDirectory = prepareComposerDependencies(analysisDirectories.getAnalysisDirectory(),
					tokenElementsToAnalyze).map(Path::getParent).orElse(analysisDirectories.getAnalysisDirectory());

			// Only the analyzed files are listed as paths, while the whole analysis directory,
			// context files included, is given as a scan directory.
			return new PHPStanExecutor()
					.execute(
							workingDirectory,
							analysisDirectories.getAnalyzedFiles(),
							List.of(analysisDirectories.getAnalysisDirectory()),
							analysisDirectories.getTmpDirectory(),
							level,
							ignoreErrors,
							additionalParameters.toMap()
					)
					.relativize(analysisDirectories.getAnalysisDirectory());
		}
	}

	/**
	 * Prepares the composer dependencies for the files written to the given analysis directory. The returned path, if
	 * present, has the directory of the project that is used as the working directory as its parent.
	 */
	private Optional<Path> prepareComposerDependencies(Path path, Collection<TokenElementInfo> tokenElementsToAnalyze)
			throws StorageException {
		return new ComposerDependencyExtractor(getContentIndexCache()).prepareComposerDependencies(path,
				tokenElementsToAnalyze);
	}

	private static AnalysisDirectories prepareAnalysisDirectories(Collection<TokenElementInfo> tokenElementsToAnalyze,
																  List<TokenElementInfo> referencedElements)
			throws IOException {
		// The root gets an "analysis" subtree that mirrors uniform paths and a "tmp" subtree for
		// PHPStan's own temporary data.
		AnalysisDirectories analysisDirectories = new AnalysisDirectories(getTempDirectory("MelnevoPHPStanAnalysis"));
		analysisDirectories.writeAnalysedFiles(tokenElementsToAnalyze);
		// DependencyResolver leaves out the analyzed paths, so context files never overwrite an
		// analyzed file here.
		analysisDirectories.writeAdditionalFiles(referencedElements);
		// writeFiles only creates folders under the analysis subtree, so PHPStan's tmp folder must
		// be created explicitly.
		Files.createDirectories(analysisDirectories.getTmpDirectory());
		return analysisDirectories;
	}

	private ListMap<String, IndexFinding> filterFindings(ListMap<String, IndexFinding> findings,
														 CodeScopeName codeScope) {
		ListMap<String, IndexFinding> filteredFindings = new ListMap<>();
		// Keeps a finding only if its group name is an active rule of the scope. With active rules
		// {"A"} and findings of groups A and B, only A survives, and a path whose findings are all
		// dropped gets no entry at all.
		for (Iterator<Map.Entry<String, List<IndexFinding>>> iterator = findings.iterator();
			 iterator.hasNext(); ) {
			Map.Entry<String, List<IndexFinding>> findingEntry = iterator.next();
			String uniformPath = findingEntry.getKey();
			Set<String> codeScopeActiveRules = activeRules.getValue(codeScope);
			for (IndexFinding finding : findingEntry.getValue()) {
				if (!codeScopeActiveRules.contains(finding.getGroupName())) {
					continue;
				}
				filteredFindings.add(uniformPath, finding);
			}
		}
		return filteredFindings;
	}

	/**
	 * Class wrapping the analysis directories for PHPStan.
	 */
	private static final class AnalysisDirectories implements AutoCloseable {

		/**
		 * Owns the whole temporary tree; close delegates to it.
		 */
		private final TemporaryDirectory rootDir;

		private final Path analysisDirectory;

		private final Path tmpDirectory;

		/**
		 * Filled only by writeAnalysedFiles, so context files never appear in the list of paths
		 * given to PHPStan.
		 */
		private final List<Path> analyzedFiles = new ArrayList<>();

		private AnalysisDirectories(TemporaryDirectory rootDir) {
			this.rootDir = rootDir;
			analysisDirectory = rootDir.getPath().resolve("analysis");
			tmpDirectory = rootDir.getPath().resolve("tmp");
		}

		public Path getAnalysisDirectory() {
			return analysisDirectory;
		}

		public Path getTmpDirectory() {
			return tmpDirectory;
		}

		public void writeAnalysedFiles(Collection<TokenElementInfo> files) throws IOException {
			writeFiles(files, analyzedFiles::add);
		}

		public void writeAdditionalFiles(Collection<TokenElementInfo> files) throws IOException {
			// Context files are written to disk but not recorded.
			writeFiles(files, ignored -> {
			});
		}

		public UnmodifiableList<Path> getAnalyzedFiles() {
			return CollectionUtils.asUnmodifiable(analyzedFiles);
		}

		private void writeFiles(Collection<TokenElementInfo> elementInfos, Consumer<Path> fileConsumer)
				throws IOException {
			for (TokenElementInfo tokenElementInfo : elementInfos) {
				// The uniform path is resolved below the analysis directory, so the written tree
				// has the same relative layout as the index.
				Path tokenFile = analysisDirectory.resolve(Path.of(tokenElementInfo.getUniformPath()));
				fileConsumer.accept(tokenFile);
				// Parent folders are created per file, since uniform paths can be nested to any
				// depth.
				Files.createDirectories(tokenFile.getParent());
				Files.writeString(tokenFile, tokenElementInfo.getText(), StandardCharsets.UTF_8);
			}
		}

		@Override
		public void close() throws IOException {
			rootDir.close();
		}
	}
}
