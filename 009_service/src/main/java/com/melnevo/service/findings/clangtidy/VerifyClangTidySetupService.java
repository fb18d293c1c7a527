/*
 * Exposes a GET endpoint that checks the clang-tidy setup on the server and returns a plain-text
 * report. It first reports the configured executable against the expected version and checks that
 * version. It then runs clang-tidy on a small C example in a fresh temporary directory and
 * compares the findings with a fixed expected set. The indexes behind the run use only new
 * in-memory stores, so no project data is read or written. Any throwable is caught and appended to
 * the report, so callers get text instead of an error response.
 */
package com.melnevo.service.findings.clangtidy;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.findings.CppIncludeHandler;
import com.melnevo.index.findings.clangtidy.ClangTidyRunner;
import com.melnevo.index.findings.clangtidy.ClangTidySynchronizer;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.CompileCommandIndex;
import com.melnevo.index.resource.FileIncludeLookup;
import com.melnevo.index.resource.SystemIncludeFileCacheIndex;
import com.melnevo.index.resource.SystemIncludeFileLookup;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.path_lookup.PathLookupIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.findings.SetupVerificationServiceUtils;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Class to provide a setup verification service for Clang-tidy
 */
@Path("api/verify/clang-tidy-setup")
public class VerifyClangTidySetupService extends ApiBase {

	/**
	 * Receives the full throwable for failures caught in verifyClangTidySetup; the report itself
	 * only gets the exception message.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Small C example program that should trigger exactly the expected findings. */
	private static final String EXAMPLE_FILE_CONTENT = """
			int Main() {
				long size = 294967296l;
				for (short i = 0; i < size; ++i) {}
			}""";

	/**
	 * Each check here should produce exactly one line of EXPECTED_FINDINGS for the example, so
	 * adding or removing a check changes the expected output.
	 */
	private static final List<String> SELECTED_CHECKS = Arrays.asList("readability-identifier-naming",
			"bugprone-too-small-loop-variable");

	/**
	 * Makes identifier naming require lower-case function names, which is what makes the function
	 * Main in the example produce the first expected finding.
	 */
	private static final Map<String, String> CHECK_OPTIONS = Collections.singletonMap(
			"readability-identifier-naming.FunctionCase", "lower_case");

	private static final String EXPECTED_FINDINGS = "\tinvalid case style for function 'Main' at src/test.c:1-1\n\tloop variable has narrower type 'short' than iteration's upper bound 'long' at src/test.c:3-3";

	/**
	 * Service to verify the clang-tidy installation on the server
	 */
	@GET
	@RequiresGlobalPermission({ EGlobalPermission.CREATE_ANALYSIS_PROFILES })
	@Operation(summary = "Verifies that there is a clang-tidy installed on the server, has the required\n version, and can be called by Melnevo.", description = "Verifies the clang-tidy installation on the server.", tags = {
			"Source Code"})
	public String verifyClangTidySetup() throws StorageException, IOException {
		// The report grows step by step and is returned even after a failure, so the caller can
		// see the last step that was reached.
		StringBuilder resultMessage = new StringBuilder();
		resultMessage.append(
				"This service verifies that there is a clang-tidy installed on the Melnevo host. It "
						+ "checks whether the clang-tidy executable can be called, has the required version, and tries to analyze"
						+ " a small example program.\n\n");
		try {
			SetupVerificationServiceUtils.printVersionInformation(resultMessage, "clang-tidy-17",
					ClangTidyRunner.loadConfiguredClangTidyExe(), ClangTidySynchronizer.loadExpectedClangTidyVersion(),
					"com.melnevo.clang-tidy-exe");
			// "OK" is appended only if this returns normally; if it throws, the example analysis
			// is skipped and the catch block reports the error.
			ClangTidySynchronizer.verifyClangTidyVersion();
			resultMessage.append("OK\n");
			resultMessage.append("\n\nSetting up test example in temporary directory.\n");
			analyzeExampleCode(resultMessage);
		} catch (Throwable t) {
			resultMessage.append("Caught an exception (more details in the service log):\n");
			resultMessage.append(t.getMessage());
			resultMessage.append("\n");
			LOGGER.error(t);
		}
		return resultMessage.toString();
	}

