/*
 * Runs the cppcheck analyzer over a list of C-family elements and turns its diagnostics into index
 * findings keyed by uniform path. prepareAndRunCppcheck first writes all element texts into one
 * shared "code" directory. For each run it then creates a check directory with a suppressions list
 * and a compile_commands.json, builds a cppcheck process that points at them, and parses the
 * process's error stream into result items. Config checks and all other checks run as separate
 * processes, queued on a shared fixed-size pool, and each job appends to one ListMap under a lock.
 * Result items are kept only for the analyzed file and the selected checks, then become findings,
 * using guideline-rule text where a mapping exists.
 */
package com.melnevo.index.findings.cppcheck;

import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.concurrency.WrappedExecutorServiceProducer;
import com.melnevo.core.findings.IndexFindingUtils;
import com.melnevo.core.license.LicenseManager;
import com.melnevo.core.log.parse.EParseLogOrigin;
import com.melnevo.index.configuration.tools.CppcheckConfigurationBase;
import com.melnevo.index.configuration.tools.CppcheckInternalConfiguration;
import com.melnevo.index.configuration.tools.CppcheckPremiumConfiguration;
import com.melnevo.index.findings.ClangTidyAndCppcheckRunnerBase;
import com.melnevo.index.findings.CppFileUtils;
import com.melnevo.index.findings.CppIncludeHandler;
import com.melnevo.index.findings.IntegratedToolUtils;
import com.melnevo.index.findings.clangtidy.ClangTidyRunner;
import com.melnevo.index.findings.clangtidy.ProcessWrapper;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.CodeScopeDetail;

import eu.galriro.check.framework.core.registry.GuidelineMapping;
import eu.galriro.check.framework.core.ruleset.RulesetInfo;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.util.ParseLogMessage;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Runs cppcheck after analyze pipeline has being applied and parses the results into {@link IndexFinding}s. */
public class CppcheckRunner extends ClangTidyAndCppcheckRunnerBase {
	/** VM property to override the Melnevo-specific cppcheck binary location. */
	public static final String CPPCHECK_EXE_VM_PROPERTY_NAME = "com.melnevo.cppcheck-exe";

	/** VM property to override the Melnevo-specific cppcheck license path. */
	public static final String CPPCHECK_LICENSE_FILE_PATH_VM_PROPERTY_NAME = "com.melnevo.cppcheck-license-path";
	/**
	 * VM option for the pool size of CPPCHECK_JOB_EXECUTOR, which is how many cppcheck processes
	 * may run at once. It is read only once, when the class initializes.
	 */
	private static final String CPPCHECK_MAX_PARALLEL_PROCESSES_VM_OPTION = "com.melnevo.cppcheck" +
			".max-num-parallel-processes";
	/**
	 * Used when the pool-size option is unset, so at most five cppcheck processes run
	 * concurrently.
	 */
	private static final String CPPCHECK_MAX_PARALLEL_PROCESSES_DEFAULT = "5";
	/**
	 * Unlike the pool size, this option is read again on every run by
	 * determineCppcheckProcessTimeoutMinutes.
	 */
	private static final String CPPCHECK_PROCESS_TIMEOUT_VM_OPTION = "com.melnevo.cppcheck.process_timeout_minutes";
	/**
	 * Default per-process timeout of seven minutes.
	 */
	private static final String CPPCHECK_PROCESS_TIMEOUT_DEFAULT = "7";
	/**
	 * Shared by every runner in the JVM. Its size is parsed during class initialization, so a
	 * non-integer option value makes initializing this class fail.
	 */
	private static final ExecutorService CPPCHECK_JOB_EXECUTOR =
			WrappedExecutorServiceProducer.newFixedThreadPool(
					Integer.parseInt(System.getProperty(CPPCHECK_MAX_PARALLEL_PROCESSES_VM_OPTION,
							CPPCHECK_MAX_PARALLEL_PROCESSES_DEFAULT)));
	/** Default name of the cppcheck executable. */
	public static final String CPPCHECK_EXECUTABLE_DEFAULT_NAME = "cppcheck";
	/** Default name of the cppcheck premium executable in our docker image. */
	public static final String CPPCHECK_PREMIUM_DOCKER_DEFAULT_LOCATION = "/opt/cppcheck-premium/cppcheck";
	/**
	 * Compilation database written into each check directory and handed to cppcheck through
	 * --project.
	 */
	private static final String COMPILE_COMMANDS_FILE_NAME = "compile_commands.json";
	/**
	 * Written into each check directory, with one line for every available check id that is not
	 * enabled for that run.
	 */
	private static final String CPPCHECK_SUPPRESS_CHECK_FILE = "suppress.txt";
	/**
	 * Written into each check directory, even on dry runs, so the exact command line can be rerun
	 * by hand.
	 */
	public static final String CPPCHECK_COMMAND_TXT_FILE_NAME = "CppcheckCommand.txt";
	/**
	 * Passed as --language only for C elements, and the C++ value only for CPP elements. Other
	 * languages get no --language argument.
	 */
	private static final String CPPCHECK_COMMAND_LANGUAGE_C = "c";
	private static final String CPPCHECK_COMMAND_LANGUAGE_CPP = "c++";
	// What checks to enable. E.g. configuration errors are always reported. (Those are useful for Melnevo when
	// analyze-transitive-dependencies is disabled to report the missing dependencies.)
	private static final String CPPCHECK_COMMAND_ENABLE_ARGUMENTS =
			"warning,style,performance,portability,information,missingInclude";
	/**
	 * Lines containing this marker are dropped from the warning log by filterErrorLog.
	 */
	private static final String UNMATCHED_SUPPRESSION = "[unmatchedSuppression]";
	/**
	 * Check ids that handlePotentialErrorLog sends to the parse log instead of turning into
	 * findings.
	 */
	private static final Set<String> CPPCHECK_DIAGNOSTIC_ERROR = Set.of("missingInclude", "missingIncludeSystem");
	/**
	 * Selected checks in this set go into a separate --check-config run, and all other checks go
	 * into the normal run.
	 */
	private static final Set<String> CONFIG_CHECKS = Set.of("missingInclude", "missingIncludeSystem",
			"premium-missingInclude", "premium-missingIncludeSystem");
	/**
	 * Prefix added by tryBuildCheckIdFromCppcheckErrorId to premium ids that lack it.
	 */
	private static final String CPPCHECK_PREMIUM_CHECKID_PREFIX = "premium-";
	/**
	 * JVM property to determine where Cppcheck run configuration files should be copied to if one of their runs
	 * unexpectedly times out.
	 */
	private static final String BACKUP_TIMEOUT_SETUPS_JVM_PROPERTY_NAME =
			"com.melnevo.debug.cppcheck.timeout.setup_backup_dir";
	/**
	 * Null when the property is unset. It is passed as is to reportTimeout on each timeout.
	 */
	private static final File SETUP_BACKUP_DIRECTORY =
			Optional.ofNullable(System.getProperty(BACKUP_TIMEOUT_SETUPS_JVM_PROPERTY_NAME)).map(File::new).orElse(null);
	/**
	 * Charset for the suppressions file and the compilation database. The command file is always
	 * written as UTF-8.
	 */
	private static final Charset CHARSET = FileSystemUtils.SYSTEM_CHARSET;

