package com.melnevo.index.findings.clangtidy;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.precommit.PreCommitUtils;
import com.melnevo.index.configuration.CodeScopeUtils;
import com.melnevo.index.configuration.tools.ClangTidyConfiguration;
import com.melnevo.index.findings.CppIncludeHandler;
import com.melnevo.index.findings.CppIntegratedToolUtils;
import com.melnevo.index.findings.CppTranslationUnitInputs;
import com.melnevo.index.findings.cross_file_analysis.CrossFileFindingsAnalysisBase;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.CompileCommandIndex;
import com.melnevo.index.resource.FileIncludeLookup;
import com.melnevo.index.resource.SystemIncludeFileCacheIndex;
import com.melnevo.index.resource.SystemIncludeFileLookup;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.element_details.CodeScopeDetail;
import com.melnevo.index.resource.element_details.HiddenTokenElementDetail;
import com.melnevo.index.resource.path_lookup.PathLookupIndex;
import com.melnevo.index.resource.preprocessor.CppCodeScopePreprocessorInputsIndex;
import com.melnevo.index.resource.preprocessor.CppPathDependentProfileDefinesIndex;
import com.melnevo.index.resource.reparsing_dependency.ReparseRequiredIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Analysis synchronizer for the Clang Tidy tool. It determines the changed files, calls the {@link ClangTidyRunner} on
 * them and stores the resulting findings.
 */
@AnalysisStep(hints = {EAnalysisStepParameter.MERGE_INPUT_DELTAS})
public class ClangTidySynchronizer extends CrossFileFindingsAnalysisBase {

	/**
	 * The languages that can be analyzed by clang-tidy.
	 */
	public static final EnumSet<ELanguage> CLANG_TIDY_LANGUAGES =
			EnumSet.of(ELanguage.C, ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP);

	/**
	 * Set of C++ header file extensions.
	 */
	public static final Set<String> HEADER_FILE_EXTENSIONS = Set.of("h", "hpp", "hxx", "hh", "inc", "inl");

	/**
	 * The checks parameter name
	 */
	public static final String CHECKS_PARAMETER = "checks";

	/**
	 * The parameter name for selecting the checks for C files independent from the
	 * checks used for C++ files. This is done by means of a regex that is used to
	 * filter the checks selected for C++ via {@link #CHECKS_PARAMETER}.
	 */
	public static final String ENABLED_CHECKS_FOR_C_REGEX_PARAMETER = "enabled-checks-for-c-regex";

	/**
	 * Specify additional clang-tidy arguments beyond the default include directory arguments.
	 */
	public static final String ADDITIONAL_ARGS_PARAMETER = "additional-clang-tidy-arguments";

	/**
	 * Option which allows to overwrite clang-tidy check options.
	 */
	public static final String CHECK_OPTIONS_PARAMETER = "check-options";

	/**
	 * Used to identify all analysis runs of this synchronizer and distinguish them from other e.g. existing runs.
	 */
	public static final String FINDING_PARTITION = "clang-tidy";

	public static final String CLANG_TIDY_EXECUTABLE_DEFAULT_NAME = "clang-tidy-21";

	@StepParameter(CHECKS_PARAMETER)
	private final CodeScopeAware<List<String>> selectedChecks = CodeScopeAware.defaultCodeScopeWithValue(new ArrayList<>());

	@StepParameter(ENABLED_CHECKS_FOR_C_REGEX_PARAMETER)
	private CodeScopeAware<String> enabledChecksForCRegex;

	@StepParameter(ADDITIONAL_ARGS_PARAMETER)
	private CodeScopeAware<String> additionalArgsParameter;

	@StepParameter(CHECK_OPTIONS_PARAMETER)
	private final CodeScopeAware<PairList<String, String>> checkOptions = CodeScopeAware.defaultCodeScopeWithValue(new PairList<>());