	/**
	 * Builds an include handler whose indexes hold only the example file, with no compile commands
	 * and empty path and system include lists, so the example cannot resolve any includes.
	 */
	private static @NonNull CppIncludeHandler buildIncludeHandler(TokenElementInfo mainFile) throws StorageException {
		TokenElementIndex contentIndex = new TokenElementIndex(new InMemoryStore());
		BasicTokenElementIndex basicContentIndex = new BasicTokenElementIndex(new InMemoryStore());
		CompileCommandIndex compileCommandIndex = new CompileCommandIndex(new InMemoryStore());

		// The file is registered in both content indexes so the handler can find it through either
		// the cache or the basic index.
		contentIndex.setTokenElement(mainFile.getUniformPath(), mainFile);
		basicContentIndex.setTokenElement(mainFile);

		PathLookupIndex pathLookupIndex = new PathLookupIndex(new InMemoryStore());
		TokenElementIndexCache tokenElementIndexCache = new TokenElementIndexCache(contentIndex,
				Collections.emptyList());
		SystemIncludeFileLookup systemIncludeFileLookup = new SystemIncludeFileLookup(
				new SystemIncludeFileCacheIndex(new InMemoryStore()), Collections.emptyList());
		FileIncludeLookup fileIncludeLookup = new FileIncludeLookup(pathLookupIndex, systemIncludeFileLookup);

		return new CppIncludeHandler(tokenElementIndexCache, basicContentIndex, compileCommandIndex, fileIncludeLookup,
				new LocalLockProvider());
	}

	/**
	 * Runs clang-tidy on the example and appends the settings, the actual findings and a verdict
	 * to the report.
	 */
	private static void analyzeExampleCode(StringBuilder resultMessage) throws StorageException, IOException {
		TokenElementInfo mainFile = TokenElementInfo.createWithLocalPreprocessing("src/test.c", ELanguage.CPP,
				EXAMPLE_FILE_CONTENT);

		// The runner receives the check options for the default code scope only, matching the
		// single scope used for the check selectors below.
		ClangTidyRunner runner = new ClangTidyRunner(CodeScopeAware.defaultCodeScopeWithValue(CHECK_OPTIONS));

		// The millisecond suffix gives each call its own directory; two calls in the same
		// millisecond would share a name.
		File tempDir = new File(FileSystemUtils.getTmpDir(),
				"clang_tidy_setup_verifier_" + System.currentTimeMillis());
		resultMessage.append("Using temp dir ").append(tempDir.getAbsolutePath()).append("\n");
		SetupVerificationServiceUtils.setupCleanTargetDir(tempDir.getAbsolutePath());

		resultMessage.append("Using example file\n").append(EXAMPLE_FILE_CONTENT).append("\n");
		resultMessage.append("Using checks\n");
		for (String check : SELECTED_CHECKS) {
			resultMessage.append("\t").append(check).append("\n");
		}
		resultMessage.append("Using check option\n");
		for (Map.Entry<String, String> option : CHECK_OPTIONS.entrySet()) {
			resultMessage.append("\t").append(option.getKey()).append(" -> ").append(option.getValue()).append("\n");
		}
		resultMessage.append("Generating execution environment and running clang-tidy.\n");
		// The selectors cover only the default code scope, which is the scope the example file is
		// analysed under.
		CodeScopeAware<Map<ELanguage, String>> checkSelectorByLanguage = ClangTidySynchronizer.buildCheckSelectorsForCodeScopes(
				CodeScopeAware.defaultCodeScopeWithValue(SELECTED_CHECKS),
				CodeScopeAware.defaultCodeScopeWithValue(".*"),
				java.util.Collections.singleton(CodeScopeAware.DEFAULT_CODE_SCOPE));

		// No extra compiler arguments are passed, so the run depends only on the example content.
		CodeScopeAware<List<String>> globalCompilerArguments = CodeScopeAware.defaultCodeScopeWithValue(
				Collections.emptyList());

		// The results are keyed by uniform path, which is why the lookup below uses the path of
		// mainFile.
		ListMap<String, IndexFinding> analysisResults = runner.prepareAndRunClangTidy(
				Collections.singletonList(mainFile), new CanonicalFile(tempDir), checkSelectorByLanguage,
				globalCompilerArguments, false, buildIncludeHandler(mainFile));
		// If the results have no entry for the example path, no findings are shown and the run is
		// reported as wrong.
		if (analysisResults.getKeys().contains(mainFile.getUniformPath())) {
			resultMessage.append("generatedFindings:").append("\n");
			String actualFindings = SetupVerificationServiceUtils.formatFindingsString(
					analysisResults.getCollection(mainFile.getUniformPath()));
			resultMessage.append(actualFindings);
			// Order is ignored, so clang-tidy may emit the two findings in either order.
			if (SetupVerificationServiceUtils.linesAreEqualAnyOrder(actualFindings, EXPECTED_FINDINGS)) {
				resultMessage.append("These are exactly the expected findings. Everything is ok.\n");
			} else {
				resultMessage.append("These are not exactly the expected findings. Something is wrong.\n");
				resultMessage.append("The expected findings are: \n").append(EXPECTED_FINDINGS);
			}
		} else {
			resultMessage.append("Clang-Tidy did not generate findings (something is wrong).\n");
		}
	}
}