	/**
	 * Runs cppcheck on the given elements and returns the findings.
	 *
	 * @param dryRun If true, only the execution of cppcheck will be avoided. The setup steps will
	 *               still be performed as normal.
	 * @return A mapping from uniform path to the findings for the corresponding element.
	 */
	public ListMap<String, IndexFinding> prepareAndRunCppcheck(List<TokenElementInfo> filesToAnalyze, File tempDirectory,
															   List<String> selectedChecks, String enabledChecksForCRegex,
															   CodeScopeAware<List<String>> globalCompilerArgumentsPerCodeScope,
															   boolean dryRun, CppIncludeHandler includeHandler,
															   boolean cppCheckPremiumEnabled)
			throws IOException, StorageException {

		// Filled by jobs that run concurrently, so every write goes through a synchronized block
		// on this map in setupConfigAndRunForElement.
		ListMap<String, IndexFinding> findings = new ListMap<>();

		// Every element file lives below this directory. It is also the working directory of each
		// cppcheck process and the root against which reported file paths are matched.
		File codeDirectory = new File(tempDirectory, "code");
		FileSystemUtils.ensureDirectoryExists(codeDirectory.toPath());

		// Looked up per element by uniform path below. An element that is absent from the map runs
		// with an empty include set.
		Map<String, Set<CppIncludeHandler.IncludeFile>> relevantIncludeFilesMap =
				computeRelevantIncludeFilesMap(filesToAnalyze, includeHandler);

		Map<String, ClangTidyRunner.ShallowCodeFileRepresentation> fileContents = loadFileContents(filesToAnalyze,
				relevantIncludeFilesMap, includeHandler);

		// All files are written once, before any job is created, because each run reads sibling
		// files from the same code directory.
		writeFiles(fileContents.values(), codeDirectory);

		// Dry runs go one after another on the calling thread and do every setup step. They stop
		// before a process starts because isDryRun is true in their parameters.
		if (dryRun) {
			for (int i = 0; i < filesToAnalyze.size(); i++) {
				TokenElementInfo element = filesToAnalyze.get(i);
				CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(element);
				Set<CppIncludeHandler.IncludeFile> relevantIncludeFiles =
						relevantIncludeFilesMap.getOrDefault(element.getUniformPath(), Collections.emptySet());
				// In essence, we simulate what a normal run does (not including spawning a Cppcheck process), but for
				// every element.
				String mainFile =
						CppFileUtils.determineTargetFilePathForProcessBuilder(element.getUniformPath(), codeDirectory);
				// A dry run makes one combined non-config run per element, with the full selection
				// and no C regex filtering, and loads guideline rules per element.
				var cppcheckRunParameters =
						new CppcheckRunParameters("check_" + i, element, mainFile, false, new HashSet<>(selectedChecks),
								cppCheckPremiumEnabled, true,
								GuidelineMapping.getInstance().getRulesByCheckId(Set.of(element.getLanguage())));
				setupConfigAndRunForElement(globalCompilerArgumentsPerCodeScope.getValue(codeScopeName), findings,
						codeDirectory, relevantIncludeFiles, new File(tempDirectory, "check" + i), includeHandler,
						cppcheckRunParameters);
			}
		} else {
			// Loaded once per call for each supported language rather than once per element.
			Map<ELanguage, ListMap<String, RulesetInfo>> guidelineRulesByLanguage =
					loadGuidelineMappingRulesByLanguageMap();
			List<Callable<Void>> cppcheckJobs = new ArrayList<>();
			// Independent of the element, so it is computed once. Only C elements use it, through
			// getSelectedChecksForElement.
			List<String> enabledChecksForC = filterChecksByRegex(selectedChecks, enabledChecksForCRegex);
			for (int i = 0; i < filesToAnalyze.size(); i++) {
				// Copy of the index that the job lambdas can capture, since the loop variable is
				// not effectively final.
				int finalI = i;
				TokenElementInfo element = filesToAnalyze.get(i);

				// If one of the transparent compile code scopes contains this source file, we will use the compilation
				// settings from that scope (append to those from the global scope, not replace). If the source file is
				// not within any transparent compile code scope, we fall back to the global compiler settings.
				// Under the hood, `getValue` will look up the parent code scopes (or transparent compile code scopes) of
				// the relevant code scope name and use those if it cannot find a local compiler command and arguments
				// to use.
				CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(element);
				Set<CppIncludeHandler.IncludeFile> relevantIncludeFiles =
						relevantIncludeFilesMap.getOrDefault(element.getUniformPath(), Collections.emptySet());
				String mainFile =
						CppFileUtils.determineTargetFilePathForProcessBuilder(element.getUniformPath(), codeDirectory);
				List<String> selectedChecksForElement = getSelectedChecksForElement(selectedChecks, element,
						enabledChecksForC);
				// The element's checks are split into two sets. For example, the selection
				// {missingInclude, nullPointer} yields a check_config<i> job for missingInclude
				// and a check_<i> job for nullPointer, each with its own directory, so their
				// config files do not overwrite each other.
				Set<String> enabledConfigChecks = selectedChecksForElement.stream()
						.filter(CONFIG_CHECKS::contains)
						.collect(Collectors.toSet());
				Set<String> enabledNonConfigChecks = selectedChecksForElement.stream()
						.filter(c -> !CONFIG_CHECKS.contains(c))
						.collect(Collectors.toSet());
				// Resolved before the jobs are created, so both jobs of this element capture the
				// same argument list.
				List<String> globalCompilerArguments = globalCompilerArgumentsPerCodeScope.getValue(codeScopeName);
				var guidelineMappingRules =
						guidelineRulesByLanguage.get(filesToAnalyze.get(finalI).getLanguage());
				// A job is queued only for a non-empty set, so an element whose filtered selection
				// is empty starts no process at all.
				if (!enabledConfigChecks.isEmpty()) {
					var cppcheckRunParameters =
							new CppcheckRunParameters("check_config" + finalI, element, mainFile, true,
									enabledConfigChecks, cppCheckPremiumEnabled, false, guidelineMappingRules);
					cppcheckJobs.add(
							() -> setupConfigAndRunForElement(globalCompilerArguments, findings, codeDirectory,
									relevantIncludeFiles, new File(tempDirectory, "check_config" + finalI),
									includeHandler, cppcheckRunParameters));
				}
				if (!enabledNonConfigChecks.isEmpty()) {
					var cppcheckRunParameters =
							new CppcheckRunParameters("check_" + finalI, element, mainFile, false,
									enabledNonConfigChecks,
									cppCheckPremiumEnabled, false, guidelineMappingRules);
					cppcheckJobs.add(
							() -> setupConfigAndRunForElement(globalCompilerArguments, findings, codeDirectory,
									relevantIncludeFiles, new File(tempDirectory, "check_" + finalI), includeHandler,
									cppcheckRunParameters));
				}
			}

			// Hands every queued job to the shared pool.
			executeJobsInParallel(cppcheckJobs, CPPCHECK_JOB_EXECUTOR, "cppcheck");
		}
		// A uniform path can hold findings from both its config run and its normal run. After a
		// dry run no findings are present.
		return findings;
	}

