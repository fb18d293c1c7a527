/*
 * Runs the external flake8 tool on a batch of Python files and turns its output into findings. It
 * writes a config file that selects the enabled checks into a working directory, runs flake8 there
 * with a fixed report-line format, and parses each stdout line into a FindingInfo.
 * prepareWorkingDirAndConfig must run before executeAnalysis on the same directory, because the
 * run passes only the config file name, which is resolved inside that directory.
 * verifyFlake8Version compares the installed flake8 and plugin versions with the expected versions
 * stored as a resource.
 */
package com.melnevo.index.findings.flake8;

import com.melnevo.index.configuration.tools.Flake8Configuration;
import com.melnevo.index.findings.PythonRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.error.FormatException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.SimpleNLPUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

class Flake8Runner {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String FLAKE8_EXEC = "flake8";

    private static final int OUTPUT_LINE_LENGTH = 4096;

    /**
     * One shared runner serves both the version query and the analysis run.
     */
    private static final PythonRunner PYTHON_RUNNER = new PythonRunner(FLAKE8_EXEC, OUTPUT_LINE_LENGTH);

    private static final String CONFIG_FILE_NAME = "flake8.cfg";

    private static final int ANALYSIS_EXEC_TIMEOUT = 1200;

    private static final String MAX_PARALLEL_JOBS_VM_OPTION = "com.melnevo.flake8.max-parallel-jobs";

    /**
     * Read once at class initialisation from the system property; it falls back to 2 jobs when the
     * property is unset.
     */
    private static final int MAX_PARALLEL_JOBS = Integer.getInteger(MAX_PARALLEL_JOBS_VM_OPTION, 2);

    /** Output format of a single Flake8 result line: check id, row, column, message and path. */
    private static final String REPORT_LINE_FORMAT = "%(code)s;%(row)d;%(col)d;%(text)s -- %(path)s";

    /**
     * The greedy first group plus matches() splits at the last " -- ": "a -- b -- ./file0.py"
     * gives message "a -- b" and path "./file0.py".
     */
    private static final Pattern MESSAGE_PATH_SEPARATOR = Pattern.compile("(.*) -- (.*?)");

    /**
     * The path is exactly as flake8 printed it, so callers must reduce it to the part they can
     * map.
     */
    public record FindingInfo (String checkId, int row, int column, String message, String path){}

    /**
     * The expected version text is a resource beside Flake8Configuration, in the same output
     * format that executeVersionInfoRaw returns.
     */
    private static @NonNull Flake8VersionInfo loadExpectedFlake8Version() throws FormatException {
        String expectedVersionRaw =
                Resource.of(Flake8Configuration.class, "flake8/version.txt").getContent();
        return Flake8VersionInfo.parse(expectedVersionRaw);
    }

    public static @NonNull String executeVersionInfoRaw() throws IOException {
        ProcessUtils.ExecutionResult result = PYTHON_RUNNER.exec(null, 10, "--version");
        return result.getStdout().trim();
    }

    public static @NonNull Flake8VersionInfo executeVersionInfo() throws IOException, FormatException {
        return Flake8VersionInfo.parse(executeVersionInfoRaw());
    }

    private static ProcessUtils.@NonNull ExecutionResult executeAnalysisRaw(@Nullable CanonicalFile workingDir)
            throws IOException {
        // No file paths are given, so flake8 checks the working directory. --exit-zero keeps
        // findings from making the exit status non-zero, and --disable-noqa makes flake8 ignore "#
        // noqa" markers in the sources.
        return PYTHON_RUNNER.exec(workingDir,  ANALYSIS_EXEC_TIMEOUT, "--config=" + CONFIG_FILE_NAME,
                "--jobs=" + MAX_PARALLEL_JOBS, "--format=" + REPORT_LINE_FORMAT, "--exit-zero",
                "--disable-noqa");
    }

    public static @NonNull List<FindingInfo> executeAnalysis(@Nullable CanonicalFile workingDir) throws IOException {
        ProcessUtils.ExecutionResult executionResult = executeAnalysisRaw(workingDir);
        String analysisReport = executionResult.getStdout();
        // Only stdout is read; when it is empty, the result is an empty list, whatever flake8
        // wrote to stderr.
        if (StringUtils.isEmpty(analysisReport)) {
            return CollectionUtils.emptyList();
        }
        return parseRawAnalysisResults(analysisReport);
    }

