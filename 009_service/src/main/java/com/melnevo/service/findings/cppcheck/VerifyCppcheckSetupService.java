/*
 * Checks whether cppcheck, or cppcheck premium, is installed and usable on the host, and returns a
 * plain-text report of each step. Two GET endpoints differ only in the edition flag they pass to
 * one shared routine. That routine reports the configured executable and the expected version,
 * checks the version, and then analyzes a small C example in a fresh temporary directory. The
 * example runs against in-memory indexes that hold only the example file, and the findings are
 * compared with a fixed expected list for the chosen edition. A failure at any step ends the run,
 * and its message goes into the report.
 */
package com.melnevo.service.findings.cppcheck;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.findings.CppIncludeHandler;
import com.melnevo.index.findings.cppcheck.CppcheckRunner;
import com.melnevo.index.findings.cppcheck.CppcheckSynchronizer;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.CompileCommandIndex;
import com.melnevo.index.resource.FileIncludeLookup;
import com.melnevo.index.resource.SystemIncludeFileCacheIndex;
import com.melnevo.index.resource.SystemIncludeFileLookup;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.CodeScopeDetail;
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
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.distribution.LocalLockProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service that verifies the cppcheck setup.
 */
@Path("api/verify")
public class VerifyCppcheckSetupService extends ApiBase {

	/**
	 * Used only to log a caught throwable in full, while the report carries just its message.
	 */
	private static final Logger LOGGER = LogManager.getLogger();
	private static final String EXAMPLE_FILE_CONTENT = """
			int* test() {
			 	int c[5];
			    for (int i = 0; i < 5; i++) c[i] = a[i]+b[i];
			    int* out = c;
			    return out;
			 }
			""";
	/**
	 * These check ids are passed to cppcheck and also listed in the report, so the expected
	 * findings below must cover exactly what these two checks flag.
	 */
	private static final List<String> SELECTED_CHECKS_CPPCHECK =
			List.of("returnDanglingLifetime", "misra-c2012-15.6");
	private static final List<String> SELECTED_CHECKS_CPPCHECK_PREMIUM =
			List.of("premium-returnDanglingLifetime", "premium-misra-c-2023-15.6", "premium-misra-c-2023-dir-4.6", "premium-cert-exp19-c");
	private static final String EXPECTED_FINDINGS_CPPCHECK = """
			\tReturning pointer to local variable 'c' that will be invalid when returning. at src/test.c:5-5
			\tThe body of an iteration-statement or a selection-statement shall be a compound-statement at src/test.c:3-3
			""";
	/**
	 * Lines may come back in any order, because the comparison ignores order; only the set of
	 * lines must match.
	 */
	private static final String EXPECTED_FINDINGS_CPPCHECK_PREMIUM = """
			\ttypedefs that indicate size and signedness should be used in place of the basic numerical types at src/test.c:1-1
			\ttypedefs that indicate size and signedness should be used in place of the basic numerical types at src/test.c:2-2
			\tThe body of an iteration-statement or a selection-statement shall be a compound-statement at src/test.c:3-3
			\tUse braces for the body of an if, for, or while statement at src/test.c:3-3
			\ttypedefs that indicate size and signedness should be used in place of the basic numerical types at src/test.c:3-3
			\ttypedefs that indicate size and signedness should be used in place of the basic numerical types at src/test.c:4-4
			\tReturning pointer to local variable 'c' that will be invalid when returning. at src/test.c:5-5
			""";

	/**
	 * Serves GET api/verify/cppcheck-setup for the free edition, and only to callers holding the
	 * global permission CREATE_ANALYSIS_PROFILES.
	 */
	@GET
	@Path("cppcheck-setup")
	@RequiresGlobalPermission(value = EGlobalPermission.CREATE_ANALYSIS_PROFILES)
	@Operation(summary = """
			Verifies that there is a cppcheck installed on the server, has the required
			 version, and can be called by Melnevo.""",
			description = "Verifies the cppcheck installation on the server.",
			tags = "Source Code")
	public String verifyCppcheckInternalSetup() {
		// The flag picks the free edition's expected version, check list and expected findings.
		return verifyCppcheckSetup(/*cppcheckPremiumEnabled*/ false);
	}