	/**
	 * Builds one rule map per language in SUPPORTED_LANGUAGES, each keyed by check id.
	 */
	private static Map<ELanguage, ListMap<String, RulesetInfo>> loadGuidelineMappingRulesByLanguageMap() {
		Map<ELanguage, ListMap<String, RulesetInfo>> result = new HashMap<>();
		for (ELanguage language : CppcheckSynchronizer.SUPPORTED_LANGUAGES) {
			result.put(language,
					GuidelineMapping.getInstance().getRulesByCheckId(Set.of(language)));
		}
		return result;
	}

	/**
	 * A null selection yields an empty list, and a null regex keeps every check. Otherwise
	 * String.matches must match the whole id: "null.*" keeps "nullPointer" but drops
	 * "ctunullpointer".
	 */
	private static List<String> filterChecksByRegex(List<String> selectedChecks, String regex) {
		if (selectedChecks == null) {
			return CollectionUtils.emptyList();
		} else if (regex == null) {
			return selectedChecks;
		} else {
			return selectedChecks.stream().filter(check -> check.matches(regex)).toList();
		}
	}

	/**
	 * Only C elements get the regex-filtered list. C++, Objective-C and other languages get the
	 * full selection.
	 */
	private static List<String> getSelectedChecksForElement(List<String> selectedChecks, TokenElementInfo element,
															List<String> enabledChecksForC) {
		ELanguage language = element.getLanguage();
		if (language == ELanguage.C) {
			return enabledChecksForC;
		} else {
			return selectedChecks;
		}
	}

