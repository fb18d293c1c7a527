/*
 * Runs composer install as an external process and turns its exit code and error output into a
 * result for ComposerDependencyExtractor. Exit code 0 becomes Success, and codes 1 and 2 become a
 * Failure whose repository URLs and dependency names are pulled from stderr by fixed regular
 * expressions. Any other code throws an unchecked exception. If the process cannot start, or a run
 * ends by timeout or interruption, a SolmeRioException is thrown instead of returning a result.
 */
package com.melnevo.index.findings.phpstan;

import static org.solmerio.lib.commons.collections.CollectionUtils.asUnmodifiable;

import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.index.configuration.tools.AnalysisToolsConfigurationUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.jetbrains.annotations.VisibleForTesting;

/* package */ class ComposerExecutor {

    private static final Logger LOGGER = LogManager.getLogger();
    /** Timeout for the composer execution. */
    private static final Duration TIMEOUT = MelnevoSystemProperties.COMPOSER_TIMEOUT.getValue();
    /* package */ static final String COMPOSER_EXECUTABLE = "composer";

    /**
     * Describes the result of running
     * {@link #runComposerInstall(Path, Path)}.
     */
    public sealed interface IComposerInstallResult {
        /**
         * Some error occurred during the composer execution.
         *
         * @param invalidRepositories
         *            the invalid repositories or an empty set if no invalid
         *            repositories were detected.
         * @param failingDependencies
         *            the failing dependencies or an empty set if no failing
         *            dependencies were detected.
         */
        record Failure(UnmodifiableSet<String> invalidRepositories,
                                     UnmodifiableSet<String> failingDependencies) implements IComposerInstallResult {

            /**
             * Each pattern captures a named dependency group. DOTALL with a lazy .*? lets a name
             * that composer wrapped across lines still be captured up to the first following
             * literal. Example: "Install of vendor/pkg" followed by a line break and " failed"
             * captures vendor/pkg plus the line break, and parseErrorPatterns strips that to
             * vendor/pkg.
             */
            private static final UnmodifiableSet<Pattern> DEPENDENCY_ERROR_PATTERNS = asUnmodifiable(Set.of(
                    Pattern.compile("composer.json requires (?<dependency>.*?), it could not be found",
                            Pattern.DOTALL),
                    Pattern.compile("Run \"composer update (?<dependency>[^\"]+)\" to resolve"),
                    Pattern.compile("Install of (?<dependency>.*?) failed", Pattern.DOTALL)));
            /**
             * The same scheme applies to the repository group; the VCS driver pattern needs a
             * blank line after the name to end its match.
             */
            private static final UnmodifiableSet<Pattern> REPOSITORY_ERROR_PATTERNS = asUnmodifiable(Set.of(
                    Pattern.compile("Failed to execute git clone --mirror -- '(?<repository>[^']+)'"),
                    Pattern.compile("No driver found to handle VCS repository (?<repository>.*?)\n\n",
                            Pattern.DOTALL),
                    Pattern.compile(
                            "Failed to update (?<repository>.*?), package information from this repository may be outdated",
                            Pattern.DOTALL)));
            private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");

            /**
             * Only stderr is read; stdout plays no part in the parse.
             */
            private static Failure parse(ProcessUtils.ExecutionResult result) {
                return parse(result.getStderr());
            }

            @VisibleForTesting
            static @NonNull Failure parse(String stderr) {
                // An empty Failure is still returned; the extractor then removes nothing and stops
                // retrying.
                Failure failure = new Failure(parseInvalidRepositories(stderr), parseFailingDependencies(stderr));
                if (failure.isEmpty()) {
                    LOGGER.warn("Could not detect the failing repository and/or dependency from stderr:\n{}", stderr);
                }
                return failure;
            }

            private static UnmodifiableSet<String> parseInvalidRepositories(String stderr) {
                return parseErrorPatterns(stderr, REPOSITORY_ERROR_PATTERNS, "repository");
            }

            private static UnmodifiableSet<String> parseFailingDependencies(String stderr) {
                return parseErrorPatterns(stderr, DEPENDENCY_ERROR_PATTERNS, "dependency");
            }

            /**
             * Every pattern is applied and every match is found, so one stderr can yield several
             * names; the HashSet drops duplicates and keeps no order.
             */
            private static UnmodifiableSet<String> parseErrorPatterns(String stderr,
                                                                      Iterable<Pattern> errorPatterns, String groupName) {
                Set<String> result = new HashSet<>();
                for (Pattern dependencyErrorPattern : errorPatterns) {
                    Matcher matcher = dependencyErrorPattern.matcher(stderr);
                    while (matcher.find()) {
                        String matched = matcher.group(groupName);
                        // Remove all whitespaces in the dependency name as it
                        // might be connected with line breaks in composers
                        // output.
                        matched = WHITESPACE_PATTERN.matcher(matched).replaceAll("");
                        result.add(matched);
                    }
                }
                return asUnmodifiable(result);
            }

            /**
             * True when neither set holds an entry, meaning the output matched no known error.
             */
            public boolean isEmpty() {
                return invalidRepositories.isEmpty() && failingDependencies.isEmpty();
            }
        }

        /** The composer execution finished without errors. */
        record Success() implements IComposerInstallResult {
        }

        static IComposerInstallResult parse(ProcessUtils.ExecutionResult result) {
            // Example: return code 2 goes to Failure.parse, while return code 3 throws
            // UnsupportedOperationException with the whole result in its message.
            return switch (result.getReturnCode()) {
                case 0 -> new Success();
                case 1, 2 -> Failure.parse(result);
                default -> throw new UnsupportedOperationException("Unknown composer error:" + result);
            };
        }
    }

    /**
     * Runs {@code composer install} in the given working directory.
     *
     * @param workingDirectory
     *            the directory in which the composer command should be run.
     * @param cacheDirectory
     *            cache directory for composer.
     */
    public static IComposerInstallResult runComposerInstall(Path workingDirectory, Path cacheDirectory)
            throws SolmeRioException {
        // --no-interaction keeps composer from waiting on a prompt, and --ignore-platform-reqs
        // skips checks of this machine's PHP version and extensions. --no-scripts and --no-plugins
        // stop package scripts and plugins from running, and --no-ansi and --no-progress keep
        // stderr as plain text for the regular expressions.
        ProcessBuilder processBuilder = new ProcessBuilder(COMPOSER_EXECUTABLE, "install", "--no-interaction",
                "--ignore-platform-reqs", "--no-scripts", "--no-plugins", "--no-ansi", "--no-progress")
                .directory(workingDirectory.toFile());
        // Made absolute so every run points at the same cache directory, whatever its working
        // directory.
        processBuilder.environment().put("COMPOSER_CACHE_DIR", cacheDirectory.toAbsolutePath().toString());
        ProcessUtils.ExecutionResult result = execute(processBuilder);
        return IComposerInstallResult.parse(result);
    }

    private static ProcessUtils.ExecutionResult execute(ProcessBuilder processBuilder) throws SolmeRioException {
        AnalysisToolsConfigurationUtils.preventUsageOfJemalloc(processBuilder);
        ProcessUtils.ExecutionResult result;
        try {
            // Waits at most TIMEOUT, which is read once from a system property when the class
            // loads.
            result = ProcessUtils.execute(processBuilder, null, TIMEOUT);
        } catch (IOException e) {
            throw new SolmeRioException("Failed to execute composer", e);
        }
        // A timed-out or interrupted run is raised as an error, so its exit code is never mapped
        // to Success or Failure.
        if (result.terminatedByTimeoutOrInterruption()) {
            throw new SolmeRioException(
                    "Composer did not return in the specified timeout: %s\nProcess result:\n%s".formatted(TIMEOUT,
                            result));
        }
        return result;
    }
}
