package com.melnevo.index.findings.clangtidy;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.index.configuration.CodeScopeUtils;
import com.melnevo.index.configuration.tools.ClangTidyConfiguration;
import com.melnevo.index.findings.CppIncludeHandler;
import com.melnevo.index.findings.FindingsSynchronizingAnalyzingStepBase;
import com.melnevo.index.findings.IntegratedToolUtils;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.CompileCommandIndex;
import com.melnevo.index.resource.FileIncludeLookup;
import com.melnevo.index.resource.SystemIncludeFileCacheIndex;
import com.melnevo.index.resource.SystemIncludeFileLookup;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.CodeScopeDetail;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Runs clang-tidy <em>from configuration</em> and synchronizes the resulting findings.
 * <p>
 * It runs clang-tidy on all files indicated by {@link #contentDelta} and called with the parameters configured for the
 * respective project. These parameters are to be supplied via the <em>step configuration section</em>.
 */
@AnalysisStep(hints = EAnalysisStepParameter.LIMIT_CONCURRENT_EXECUTIONS, concurrencyLimit =
@AnalysisStep.ConcurrencyLimit(maxConcurrencyProperty = "com.melnevo.clang-tidy.max-num-parallel-processes",
		maxConcurrency = 5))
public class ClangTidySynchronizer extends FindingsSynchronizingAnalyzingStepBase {

	/**
	 * The list of languages ClangTidySynchronizer supports.
	 */
	public static final EnumSet<ELanguage> CLANG_TIDY_LANGUAGES = EnumSet.of(ELanguage.C, ELanguage.CPP,
			ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP);

	/**
	 * The step parameter for the clang-tidy checks to be run.
	 */
	public static final String CHECKS_PARAMETER = "checks";

	/**
	 * The step parameter name specifying a regex pattern for enabled checks in C files. Uses {@link #CHECKS_PARAMETER}
	 * if no regex is supplied. Empty string if no checks are to be executed on C files.
	 */
	public static final String ENABLED_CHECKS_FOR_C_REGEX_PARAMETER = "enabled-checks-for-c-regex";

	/**
	 * The step parameter for specifying clang-tidy check options of the form check.option=value.
	 */
	public static final String CHECK_OPTIONS_PARAMETER = "check-options";

	/**
	 * The name of the partition in which the findings will be put.
	 */
	public static final String FINDING_PARTITION = "clang-tidy";

	/**
	 * Default name of the clang-tidy executable.
	 */
	public static final String CLANG_TIDY_EXECUTABLE_DEFAULT_NAME = "clang-tidy-17";

	/**
	 * Clang-tidy checks that are configured for each code scope.
	 */
	@StepParameter(CHECKS_PARAMETER)
	private final CodeScopeAware<List<String>> selectedChecks = CodeScopeAware.defaultCodeScopeWithValue(new ArrayList<>());

	/**
	 * Regex to filter checks enabled for C files. If null, the checks list will be used.
	 */
	@StepParameter(ENABLED_CHECKS_FOR_C_REGEX_PARAMETER)
	private CodeScopeAware<String> enabledChecksForCRegex;

	/**
	 * Analysis option values per code scope that are passed to clang-tidy during execution.
	 */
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

	/**
	 * 1. Prepare the files and the include path parameter for calling clang-tidy 2. Invoke clang-tidy 3. Parse the
	 * output 4. Store the findings in the FindingIndex
	 */
	@Override
	public void execute() throws StorageException {
		// The temporary directory is closed when the block ends, so every clang-tidy run and
		// output read must finish inside it.
		try (TemporaryDirectory tmpDir = getTempDirectory("MelnevoClangTidy")) {
			// Checked first so a missing or mismatched executable aborts the step before any files
			// are prepared; the resulting SolmeRioException is only logged below, leaving findings
			// unsynchronized.
			verifyClangTidyVersion();

			List<String> addedOrChangedKeys = contentDelta.getAddedOrChangedKeysAsStrings();
			List<TokenElementInfo> filesToAnalyze = getContentIndexCache().getValues(addedOrChangedKeys);
			Set<CodeScopeName> relevantCodeScopeNames = CodeScopeUtils.determineRelevantCodeScopeNames(filesToAnalyze);

			CodeScopeAware<Map<ELanguage, String>> checkSelectorByLanguage =
					buildCheckSelectorsForCodeScopes(selectedChecks, enabledChecksForCRegex,
							relevantCodeScopeNames);

			CodeScopeAware<List<String>> globalCompilerArgumentsPerCodeScope =
					CppIncludeHandler.determineGlobalCompilerIncludeDirArguments(metaIndex,
							relevantCodeScopeNames);

			// Must run after the selectors are built, since files whose scope and language have no
			// or an empty selector are dropped here.
			filesToAnalyze = filterFilesToAnalyze(filesToAnalyze, checkSelectorByLanguage);

			SystemIncludeFileLookup systemIncludeFileLookup =
					SystemIncludeFileLookup.create(metaIndex, systemIncludeFileCacheIndex);
			FileIncludeLookup fileIncludeLookup = new FileIncludeLookup(pathLookupIndex.createPreloadedLookup(),
					systemIncludeFileLookup);
			CppIncludeHandler includeHandler = new CppIncludeHandler(getContentIndexCache(), basicTokenElementIndex,
					compileCommandIndex, fileIncludeLookup, getLockProvider());
			ClangTidyRunner runner = new ClangTidyRunner(checkOptions.map(PairList::toMap));

			ListMap<String, IndexFinding> findings = runner.prepareAndRunClangTidy(filesToAnalyze,
					tmpDir.getPath().toFile(),
					checkSelectorByLanguage, globalCompilerArgumentsPerCodeScope, false, includeHandler);
			CodeScopeAware<ListMap<String, IndexFinding>> findingsByCodeScope =
					IntegratedToolUtils.splitFindingsByCodeScope(filesToAnalyze, findings);

			// Findings are grouped per code scope before synchronizing so each scope's partition
			// content is replaced separately.
			synchronizeFindingsForTokenElementIndexDelta(findingsByCodeScope, FINDING_PARTITION);
		} catch (IOException | SolmeRioException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * Keeps only clang-tidy languages whose code scope has a non-empty check selector for that
	 * language; the scope lookup is repeated for both conditions.
	 */
	private static List<TokenElementInfo> filterFilesToAnalyze(List<TokenElementInfo> filesToAnalyze,
															   CodeScopeAware<Map<ELanguage, String>> checkSelectorByLanguage) {
		return CollectionUtils.filter(filesToAnalyze,
				element -> CLANG_TIDY_LANGUAGES.contains(element.getLanguage()) &&
						checkSelectorByLanguage.getValue(
								CodeScopeDetail.getCodeScopeNameFromTokenElement(element)).containsKey(element.getLanguage()) &&
						!checkSelectorByLanguage.getValue(
								CodeScopeDetail.getCodeScopeNameFromTokenElement(element)).get(element.getLanguage())
								.isEmpty());
	}

	/**
	 * Builds, per relevant code scope, a comma separated check list per language. C is always set,
	 * derived from the C++ list filtered by the scope's C regex, e.g. CPP "bugprone-a,modernize-b"
	 * with regex "bugprone-.*" gives C "bugprone-a".
	 */
	public static CodeScopeAware<Map<ELanguage, String>> buildCheckSelectorsForCodeScopes(CodeScopeAware<List<String>> selectedChecks, CodeScopeAware<String> enabledChecksForCRegex, Set<CodeScopeName> relevantCodeScopeNames) {
		CodeScopeAware<Map<ELanguage, String>> checkSelectorsForCodeScopes = CodeScopeAware.empty();
		// Scopes without configured checks get no entry at all, and configured scopes not touched
		// by the delta are skipped.
		for (CodeScopeName codeScopeName : selectedChecks.getCodeScopeNames()) {
			if (!relevantCodeScopeNames.contains(codeScopeName)) {
				continue;
			}
			ListMap<ELanguage, String> checksByLanguage = new ListMap<>();
			for (String check : selectedChecks.getValue(codeScopeName)) {
				for (ELanguage language : ClangTidyConfiguration.determineCheckLanguages(check)) {
					checksByLanguage.add(language, check);
				}
			}

			Map<ELanguage, String> checkSelectorByLanguage = new HashMap<>();
			for (ELanguage language : checksByLanguage.getKeys()) {
				checkSelectorByLanguage.put(language,
						StringUtils.concat(checksByLanguage.getCollection(language), ","));
			}

			// C never takes its own checks from the list; any C entry from the language mapping is
			// overwritten here. With no C++ checks this yields an empty string, so C files are
			// then filtered out.
			String enabledChecksForC =
					filterChecksByRegex(checkSelectorByLanguage.getOrDefault(ELanguage.CPP, ""),
							enabledChecksForCRegex.getValueWithDefault(codeScopeName));
			checkSelectorByLanguage.put(ELanguage.C, enabledChecksForC);

			checkSelectorsForCodeScopes.setValue(codeScopeName, checkSelectorByLanguage);
		}
		return checkSelectorsForCodeScopes;
	}

	/**
	 * Filters a comma separated list of clang-tidy checks with the given regex. Returns an empty string if all checks
	 * are filtered out.
	 */
	public static String filterChecksByRegex(String selectedChecks, String regex) {
		// A null list yields "" so callers treat it as "no checks", the same as when every check
		// is filtered out.
		if (selectedChecks == null) {
			return "";
		}
		// A null regex means no filtering, so C gets exactly the C++ checks.
		if (regex == null) {
			return selectedChecks;
		}
		String[] checks = selectedChecks.split(",");
		// String.matches needs the whole check name to match the regex, not just a part of it.
		return Arrays.stream(checks).filter(check -> check.matches(regex))
				.collect(Collectors.joining(","));
	}

	public static void verifyClangTidyVersion() throws SolmeRioException {
		String expectedVersion = loadExpectedClangTidyVersion();
		Pair<Integer, String> actualVersion = ClangTidyRunner.determineClangTidyVersion();
		// A substring test, so the version output may carry extra text around the expected
		// version, but all non-comment lines of the resource must appear together in that order.
		if (actualVersion.getSecond() == null || !actualVersion.getSecond().contains(expectedVersion)) {
			throw new SolmeRioException("No clang-tidy or wrong version. Required version " + expectedVersion + " " +
					"Return Code: " + actualVersion.getFirst() + " Output: " + actualVersion.getSecond());
		}
	}

	/**
	 * Loads the clang-tidy version we expect to be used. This might contain additional lines containing a human
	 * readable description as comments.
	 *
	 * @see #verifyClangTidyVersion
	 */
	public static String loadExpectedClangTidyVersion() {
		String content = Resource.of(ClangTidyConfiguration.class, "clang-tidy/version.txt")
				.getContent();

		String expectedVersion = "";
		for (String line : StringUtils.splitLines(content)) {
			// Blank lines and lines starting with "//" are skipped; lines are trimmed only after
			// this test, so indented comments are kept.
			if (!line.isEmpty() && !line.startsWith("//")) {
				if (!expectedVersion.isEmpty()) {
					// Remaining lines are joined with newlines, matching multi-line version
					// output.
					expectedVersion += "\n";
				}
				expectedVersion += line.trim();
			}
		}
		return expectedVersion;
	}
}