	/**
	 * Job body for one cppcheck run. It creates the check directory, builds compiler arguments,
	 * writes the config files, runs the process and merges the findings. It returns null to fit
	 * Callable<Void>. StorageException and IOException are logged and not rethrown, so the element
	 * just adds no findings for this run.
	 */
	private static Void setupConfigAndRunForElement(List<String> globalCompilerArguments,
													ListMap<String, IndexFinding> findings,
													File codeDirectory,
													Set<CppIncludeHandler.IncludeFile> relevantIncludeFiles,
													File checkDirectory,
													CppIncludeHandler includeHandler, CppcheckRunParameters parameters) {

		LOGGER.debug("starting cppcheck job " + parameters.jobId);
		try {
			FileSystemUtils.ensureDirectoryExists(checkDirectory.toPath());
			List<String> compilerCommandAndArguments =
					buildCompilerCommandsAndArguments(parameters.element, globalCompilerArguments,
							relevantIncludeFiles, includeHandler);
			writeCppcheckRunConfigFiles(parameters.enabledCheckIds, compilerCommandAndArguments, checkDirectory,
					codeDirectory, parameters.mainFile, parameters.isCppcheckPremium);
			List<IndexFinding> findingsOnElement =
					runCppcheckOnElement(checkDirectory, codeDirectory, parameters);
			// Several pool threads add to the shared map at the same time.
			synchronized (findings) {
				findings.addAll(parameters.element.getUniformPath(), findingsOnElement);
			}
		} catch (StorageException | IOException e) {
			LOGGER.error("Exception while running cppcheck for uniform path {}",
					parameters.element.getUniformPath(), e);
			LOGGER.debug("finishing cppcheck job " + parameters.jobId + " with error");
		}
		LOGGER.debug("finishing cppcheck job " + parameters.jobId);
		return null;
	}

	private static @NonNull List<String> buildCompilerCommandsAndArguments(TokenElementInfo element,
																		   List<String> globalCompilerArguments,
																		   Set<CppIncludeHandler.IncludeFile> relevantIncludeFiles,
																		   CppIncludeHandler includeHandler)
			throws StorageException {
		// Filled by the include handler while it determines compiler commands. Each message is
		// then logged with the parse-log marker.
		List<ParseLogMessage> parseLogMessages = new ArrayList<>();
		// The element-specific compiler command from the include handler is combined with the
		// global arguments of its code scope.
		List<String> compilerCommandAndArguments = concatenateCompilerArguments(
				includeHandler.determineCompilerCommands(element, parseLogMessages, relevantIncludeFiles,
						EParseLogOrigin.CPPCHECK), globalCompilerArguments);
		parseLogMessages.forEach(message -> LOGGER.info(ShallowParsingUtils.PARSE_LOG_ENTRY_MARKER, message));
		return compilerCommandAndArguments;
	}

	private static List<IndexFinding> runCppcheckOnElement(File checkDirectory,
														   File codeDirectory,
														   CppcheckRunParameters parameters)
			throws IOException {
		ProcessWrapper process = createProcessWrapper(codeDirectory, checkDirectory, parameters.isConfigCheck,
				parameters.element, parameters.isCppcheckPremium);

		// Written before the dry-run check, so even dry runs leave the command line in the check
		// directory.
		writeCommandFile(List.of(process), checkDirectory);
		if (parameters.isDryRun) {
			return Collections.emptyList();
		}

		List<CppcheckOutputParser.CppcheckResultItem> resultItems = runCppcheck(process, parameters.mainFile,
				checkDirectory, codeDirectory);
		List<IndexFinding> findings =
				convertCppcheckResultsToFindings(codeDirectory, parameters.element, resultItems,
						parameters.isCppcheckPremium, parameters.enabledCheckIds,
						parameters.guidelineRulesPerCheckId);

		// Runs after conversion, so it sees the final message, which can be either a rule text or
		// cppcheck's own text.
		dropUnsupportedFindings(findings);

		return findings;
	}

	/**
	 * Matches the text cppcheck prints when no rule text is available for a check. Findings whose
	 * message contains it are removed in place.
	 */
	private static void dropUnsupportedFindings(List<IndexFinding> findings) {
		// Findings for which cppcheck could not provide the rule text are dropped.
		findings.removeIf(finding -> finding.getMessage().contains("use --rule-texts=< file> to get proper output"));
	}

	/**
	 * Both files go into the check directory that --suppressions-list and --project point to, so
	 * this has to finish before cppcheck runs.
	 */
	private static void writeCppcheckRunConfigFiles(Set<String> checkSelector,
													List<String> compilerCommandAndArguments, File checkDirectory,
													File codeDirectory, String mainFile, boolean isPremium)
			throws IOException {
		// Create configuration file
		writeCppcheckConfig(checkDirectory, checkSelector, isPremium);

		// Create compilation db describing these files
		File compilationCommand = new File(checkDirectory, COMPILE_COMMANDS_FILE_NAME);
		// Describes mainFile with the combined compiler arguments, relative to the code directory.
		CppIncludeHandler.writeCompilationDb(codeDirectory, compilationCommand, compilerCommandAndArguments,
				mainFile, CHARSET);
	}