	private static final Logger LOGGER = LogManager.getLogger();

	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private SystemIncludeFileCacheIndex systemIncludeFileCacheIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex basicTokenElementIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex metaIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CompileCommandIndex compileCommandIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected PathLookupIndex pathLookupIndex;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "content")
	protected TokenElementIndex contentIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected CppCodeScopePreprocessorInputsIndex cppCodeScopePreprocessorInputsIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected CppPathDependentProfileDefinesIndex cppPathDependentProfileDefinesIndex;

	@DeltaSource(BasicTokenElementIndex.class)
	protected KeyDelta basicContentDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	ReparseRequiredIndex reparseRequiredIndex;

	@DeltaSource(CompileCommandIndex.class)
	protected KeyDelta compileCommandIndexDelta;

	@Override
	public void execute() throws StorageException {
		try (TemporaryDirectory tmpDir = getTempDirectory("MelnevoClangTidy")) {
			// The version is checked first. A missing or mismatched tool throws a SolmeRioException,
			// which is logged below, and no findings are stored at all, so existing findings stay
			// untouched.
			verifyClangTidyVersion();

			List<BasicTokenElementInfo> elementsToAnalyze = determinePathsToAnalyze();

			if (elementsToAnalyze.isEmpty()) {
				// Storing with an empty analyzed set still passes on the deleted keys, so findings
				// of removed files are cleared even when nothing is analyzed.
				super.storeFindings(CollectionUtils.emptyMap(), CodeScopeAware.empty(),
						basicContentDelta.getDeletedKeysAsStrings(), FINDING_PARTITION);
				return;
			}

			Set<CodeScopeName> relevantCodeScopeNames =
					CodeScopeUtils.determineRelevantCodeScopeNames(elementsToAnalyze);

			CodeScopeAware<Map<ELanguage, String>> checkSelectorByLanguage =
					buildCheckSelectorsForCodeScopes(selectedChecks, enabledChecksForCRegex, relevantCodeScopeNames);

			CodeScopeAware<List<String>> globalCompilerArgumentsPerCodeScope =
					CppIncludeHandler.determineGlobalCompilerIncludeDirArguments(metaIndex,
							relevantCodeScopeNames, true);

			addAdditionalArgsPerCodeScope(additionalArgsParameter, relevantCodeScopeNames,
					globalCompilerArgumentsPerCodeScope);

			// Filtering happens after the selectors are built, because it drops elements whose
			// language has no selector in their code scope.
			elementsToAnalyze = filterFilesToAnalyze(elementsToAnalyze, checkSelectorByLanguage);

			SystemIncludeFileLookup systemIncludeFileLookup =
					SystemIncludeFileLookup.create(metaIndex, systemIncludeFileCacheIndex);

			FileIncludeLookup fileIncludeLookup =
					new FileIncludeLookup(pathLookupIndex.createPreloadedLookup(), systemIncludeFileLookup);

			CppIncludeHandler includeHandler =
					new CppIncludeHandler(basicTokenElementIndex, compileCommandIndex, fileIncludeLookup,
							getLockProvider());

			// Each code scope's check options become a map keyed by option name. If an option name
			// repeats, the map decides which value wins.
			ClangTidyRunner runner = new ClangTidyRunner(checkOptions.map(PairList::toMap));

			Map<String, CppTranslationUnitInputs> cppInputsByUniformPath =
					CppTranslationUnitInputs.loadForBasicTokenElements(elementsToAnalyze,
							cppCodeScopePreprocessorInputsIndex, cppPathDependentProfileDefinesIndex,
							contentIndex, compileCommandIndex);

			// Pre-commit analyses are told apart by their scheduling commit, and the runner gets
			// this as a flag.
			boolean isPrecommitAnalysis = PreCommitUtils.isPreCommitBranch(getSchedulingCommit());
			ClangTidyAnalysisInput analysisInput = new ClangTidyAnalysisInput(elementsToAnalyze,
					tmpDir.getPath().toFile(), checkSelectorByLanguage, globalCompilerArgumentsPerCodeScope,
					cppInputsByUniformPath);
			Map<String, List<IndexFinding>> findings = runner.prepareAndRunClangTidy(analysisInput,
					false, includeHandler, isPrecommitAnalysis);

			// Only elements that survived filtering count as analyzed. The base class is given
			// these per-scope paths, and no other files.
			CodeScopeAware<Set<String>> analyzedPathsByCodeScope =
					CodeScopeUtils.groupElementsByCodeScope(elementsToAnalyze)
							.map(elements -> CollectionUtils.mapToSet(elements, BasicTokenElementInfo::getUniformPath));
			super.storeFindings(findings, analyzedPathsByCodeScope, basicContentDelta.getDeletedKeysAsStrings(),
					FINDING_PARTITION);
		} catch (IOException | SolmeRioException e) {
			LOGGER.error(e.getMessage(), e);
			// The error is only logged, so the analysis continues if clang-tidy is broken or not installed.
		}
	}

	/**
	 * Appends the additional arguments of each relevant code scope as a single entry to a copy of that code scope's
	 * global compiler argument list.
	 */
	private static void addAdditionalArgsPerCodeScope(CodeScopeAware<String> additionalArgsParameter,
													  Set<CodeScopeName> relevantCodeScopeNames,
													  CodeScopeAware<List<String>> globalCompilerArgumentsPerCodeScope) {
		for (CodeScopeName codeScopeName : relevantCodeScopeNames) {
			String args = additionalArgsParameter.getValueOrNull(codeScopeName);
			// Null or empty additional arguments leave the scope's arguments unchanged.
			if (StringUtils.isEmpty(args)) {
				continue;
			}
			List<String> globalArgs = globalCompilerArgumentsPerCodeScope.getValue(codeScopeName);
			// The global list is copied before appending, so the list object inside the per-scope
			// structure is never mutated in place. The whole additional-args string is added as a
			// single argument and is not split on spaces.
			List<String> newArgsList = new ArrayList<>(globalArgs);
			newArgsList.add(args);
			globalCompilerArgumentsPerCodeScope.setValue(codeScopeName, newArgsList);
		}
	}

	/**
	 * Identify all file paths in the index that should be analyzed.<br>
	 * <br>
	 * These are the added or changed files, the files whose first compile command changed and, if cross-file analysis
	 * is enabled, the non-header files that require reanalysis. Missing and hidden elements are skipped.
	 */
	private List<BasicTokenElementInfo> determinePathsToAnalyze() throws StorageException {
		Set<String> changedKeys = new HashSet<>(basicContentDelta.getAddedOrChangedKeysAsStrings());
		// Only a change to a file's first compile command triggers reanalysis, since that command
		// is the one that decides how the file is analyzed.
		changedKeys.addAll(compileCommandIndex.getPathsWithChangedFirstCommand(
				compileCommandIndexDelta.getAddedOrChangedKeysAsStrings(),
				compileCommandIndexDelta.getDeletedKeysAsStrings()));

		if (!CppIntegratedToolUtils.isReanalyzeOnHeaderChangeAnalysisDisabled()
				&& EFeatureToggle.ENABLE_CLANG_TIDY_CPPCHECK_CROSS_FILE_ANALYSIS.isEnabled()) {
			changedKeys.addAll(
					CppIntegratedToolUtils.determineReanalysisRequiredPaths(reparseRequiredIndex,
							getSchedulingCommit()));

			// The reparse required index yields changed header files and their dependencies; header files
			// themselves are removed here so that only source files are analyzed.
			changedKeys.removeIf(path -> HEADER_FILE_EXTENSIONS.contains(FileSystemUtils.getFileExtension(path)));
		}
		// The index returns null for keys without an element, for example deleted files or paths
		// that only exist in compile commands. These are dropped, and so are hidden elements.
		return basicTokenElementIndex.getTokenElements(new ArrayList<>(changedKeys)).stream().filter(Objects::nonNull)
				.filter(element -> element.getFirstDetailOfType(HiddenTokenElementDetail.class).isEmpty()).toList();
	}

	/**
	 * Removes files we are not interested in/can't support given the current configuration.
	 */
	private static List<BasicTokenElementInfo> filterFilesToAnalyze(List<BasicTokenElementInfo> filesToAnalyze,
																	CodeScopeAware<Map<ELanguage, String>> checkSelectorByLanguage) {
		List<BasicTokenElementInfo> filteredElements = new ArrayList<>();

		for (BasicTokenElementInfo element : filesToAnalyze) {
			if (!CLANG_TIDY_LANGUAGES.contains(element.getLanguage())) {
				// clang-tidy does not support this language
				continue;
			}

			// Every element reaching this point belongs to a code scope that had its selector
			// built, because the relevant scopes were derived from these same elements. A language
			// with no selected checks yields null here, and the element is skipped.
			String checksForThisElement = checkSelectorByLanguage.getValue(CodeScopeDetail.getCodeScopeNameFromTokenElement(element)).get(element.getLanguage());
			if (checksForThisElement == null || checksForThisElement.isEmpty()) {
				// no checks enabled for this element
				continue;
			}

			filteredElements.add(element);
		}

		return filteredElements;
	}

	/**
	 * Build the list of checks to run for each of the given {@link ELanguage languages}, per code scope.
	 */
	public static CodeScopeAware<Map<ELanguage, String>> buildCheckSelectorsForCodeScopes(CodeScopeAware<List<String>> selectedChecks,
																						  CodeScopeAware<String> enabledChecksForCRegex,
																						  Set<CodeScopeName> relevantCodeScopeNames) {
		CodeScopeAware<Map<ELanguage, String>> checkSelectorsForCodeScopes = CodeScopeAware.empty();

		for (CodeScopeName codeScopeName : selectedChecks.getCodeScopeNames()) {
			// Scopes with no element to analyze get no selector at all.
			if (!relevantCodeScopeNames.contains(codeScopeName)) {
				continue;
			}
			ListMap<ELanguage, String> checksByLanguage = new ListMap<>();
			for (String check : selectedChecks.getValue(codeScopeName)) {
				// A single check may apply to several languages, and it is then listed under each
				// of them.
				for (ELanguage language : ClangTidyConfiguration.determineCheckLanguages(check)) {
					checksByLanguage.add(language, check);
				}
			}

			Map<ELanguage, String> checkSelectorByLanguage = new HashMap<>();
			for (ELanguage language : checksByLanguage.getKeys()) {
				checkSelectorByLanguage.put(language, StringUtils.concat(checksByLanguage.getCollection(language), ","));
			}

			// The C checks are derived from the C++ checks, falling back to the CPP_MS_CLI checks if no C++ checks
			// are selected.
			String cppChecks = checkSelectorByLanguage.getOrDefault(ELanguage.CPP, "");
			if (cppChecks.isEmpty()) {
				cppChecks = checkSelectorByLanguage.getOrDefault(ELanguage.CPP_MS_CLI, "");
			}

			// The C selector is always overwritten with the regex-filtered C++ checks, even when
			// checks were classified as C directly. With no regex configured, C gets the full C++
			// selector. For example, "bugprone-a,modernize-b" with regex "bugprone-.*" leaves C
			// with "bugprone-a".
			String enabledChecksForC = filterChecksByRegex(cppChecks, enabledChecksForCRegex.getValueWithDefault(codeScopeName));
			checkSelectorByLanguage.put(ELanguage.C, enabledChecksForC);

			checkSelectorsForCodeScopes.setValue(codeScopeName, checkSelectorByLanguage);
		}

		return checkSelectorsForCodeScopes;
	}

	/**
	 * Reduces the given checks to those that match the given regex.
	 */
	public static String filterChecksByRegex(String selectedChecks, String regex) {
		// A null check list counts as no checks. A null regex means no filtering at all.
		if (selectedChecks == null) {
			return "";
		} else if (regex == null) {
			return selectedChecks;
		}

		// Checks are split on commas without trimming, so a check followed by a space does not
		// match a regex that lacks the space. matches() needs the regex to match the whole check
		// name, not just part of it. No matches gives an empty string.
		String[] checks = selectedChecks.split(",");
		return Arrays.stream(checks).filter(check -> check.matches(regex)).collect(Collectors.joining(","));
	}

	/**
	 * Verifies that the currently installed clang-tidy has the expected version.
	 *
	 * @throws SolmeRioException If no clang-tidy was found or we are using a wrong version.
	 */
	public static void verifyClangTidyVersion() throws SolmeRioException {
		String expectedVersion = loadExpectedClangTidyVersion();

		Pair<Integer, String> actualVersion = ClangTidyRunner.determineClangTidyVersion();

		// The expected version is matched as a substring of the tool's output, so the output may
		// carry extra text around it. If the resource holds several lines, they are joined with
		// newlines and must all appear together in that order for the check to pass.
		if (actualVersion.getSecond() == null || !actualVersion.getSecond().contains(expectedVersion)) {
			throw new SolmeRioException(
					"No clang-tidy or wrong version. Required version " + expectedVersion + " Return Code: " + actualVersion.getFirst() + " Output: " + actualVersion.getSecond());
		}
	}

	/** Loads the expected clang-tidy version from resources, ignoring comments. */
	public static String loadExpectedClangTidyVersion() {
		String content = Resource.of(ClangTidyConfiguration.class, "clang-tidy/version.txt").getContent();

		String expectedVersion = "";
		for (String line : StringUtils.splitLines(content)) {
			// A line counts as a comment only if "//" is its very first character. Indented lines
			// are trimmed when kept, but they are not checked as comments.
			if (line.isEmpty() || line.startsWith("//")) {
				// ignore empty lines and lines that start with //
				continue;
			}

			if (!expectedVersion.isEmpty()) {
				expectedVersion += "\n";
			}

			expectedVersion += line.trim();
		}
		return expectedVersion;
	}
}