	/**
	 * Serves GET api/verify/cppcheck-premium-setup, with the same permission as the free-edition
	 * endpoint.
	 */
	@GET
	@Path("cppcheck-premium-setup")
	@RequiresGlobalPermission(value = EGlobalPermission.CREATE_ANALYSIS_PROFILES)
	@Operation(summary = """
			Verifies that there is a cppcheck premium installed on the server, has the required
			 version, and can be called by Melnevo.""",
			description = "Verifies the cppcheck premium installation on the server.",
			tags = "Source Code")
	public String verifyCppcheckPremiumSetup() {
		return verifyCppcheckSetup(/*cppcheckPremiumEnabled*/ true);
	}

	/**
	 * Never throws to the caller, because every Throwable is caught and turned into report text,
	 * so a failed setup still returns a normal string.
	 */
	private String verifyCppcheckSetup(boolean cppcheckPremiumEnabled) {
		StringBuilder resultMessage = new StringBuilder(
				"This service verifies that there is a cppcheck installed on the Melnevo host. It checks " +
						"whether the cppcheck executable can be called, has the required version, and tries to " +
						"analyze a small example program.\n\n");

		// All steps share one try, so the first failure skips everything after it; for example, a
		// wrong version means the example is never analyzed.
		try {
			// Writes the configured executable and the version expected for this edition into the
			// report before the version check, so the values are visible even if that check
			// throws.
			SetupVerificationServiceUtils.printVersionInformation(resultMessage,
					"cppcheck",
					CppcheckRunner.loadConfiguredCppcheckExe(),
					CppcheckSynchronizer.loadExpectedCppcheckVersion(cppcheckPremiumEnabled),
					"com.melnevo.cppcheck-exe");
			CppcheckSynchronizer.verifyCppcheckVersion(cppcheckPremiumEnabled);
			// Reached only if the version check returned without throwing, so "OK" marks a passed
			// version check.
			resultMessage.append("OK\n");

			resultMessage.append("\n\nSetting up test example in temporary directory.\n");
			analyzeExampleCode(resultMessage, cppcheckPremiumEnabled);
		} catch (Throwable t) {
			// getMessage() can be null for some throwables, in which case StringBuilder writes the
			// text "null".
			resultMessage.append("Caught an exception (more details in the service log):").append("\n");
			resultMessage.append(t.getMessage()).append("\n");
			LOGGER.error(t);
		}
		return resultMessage.toString();
	}

	/**
	 * Every index lives in a fresh InMemoryStore, so nothing is persisted, and only the example
	 * file is registered; the compile-command, path-lookup and system-include data start empty.
	 */
	private static @NonNull CppIncludeHandler buildIncludeHandler(TokenElementInfo mainFile) throws StorageException {
		TokenElementIndex contentIndex = new TokenElementIndex(new InMemoryStore());
		BasicTokenElementIndex basicContentIndex = new BasicTokenElementIndex(new InMemoryStore());
		CompileCommandIndex compileCommandIndex = new CompileCommandIndex(new InMemoryStore());
		PathLookupIndex pathLookupIndex = new PathLookupIndex(new InMemoryStore());

		// The file is stored under its own uniform path, so that lookups by that path during the
		// include handling find it.
		contentIndex.setTokenElement(mainFile.getUniformPath(), mainFile);
		basicContentIndex.setTokenElement(mainFile);
		TokenElementIndexCache tokenElementCache = new TokenElementIndexCache(contentIndex,
				Collections.<UniformPath>emptyList());
		SystemIncludeFileLookup systemIncludeFileLookup = new SystemIncludeFileLookup(
				new SystemIncludeFileCacheIndex(new InMemoryStore()), Collections.<String>emptyList());
		FileIncludeLookup fileIncludeLookup = new FileIncludeLookup(pathLookupIndex, systemIncludeFileLookup);
		return new CppIncludeHandler(tokenElementCache, basicContentIndex, compileCommandIndex, fileIncludeLookup,
				new LocalLockProvider());
	}

