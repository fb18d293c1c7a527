package com.melnevo.index.findings.cppcheck;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.precommit.PreCommitUtils;
import com.melnevo.index.configuration.CodeScopeUtils;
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
import com.melnevo.index.resource.path_lookup.PathLookupIndex;
import com.melnevo.index.resource.preprocessor.CppCodeScopePreprocessorInputsIndex;
import com.melnevo.index.resource.preprocessor.CppPathDependentProfileDefinesIndex;
import com.melnevo.index.resource.reparsing_dependency.ReparseRequiredIndex;

import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.LanguageGroups;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Checks C/C++ files with cppcheck and writes the results into a set of index
 * findings.
 */
@AnalysisStep(hints = {EAnalysisStepParameter.MERGE_INPUT_DELTAS})
public class CppcheckSynchronizer extends CrossFileFindingsAnalysisBase {

	/** Name of the {@value #CHECKS_PARAMETER} step parameter. */
	public static final String CHECKS_PARAMETER = "checks";

	/** Name of the {@value #ENABLED_CHECKS_FOR_C_REGEX_PARAMETER} step parameter. */
	public static final String ENABLED_CHECKS_FOR_C_REGEX_PARAMETER = "enabled-checks-for-c-regex";

	/** Name of the {@value #ADDITIONAL_ARGS_PARAMETER} step parameter. */
	public static final String ADDITIONAL_ARGS_PARAMETER = "additional-cppcheck-arguments";

	/** The finding partition. */
	private static final String FINDING_PARTITION = "cppcheck";

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * All languages supported by cppcheck. Keep this in sync with {@link #SUPPORTED_FILE_NAME_EXTENSIONS}.
	 */
	public static final Set<ELanguage> SUPPORTED_LANGUAGES = LanguageGroups.C_CPP_AND_MS_CLI;

	/**
	 * All file name extensions of file types that Cppcheck supports.
	 * NOTE: this should be kept in-step with {@link #SUPPORTED_LANGUAGES}
	 */
	private static final Set<String> SUPPORTED_FILE_NAME_EXTENSIONS = Set.of(
			"cpp", "cxx", "cc", "c++", "tpp", "txx", "ipp", "ixx", "c", "cl"
	);

	/** The list of selected checks and code scopes. */
	@StepParameter(CHECKS_PARAMETER)
	private final CodeScopeAware<List<String>> selectedChecks = CodeScopeAware.defaultCodeScopeWithValue(new ArrayList<>());

	/** Regex of the checks that are enabled for C files. */
	@StepParameter(ENABLED_CHECKS_FOR_C_REGEX_PARAMETER)
	private CodeScopeAware<String> enabledChecksForCRegex;

	/** Additional arguments for cppcheck invocation. */
	@StepParameter(ADDITIONAL_ARGS_PARAMETER)
	private CodeScopeAware<String> additionalArgsParameter;

	/** The shared system include file cache index. */
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private SystemIncludeFileCacheIndex systemIncludeFileCacheIndex;

	/** The C/C++ token element index. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex basicTokenElementIndex;

	/** The index of compile commands. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CompileCommandIndex compileCommandIndex;

	/** Enables access to the code scope definitions which the analysis needs to run. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex metaIndex;

	/** Enables access to the path lookup data for uniformPath resolution. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected PathLookupIndex pathLookupIndex;

	/** The content token element index. */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "content")
	protected TokenElementIndex contentIndex;

	/** When the indexing of the preprocessor inputs is enabled, this contains the results. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected CppCodeScopePreprocessorInputsIndex cppCodeScopePreprocessorInputsIndex;

	/** When the indexing of the preprocessor inputs is enabled, this contains the results. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	protected CppPathDependentProfileDefinesIndex cppPathDependentProfileDefinesIndex;

	/**
	 * Delta of the file content: which files changed or were deleted / added compared
	 * to the previous index.
	 */
	@DeltaSource(BasicTokenElementIndex.class)
	protected KeyDelta basicContentDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	ReparseRequiredIndex reparseRequiredIndex;