	private static List<CppcheckOutputParser.CppcheckResultItem> runCppcheck(ProcessWrapper process,
																			 String mainFile, File checkDirectory,
																			 File codeDirectory) {
		// Filled from the error-consumer callback while the process runs.
		List<CppcheckOutputParser.CppcheckResultItem> resultItems = new ArrayList<>();
		// If we don't consume the output log in a separate thread, cppcheck will freeze.
		process.setOutputConsumer(t -> {
		});

		// cppcheck reports its issues on the error stream; the full stream is also kept for logging.
		StringBuilder errorLog = new StringBuilder();
		// Each stderr line is kept for the log and also parsed. Lines that are not issues give an
		// empty Optional and appear only in the log.
		process.setErrorConsumer(line -> {
			errorLog.append(line).append('\n');
			Optional<CppcheckOutputParser.CppcheckResultItem> resultItem =
					CppcheckOutputParser.parseIssue(line);
			resultItem.ifPresent(resultItems::add);
		});
		int returnCode;
		// Read on every run, so a changed property takes effect for later processes.
		int timeoutMinutes = determineCppcheckProcessTimeoutMinutes();
		try {
			returnCode = process.runWithTimeoutException(timeoutMinutes);
		} catch (TimeoutException e) {
			// The partial log and both directories are handed to reportTimeout, together with the
			// backup directory, which may be null.
			IntegratedToolUtils.reportTimeout(e.getMessage(), errorLog.toString(), mainFile,
					List.of(checkDirectory, codeDirectory), "cppcheck", SETUP_BACKUP_DIRECTORY);
			// We return early, because we don't have a valid result.
			return Collections.emptyList();
		}

		// With a nonzero exit code and some output, the filtered log is warned about only if lines
		// remain after filtering. The full log is always kept at debug level.
		if (returnCode != 0 && !errorLog.isEmpty()) {
			String completeErrorLog = errorLog.toString();
			String reducedErrorLog = filterErrorLog(completeErrorLog);
			if (!reducedErrorLog.isEmpty()) {
				LOGGER.warn("Received errors from cppcheck on file {}:\n{}", mainFile, reducedErrorLog);
			}
			LOGGER.debug("Full cppcheck error log on file {}:\n{}", mainFile, completeErrorLog);
		}
		// Only -1 discards the parsed items. Any other exit code still returns whatever was
		// collected.
		if (returnCode == -1) {
			return Collections.emptyList();
		} else {
			return resultItems;
		}
	}

	/**
	 * Without the property the result is 7. A value such as "abc" raises a NumberFormatException
	 * that names the option and the value.
	 */
	private static int determineCppcheckProcessTimeoutMinutes() {
		String optionValue = System.getProperty(CPPCHECK_PROCESS_TIMEOUT_VM_OPTION,
				CPPCHECK_PROCESS_TIMEOUT_DEFAULT);
		try {
			return Integer.parseInt(optionValue);
		} catch (NumberFormatException e) {
			throw new NumberFormatException(
					"Could not parse the value of the VM option " + CPPCHECK_PROCESS_TIMEOUT_VM_OPTION +
							" as an integer. This must be a timeout (positive integer) in minutes. The value is `" +
							optionValue + "`.");
		}
	}

	private static ProcessWrapper createProcessWrapper(File codeDirectory, File checkDir,
													   boolean isConfigCheckRun,
													   TokenElementInfo element, boolean isPremium) {
		// Run cppcheck using the configuration files we just created.
		String cppcheckExe = loadConfiguredCppcheckExe();
		ProcessWrapper process = new ProcessWrapper(cppcheckExe);
		process.setWorkingDirectory(codeDirectory);

		process.addArgument("--enable=" + CPPCHECK_COMMAND_ENABLE_ARGUMENTS);
		// The license path comes from the VM property if set. Otherwise it is the license
		// manager's location with a leading "file:" removed, so "file:/opt/x.lic" becomes
		// "/opt/x.lic".
		if (isPremium) {
			String propertyValue = System.getProperty(CPPCHECK_LICENSE_FILE_PATH_VM_PROPERTY_NAME);
			if (propertyValue != null) {
				process.addArgument("--premium-license-file=" + propertyValue);
			} else {
				LicenseManager licenseManager = LicenseManager.getInstance();
				String license = StringUtils.stripPrefix(licenseManager.getLicenseLocation(), "file:");
				process.addArgument("--premium-license-file=" + license);
			}
			// C and Objective-C get the C guideline sets. Every other language, including C++,
			// gets the C++ sets plus AUTOSAR.
			if (element.getLanguage() == ELanguage.C || element.getLanguage() == ELanguage.OBJECTIVE_C) {
				process.addArgument("--premium=misra-c-2023");
				process.addArgument("--premium=cert-c-2016");
			} else {
				process.addArgument("--premium=misra-cpp-2023");
				process.addArgument("--premium=cert-cpp-2016");
				process.addArgument("--premium=autosar");
			}
		} else {
			// The community binary gets the misra addon instead of the premium switches.
			process.addArgument("--addon=misra");
		}
		// Both paths name files that writeCppcheckRunConfigFiles placed in this run's check
		// directory.
		process.addArgument("--suppressions-list=" + checkDir.getAbsolutePath() + "/" + CPPCHECK_SUPPRESS_CHECK_FILE);
		process.addArgument("--project=" + new File(checkDir, COMPILE_COMMANDS_FILE_NAME).getAbsolutePath());
		// With this flag cppcheck reports only configuration problems, such as missing includes,
		// instead of doing normal analysis.
		if (isConfigCheckRun) {
			process.addArgument("--check-config");
		}
		// Objective-C and other languages get no --language argument.
		if (element.getLanguage() == ELanguage.C) {
			process.addArgument("--language=" + CPPCHECK_COMMAND_LANGUAGE_C);
		} else if (element.getLanguage() == ELanguage.CPP) {
			process.addArgument("--language=" + CPPCHECK_COMMAND_LANGUAGE_CPP);
		}
		return process;
	}

