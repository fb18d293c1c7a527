/*
 * Runs PSScriptAnalyzer over the added or changed PowerShell elements of the content delta and
 * synchronizes the resulting findings under one partition, and separately checks the installed
 * analyzer version against a bundled resource. execute collects the changed elements, passes them
 * with the check options and selected checks to PowerShellScriptAnalyzerRunner, and hands the
 * returned findings to the base class for synchronization. Version checking asks
 * Get-InstalledModule first, falls back to Get-Module when no version comes back, and compares the
 * result with the version read from version.txt. The static version methods share no state with
 * execute.
 */
package com.melnevo.index.findings.powershellscriptanalyzer;

import com.melnevo.core.analysis.StepParameter;
import com.melnevo.index.configuration.tools.PowerShellScriptAnalyzerConfiguration;
import com.melnevo.index.findings.FindingsSynchronizingAnalyzingStepBase;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.TemporaryDirectory;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/** Analysis for PowerShell scripts via PowerShellScriptAnalyzer. */
public class PowerShellScriptAnalyzerSynchronizer extends FindingsSynchronizingAnalyzingStepBase {
    /** Parameter name for {@link #selectedChecks} */
    public static final String CHECKS_PARAMETER = "checks";

    /** Parameter name for {@link #checkOptions} */
    public static final String CHECK_OPTIONS_PARAMETER = "check-options";

    /** The tool prefix used for findings */
    @VisibleForTesting
    public static final String FINDING_PARTITION = "PowerShellScriptAnalyzer";

    /**
     * Additional options (besides the {@link #selectedChecks} parameter) for the analysis.
     */
    @StepParameter(CHECK_OPTIONS_PARAMETER)
    private final PairList<String, String> checkOptions = new PairList<>();

    /**
     * The checks to be executed.
     */
    @StepParameter(CHECKS_PARAMETER)
    private final List<String> selectedChecks = new ArrayList<>();

    private static final Logger LOGGER = LogManager.getLogger();

    /** {@inheritDoc} */
    @Override
    public void execute() throws StorageException {
        // The temporary directory is passed to the runner as its working location and is closed
        // when the block ends, including when an exception is thrown.
        try (TemporaryDirectory tmpDir = getTempDirectory("MelnevoPowerShellScriptAnalyzer")) {
            // Only added or changed keys are looked up, so elements removed in this delta are
            // never passed to the analyzer.
            List<String> addedOrChangedKeys = contentDelta.getAddedOrChangedKeysAsStrings();
            List<TokenElementInfo> filesToAnalyze = getContentIndexCache().getValues(addedOrChangedKeys);
            // Keeps only elements whose language is POWERSHELL; other changed files stay in the
            // delta but produce no findings here.
            filesToAnalyze = CollectionUtils.filter(filesToAnalyze,
                    element -> element.getLanguage() == ELanguage.POWERSHELL);

            PowerShellScriptAnalyzerRunner runner = new PowerShellScriptAnalyzerRunner(getContentIndexCache(),
                    getSchedulingCommit(), checkOptions.toMap());
            ListMap<String, IndexFinding> findings = runner.prepareAndRunPowerShellScriptAnalyzer(filesToAnalyze,
                    tmpDir.getPath().toFile(), selectedChecks, false);
            // Runs only if the analysis returned normally, so a failed run skips synchronization
            // instead of replacing the partition's findings with an empty set.
            synchronizeFindingsForTokenElementIndexDelta(findings, FINDING_PARTITION);
        } catch (IOException | SolmeRioException e) {
            // IOException and SolmeRioException are logged and swallowed, so the step ends
            // normally; StorageException is not caught and still propagates to the caller.
            LOGGER.error(e.getMessage(), e);
        }
    }

    /** A response from PowerShell, either containing an error or the version. */
    private record PowerShellResponse(String version, String error) {
    }

    /**
     * Gets the PowerShell script analyzer version by running the PowerShell {@code Get-InstalledModule} command.
     * Returns an empty version and an error message if the command fails or yields no JSON object.
     */
    private static PowerShellResponse getVersionFromGetInstalledModuleCommand(String expectedVersion)
            throws SolmeRioException {
        // Imports the module and serializes the Get-InstalledModule result as JSON with enums as
        // strings, so the version can be read as a plain field.
        PowerShellScriptAnalyzerRunner.ProcessResult result = PowerShellScriptAnalyzerRunner.getNonAnalysisCommandLineOutput(
                "-NonInteractive", "-Command",
                """
                        Import-Module PSScriptAnalyzer;
                        Get-InstalledModule -Name 'PSScriptAnalyzer' |
                        \tConvertTo-Json -EnumsAsStrings -depth 100""");

        // A nonzero return code or output that does not start with a JSON object yields an empty
        // version plus an error text, which makes the caller fall back to Get-Module.
        if (result.returnCode() != 0 || !result.stdOut().trim().startsWith("{")) {
            return new PowerShellResponse("",
                    """
                            Could not retrieve version of PowerShell Script Analyzer using PowerShell 'Get-InstalledModule' command.
                            No PowerShell executable found, PowerShellScriptAnalyzer not installed, or wrong version of PowerShellScriptAnalyzer.
                            Required version: %s
                            Return Code: %d
                            Output: %s
                            Error: %s
                            """.formatted(expectedVersion, result.returnCode(), result.stdOut(), result.stdErr()));
        }

        // The JSON object is read as a map, and only its "Version" entry is used.
        Map<String, String> output = JsonUtils.deserializeFromJson(result.stdOut(), Map.class);
        return new PowerShellResponse(output.get("Version"), null);
    }