    public static void prepareWorkingDirAndConfig(@NonNull CanonicalFile workingDir, @NonNull Set<String> enabledChecks,
                                                  @Nullable Map<String, String> options) throws IOException {

        FileSystemUtils.ensureDirectoryExists(workingDir);
        File configFile = new CanonicalFile(workingDir, CONFIG_FILE_NAME);

        String configuration = generateConfigFileContent(enabledChecks, options);
        FileSystemUtils.writeFileUTF8(configFile, configuration);
    }

    @VisibleForTesting
    static @NonNull String generateConfigFileContent(@NonNull Set<String> enabledChecks,
                                                     @Nullable Map<String, String> options) {
        // An empty select list would leave nothing meaningful to run, so the call fails fast here.
        CCSMAssert.isTrue(enabledChecks != null && !enabledChecks.isEmpty(), "At least one check must be enabled");
        String joinedOptions = "";
        if (!CollectionUtils.isNullOrEmpty(options)) {
            // Options are sorted by key so the file content is deterministic; for example,
            // {max-line-length=79, indent-size=4} becomes "\nindent-size = 4\nmax-line-length =
            // 79\n".
            joinedOptions = "\n" + options.entrySet().stream().sorted(Map.Entry.comparingByKey())
                    .map(e -> e.getKey() + " = " + e.getValue()).collect(Collectors.joining("\n")) + "\n";
        }
        // Check IDs are stored with a prefix that flake8 does not know, so it is stripped here;
        // convertResultsToIndexFindings adds it back to the reported IDs.
        String joinedCheckIds = enabledChecks.stream()
                .map(Flake8Configuration::stripCheckIdPrefix)
                .sorted().collect(Collectors.joining(",\n\t"));
        // With the stripped IDs E501 and W291, this yields "[flake8]\nselect =\n\tE501,\n\tW291\n"
        // followed by the options block.
        return "[flake8]\nselect =\n\t" + joinedCheckIds + "\n" + joinedOptions;
    }

    public static void verifyFlake8Version() throws SolmeRioException {
        try {
            Flake8VersionInfo expectedVersion = loadExpectedFlake8Version();
            Flake8VersionInfo installedVersion = executeVersionInfo();
            // Called as expected.isCompatible(installed), so every plugin in the resource must
            // also be installed.
            if (!expectedVersion.isCompatible(installedVersion)) {
                throw new SolmeRioException("Incompatible Flake8 version detected. Required version: "
                        + expectedVersion + " Detected version: " + installedVersion);
            }
        } catch (FormatException e) {
            throw new SolmeRioException(
                    "Could not parse Flake8 version. Ensure that a compatible Flake8 version is installed.", e);
        } catch (IOException e) {
            // This runs before the generic flake8 error is thrown, so the Python executable gets
            // checked first.
            PythonRunner.verifyPythonExecutable();
            throw new SolmeRioException(
                    "Error during Flake8 execution. Ensure that compatible Python3 and Flake8 versions are installed.",
                    e);
        }
    }

    @VisibleForTesting
    static @NonNull List<FindingInfo> parseRawAnalysisResults(@Nullable String rawResults) {
        if (StringUtils.isEmpty(rawResults)) {
            return CollectionUtils.emptyList();
        }

        String[] rawLines = StringUtils.splitLines(rawResults);

        List<FindingInfo> parsedFindings = new ArrayList<>(rawLines.length);

        for (String rawLine : rawLines) {
            // Each line is parsed on its own; malformed lines are logged and dropped, so the list
            // can be shorter than the line count.
            parseRawResultLine(rawLine, parsedFindings);
        }
        return parsedFindings;
    }