	/**
	 * Commands are separated by blank lines. Every caller in this class passes exactly one
	 * process.
	 */
	private static void writeCommandFile(List<ProcessWrapper> processes, File checkDir) throws IOException {
		FileSystemUtils.writeFileUTF8(new File(checkDir, CPPCHECK_COMMAND_TXT_FILE_NAME).toPath(),
				"This is the command we use to run cppcheck (using this folder as working directory):\n" +
						processes.stream().map(ProcessWrapper::getCommand).collect(Collectors.joining("\n\n")));
	}

	/**
	 * Drops empty lines, lone caret lines and unmatched-suppression notices, and joins the rest
	 * with newlines. For example, the lines "a", "", "^", "x [unmatchedSuppression]", "b" give
	 * "a\nb".
	 */
	private static String filterErrorLog(String completeErrorLog) {
		StringBuilder reducedLog = new StringBuilder();
		for (String line : StringUtils.splitLines(completeErrorLog)) {
			if (!line.isEmpty() && !line.equals("^") && !line.contains(UNMATCHED_SUPPRESSION)) {
				if (reducedLog.length() > 0) {
					reducedLog.append('\n');
				}
				reducedLog.append(line);
			}
		}
		return reducedLog.toString();
	}

	/**
	 * Writes the suppressions file for cppcheck, which suppresses all available checks that are not enabled.
	 */
	private static void writeCppcheckConfig(File checkDir, Set<String> checks, boolean isPremium) throws IOException {
		// Premium and community binaries have different check catalogs, so the ids to suppress
		// come from the matching configuration.
		CppcheckConfigurationBase configurationBase;
		if (isPremium) {
			configurationBase = new CppcheckPremiumConfiguration();
		} else {
			configurationBase = new CppcheckInternalConfiguration();
		}
		List<String> availableCheckIds = configurationBase.loadAvailableCheckIds();
		File configFile = new File(checkDir, CPPCHECK_SUPPRESS_CHECK_FILE);
		StringBuilder suppressBuilder = new StringBuilder();
		// Every available id that is not enabled is suppressed, one per line. For example,
		// available [a, b, c] with enabled {b} writes a and c. Enabled ids that are missing from
		// the catalog change nothing here.
		for (String availableCheckId : availableCheckIds) {
			if (!checks.contains(availableCheckId)) {
				suppressBuilder.append(availableCheckId).append(StringUtils.LINE_SEPARATOR);
			}
		}
		FileSystemUtils.writeFile(configFile.toPath(), suppressBuilder.toString(), CHARSET);
	}

	private static List<IndexFinding> convertCppcheckResultsToFindings(File codeDir,
																	   TokenElementInfo element,
																	   List<CppcheckOutputParser.CppcheckResultItem> resultItems,
																	   boolean isPremium,
																	   Set<String> selectedChecks,
																	   ListMap<String, RulesetInfo> guidelineMappingRules) {
		// With no result items, the path and offset setup below is skipped.
		if (resultItems.isEmpty()) {
			return Collections.emptyList();
		}

		List<IndexFinding> findings = new ArrayList<>();
		String uniformPath = element.getUniformPath();
		// Absolute path that cppcheck reports for the analyzed file. For example, code dir
		// /tmp/x/code and uniform path src/a.c give /tmp/x/code/src/a.c on Unix.
		String expectedPath = codeDir.getAbsolutePath() + File.separator + CppFileUtils.makeOsSpecificPath(uniformPath);
		// Built once per element and used to turn reported line numbers into character offsets of
		// the element text.
		LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(element.getText());
		for (CppcheckOutputParser.CppcheckResultItem resultItem : resultItems) {
			// cppcheck writes full paths in its output, so they are compared against the expected path of the
			// analyzed file. Only findings for the file currently analyzed are reported.
			if (handlePotentialErrorLog(codeDir, resultItem, uniformPath, expectedPath)) {
				continue;
			}
			Optional<IndexFinding> finding =
					tryGenerateFindingForCppCheckResultItem(element, isPremium, selectedChecks,
							guidelineMappingRules, resultItem, expectedPath, lineOffsetConverter);
			if (finding.isPresent()) {
				findings.add(finding.get());
			}
		}
		return findings;
	}

	private static Optional<IndexFinding> tryGenerateFindingForCppCheckResultItem(TokenElementInfo element,
																				  boolean isPremium,
																				  Set<String> selectedChecks,
																				  ListMap<String, RulesetInfo> guidelineMappingRules,
																				  CppcheckOutputParser.CppcheckResultItem resultItem,
																				  String expectedPath,
																				  LineOffsetConverter lineOffsetConverter) {
		String uniformPath = element.getUniformPath();
		// Items with no file, or reported for another file such as an included header, give no
		// finding.
		if (!StringUtils.isEmpty(resultItem.sourceFile()) && expectedPath.equals(resultItem.sourceFile())) {
			// Normalized before the selection check, so premium ids match the "premium-" ids used
			// in the selection.
			String checkId = tryBuildCheckIdFromCppcheckErrorId(isPremium, resultItem.checkId());
			if (!selectedChecks.contains(checkId)) {
				// This check has not been activated by the user
				return Optional.empty();
			}
			int line = resultItem.lineNumber();
			// The region spans the whole reported line, from the start offset of that line to one
			// character before the start of the next.
			TextRegionLocation location = new TextRegionLocation(uniformPath, lineOffsetConverter.getOffset(line),
					lineOffsetConverter.getOffset(line + 1) - 1, line, line);


			List<RulesetInfo> rules = guidelineMappingRules.getCollectionOrEmpty(checkId);
			Optional<RulesetInfo> maybeCppcheckRule = CppcheckGuidelineRuleHandler.findRuleForCheckId(checkId, rules);
			// When a guideline rule matches, its rule text replaces cppcheck's message and every
			// mapped rule is attached, grouped by ruleset name.
			if (maybeCppcheckRule.isPresent()) {
				IndexFinding finding =
						new IndexFinding(checkId, "cppcheck", maybeCppcheckRule.get().ruleText, location);
				finding.setGuidelineMapping(mapRuleDescriptionsByGuidelineName(rules));
				return Optional.of(finding);
			}

			// Otherwise cppcheck's own message is used, escaped for markdown and cut to 1000
			// characters with an ellipsis.
			String message = MarkupUtils.escapeMarkdownRelevantSymbols(resultItem.message());
			message = StringUtils.truncateWithEllipsis(message, 1000);
			IndexFinding finding = new IndexFinding(checkId, "cppcheck", message, location);
			// Uses the raw id from cppcheck, not the normalized one.
			IndexFindingUtils.setGuidelineMapping(finding, resultItem.checkId(), element.getLanguage());
			return Optional.of(finding);
		}

		return Optional.empty();
	}