	/**
	 * Delta of the compile command index: which files changed or were deleted /
	 * added compared to the previous index.
	 */
	@DeltaSource(CompileCommandIndex.class)
	protected KeyDelta compileCommandIndexDelta;

	@Override
	public void execute() throws StorageException {
		// The temporary directory is closed when this block exits, on success or failure, so all
		// cppcheck inputs written there only live for this run.
		try (TemporaryDirectory tmpDir = getTempDirectory("MelnevoCppcheck")) {
			List<BasicTokenElementInfo> elementsToAnalyze = determinePathsToAnalyze();
			if (elementsToAnalyze.isEmpty()) {
				// Even with nothing to analyze, findings of deleted files must still be removed,
				// so an empty result is stored together with the deleted keys rather than
				// returning right away.
				storeFindings(CollectionUtils.emptyMap(), CodeScopeAware.empty(),
						basicContentDelta.getDeletedKeysAsStrings(), FINDING_PARTITION);
				return;
			}
			Set<CodeScopeName> relevantCodeScopeNames = CodeScopeUtils.determineRelevantCodeScopeNames(elementsToAnalyze);
			CodeScopeAware<List<String>> globalCompilerArgumentsPerCodeScope =
					CppIncludeHandler.determineGlobalCompilerIncludeDirArguments(
							metaIndex,
							relevantCodeScopeNames,
							EFeatureToggle.ENABLE_CPPCHECK_STANDARD_LIBRARY_FORWARDING.isEnabled()
					);
			// Premium mode is enabled for the whole run as soon as any single relevant code scope
			// uses it, so mixed projects run every scope with the premium check mappings and
			// version.
			boolean cppcheckPremiumEnabled = isCppcheckPremiumEnabled(relevantCodeScopeNames);
			// The version is checked before any include or check-mapping work, so a missing or
			// wrong binary stops the run early; the premium flag selects which expected version
			// file is compared.
			verifyCppcheckVersion(cppcheckPremiumEnabled);
			SystemIncludeFileLookup systemIncludeFileLookup = SystemIncludeFileLookup.create(metaIndex, systemIncludeFileCacheIndex);
			FileIncludeLookup fileIncludeLookup = new FileIncludeLookup(pathLookupIndex.createPreloadedLookup(), systemIncludeFileLookup);
			CppIncludeHandler includeHandler = new CppIncludeHandler(basicTokenElementIndex, compileCommandIndex, fileIncludeLookup, getLockProvider());
			CodeScopeAware<Map<String, CheckMapping>> enabledCheckMappings =
					loadCheckMappingsForEnabledChecks(selectedChecks, relevantCodeScopeNames, cppcheckPremiumEnabled);

			Map<String, CppTranslationUnitInputs> cppInputsByUniformPath =
					CppTranslationUnitInputs.loadForBasicTokenElements(elementsToAnalyze,
							cppCodeScopePreprocessorInputsIndex,
							cppPathDependentProfileDefinesIndex,
							contentIndex,
							compileCommandIndex);
			var isPrecommitAnalysis = PreCommitUtils.isPreCommitBranch(getSchedulingCommit());

			var analysisInput = new CppcheckAnalysisInput(
					elementsToAnalyze,
					tmpDir.getPath().toFile(),
					enabledCheckMappings,
					enabledChecksForCRegex,
					additionalArgsParameter,
					globalCompilerArgumentsPerCodeScope,
					cppcheckPremiumEnabled,
					cppInputsByUniformPath
			);
			ListMap<String, IndexFinding> findingsByAnalysisPath =
					CppcheckRunner.prepareAndRunCppcheck(analysisInput, false, includeHandler, isPrecommitAnalysis);
			// Every analyzed path is grouped per code scope even if it produced no findings, so
			// that storing can clear stale findings of files that are now finding-free.
			CodeScopeAware<Set<String>> analyzedPathsByCodeScope =
					CodeScopeUtils.groupElementsByCodeScope(elementsToAnalyze)
							.map(elements -> CollectionUtils.mapToSet(elements, BasicTokenElementInfo::getUniformPath));
			storeFindings(findingsByAnalysisPath.toMapOfLists(), analyzedPathsByCodeScope,
					basicContentDelta.getDeletedKeysAsStrings(), FINDING_PARTITION);
		} catch (IOException | SolmeRioException e) {
			// IO and SolmeRio failures, including a missing or mismatched cppcheck binary, are only
			// logged; the step completes without storing findings, so previously stored findings
			// of this partition stay unchanged.
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * Loads the check mappings for the given profile.
	 * This loads the mapping of checkId to {@link CheckMapping}
	 * for each check enabled in the profile while ignoring
	 * any checks not supported by this version of Cppcheck.
	 *
	 * @param selectedCheckIds      The list of selected checks and code scopes.
	 * @param relevantCodeScopeNames The list of relevant code scope names.
	 * @return the enabled checks for the given profile.
	 */
	public static CodeScopeAware<Map<String, CheckMapping>> loadCheckMappingsForEnabledChecks(
			CodeScopeAware<List<String>> selectedCheckIds,
			Set<CodeScopeName> relevantCodeScopeNames,
			boolean cppcheckPremiumEnabled
	) throws StorageException {
		CodeScopeAware<Map<String, CheckMapping>> enabledCheckMappingsForCodeScopes = CodeScopeAware.empty();
		// Code scopes with selected checks but no files in this delta are skipped, so the result
		// only holds entries for relevant scopes.
		for (CodeScopeName codeScopeName : selectedCheckIds.getCodeScopeNames()) {
			if (!relevantCodeScopeNames.contains(codeScopeName)) {
				continue;
			}
			// The mapping file depends only on the premium flag, yet it is re-read for each
			// relevant code scope.
			Resource mappingsFile;
			if (cppcheckPremiumEnabled) {
				mappingsFile = Resource.of(CppcheckSynchronizer.class, "premium/check-mappings.tsv");
			} else {
				mappingsFile = Resource.of(CppcheckSynchronizer.class, "opensource/check-mappings.tsv");
			}
			Map<String, CheckMapping> allMappings = CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(
					mappingsFile);
			Map<String, CheckMapping> enabledCheckMappings = new HashMap<>();
			for (String selectedCheckId : selectedCheckIds.getValue(codeScopeName)) {
				CheckMapping checkMapping = allMappings.get(selectedCheckId);
				// Check ids absent from the mapping file are silently dropped; a scope whose
				// checks are all unsupported still gets an empty map.
				if (checkMapping == null) {
					// unsupported by this cppcheck version -> ignore
					continue;
				}
				enabledCheckMappings.put(selectedCheckId, checkMapping);
			}
			enabledCheckMappingsForCodeScopes.setValue(codeScopeName, enabledCheckMappings);
		}
		return enabledCheckMappingsForCodeScopes;
	}

	/** Determines the list of paths that need to be analyzed when cppcheck runs. */
	private List<BasicTokenElementInfo> determinePathsToAnalyze() throws StorageException {
		Set<String> changedKeys = new HashSet<>(basicContentDelta.getAddedOrChangedKeysAsStrings());
		// Only paths whose first compile command changed count here; other compile command changes
		// do not trigger reanalysis.
		changedKeys.addAll(compileCommandIndex.getPathsWithChangedFirstCommand(
				compileCommandIndexDelta.getAddedOrChangedKeysAsStrings(),
				compileCommandIndexDelta.getDeletedKeysAsStrings()));
		// Files whose own content and compile command are unchanged are only re-analyzed due to
		// changed dependencies when header-change reanalysis is not disabled and the cross-file
		// feature toggle is on.
		if (!CppIntegratedToolUtils.isReanalyzeOnHeaderChangeAnalysisDisabled() && EFeatureToggle.ENABLE_CLANG_TIDY_CPPCHECK_CROSS_FILE_ANALYSIS.isEnabled()) {
			// Only determine changed cross file dependencies if the feature toggle is enabled.
			changedKeys.addAll(CppIntegratedToolUtils.determineReanalysisRequiredPaths(reparseRequiredIndex, getSchedulingCommit()));
		}

		// Paths are filtered by extension before the index lookup; paths without an extension are
		// dropped, so extensionless headers are never analyzed directly.
		changedKeys.removeIf(uniformPath -> {
			String extension = FileSystemUtils.getFileExtension(uniformPath);
			return extension == null || !SUPPORTED_FILE_NAME_EXTENSIONS.contains(extension);
		});

		List<BasicTokenElementInfo> elementsToAnalyze = new ArrayList<>();
		for (BasicTokenElementInfo element : basicTokenElementIndex.getTokenElements(new ArrayList<>(changedKeys))) {
			// The index may return null for keys that no longer exist, and elements with an
			// unsupported language are skipped even when their extension matched.
			if (element == null || !SUPPORTED_LANGUAGES.contains(element.getLanguage())) {
				continue;
			}
			elementsToAnalyze.add(element);
		}
		return elementsToAnalyze;
	}

	/**
	 * Verifies that the version of the cppcheck binary matches the
	 * expected version (as defined in version.txt).
	 */
	public static void verifyCppcheckVersion(boolean isCppcheckPremium) throws SolmeRioException {
		String expectedVersion = loadExpectedCppcheckVersion(isCppcheckPremium);
		Pair<Integer, String> actualVersion = CppcheckRunner.determineCppcheckVersion();
		// The check is a substring match, so output containing the expected version text passes,
		// such as a longer version string; a null output is treated as no binary.
		if (actualVersion.getSecond() == null ||
				!actualVersion.getSecond().contains(expectedVersion)) {
			throw new SolmeRioException(
					"No cppcheck or wrong version. Return Code: " + actualVersion.getFirst()
					+ " Output: " + actualVersion.getSecond()
					+ " Expected: " + expectedVersion);
		}
	}

	/**
	 * Returns the expected cppcheck version (from {@code version.txt}).
	 * <p>
	 * Lines starting with "//" are treated as comments and not considered for the version.
	 */
	public static String loadExpectedCppcheckVersion(boolean isCppcheckPremium) {
		String content = Resource.of(
				CppcheckSynchronizer.class,
				isCppcheckPremium ? "premium/version.txt" : "opensource/version.txt"
		).getContent();
		StringBuilder expectedVersion = new StringBuilder();
		// Empty lines and lines starting with "//" are ignored; the remaining trimmed lines are
		// joined with newlines, so a multi-line version file must appear in the binary's output
		// exactly in that order. For example, lines "// note" and " 2.1 " yield "2.1".
		for (String line : StringUtils.splitLines(content)) {
			// The emptiness test happens before trimming, so a whitespace-only line is kept as an
			// empty entry.
			if (!line.isEmpty() && !line.startsWith("//")) {
				if (!expectedVersion.isEmpty()) {
					expectedVersion.append("\n");
				}
				expectedVersion.append(line.trim());
			}
		}
		return expectedVersion.toString();
	}

	/** Checks the configuration for the provided code scopes and returns if Cppcheck Premium is configured. */
	private boolean isCppcheckPremiumEnabled(Set<CodeScopeName> relevantCodeScopeNames) throws StorageException {
		for (CodeScopeName codeScopeName : relevantCodeScopeNames) {
			// The project configuration is read on every iteration although it does not depend on
			// the code scope.
			ProjectConfiguration config = (metaIndex.getValue(ProjectConfiguration.class));
			AnalysisProfile analysisProfile = config.getEmbeddedProfile(codeScopeName);
			// Scopes without an embedded profile are treated as not using premium.
			if (analysisProfile != null && analysisProfile.getTools().contains(EAnalysisTool.CPPCHECK_PREMIUM)) {
				return true;
			}
		}
		return false;
	}

}