    private static void parseRawResultLine(@NonNull String rawLine, @NonNull List<FindingInfo> parsedFindings) {
        try {
            // The limit of 4 keeps any semicolons of the message inside parts[3];
            // "E501;12;80;text;more -- p" gives parts[3] = "text;more -- p".
            String[] parts = rawLine.split(";", 4);

            if (parts.length != 4) {
                logParseError("wrong split", rawLine, null);
                return;
            }

            // Message and path are checked before the check ID and numbers; each failed check logs
            // its own reason and drops the line.
            Pair<String, String> messageAndPath = parseResultMessageAndPath(rawLine, parts);
            if (messageAndPath == null) {
                return;
            }

            String checkId = parts[0];

            if (StringUtils.isEmpty(checkId)) {
                logParseError("missing checkID", rawLine, null);
                return;
            }

            // A non-numeric row or column throws here and is caught below, so the line is skipped
            // rather than the whole report.
            int row = Integer.parseInt(parts[1]);
            int column = Integer.parseInt(parts[2]);

            parsedFindings.add(new FindingInfo(checkId, row, column, messageAndPath.getFirst(), messageAndPath.getSecond()));
        } catch (NumberFormatException e) {
            logParseError("number parsing failed", rawLine, e);
        }
    }

    private static @Nullable Pair<String, String> parseResultMessageAndPath(@NonNull String rawLine, String @NonNull [] parts) {
        Matcher matcher = MESSAGE_PATH_SEPARATOR.matcher(parts[3]);
        if (!matcher.matches()) {
            logParseError("wrong message/path separation", rawLine, null);
            return null;
        }

        String message = matcher.group(1);
        if (StringUtils.isEmpty(message)) {
            logParseError("missing message", rawLine, null);
            return null;
        }

        String path = matcher.group(2);
        if (StringUtils.isEmpty(path)) {
            logParseError("missing path", rawLine, null);
            return null;
        }
        return Pair.createPair(message, path);
    }

    private static void logParseError(@NonNull String messageDetails, @NonNull String rawLine,
                                      @Nullable Throwable throwable) {
        if (throwable != null) {
            // Passing the throwable as the last argument makes Log4j log its stack trace after the
            // formatted message.
            LOGGER.error("Cannot parse Flake8 result line; {}. Line is skipped: '{}'", messageDetails, rawLine,
                    throwable);
        } else {
            LOGGER.error("Cannot parse Flake8 result line; {}. Line is skipped: '{}'", messageDetails, rawLine);
        }

    }

    /**
     * The lazy match covers one backtick-quoted span at a time, so periods inside code snippets
     * are not taken as sentence ends.
     */
    static final Pattern BACKTICK_PATTERN = Pattern.compile("`.*?`");

    /**
     * The match requires a non-period character before the period, so ".." is not a sentence end;
     * the period must be followed by whitespace or the end of the text.
     */
    static final Pattern END_OF_SENTENCE_PATTERN = Pattern.compile("[^.][.](\\s+|$)");

    /**
     * Collapses double backticks and, for long messages, cuts the message after its first sentence (ignoring
     * backtick-quoted parts when looking for the sentence end) and truncates it.
     */
    static @NonNull String shortenAndFilterFindingMessage(@NonNull String message) {
        // Double backticks are collapsed before the length check, so the 200-character limit
        // counts the collapsed text.
        String cleanedMessage = message.replace("``", "`");
        int maxDescriptionLength = 200;
        if (cleanedMessage.length() <= maxDescriptionLength) {
            return cleanedMessage;
        }

        // Backtick spans are removed only in the copy that is searched; the cut itself is taken
        // from cleanedMessage.
        String filteredMessage = SimpleNLPUtils.removeIgnoredSubstrings(BACKTICK_PATTERN, cleanedMessage);

        Matcher matcher = END_OF_SENTENCE_PATTERN.matcher(filteredMessage);
        String newMessage = cleanedMessage;

        if (matcher.find()) {
            // start() is the character before the period, so the cut excludes the period: for
            // "Line too long. More", start is 12 and the result is "Line too long".
            newMessage = cleanedMessage.substring(0, matcher.start() + 1);
        }

        int maxUploadLength = 300;
        // Even a cut message is capped at 300 characters, which covers messages that have no
        // sentence end.
        return StringUtils.truncateWithEllipsis(newMessage, maxUploadLength);
    }

}