	private static boolean handlePotentialErrorLog(File codeDir,
												   CppcheckOutputParser.CppcheckResultItem resultItem,
												   String uniformPath, String expectedPath) {
		// Missing-include diagnostics never become findings and go to the parse log instead. An
		// invalid-license diagnostic is logged as an error and also dropped. A true result makes
		// the caller skip the item.
		if (CPPCHECK_DIAGNOSTIC_ERROR.contains(resultItem.checkId())) {
			// the headers provided by TS will always be broken, because we restrict them only to
			// those that appear in the import statements, so we do not want them reported
			logErrorToParseLog(codeDir, uniformPath, expectedPath, resultItem);
			return true;
		} else if (resultItem.checkId().equals("premium-invalidLicense")) {
			LOGGER.error("Tried to use cppcheck-premium, but cppcheck does not accept the current " +
					"Melnevo license for the premium feature.");
			return true;
		}
		return false;
	}

	/**
	 * Full descriptions are grouped by ruleset name, so a ruleset with several matching rules
	 * collects them all in one set.
	 */
	private static @NonNull SetMap<String, String> mapRuleDescriptionsByGuidelineName(List<RulesetInfo> rules) {
		SetMap<String, String> rulesByGuidelineId = new SetMap<>();
		for (RulesetInfo rule : rules) {
			rulesByGuidelineId.add(rule.rulesetName, rule.getFullDescription());
		}
		return rulesByGuidelineId;
	}

	/**
	 * Community ids pass unchanged. With premium, "misra-c2023-1.1" becomes
	 * "premium-misra-c-2023-1.1", "nullPointer" becomes "premium-nullPointer", and an id that
	 * already starts with "premium-" is left as is.
	 */
	private static String tryBuildCheckIdFromCppcheckErrorId(boolean isPremium, String checkId) {
		if (!isPremium) {
			return checkId;
		}

		if (checkId.startsWith("misra-c2023")) {
			checkId = checkId.replace("misra-c2023", "premium-misra-c-2023");
		}

		if (!checkId.startsWith(CPPCHECK_PREMIUM_CHECKID_PREFIX)) {
			checkId = CPPCHECK_PREMIUM_CHECKID_PREFIX + checkId;
		}
		return checkId;
	}

	private static void logErrorToParseLog(File codeDir, String uniformPath, String expectedPath,
										   CppcheckOutputParser.CppcheckResultItem resultItem) {
		if (!expectedPath.equals(resultItem.sourceFile())) {
			LOGGER.info(ShallowParsingUtils.PARSE_LOG_ENTRY_MARKER,
					new ParseLogMessage(EParseLogOrigin.CPPCHECK.name(),
							StringUtils.stripPrefix(resultItem.sourceFile(), codeDir.getAbsolutePath()) + ":" +
									resultItem.lineNumber() + ": " + resultItem.message(),
							uniformPath, 1));
		} else {
			int line = resultItem.lineNumber();
			LOGGER.info(ShallowParsingUtils.PARSE_LOG_ENTRY_MARKER,
					new ParseLogMessage(EParseLogOrigin.CPPCHECK.name(),
							StringUtils.stripPrefix(resultItem.sourceFile(), codeDir.getAbsolutePath()) + ": " +
									resultItem.message(),
							uniformPath, line));
		}
	}

	/**
	 * Determines whether a cppcheck binary can be executed on the system. See {@link #loadConfiguredCppcheckExe()} to
	 * learn more about how the binary is loaded.
	 */
	public static boolean cppCheckIsAvailable() {
		// Any exit code counts as available. Only an IOException or a timeout yields false.
		String cppcheckExe = loadConfiguredCppcheckExe();
		ProcessWrapper process = new ProcessWrapper(cppcheckExe);
		process.addArgument("--version");
		process.setOutputConsumer(t -> {
		});
		process.setErrorConsumer(t -> {
		});
		try {
			process.run(1);
			return true;
		} catch (IOException | TimeoutException e) {
			return false;
		}
	}