    /** Extracts the version of the PowerShell script analyzer from the output of the PowerShell command. */
    @VisibleForTesting
    public static String readVersionOfPowerShellScriptAnalyzerFromOutput(String output) {
        // Parses the text table from Get-Module by taking the last space-separated token of each
        // line that mentions PSScriptAnalyzer.
        List<String> outputLines = StringUtils.splitLinesAsList(output.strip());
        String actualVersion = "";

        for (String line : outputLines) {
            if (line.contains("PSScriptAnalyzer")) {
                // For "PSScriptAnalyzer 1.21.0" this yields "1.21.0"; if several lines match, the
                // last one wins, and with no match the result stays "".
                actualVersion = StringUtils.getLastPart(line, " ").trim();
            }
        }
        return actualVersion;
    }

    /**
     * Gets the PowerShell script analyzer version by running a PowerShell command.
     * Uses the {@code Get-Module} PowerShell command as a fallback for {@code Get-InstalledModule}.
     */
    private static PowerShellResponse getVersionFromGetModuleCommand(String expectedVersion) {
        PowerShellScriptAnalyzerRunner.ProcessResult result = PowerShellScriptAnalyzerRunner
                .getNonAnalysisCommandLineOutput("-NonInteractive", "-Command",
                        "Get-Module PSScriptAnalyzer -ListAvailable | Format-Table -Property Name,Version");
        // Only the return code is checked; output without a matching line still succeeds but
        // parses to an empty version.
        if (result.returnCode() != 0) {
            return new PowerShellResponse("",
                    """
                            Could not retrieve version of PowerShell Script Analyzer using PowerShell 'Get-Module' command.
                            No PowerShell executable found, PowerShellScriptAnalyzer not installed, or wrong version of PowerShellScriptAnalyzer.
                            Required version: %s
                            Return Code: %d
                            Output: %s
                            Error: %s
                            """.formatted(expectedVersion, result.returnCode(), result.stdOut(), result.stdErr()));
        }

        return new PowerShellResponse(readVersionOfPowerShellScriptAnalyzerFromOutput(result.stdOut()), null);
    }

    /** Verifies that the version of PowerShell Script Analyzer installed matches the expected version. */
    public static void verifyPowerShellScriptAnalyzerVersion() throws SolmeRioException {
        String expectedVersion = loadExpectedPowerShellScriptAnalyzerVersion();

        // Try Get-InstalledModule first and fall back to Get-Module if no version was found
        String errorFromFirstResponse = "";
        String errorFromSecondResponse = "";
        // The first response's error is kept only if its version is blank, so both error texts can
        // be reported together when both commands fail.
        PowerShellResponse powerShellResponse = getVersionFromGetInstalledModuleCommand(expectedVersion);
        if (powerShellResponse.version.trim().isEmpty()) {
            errorFromFirstResponse = powerShellResponse.error;
            powerShellResponse = getVersionFromGetModuleCommand(expectedVersion);
            errorFromSecondResponse = powerShellResponse.error;
        }
        String actualVersion = powerShellResponse.version;

        // Reached as blank only when both commands produced no version, and the message then
        // carries both collected errors.
        if (actualVersion.trim().isEmpty()) {
            throw new SolmeRioException(
                    """
                            Could not parse version of PowerShellScriptAnalyzer from PowerShellScriptAnalyzer output
                            using the PowerShell 'Get-InstalledModule' and 'Get-Module' commands.

                            Error from 'Get-InstalledModule' command:
                            %s

                            Error from 'Get-Module' command:
                            %s
                            """.formatted(errorFromFirstResponse, errorFromSecondResponse));
        } else if (!actualVersion.contains(expectedVersion)) {
            throw new SolmeRioException(
                    "Found wrong version of PowerShellScriptAnalyzer. Required version "
                            + expectedVersion + " Actual Version: " + actualVersion);
        }
    }

    /** Loads the expected PowerShell Script Analyzer version from the {@code version.txt} resource. */
    public static String loadExpectedPowerShellScriptAnalyzerVersion() {
        // The file is loaded from the classpath relative to
        // PowerShellScriptAnalyzerConfiguration's package.
        String content = Resource.of(PowerShellScriptAnalyzerConfiguration.class,
                "powershellscriptanalyzer/version.txt").getContent();
        String expectedVersion = "";
        for (String line : StringUtils.splitLines(content)) {
            // Empty lines and lines starting with "//" are skipped; a line is checked before
            // trimming, so an indented "//" line is kept.
            if (line.isEmpty() || line.startsWith("//")) {
                continue;
            }
            // Each kept line after the first is joined with a newline, so "// note\n1.21.0\n"
            // yields "1.21.0".
            if (!expectedVersion.isEmpty()) {
                expectedVersion += "\n";
            }
            expectedVersion += line.trim();
        }
        return expectedVersion;
    }
}
