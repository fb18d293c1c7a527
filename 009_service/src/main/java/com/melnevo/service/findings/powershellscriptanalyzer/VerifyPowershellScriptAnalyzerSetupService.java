/*
 * Checks that PowerShellScriptAnalyzer works on the server without touching any project data. It
 * first reports the configured PowerShell executable and the expected analyzer version, and
 * verifies that version. It then analyzes a fixed two-line example script with two checks inside a
 * fresh temporary directory and compares the findings with a fixed expected list. Every step
 * appends to one StringBuilder, and any Throwable is caught and appended, so the endpoint always
 * returns a text report instead of failing the request.
 */
package com.melnevo.service.findings.powershellscriptanalyzer;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.findings.powershellscriptanalyzer.PowerShellScriptAnalyzerRunner;
import com.melnevo.index.findings.powershellscriptanalyzer.PowerShellScriptAnalyzerSynchronizer;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementInfo;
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
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

@Path("api/verify/powershell-script-analyzer-setup")
public class VerifyPowershellScriptAnalyzerSetupService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	// The trailing space on the first line is intentional (triggers PSAvoidTrailingWhitespace)
	private static final String EXAMPLE_FILE_CONTENT = "b = \"b\"; \nfunction eliminate-file () { }";
	private static final List<String> SELECTED_CHECKS = Arrays.asList("PSUseApprovedVerbs",
			"PSAvoidTrailingWhitespace");
	/**
	 * No check options are configured, so the example runs the two checks with their defaults.
	 */
	private static final Map<String, String> CHECK_OPTIONS = Collections.emptyMap();
	/**
	 * Each line must match the output of formatFindingsString exactly, including the leading tab
	 * and the "at path:start-end" suffix. Line order does not matter because the comparison is
	 * order-insensitive. The closing delimiter sits on the last line, so the block has no trailing
	 * newline.
	 */
	private static final String EXPECTED_FINDINGS = """
			\tLine has trailing whitespace at src/test.ps1:1-1
			\tThe cmdlet 'eliminate-file' uses an unapproved verb. at src/test.ps1:2-2""";

	@GET
	@RequiresGlobalPermission(EGlobalPermission.CREATE_ANALYSIS_PROFILES)
	@Operation(summary = "Verifies that there is a PowerShellScriptAnalyzer installed on the server, has the required\n"
			+ " version, and can be called by Melnevo.", description = "Verifies the PowerShellScriptAnalyzer installation on the server.", tags = {
			"Source Code" })
	public String verifyPowershellScriptAnalyzerSetup() {
		StringBuilder resultMessage = new StringBuilder(
				"This service verifies that there is a PowershellScriptAnalyzer installed on the Melnevo host."
						+ " It checks whether the PowershellScriptAnalyzer executable can be called, has the required"
						+ " version, and tries to analyze a small example program.\n\n");
		try {
			// "pwsh" is the label shown in the report, and "com.melnevo.powershell-exe" is the
			// configuration key named there for the executable.
			SetupVerificationServiceUtils.printVersionInformation(resultMessage, "pwsh",
					PowerShellScriptAnalyzerRunner.loadConfiguredPowerShellExe(),
					PowerShellScriptAnalyzerSynchronizer.loadExpectedPowerShellScriptAnalyzerVersion(),
					"com.melnevo.powershell-exe");
			// If this throws, the catch below records the message and the example analysis never
			// runs.
			PowerShellScriptAnalyzerSynchronizer.verifyPowerShellScriptAnalyzerVersion();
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

	private static PowerShellScriptAnalyzerRunner initializeRunner(TokenElementInfo mainFile) throws StorageException {

		// A fresh in-memory index holds only the example file, so the check does not depend on any
		// project's stored data.
		TokenElementIndex contentIndex = new TokenElementIndex(new InMemoryStore());
		contentIndex.setTokenElement(mainFile.getUniformPath(), mainFile);
		// The commit is synthetic: branch "master" at the current time.
		return new PowerShellScriptAnalyzerRunner(new TokenElementIndexCache(contentIndex, Collections.emptyList()),
				new CommitDescriptor("master", System.currentTimeMillis()), CHECK_OPTIONS);
	}

	private static void analyzeExampleCode(StringBuilder resultMessage) throws StorageException, IOException {
		TokenElementInfo mainFile = TokenElementInfo.createWithLocalPreprocessing("src/test.ps1",
				ELanguage.POWERSHELL, EXAMPLE_FILE_CONTENT);

		PowerShellScriptAnalyzerRunner runner = initializeRunner(mainFile);

		// The millisecond timestamp keeps the directory name unique, so a new run does not reuse
		// files left by an earlier one.
		File tempDir = new File(FileSystemUtils.getTmpDir(),
				"powershellscriptanalyzer_verifier_" + System.currentTimeMillis());
		resultMessage.append("Using temp dir ").append(tempDir.getAbsolutePath()).append("\n");
		// The returned File is not used, and tempDir keeps pointing at the same absolute path.
		SetupVerificationServiceUtils.setupCleanTargetDir(tempDir.getAbsolutePath());

		resultMessage.append("Using example file\n").append(EXAMPLE_FILE_CONTENT).append("\n");
		resultMessage.append("Using checks\n");
		for (String check : SELECTED_CHECKS) {
			resultMessage.append("\t").append(check).append("\n");
		}

		resultMessage.append("Generating execution environment and running PowerShellScriptAnalyzer.\n");
		// The final flag is false here, while the debug setup service passes true for the same
		// call.
		ListMap<String, IndexFinding> analysisResults = runner.prepareAndRunPowerShellScriptAnalyzer(
				Collections.singletonList(mainFile), new CanonicalFile(tempDir), SELECTED_CHECKS, false);
		// A missing key means the analyzer reported nothing for the file. This case is reported
		// separately from findings that exist but differ from the expected ones.
		if (analysisResults.getKeys().contains(mainFile.getUniformPath())) {
			resultMessage.append("generatedFindings:").append("\n");
			String actualFindings = SetupVerificationServiceUtils
					.formatFindingsString(analysisResults.getCollection(mainFile.getUniformPath()));
			resultMessage.append(actualFindings);
			// Both texts are compared line by line in any order, so the two expected findings may
			// come back in either order.
			if (SetupVerificationServiceUtils.linesAreEqualAnyOrder(actualFindings, EXPECTED_FINDINGS)) {
				resultMessage.append("These are exactly the expected findings. Everything is ok.\n");
			} else {
				resultMessage.append("These are not exactly the expected findings. Something is wrong.\n");
				resultMessage.append("The expected findings are: \n").append(EXPECTED_FINDINGS);
			}
		} else {
			resultMessage.append("PowerShellScriptAnalyzer did not generate findings (something is wrong).\n");
		}
	}
}