	/**
	 * Returns Cppcheck version number based on the configured binary. See {@link #loadConfiguredCppcheckExe()} to
	 * learn more about how the binary is loaded.
	 */
	public static Pair<Integer, String> determineCppcheckVersion() {
		String cppcheckExe = loadConfiguredCppcheckExe();
		ProcessWrapper process = new ProcessWrapper(cppcheckExe);
		process.addArgument("--version");
		// StringBuffer is synchronized, and both the stdout and the stderr consumer append to it.
		StringBuffer combinedOut = new StringBuffer();
		process.setOutputConsumer(line -> combinedOut.append(line).append("\n"));
		process.setErrorConsumer(line -> combinedOut.append(line).append("\n"));

		int returnCode = process.runWithTimeout(1);

		// The first element is the exit code, the second the combined stdout and stderr text.
		return new Pair<>(returnCode, combinedOut.toString());
	}

	/**
	 * Returns all the checks that cppcheck provides with detailed descriptions based on the configured binary. See
	 * {@link #loadConfiguredCppcheckExe()} to learn more about how the binary is loaded.
	 */
	public static Map<String, String> getCheckDescriptions() {
		// Maps each id in cppcheck's --errorlist XML to its verbose description. Stderr is
		// discarded.
		Map<String, String> descriptions = new HashMap<>();

		String cppcheckExe = loadConfiguredCppcheckExe();
		ProcessWrapper process = new ProcessWrapper(cppcheckExe);
		process.addArgument("--errorlist");
		StringBuilder stdOut = new StringBuilder();
		process.setOutputConsumer(line -> stdOut.append(line).append("\n"));
		process.setErrorConsumer(t -> {
		});
		process.runWithTimeout(1);

		try {
			// Leading non-XML text is cut off first. Output with no "<?xml" raises an IOException,
			// which is caught below, so the map stays empty.
			Document parse = XMLUtils.parse(new InputSource(new StringReader(stripNonXmlPrefix(stdOut.toString()))));
			NodeList list = parse.getElementsByTagName("error");
			for (int temp = 0; temp < list.getLength(); temp++) {
				Node node = list.item(temp);
				// Only element nodes are read. If an id repeats, the later entry overwrites the
				// earlier one.
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element element = (Element) node;
					String id = element.getAttribute("id");
					String description = element.getAttribute("verbose");
					description = fixMarkdownFormatting(description);
					descriptions.put(id, description);
				}
			}
		} catch (SAXException | IOException e) {
			// Only the first 200 characters of the output are logged, to keep the message short.
			LOGGER.error("Cannot parse output of 'cppcheck --errorlist': " + getOutputSnippet(stdOut.toString()), e);
		}

		return descriptions;
	}

	private static String getOutputSnippet(String output) {
		return StringUtils.getFirstCharacters(output, 200);
	}

	// The output of cppcheck may contain non-XML text before the XML declaration, which would otherwise break the
	// parser. This method removes that non-parseable prefix.
	@VisibleForTesting
	static String stripNonXmlPrefix(String output) throws IOException {
		// For example, "Checking...\n<?xml version..." is cut to begin at "<?xml".
		int xmlTagIndex = output.indexOf("<?xml");
		if (xmlTagIndex == -1) {
			throw new IOException("Expected XML tag in output of CppCheck but got: " + getOutputSnippet(output));
		}
		return output.substring(xmlTagIndex);
	}

	/**
	 * For example, the text "a ''b''\012c" becomes "a b<br>c", because doubled quotes and "<>" are
	 * removed and the escaped line break is turned into an HTML break.
	 */
	private static String fixMarkdownFormatting(String description) {
		// Removes character sequences that break the markdown rendering and converts escaped line breaks
		return StringUtils.removeAll(description, "''", "\"\"", "<>").replace("\\012", "<br>");
	}

	/**
	 * Loads the Cppcheck binary to use for analysis.
	 * <br>
	 * <ul>
	 * <li>If the {@link CppcheckRunner#CPPCHECK_EXE_VM_PROPERTY_NAME} VM property is set, that is
	 * used.</li>
	 * <li>If the premium license feature is enabled, the premium Cppcheck binary, located at
	 * {@link CppcheckRunner#CPPCHECK_PREMIUM_DOCKER_DEFAULT_LOCATION}, is used if it is executable.</li>
	 * <li>It defaults to the normal community binary named {@link CppcheckRunner#CPPCHECK_EXECUTABLE_DEFAULT_NAME}
	 * assumed to be available on the PATH.</li>
	 * </ul>
	 *
	 * @return the path to the Cppcheck executable to be used.
	 */
	public static String loadConfiguredCppcheckExe() {
		// The VM property overrides everything. Next comes the premium binary, but only if the
		// feature toggle is on and the file is executable. Otherwise the plain name is used and is
		// resolved through PATH.
		String propertyValue = System.getProperty(CPPCHECK_EXE_VM_PROPERTY_NAME);
		if (propertyValue != null) {
			return propertyValue;
		}
		if (EFeatureToggle.CPPCHECK_PREMIUM_LICENSED.isEnabled() &&
				Files.isExecutable(Path.of(CPPCHECK_PREMIUM_DOCKER_DEFAULT_LOCATION))) {
			return CPPCHECK_PREMIUM_DOCKER_DEFAULT_LOCATION;
		}
		return CPPCHECK_EXECUTABLE_DEFAULT_NAME;
	}

	/**
	 * Per-run settings passed from prepareAndRunCppcheck into each job. jobId appears only in
	 * debug logs, and guidelineRulesPerCheckId supplies the rule texts used during conversion.
	 */
	private record CppcheckRunParameters(String jobId, TokenElementInfo element, String mainFile,
										 boolean isConfigCheck, Set<String> enabledCheckIds,
										 boolean isCppcheckPremium, boolean isDryRun,
										 ListMap<String, RulesetInfo> guidelineRulesPerCheckId) {
	}
}
