package com.melnevo.index.findings.cppcheck;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.index.findings.CppIncludeHandler;
import com.melnevo.index.findings.FindingsSynchronizingAnalyzingStepBase;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.CompileCommandIndex;
import com.melnevo.index.resource.FileIncludeLookup;
import com.melnevo.index.resource.SystemIncludeFileCacheIndex;
import com.melnevo.index.resource.SystemIncludeFileLookup;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.CodeScopeDetail;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.LanguageGroups;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Analyzing step running the Cppcheck static Code Analysis checks.
 * <p>
 * The Cppcheck tool is only used for C and C++ files.
 */
public class CppcheckSynchronizer extends FindingsSynchronizingAnalyzingStepBase {

	public static final String CHECKS_PARAMETER = "checks";
	public static final String ENABLED_CHECKS_FOR_C_REGEX_PARAMETER = "enabled-checks-for-c-regex";

	private static final String FINDING_PARTITION = "cppcheck";
	private static final Logger LOGGER = LogManager.getLogger();

	/** Supported programming languages of this tool. */
	public static final Set<ELanguage> SUPPORTED_LANGUAGES = LanguageGroups.C_AND_CPP;

	@StepParameter(value = CHECKS_PARAMETER)
	private final List<String> selectedChecks = new ArrayList<>();

	@StepParameter(value = ENABLED_CHECKS_FOR_C_REGEX_PARAMETER)
	private String enabledChecksForCRegex;

	/** Cache for all system includes per translation unit. */
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private SystemIncludeFileCacheIndex systemIncludeFileCacheIndex;

	/** Stores parsed content from files. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex basicTokenElementIndex;

	/**
	 * Stores compile record arguments for source files used to parse the code resulting in the parent code scope. Used
	 * to extract compiler include arguments to add to the cppcheck command line.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CompileCommandIndex compileCommandIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex metaIndex;

	@Override
	public void execute() throws StorageException {
		try (TemporaryDirectory tmpDir = getTempDirectory("MelnevoCppcheck")) {
			// prepare Cppcheck execution environment
			boolean cppCheckPremiumEnabled = isCppcheckPremiumEnabled();
			// This runs before any file is collected. A missing or mismatched binary throws
			// SolmeRioException, which is caught below, so no findings are synchronized in this run.
			verifyCppcheckVersion(cppCheckPremiumEnabled);

			// 1. Filter supported languages from list of added / changed files
			List<String> addedOrChangedKeys = contentDelta.getAddedOrChangedKeysAsStrings();
			// Only added or changed elements are analyzed. Unchanged files keep their existing
			// findings.
			List<TokenElementInfo> filesToAnalyze = CollectionUtils.filter(getContentIndexCache()
							.getValues(addedOrChangedKeys),
					(element) -> SUPPORTED_LANGUAGES.contains(element.getLanguage()));
			// These code scopes limit which global compiler include arguments are gathered.
			Set<CodeScopeName> relevantCodeScopeNames =
					CollectionUtils.mapToSet(filesToAnalyze, CodeScopeDetail::getCodeScopeNameFromTokenElement);

			// collect global compile record arguments passed when parsing the top level code scope of this project
			// and the parent scopes of related source files for determination of system include paths
			CodeScopeAware<List<String>> globalCompilerArgumentsPerCodeScope =
					CppIncludeHandler.determineGlobalCompilerIncludeDirArguments(metaIndex,
							relevantCodeScopeNames);

			SystemIncludeFileLookup systemIncludeFileLookup =
					SystemIncludeFileLookup.create(metaIndex, systemIncludeFileCacheIndex);
			FileIncludeLookup fileIncludeLookup = new FileIncludeLookup(pathLookupIndex.createPreloadedLookup(),
					systemIncludeFileLookup);

			CppIncludeHandler includeHandler = new CppIncludeHandler(getContentIndexCache(), basicTokenElementIndex,
					compileCommandIndex, fileIncludeLookup, getLockProvider());

			// 2. Run Cppcheck analysis on all C and CPP files
			CppcheckRunner runner = new CppcheckRunner();
			// Results are keyed by path for synchronization into the "cppcheck" partition.
			ListMap<String, IndexFinding> findings = runner.prepareAndRunCppcheck(filesToAnalyze,
					tmpDir.getPath().toFile(), selectedChecks, enabledChecksForCRegex,
					globalCompilerArgumentsPerCodeScope, false, includeHandler, cppCheckPremiumEnabled);

			// 3. Map results to MelnevoElementIndices and write into FileIndex
			synchronizeFindingsForTokenElementIndexDelta(findings, FINDING_PARTITION);
		} catch (IOException | SolmeRioException e) {
			// IOException and SolmeRioException are logged and swallowed, so the step completes
			// without updating findings. StorageException still propagates.
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * Verifies that the cppcheck binary version matches the expected version.
	 *
	 * @throws SolmeRioException if cppcheck binary version could not be determined or version does not match
	 */
	public static void verifyCppcheckVersion(boolean isCppcheckPremium) throws SolmeRioException {
		String expectedVersion = loadExpectedCppcheckVersion(isCppcheckPremium);

		Pair<Integer, String> actualVersion = CppcheckRunner.determineCppcheckVersion();
		// may have additional information on second line
		if (actualVersion.getSecond() == null || !actualVersion.getSecond().contains(expectedVersion)) {
			throw new SolmeRioException(
					"No cppcheck or wrong version. Return Code: " + actualVersion.getFirst()
							+ " Output: " + actualVersion.getSecond()
							+ " Expected: " + expectedVersion);
		}
	}

	public static String loadExpectedCppcheckVersion(boolean isCppcheckPremium) {
		String content = Resource.of(CppcheckSynchronizer.class,
				isCppcheckPremium ? "24_11_0/version.txt" : "2_17_1/version.txt").getContent();
		StringBuilder expectedVersion = new StringBuilder();
		for (String line : StringUtils.splitLines(content)) {
			// Blank lines and lines starting with "//" are skipped, and the remaining trimmed
			// lines are joined with "\n". A multi-line expectation must therefore appear in that
			// exact form within the tool output.
			if (!line.isEmpty() && !line.startsWith("//")) {
				if (!expectedVersion.isEmpty()) {
					expectedVersion.append("\n");
				}
				expectedVersion.append(line.trim());
			}
		}
		return expectedVersion.toString();
	}

	private boolean isCppcheckPremiumEnabled() throws StorageException {
		ProjectConfiguration config = metaIndex.getValue(ProjectConfiguration.class);

		// Only the default code scope's embedded profile decides premium mode. If there is no
		// profile, the open-source binary is assumed.
		AnalysisProfile analysisProfile = config.getEmbeddedProfile(CodeScopeAware.DEFAULT_CODE_SCOPE);
		if (analysisProfile == null) {
			return false;
		}
		return analysisProfile.getTools().contains(EAnalysisTool.CPPCHECK_PREMIUM);
	}

}