	/**
	 * Creates a small test example, tries to analyze it, and write out the result log and expected and generated
	 * findings.
	 */
	private static void analyzeExampleCode(StringBuilder resultMessage, boolean cppcheckPremiumEnabled)
			throws StorageException, IOException {
		// Both choices come from the same flag, so the checks that are run and the findings
		// expected for them always belong to the same edition.
		String expectedFindings = cppcheckPremiumEnabled ? EXPECTED_FINDINGS_CPPCHECK_PREMIUM :
				EXPECTED_FINDINGS_CPPCHECK;
		List<String> selectedChecks =
				cppcheckPremiumEnabled ? SELECTED_CHECKS_CPPCHECK_PREMIUM : SELECTED_CHECKS_CPPCHECK;

		// The path "src/test.c" must match the path in the expected findings strings, or every
		// line comparison fails.
		TokenElementInfo mainFile = TokenElementInfo.createWithLocalPreprocessing("src/test.c", ELanguage.C,
				EXAMPLE_FILE_CONTENT);
		CppcheckRunner runner = new CppcheckRunner();

		// The current millisecond timestamp in the name gives each verification run its own
		// directory under the system temp dir.
		File tempDir = new File(FileSystemUtils.getTmpDir(), "cppcheck_setup_verifier_" + System.currentTimeMillis());
		resultMessage.append("Using temp dir ").append(tempDir.getAbsolutePath()).append("\n");
		SetupVerificationServiceUtils.setupCleanTargetDir(tempDir.getAbsolutePath());

		resultMessage.append("Using example file\n").append(EXAMPLE_FILE_CONTENT).append("\n");

		resultMessage.append("Using checks").append("\n");
		for (String check : selectedChecks) {
			resultMessage.append("\t").append(check).append("\n");
		}
		resultMessage.append("Generating execution environment and running cppcheck.").append("\n");

		// Scopes an empty argument list to the example file's code scope, so cppcheck gets no
		// extra compiler arguments.
		CodeScopeAware<List<String>> globalCompilerArguments =
				CodeScopeAware.from(CodeScopeDetail.getCodeScopeNameFromTokenElement(mainFile),
						Collections.<String>emptyList());

		// The results are keyed by uniform path, with one entry per file that got findings; only
		// the single example file is analyzed here.
		ListMap<String, IndexFinding> analysisResults =
				runner.prepareAndRunCppcheck(Collections.singletonList(mainFile), tempDir, selectedChecks,
								cppcheckPremiumEnabled ?  ".*" : ".*",
								globalCompilerArguments, false,
				buildIncludeHandler(mainFile), cppcheckPremiumEnabled);

		// Both expected lists are non-empty, so a missing key for the example file always means a
		// failed verification.
		if (analysisResults.getKeys().contains(mainFile.getUniformPath())) {
			// The key was just confirmed present, so requireNonNull only satisfies the nullness
			// typing of getCollection.
			List<IndexFinding> findings = Objects.requireNonNull(
							analysisResults.getCollection(mainFile.getUniformPath()))
					.stream()
					.toList();
			resultMessage.append("generatedFindings:").append("\n");

			// For the comparison to succeed, this must produce lines in the same form as the
			// expected constants: a tab, the message, " at ", the path and the line range.
			String actualFindings = SetupVerificationServiceUtils.formatFindingsString(findings);
			resultMessage.append(actualFindings);

			// An order-free line comparison: the same lines in another order still count as a
			// match.
			if (SetupVerificationServiceUtils.linesAreEqualAnyOrder(actualFindings, expectedFindings)) {
				resultMessage.append("These are exactly the expected findings. Everything is ok.\n");
			} else {
				resultMessage.append("These are not exactly the expected findings. Something is wrong.\n");
				resultMessage.append("The expected findings are: ").append("\n").append(expectedFindings);
			}
		} else {
			resultMessage.append("Cppcheck did not generate findings (something is wrong).").append("\n");
		}
	}
}
