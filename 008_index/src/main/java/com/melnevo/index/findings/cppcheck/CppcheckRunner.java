package com.melnevo.index.findings.cppcheck;

import com.melnevo.core.concurrency.WrappedExecutorServiceProducer;
import com.melnevo.core.license.LicenseManager;
import com.melnevo.index.configuration.TargetTriple;
import com.melnevo.index.configuration.tools.CppcheckConfigurationBase;
import com.melnevo.index.configuration.tools.CppcheckOpenSourceConfiguration;
import com.melnevo.index.configuration.tools.CppcheckPremiumConfiguration;
import com.melnevo.index.findings.ClangTidyAndCppcheckRunnerBase;
import com.melnevo.index.findings.CppFileUtils;
import com.melnevo.index.findings.CppIncludeHandler;
import com.melnevo.index.findings.CppIncludeHandler.IncludeFile;
import com.melnevo.index.findings.CppIntegratedToolUtils;
import com.melnevo.index.findings.CppTranslationUnitInputs;
import com.melnevo.index.findings.IntegratedToolUtils;
import com.melnevo.index.findings.clangtidy.ProcessWrapper;
import com.melnevo.index.findings.clangtidy.ShallowCodeFileRepresentation;
import com.melnevo.index.resource.element_details.CodeScopeDetail;
import com.melnevo.index.resource.element_details.TargetTripleElementDetail;
import com.melnevo.index.resource.preprocessor.InitialDefinesBuilder;

import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.core.registry.GuidelineMapping;
import eu.galriro.check.framework.core.ruleset.RulesetInfo;
import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.preprocessor.c.MacroDefinition;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.system.SystemProperties;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Runs cppcheck for the given set of C/C++ files and produces a list of {@link IndexFinding}.
 */
public class CppcheckRunner extends ClangTidyAndCppcheckRunnerBase {

	/** VM property name for a custom cppcheck executable. */
	public static final String CPPCHECK_EXE_VM_PROPERTY_NAME = "com.melnevo.cppcheck-exe";

	/**
	 * VM property name for a custom cppcheck-premium license file.
	 * If not specified, this defaults to a license file that has to be generated from
	 * your Melnevo license. cppcheck-premium checks will be skipped if no such file can be created for your license.
	 */
	public static final String CPPCHECK_LICENSE_FILE_PATH_VM_PROPERTY_NAME = "com.melnevo.cppcheck-license-path";

	/**
	 * Java system property that defines the maximum number of parallel cppcheck processes to use.
	 */
	private static final String CPPCHECK_MAX_PARALLEL_PROCESSES_VM_OPTION = "com.melnevo.cppcheck.max-num-parallel-processes";

	/** The default number of threads to use for executing cppcheck processes in parallel. */
	private static final String CPPCHECK_MAX_PARALLEL_PROCESSES_DEFAULT = "5";

	/** Java system property that gives timeout for cppcheck analysis jobs in minutes. */
	private static final String CPPCHECK_PROCESS_TIMEOUT_VM_OPTION = "com.melnevo.cppcheck.process_timeout_minutes";

	private static final String TARGET_FLAG_PREFIX = "--target=";

	/** The default timeout for cppcheck in minutes. */
	private static final String CPPCHECK_PROCESS_TIMEOUT_DEFAULT = "7";

	/** Represents an arbitrary result item that cppcheck can report. */
	private record CppcheckResultItem(CppcheckCodeLocation mainLocation, String message, String checkId,
									  String severity, String verbose,
									  List<Pair<CppcheckCodeLocation, String>> secondaryLocations) {
	}

	/** Represents a file location in a cppcheck result item. */
	/* package */ record CppcheckCodeLocation(String fullFilePath, int lineNumber, int column) {
		@Override
		public String toString() {
			return fullFilePath + ":" + lineNumber + ":" + column;
		}
	}

	/** The thread pool used to parallelize cppcheck jobs. */
	private static final ExecutorService CPPCHECK_JOB_EXECUTOR = WrappedExecutorServiceProducer.newPrioritizingFixedThreadPool(
			/* @formatter:off */
			Integer.parseInt(System.getProperty(CPPCHECK_MAX_PARALLEL_PROCESSES_VM_OPTION, CPPCHECK_MAX_PARALLEL_PROCESSES_DEFAULT))
			/* @formatter:on */
	);

	/** Name of the cppcheck executable. */
	public static final String CPPCHECK_EXECUTABLE_DEFAULT_NAME = "cppcheck";

	/** Expected location of cppcheck-premium executable. */
	public static final String CPPCHECK_PREMIUM_DOCKER_DEFAULT_LOCATION = "/opt/cppcheck-premium/cppcheck";

	/** File name of the compilation database created in each cppcheck working directory. */
	private static final String COMPILE_COMMANDS_FILE_NAME = "compile_commands.json";

	/**
	 * The name of the suppress file in the cppcheck configuration that enables/disables individual checks
	 */
	private static final String CPPCHECK_SUPPRESS_CHECK_FILE = "suppress.txt";

	/**
	 * Location of the file that contains the commands used to run cppcheck. For debugging purposes only.
	 */
	public static final String COMMAND_TXT_FILE_NAME = "CppcheckCommand.txt";

	/**
	 * The check categories that are enabled in cppcheck.
	 */
	private static final String CPPCHECK_COMMAND_ENABLE_ARGUMENTS =
			/* @formatter:off */
			"warning,style,performance,portability,information,missingInclude"
			/* @formatter:on */;


	/** Cppcheck checks that are run in a separate cppcheck job with {@code --check-config}. */
	private static final Set<String> CONFIG_CHECKS = Set.of("missingInclude", "missingIncludeSystem",
			"premium-missingInclude", "premium-missingIncludeSystem");

	/**
	 * These missingInclude & missingIncludeSystem results (from open source & premium) might produce an additional warning that those header files are not needed for proper analysis, which we want to ignore.
	 */
	private static final Set<String> CHECKS_WITH_UNECESSARY_WARNING = Set.of("missingIncludeSystem",
			"premium-missingIncludeSystem");

	/**
	 * Note contained in some missingIncludeSystem messages, which is removed from the finding message.
	 */
	private static final String STANDARD_LIBRARY_HEADER_NOTE = " Please note: Cppcheck does not need standard library headers to get proper results.";

	public static final String CPPCHECK_PREMIUM_CHECKID_PREFIX = "premium-";

	/**
	 * VM property for specifying the path of a directory where cppcheck setups where cppcheck timed out should be
	 * backed up if present.
	 */
	private static final String BACKUP_TIMEOUT_SETUPS_JVM_PROPERTY_NAME = "com.melnevo.debug.cppcheck.timeout" +
			".setup_backup_dir";

	/**
	 * File of the directory to which all the cppcheck setup folders should be copied in case of time out, for later
	 * debugging.
	 */
	private static final File SETUP_BACKUP_DIRECTORY = Optional.ofNullable(
					System.getProperty(BACKUP_TIMEOUT_SETUPS_JVM_PROPERTY_NAME)).map(File::new)
			.orElse(null);

	private static final Charset CHARSET = FileSystemUtils.SYSTEM_CHARSET;

	/** Prepares the folder {@code code} and executes cppcheck, returns the findings by uniform path. */
	public static ListMap<String, IndexFinding> prepareAndRunCppcheck(CppcheckAnalysisInput input,
																	  boolean dryRun, CppIncludeHandler includeHandler,
																	  boolean isPrecommitAnalysis)
			throws IOException, StorageException {

		ListMap<String, IndexFinding> findingsByAnalysisPath = new ListMap<>();

		final File codeDirectory = new File(input.tempDirectory(), "code");

		FileSystemUtils.ensureDirectoryExists(codeDirectory.toPath());

		Map<String, List<String>> resolvedIncludeSearchPaths =
				CppTranslationUnitInputs.resolveIncludeSearchPathsByUniformPath(input.cppInputsByUniformPath());

		Map<String, Set<IncludeFile>> relevantIncludeFilesMap =
				computeRelevantIncludeFilesMap(input.filesToAnalyze(), includeHandler, resolvedIncludeSearchPaths);

		Map<String, ShallowCodeFileRepresentation> fileContents =
				loadFileContents(input.filesToAnalyze(), relevantIncludeFilesMap, includeHandler);
		writeFiles(fileContents.values(), codeDirectory);

		LineOffsetConverterCache lineOffsetConverterCache = new LineOffsetConverterCache(fileContents);

		// In dry-run mode, the setup for each file is written sequentially, but cppcheck is not executed. In normal
		// mode, one cppcheck job per file is executed in parallel.
		if (dryRun) {
			// In dry-run mode every element uses the un-filtered check selection for its scope,
			// ignores the C regex filter, and never gets a separate config-check job; the job id
			// passed here is "check_" plus the index while the directory is "check" plus the
			// index.
			for (int i = 0; i < input.filesToAnalyze().size(); i++) {
				BasicTokenElementInfo element = input.filesToAnalyze().get(i);
				CppTranslationUnitInputs inputs = input.cppInputsByUniformPath().get(element.getUniformPath());
				if (inputs == null) {
					continue;
				}
				CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(element);
				Set<IncludeFile> relevantIncludeFiles = relevantIncludeFilesMap.getOrDefault(element.getUniformPath(),
						Collections.emptySet());
				String mainFile = CppFileUtils.determineTargetFilePath(element.getUniformPath(), codeDirectory);

				// The flag for config checks is always false here, and isDryRun is true, so
				// runCppcheckOnElement writes the setup and command file and returns before
				// starting cppcheck.
				var cppcheckRunParameters = new CppcheckRunParameters("check_" + i, element, mainFile, false,
						input.selectedCheckMappings().getValue(codeScopeName), input.cppCheckPremiumEnabled(), true,
						GuidelineMapping.getInstance().getRulesByCheckId(Set.of(element.getLanguage())), codeDirectory,
						input.additionalArgsParameter().getValueWithDefault(codeScopeName)
				);
				setupConfigAndRunForElement(input.globalCompilerArgumentsPerCodeScope().getValue(codeScopeName),
						findingsByAnalysisPath, relevantIncludeFiles, new File(input.tempDirectory(), "check" + i),
						includeHandler, cppcheckRunParameters, lineOffsetConverterCache, inputs);
			}
			return findingsByAnalysisPath;
		}

		// Create a map to map a language to its guideline mapping ruleset
		Map<ELanguage, ListMap<String, RulesetInfo>> guidelineRulesByLanguage =
				loadGuidelineMappingRulesByLanguageMap();

		// Create one cppcheck job for each input file
		List<Runnable> cppcheckJobs = new ArrayList<>();

		for (int i = 0; i < input.filesToAnalyze().size(); i++) {
			final int finalI = i;

			BasicTokenElementInfo element = input.filesToAnalyze().get(i);

			CppTranslationUnitInputs inputs = input.cppInputsByUniformPath().get(element.getUniformPath());
			if (inputs == null) {
				continue;
			}

			CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(element);

			// For C elements only checks whose id matches the regex are kept; other languages use
			// the full selection, as decided in getSelectedChecksForElement.
			Map<String, CheckMapping> enabledChecksForC =
					filterChecksByRegex(input.selectedCheckMappings().getValue(codeScopeName),
							input.enabledChecksForCRegex().getValueWithDefault(codeScopeName));
			String additionalArgs = input.additionalArgsParameter().getValueWithDefault(codeScopeName);

			Set<IncludeFile> relevantIncludeFiles = relevantIncludeFilesMap.getOrDefault(element.getUniformPath(),
					Collections.emptySet());
			String mainFile = CppFileUtils.determineTargetFilePath(element.getUniformPath(), codeDirectory);

			Map<String, CheckMapping> selectedChecksForElement =
					getSelectedChecksForElement(input.selectedCheckMappings().getValue(codeScopeName),
							element, enabledChecksForC);

			Map<String, CheckMapping> enabledConfigChecks =
					filterMatchingEntries(selectedChecksForElement, CONFIG_CHECKS::contains);
			Map<String, CheckMapping> enabledNonConfigChecks =
					filterMatchingEntries(selectedChecksForElement, checkId -> !CONFIG_CHECKS.contains(checkId));

			List<String> globalCompilerArguments =
					input.globalCompilerArgumentsPerCodeScope().getValue(codeScopeName);

			// May be null for a language outside the supported set, which
			// convertCppcheckResultsToFindings would then dereference.
			ListMap<String, RulesetInfo> guidelineMappingRules =
					guidelineRulesByLanguage.get(element.getLanguage());

			// Elements with no selected checks get no job at all, so they produce no findings and
			// no working directory.
			if (!enabledConfigChecks.isEmpty() || !enabledNonConfigChecks.isEmpty()) {
				boolean runConfigChecks = !enabledConfigChecks.isEmpty();
				// When both config and non-config checks are selected, only the config-check job
				// is created and the non-config checks are not run for this element; the job id
				// prefix keeps the two kinds of working directory apart.
				String jobId = runConfigChecks ? "check_config" + finalI : "check_" + finalI;
				Map<String, CheckMapping> checksToRun = runConfigChecks ? enabledConfigChecks :
						enabledNonConfigChecks;

				var cppcheckRunParameters = new CppcheckRunParameters(jobId, element, mainFile, runConfigChecks,
						checksToRun, input.cppCheckPremiumEnabled(), false, guidelineMappingRules, codeDirectory,
						additionalArgs);
				// Create a cppcheck job
				Runnable cppCheckJob =
						() -> setupConfigAndRunForElement(globalCompilerArguments, findingsByAnalysisPath,
								relevantIncludeFiles, new File(input.tempDirectory(), jobId), includeHandler,
								cppcheckRunParameters, lineOffsetConverterCache, inputs);
				Runnable wrappedJob = priorityRunnable(cppCheckJob, isPrecommitAnalysis);
				cppcheckJobs.add(wrappedJob);
			}
		}

		// Blocks until all jobs are submitted and run, so the returned map is complete when this
		// method returns.
		executeJobsInParallel(cppcheckJobs, CPPCHECK_JOB_EXECUTOR, "cppcheck");

		return findingsByAnalysisPath;
	}

	/** Returns a map containing only key value pairs where the key matches the specified condition */
	private static Map<String, CheckMapping> filterMatchingEntries(Map<String, CheckMapping> inputMap,
																   Predicate<String> matchingCondition) {
		Map<String, CheckMapping> result = new HashMap<>();
		for (Map.Entry<String, CheckMapping> entry : inputMap.entrySet()) {
			if (matchingCondition.test(entry.getKey())) {
				result.put(entry.getKey(), entry.getValue());
			}
		}
		return result;
	}

	/** Creates a map to map a language to its matching guideline mapping ruleset */
	private static Map<ELanguage, ListMap<String, RulesetInfo>> loadGuidelineMappingRulesByLanguageMap() {
		Map<ELanguage, ListMap<String, RulesetInfo>> result = new HashMap<>();
		for (ELanguage language : CppcheckSynchronizer.SUPPORTED_LANGUAGES) {
			result.put(language, GuidelineMapping.getInstance().getRulesByCheckId(Set.of(language)));
		}
		return result;
	}

	/**
	 * Returns the set of checks that matching the given regex expression, or the input set if no regex
	 * is given.
	 */
	private static Map<String, CheckMapping> filterChecksByRegex(Map<String, CheckMapping> selectedChecks,
																 String regex) {
		// A missing selection yields an empty map, which leads to no job for C elements.
		if (selectedChecks == null) {
			return new LinkedHashMap<>();
		}
		// Without a regex the same map instance is returned, not a copy.
		if (regex == null) {
			return selectedChecks;
		}

		HashMap<String, CheckMapping> result = new HashMap<>();
		for (Map.Entry<String, CheckMapping> entry : selectedChecks.entrySet()) {
			// String.matches requires the whole check id to match, not just a substring; for
			// example the regex "misra.*" keeps "misra-c2012-1.1" but "c2012" alone keeps nothing.
			if (entry.getKey().matches(regex)) {
				result.put(entry.getKey(), entry.getValue());
			}
		}
		return result;
	}
/**
 * Collects the checks that are enabled for the element
 */
	private static Map<String, CheckMapping> getSelectedChecksForElement(Map<String, CheckMapping> selectedChecks,
																		 BasicTokenElementInfo element,
																		 Map<String, CheckMapping> enabledChecksForC) {
		ELanguage language = element.getLanguage();
		if (language == ELanguage.C) {
			return enabledChecksForC;
		}
		return selectedChecks;
	}

	/**
	 * Sets up the config and instantly runs cppcheck on the given input
	 */
	private static Void setupConfigAndRunForElement(List<String> globalCompilerArguments,
													ListMap<String, IndexFinding> findingsByAnalysisPath,
													Set<IncludeFile> relevantIncludeFiles,
													File checkDirectory,
													CppIncludeHandler includeHandler, CppcheckRunParameters jobParameters,
													LineOffsetConverterCache lineOffsetConverterCache,
													CppTranslationUnitInputs inputs) {
		LOGGER.debug("starting cppcheck job " + jobParameters.jobId);

		try {
			FileSystemUtils.ensureDirectoryExists(checkDirectory.toPath());

			var compilerCommandAndArguments =
					buildCompilerCommandsAndArguments(jobParameters.basicElement, globalCompilerArguments,
							relevantIncludeFiles, includeHandler, inputs);

			writeCppcheckRunConfigFiles(jobParameters.enabledCheckMappings.keySet(), compilerCommandAndArguments
					, checkDirectory, jobParameters.codeDirectory, jobParameters.mainFilePath,
					jobParameters.isCppcheckPremium);

			List<IndexFinding> findingsFromAnalysisOfElement =
					runCppcheckOnElement(checkDirectory, jobParameters.codeDirectory, jobParameters,
							lineOffsetConverterCache, inputs);
			// Jobs run in parallel on the shared pool and all write into the same ListMap, so the
			// append must hold its lock; removing the synchronization can lose or corrupt
			// findings.
			synchronized (findingsByAnalysisPath) {
				findingsByAnalysisPath.addAll(jobParameters.basicElement.getUniformPath(),
						findingsFromAnalysisOfElement);
			}
		} catch (StorageException | IOException e) {
			LOGGER.error("Exception while running cppcheck for uniform path {}",
					jobParameters.basicElement.getUniformPath(), e);
			LOGGER.debug("finishing cppcheck job " + jobParameters.jobId + " with error");
		}
		LOGGER.debug("finishing cppcheck job " + jobParameters.jobId);

		// Returns Void so the method can be used where a value-returning callable is expected; the
		// result is always null.
		return null;
	}

	@NonNull private static List<String> buildCompilerCommandsAndArguments(BasicTokenElementInfo element,
																		   List<String> globalCompilerArguments,
																		   Set<IncludeFile> relevantIncludeFiles,
																		   CppIncludeHandler includeHandler,
																		   CppTranslationUnitInputs inputs) throws StorageException {
		var compilerCommands =
				includeHandler.determineCompilerCommands(element, relevantIncludeFiles, inputs,
						collectCppcheckMacros(inputs));
		return concatenateCompilerArguments(compilerCommands, globalCompilerArguments);
	}

	/**
	 * Runs cppcheck for a single element and converts its results into findings.
	 */
	private static List<IndexFinding> runCppcheckOnElement(File checkDirectory,
														   File codeDirectory,
														   CppcheckRunParameters jobParameters,
														   LineOffsetConverterCache lineOffsetConverterCache,
														   CppTranslationUnitInputs inputs) throws IOException {

		ProcessWrapper process =
				createProcessWrapper(codeDirectory, checkDirectory, jobParameters.isConfigCheck,
						jobParameters.basicElement,
						jobParameters.isCppcheckPremium, jobParameters.additionalArgs, inputs);
		writeCommandFile(List.of(process), checkDirectory);

		// In dry run mode only the setup and the command file are written, cppcheck is not executed
		if (jobParameters.isDryRun) {
			return Collections.emptyList();
		}

		List<CppcheckResultItem> resultItems = runCppcheck(process, jobParameters.mainFilePath, checkDirectory,
				codeDirectory);
		List<IndexFinding> findings =
				convertCppcheckResultsToFindings(codeDirectory, jobParameters.basicElement, resultItems,
						jobParameters.isCppcheckPremium, jobParameters.enabledCheckMappings,
						jobParameters.guidelineRulesPerCheckId, lineOffsetConverterCache);
		return findings;
	}

	private static void writeCppcheckRunConfigFiles(Set<String> checkSelector,
													List<String> compilerCommandAndArguments,
													File checkDirectory,
													File codeDirectory,
													String mainFile, boolean isPremium) throws IOException {
		writeCppcheckConfig(checkDirectory, checkSelector, isPremium);

		File compilationCommand = new File(checkDirectory, COMPILE_COMMANDS_FILE_NAME);
		CppIncludeHandler.writeCompilationDb(codeDirectory, compilationCommand, compilerCommandAndArguments,
				mainFile, CHARSET);
	}

	/**
	 * Runs a {@link ProcessWrapper} to start cppcheck. Returns the parsed results, if cppcheck was able to run
	 * successfully or an empty list, if timeout happened.
	 */
	private static List<CppcheckResultItem> runCppcheck(ProcessWrapper process, String mainFile, File checkDirectory,
														File codeDirectory) {
		// Output lines must still be consumed so the process does not block on a full pipe, even
		// though they are ignored.
		process.setOutputConsumer(t -> {
			// we don't need the console output, because the XML results are read from the error stream
		});
		StringBuilder errorStreamOutput = new StringBuilder();
		// With --output-format=xml, cppcheck writes its XML report to the error stream, so every
		// stderr line is collected and parsed afterwards.
		process.setErrorConsumer(line -> errorStreamOutput.append(line).append('\n'));

		int timeoutMinutes = determineCppcheckProcessTimeoutMinutes();
		int returnCode;
		try {
			// On timeout the partial stderr and both working directories are passed on for
			// reporting, optionally backed up to SETUP_BACKUP_DIRECTORY, and no findings are
			// produced for this element.
			returnCode = process.runWithTimeoutException(timeoutMinutes);
		} catch (TimeoutException e) {
			IntegratedToolUtils.reportTimeout(e.getMessage(), errorStreamOutput.toString(), mainFile,
					List.of(checkDirectory, codeDirectory), "cppcheck",
					SETUP_BACKUP_DIRECTORY);

			return Collections.emptyList();
		}
		// A non-zero exit code only logs a warning; the XML is still parsed, so partial results
		// are kept.
		if (returnCode != 0) {
			LOGGER.warn("Errors when running cppcheck on file " + "{}", mainFile);
		}

		return parseResultItemsFromXML(errorStreamOutput.toString(), mainFile);
	}

	/** Parses the cppcheck results in XML format and returns the parsed results. */
	private static List<CppcheckResultItem> parseResultItemsFromXML(String errorStreamOutput,
																	String mainFile) {
		List<CppcheckResultItem> result = new ArrayList<>();
		try {
			Document document = XMLUtils.parse(new InputSource(new StringReader(errorStreamOutput)));

			Element errorsNode = XMLUtils.getNamedChild(document.getDocumentElement(), "errors");
			// Output without an errors element means no results, not a failure.
			if (errorsNode == null) {
				return List.of();
			}

			List<Element> errorsNodeChildren = XMLUtils.getNamedChildren(errorsNode, "error");

			for (Element errorNode : errorsNodeChildren) {
				Optional<CppcheckResultItem> cppcheckResultItem = parseResultItemFromCppcheckErrorNode(errorNode);
				if (cppcheckResultItem.isPresent()) {
					result.add(cppcheckResultItem.get());
				}
			}
		} catch (SAXException | IOException e) {
			LOGGER.error(
					"Error while parsing cppcheck result for file {}. Ignoring results for this file.",
					mainFile, e);
		}

		return result;
	}

	/**
	 * Parses error item from valid cppcheck result and unhandled exceptions. Returns Optional::empty for result parse
	 * errors.
	 */
	private static Optional<CppcheckResultItem> parseResultItemFromCppcheckErrorNode(Element errorNode) {
		NamedNodeMap errorNodeAttributes = errorNode.getAttributes();
		// Items lacking an id or msg are skipped; severity and verbose are read later without such
		// a check.
		if (!containsAllItems(errorNodeAttributes, "id", "msg")) {
			LOGGER.error(
					"Can't parse a cppcheck result item. Continuing with next item. Content: " +
							errorNode.toString());
			return Optional.empty();
		}

		List<Element> locations = XMLUtils.getNamedChildren(errorNode, "location");
		CppcheckCodeLocation mainLocation = null;
		List<Pair<CppcheckCodeLocation, String>> secondaryLocations = new ArrayList<>();
		for (Node locationNode : locations) {
			NamedNodeMap locationNodeAttributes = locationNode.getAttributes();
			// One malformed location discards the whole item, not just that location.
			if (!containsAllItems(locationNodeAttributes, "file", "line", "column")) {
				LOGGER.error(
						"Can't parse a cppcheck result item. Continuing with next item. Content: " +
								errorNode.toString());
				return Optional.empty();
			}
			String filePath = locationNodeAttributes.getNamedItem("file").getNodeValue();
			String line = locationNodeAttributes.getNamedItem("line").getNodeValue();
			String column = locationNodeAttributes.getNamedItem("column").getNodeValue();

			// Locations whose line or column is not an integer are skipped silently, so the first
			// numeric location becomes the main one.
			if (!StringUtils.isInteger(line) || !StringUtils.isInteger(column)) {
				continue;
			}
			CppcheckCodeLocation location =
					new CppcheckCodeLocation(filePath, Integer.parseInt(line), Integer.parseInt(column));

			Node infoMessage = locationNodeAttributes.getNamedItem("info");

			// The first usable location is the main location; later ones are kept as secondary
			// only when they carry an info attribute, otherwise they are dropped.
			if (mainLocation == null) {
				mainLocation = location;
			} else if (infoMessage != null) {
				secondaryLocations.add(new Pair<>(location, infoMessage.getTextContent()));
			}
		}
		String ruleId = errorNodeAttributes.getNamedItem("id").getNodeValue();
		String message = errorNodeAttributes.getNamedItem("msg").getNodeValue();
		String severity = errorNodeAttributes.getNamedItem("severity").getNodeValue();
		String verbose = errorNodeAttributes.getNamedItem("verbose").getNodeValue();
		// mainLocation stays null when the error node has no usable location; such items are later
		// skipped when creating findings.
		return Optional.of(new CppcheckResultItem(mainLocation, message, ruleId, severity, verbose, secondaryLocations));
	}

	/** Returns true if the given set of attributes contains all of items in the list. */
	private static boolean containsAllItems(NamedNodeMap locationNodeAttributes, String... attributeNames) {
		for (String attributeName : attributeNames) {
			if (locationNodeAttributes.getNamedItem(attributeName) == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns cppcheck's process timeout in minutes
	 */
	private static int determineCppcheckProcessTimeoutMinutes() {
		String optionValue = System.getProperty(CPPCHECK_PROCESS_TIMEOUT_VM_OPTION, CPPCHECK_PROCESS_TIMEOUT_DEFAULT);
		try {
			// The timeout is read on every run, so a changed system property applies to later jobs
			// without a restart.
			return Integer.parseInt(optionValue);
		} catch (NumberFormatException e) {
			// Rethrown with the property name and value so a misconfigured option is easy to
			// identify; negative or zero values are not rejected here.
			throw new NumberFormatException(
					"Could not parse the value of the VM option " + CPPCHECK_PROCESS_TIMEOUT_VM_OPTION +
							" as an integer. " + "This must be a timeout (positive integer) in minutes. " +
							"The value is `" + optionValue + "`.");
		}
	}

	/**
	 * Creates a {@link ProcessWrapper} to run cppcheck.
	 */
	private static ProcessWrapper createProcessWrapper(File codeDirectory, File checkDir,
													   boolean isConfigCheckRun, BasicTokenElementInfo element,
													   boolean isPremium, String additionalArgs,
													   CppTranslationUnitInputs inputs) throws IOException {
		String cppcheckExe = loadConfiguredCppcheckExe();

		ProcessWrapper process = new ProcessWrapper(cppcheckExe);
		process.setWorkingDirectory(codeDirectory);
		process.addArgument("--enable=" + CPPCHECK_COMMAND_ENABLE_ARGUMENTS);

		if (isPremium) {
			// A license file path given by VM property takes precedence
			String propertyValue = SystemProperties.get(CPPCHECK_LICENSE_FILE_PATH_VM_PROPERTY_NAME);
			if (propertyValue != null) {
				process.addArgument("--premium-license-file=" + propertyValue);
			} else {
				// Create a cppcheck premium license file if it doesn't exist already
				File licenseFile = LicenseManager.getInstance().getOrCreateLicenseFile();
				if (licenseFile == null) {
					// Throwing here makes setupConfigAndRunForElement log an error and skip this
					// element instead of running premium without a license.
					throw new IOException("Cannot run Cppcheck Premium without a Melnevo license.");
				}
				process.addArgument("--premium-license-file=" + licenseFile.getAbsolutePath());
			}
			// Objective-C is grouped with C for the premium rule sets; every other language gets
			// the C++ sets.
			if (element.getLanguage() == ELanguage.C || element.getLanguage() == ELanguage.OBJECTIVE_C) {
				process.addArgument("--premium=misra-c-2023");
				process.addArgument("--premium=cert-c-2016");
			} else {
				process.addArgument("--premium=misra-cpp-2023");
				process.addArgument("--premium=cert-cpp-2016");
				process.addArgument("--premium=autosar");
			}
		} else {
			// Enable the MISRA addon of the open source version
			process.addArgument("--addon=misra");
		}
		process.addArgument("--output-format=xml");
		// Both files are referenced by absolute path because the process runs with the code
		// directory, not the check directory, as working directory.
		process.addArgument("--suppressions-list=" + checkDir.getAbsolutePath() + "/" + CPPCHECK_SUPPRESS_CHECK_FILE);
		process.addArgument("--project=" + new File(checkDir, COMPILE_COMMANDS_FILE_NAME).getAbsolutePath());

		if (isConfigCheckRun) {
			process.addArgument("--check-config");
		}

		if (element.getLanguage() == ELanguage.C) {
			process.addArgument("--language=c");
		} else if (element.getLanguage() == ELanguage.CPP || element.getLanguage() == ELanguage.CPP_MS_CLI) {
			process.addArgument("--language=c++");
		}

		TargetTripleElementDetail targetTripleElementDetail = inputs.targetTripleDetail();
		if (targetTripleElementDetail != null) {
			String targetTriple = targetTripleElementDetail.getTargetTriple();
			Optional<String> cppcheckPlatform = getCppcheckPlatform(targetTriple);
			cppcheckPlatform.ifPresent(s -> process.addArgument("--platform=" + s));
		}

		if (!StringUtils.isEmpty(additionalArgs)) {
			// The additional arguments are passed as a single argument, so several flags in one
			// string are not split into separate arguments.
			process.addArgument(additionalArgs);
		}

		return process;
	}

	@VisibleForTesting
		/* package */ static Optional<String> getCppcheckPlatform(String targetTripleArg) {
		// Anything other than a "--target=" form yields no platform, which leaves cppcheck on its
		// default platform.
		if (!targetTripleArg.startsWith(TARGET_FLAG_PREFIX)) {
			// Treat toolchain name as unspecified to fall back to Cppcheck defaults
			return Optional.empty();
		}
		String tripleString = targetTripleArg.substring(TARGET_FLAG_PREFIX.length());

		Optional<TargetTriple> parsedTriple = TargetTriple.fromString(tripleString);
		if (parsedTriple.isEmpty()) {
			return Optional.empty();
		}

		TargetTriple.Architecture architecture = parsedTriple.get().getArchitecture();
		TargetTriple.OperatingSystem os = parsedTriple.get().getOs();

		// Very coarse matching, we don't care about differentiating variants of architectures, since we just want to
		// map the major types
		if (os == TargetTriple.OperatingSystem.WIN32) {
			// Windows platform
			if (architecture == TargetTriple.Architecture.X86_64) {
				return Optional.of("win64");
			} else if (architecture == TargetTriple.Architecture.X86) {
				return Optional.of("win32W");
			}
		}
		if (TargetTriple.isUnixLikeOS(os)) {
			// Unix platform
			if (architecture == TargetTriple.Architecture.X86_64 ||
					architecture == TargetTriple.Architecture.AARCH64 ||
					architecture == TargetTriple.Architecture.PPC64 ||
					architecture == TargetTriple.Architecture.RISCV64 ||
					architecture == TargetTriple.Architecture.MIPS64 ||
					architecture == TargetTriple.Architecture.SPARCV9) {
				return Optional.of("unix64");
			} else if (architecture == TargetTriple.Architecture.X86 ||
					architecture == TargetTriple.Architecture.ARM ||
					architecture == TargetTriple.Architecture.PPC ||
					architecture == TargetTriple.Architecture.RISCV32 ||
					architecture == TargetTriple.Architecture.SPARC) {
				return Optional.of("unix32");
			}
		}
		// AVR and MIPS are mapped regardless of operating system, so for example a bare-metal AVR
		// triple still gives avr8.
		if (architecture == TargetTriple.Architecture.AVR) {
			return Optional.of("avr8");
		}
		if (architecture == TargetTriple.Architecture.MIPS || architecture == TargetTriple.Architecture.MIPSEL) {
			return Optional.of("mips32");
		}

		// Fallback to native / unspecified behavior
		return Optional.empty();
	}

	private static void writeCommandFile(List<ProcessWrapper> processes, File checkDir) throws IOException {
		/* @formatter:off */
		FileSystemUtils.writeFileUTF8(new File(checkDir, COMMAND_TXT_FILE_NAME).toPath(),
				"This is the command we use to run cppcheck (using this folder as working directory):\n" +
				processes.stream().map(ProcessWrapper::getCommand).collect(Collectors.joining("\n\n")));
		/* @formatter:on */
	}

	/** Writes the config for cppcheck. */
	private static void writeCppcheckConfig(File checkDirectory, Set<String> enabledChecks,
											boolean isPremium) throws IOException {
		CppcheckConfigurationBase configurationBase;
		if (isPremium) {
			configurationBase = new CppcheckPremiumConfiguration();
		} else {
			configurationBase = new CppcheckOpenSourceConfiguration();
		}
		List<String> availableCheckIds = configurationBase.loadAvailableCheckIds();

		File configFile = new File(checkDirectory, CPPCHECK_SUPPRESS_CHECK_FILE);

		StringBuilder suppressBuilder = new StringBuilder();

		// Suppress all available cppcheck checks except the checks specified via the check mappings
		for (String availableCheckId : availableCheckIds) {
			if (!enabledChecks.contains(availableCheckId)) {
				suppressBuilder.append(availableCheckId).append(StringUtils.LINE_SEPARATOR);
			}
		}

		// Suppress reports about unused suppressions
		suppressBuilder.append("unmatchedSuppression").append(StringUtils.LINE_SEPARATOR);

		FileSystemUtils.writeFile(configFile.toPath(), suppressBuilder.toString(), CHARSET);

	}

	/** Converts the cppcheck results into a list of {@link IndexFinding}. */
	private static List<IndexFinding> convertCppcheckResultsToFindings(File codeDir, BasicTokenElementInfo element,
																	   List<CppcheckResultItem> resultItems,
																	   boolean isPremium,
																	   Map<String, CheckMapping> selectedChecks,
																	   ListMap<String, RulesetInfo> guidelineRulesPerCheckId,
																	   LineOffsetConverterCache lineOffsetConverterCache) {
		if (resultItems.isEmpty()) {
			return Collections.emptyList();
		}
		List<IndexFinding> findings = new ArrayList<>();

		String uniformPath = element.getUniformPath();
		for (CppcheckResultItem resultItem : resultItems) {

			// Error items such as internal errors, license problems and parse failures are logged
			// and never become findings.
			if (handlePotentialErrorLog(resultItem, uniformPath)) {
				continue;
			}

			Optional<IndexFinding> finding = tryGenerateFindingForCppCheckResultItem(element, isPremium,
					selectedChecks, guidelineRulesPerCheckId, resultItem, lineOffsetConverterCache, codeDir);
			if (finding.isPresent()) {
				findings.add(finding.get());
			}
		}
		return findings;
	}

	private static Optional<IndexFinding> tryGenerateFindingForCppCheckResultItem(BasicTokenElementInfo element,
																				  boolean isPremium,
																				  Map<String, CheckMapping> selectedChecks,
																				  ListMap<String, RulesetInfo> guidelineRulesPerCheckId,
																				  CppcheckResultItem resultItem,
																				  LineOffsetConverterCache lineOffsetConverterCache,
																				  File codeDir) {
		// Skip findings without location
		if (resultItem.mainLocation() == null) {
			return Optional.empty();
		}

		Optional<String> findingLocationPath = determineUniformPathFromCppcheckSourceFile(resultItem.mainLocation
				(), codeDir);

		if (findingLocationPath.isEmpty()) {
			return Optional.empty();
		}

		// Findings located in other files than the analyzed one are only kept if cross-file analysis is enabled and
		// reanalysis on header changes is not disabled
		boolean crossFileAnalysisEnabled = EFeatureToggle.ENABLE_CLANG_TIDY_CPPCHECK_CROSS_FILE_ANALYSIS.isEnabled();
		// Operator precedence makes this (reanalysis enabled and cross-file enabled) or (finding
		// is in the analyzed file); findings in other files are only kept when both settings allow
		// it.
		if (!CppIntegratedToolUtils.isReanalyzeOnHeaderChangeAnalysisDisabled() && crossFileAnalysisEnabled ||
				element.getUniformPath().equals(findingLocationPath.get())) {
			// Premium ids must be rewritten to Melnevo ids before lookup, otherwise no selected
			// mapping would match and the finding would be dropped.
			String checkId = tryBuildCheckIdFromCppcheckErrorId(isPremium, resultItem.checkId());
			CheckMapping checkMapping = selectedChecks.get(checkId);
			// Maybe this element was not selected => skip finding
			if (checkMapping == null) {
				return Optional.empty();
			}

			Optional<LineOffsetConverter> lineOffsetConverter =
					lineOffsetConverterCache.getLineOffsetConverter(findingLocationPath.get());

			// Findings in files that were not loaded into the cache are dropped because their line
			// offsets are unknown.
			if (lineOffsetConverter.isEmpty()) {
				return Optional.empty();
			}

			@Nullable List<RulesetInfo> guidelineRules = guidelineRulesPerCheckId.getCollection(checkId);

			IndexFinding finding =
					createFinding(findingLocationPath.get(), resultItem, checkMapping, guidelineRules,
							lineOffsetConverter.get());

			var codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(element);
			finding.setCodeScopeName(codeScopeName);
			return Optional.of(finding);
		}
		return Optional.empty();
	}

	private static IndexFinding createFinding(String findingLocationUniformPath, CppcheckResultItem resultItem,
											  CheckMapping checkMapping, @Nullable List<RulesetInfo> guidelineRules,
											  LineOffsetConverter lineOffsetConverter) {
		int line = resultItem.mainLocation().lineNumber();

		// The region spans the whole reported line, from the start of that line to one character
		// before the next; for a line starting at offset 40 and a next line at offset 65, the
		// region is 40 to 64.
		TextRegionLocation location = new TextRegionLocation(findingLocationUniformPath,
				lineOffsetConverter.getOffset(line), (lineOffsetConverter.getOffset(line + 1) - 1),
				line, line);
		String message = determineFindingMessage(resultItem, checkMapping);
		IndexFinding finding = new IndexFinding(checkMapping.checkId, "cppcheck", message, location);
		if (guidelineRules != null) {
			finding.setGuidelineMapping(mapRuleDescriptionsByGuidelineName(guidelineRules));
		}

		boolean hasCrossFileLocations =
				resultItem.secondaryLocations().stream()
						.anyMatch(item -> !resultItem.mainLocation().fullFilePath().equals(item.getFirst().fullFilePath()));
		if (hasCrossFileLocations) {
			// Statement paths are built with the main file's uniform path and line offsets, so findings with
			// secondary locations in other files only keep their main location.
			return finding;
		}

		List<StatementPathElement> statementPath =
				buildStatementPath(findingLocationUniformPath, resultItem.secondaryLocations(), lineOffsetConverter);
		if (!statementPath.isEmpty()) {
			finding.setStatementPath(statementPath);

			String cppcheckErrorInfo =
					statementPath.stream()
							.map(element -> "Line " + element.getLocation().getRawStartLine() + ": " + element.getDescription())
							.collect(Collectors.joining("\n"));
			finding.addProperties(Map.of("Cppcheck Error Info", cppcheckErrorInfo));
		}
		return finding;
	}

	private static List<StatementPathElement> buildStatementPath(String uniformPath,
																 List<Pair<CppcheckCodeLocation,
																		 String>> secondaryLocations,
																 LineOffsetConverter lineOffsetConverter) {
		List<StatementPathElement> statementPath = new ArrayList<>();
		for (Pair<CppcheckCodeLocation, String> secondaryLocationAndInfo : secondaryLocations) {
			int secondaryLine = secondaryLocationAndInfo.getFirst().lineNumber();
			var location =
					new TextRegionLocation(uniformPath, lineOffsetConverter.getOffset(secondaryLine),
							(lineOffsetConverter.getOffset(secondaryLine + 1) - 1), secondaryLine,
							secondaryLine);

			// Each element's only predecessor is the previous one, forming a linear chain; the
			// first has none.
			Set<Integer> predecessors = statementPath.isEmpty() ? Set.of() : Set.of(statementPath.size() - 1);
			statementPath.add(new StatementPathElement(predecessors, location,
					secondaryLocationAndInfo.getSecond()));
		}
		return statementPath;
	}

	private static String determineFindingMessage(CppcheckResultItem resultItem, CheckMapping checkMapping) {
		// Premium reports this placeholder instead of rule text, so the readable check name is
		// used instead.
		if (resultItem.message().contains("(use --rule-texts=< file> to get proper output)")) {
			return checkMapping.getReadableCheckName();
		}

		String message = resultItem.message();
		if (CHECKS_WITH_UNECESSARY_WARNING.contains(checkMapping.checkId)) {
			message = message.replace(STANDARD_LIBRARY_HEADER_NOTE, "");
		}
		message = MarkupUtils.escapeMarkdownRelevantSymbols(message);
		// Messages are capped at 1000 characters after escaping, so escapes count toward the
		// limit.
		message = StringUtils.truncateWithEllipsis(message, 1000);

		return message;
	}

	/**
	 * Converts the source file path that cppcheck returns into a Uniform Path
	 */
	@VisibleForTesting
	/* package */
	static Optional<String> determineUniformPathFromCppcheckSourceFile(CppcheckCodeLocation resultItemMainLocation,
																	   File codeDir) {
		String sourceFilePath = resultItemMainLocation.fullFilePath();

		final Path canonicalCodeDir;
		final Path canonicalSourceFile;
		try {
			// Both paths are canonicalized so symbolic links and ".." segments do not defeat the
			// prefix check or produce a wrong relative path.
			canonicalCodeDir = codeDir.getCanonicalFile().toPath();
			canonicalSourceFile = new File(sourceFilePath).getCanonicalFile().toPath();
		} catch (IOException e) {
			LOGGER.error("Dropping cppcheck finding: could not canonicalize its source file path '{}' or the analyzed" +
							" code directory '{}'.",
					sourceFilePath, codeDir, e);
			return Optional.empty();
		}
		// Path.startsWith compares whole path components, so a sibling directory such as "code2"
		// does not count as inside "code".
		if (!canonicalSourceFile.startsWith(canonicalCodeDir)) {
			// Findings outside the code directory (e.g. in system headers) cannot be mapped to a uniform path
			LOGGER.info(
					"Dropping cppcheck finding because its source file '{}' (resolved to '{}') is not located within" +
							" the analyzed code directory '{}' (resolved to '{}'). This is expected for " +
							"findings in system headers.",
					sourceFilePath, canonicalSourceFile, codeDir, canonicalCodeDir);
			return Optional.empty();
		}
		String relativeSourceFilePath = canonicalCodeDir.relativize(canonicalSourceFile).toString();
		// The relative path is turned into Unix form so it matches uniform paths on every
		// platform.
		return Optional.of(CppFileUtils.makeUnixPath(relativeSourceFilePath));
	}

	/**
	 * Logs result items that report cppcheck errors or diagnostics instead of findings and returns true for them.
	 */
	private static boolean handlePotentialErrorLog(CppcheckResultItem resultItem, String uniformPath) {
		if (resultItem.checkId().equals("internalError")) {
			LOGGER.error("Cppcheck failed with an internal error for file {}: {} ({})", uniformPath,
					resultItem.message(), resultItem.verbose());
			return true;
		}
		if (resultItem.checkId().equals("premium-invalidLicense")) {
			LOGGER.error(
					"Tried to use cppcheck-premium, but cppcheck does not accept the current Melnevo license for " +
							"the premium feature.");
			return true;
		}
		// Such items are expected from the suppress list written by writeCppcheckConfig.
		if (resultItem.checkId().equals("unmatchedSuppression")) {
			// We intentionally suppress all checks that aren't specified by these mappings using the CPPCHECK_SUPPRESS_CHECK_FILE
			// We will log this info as debug and not error, because it might spam the log.
			LOGGER.debug("Cppcheck unmatched suppression when running for file {}: {}", uniformPath,
					resultItem.message());
			return true;
		}
		if (isParsingIssue(resultItem)) {
			LOGGER.error("Cppcheck reported a parsing issue for file {} at {}: {} ({})", uniformPath,
					resultItem.mainLocation(), resultItem.message(), resultItem.verbose());

			return true;
		}
		if (isCheckersReportWithCriticalErrors(resultItem)) {
			LOGGER.error("Cppcheck checkers report contains critical errors for file {}: {}", uniformPath,
					resultItem.message());
			return true;
		}
		return false;
	}

	private static boolean isParsingIssue(CppcheckResultItem resultItem) {
		return resultItem.severity().equals("error") &&
				(resultItem.checkId().equals("preprocessorErrorDirective") ||
						resultItem.checkId().equals("syntaxError"));
	}

	private static boolean isCheckersReportWithCriticalErrors(CppcheckResultItem resultItem) {
		return resultItem.checkId().equals("checkersReport") &&
				resultItem.severity().equals("information") &&
				resultItem.message().toLowerCase().contains("critical errors");
	}

	/**
	 * Converts a list of Melnevo guideline mapping rules to standard guideline mappings (guideline id - > guideline rules) for a finding.
	 */
	private static @NonNull SetMap<String, String> mapRuleDescriptionsByGuidelineName(List<RulesetInfo> rules) {
		SetMap<String, String> rulesByGuidelineId = new SetMap<>();
		for (RulesetInfo rule : rules) {
			rulesByGuidelineId.add(rule.rulesetName, rule.getFullDescription());
		}
		return rulesByGuidelineId;
	}

	/**
	 * For cppcheck premium, maps the cppcheck error ID to the Melnevo check ID: misra-c2023 becomes
	 * premium-misra-c-2023 and the premium prefix is added if missing.
	 */
	private static String tryBuildCheckIdFromCppcheckErrorId(boolean isPremium, String checkId) {
		if (!isPremium) {
			return checkId;
		}
		// For example "misra-c2023-8.4" becomes "premium-misra-c-2023-8.4"; an id already starting
		// with "premium-" is left as is, while any other id gets the prefix.
		if (checkId.startsWith("misra-c2023")) {
			checkId = checkId.replace("misra-c2023", "premium-misra-c-2023");
		}
		if (!checkId.startsWith(CPPCHECK_PREMIUM_CHECKID_PREFIX)) {
			checkId = CPPCHECK_PREMIUM_CHECKID_PREFIX + checkId;
		}
		return checkId;
	}

	/**
	 * Checks whether cppcheck is available with a {@code cppcheck --version}
	 */
	public static boolean cppCheckIsAvailable() {
		String cppcheckExe = loadConfiguredCppcheckExe();
		ProcessWrapper process = new ProcessWrapper(cppcheckExe);
		process.addArgument("--version");
		process.setOutputConsumer(t -> {
		});
		process.setErrorConsumer(t -> {
		});
		// Any successful start within one minute counts as available; the exit code is not
		// checked.
		try {
			process.run(1);
			return true;
		} catch (IOException | TimeoutException e) {
			return false;
		}
	}

	/**
	 * Determines the version of cppcheck by running {@code cppcheck --version}.
	 *
	 * @return A pair with the return code of the cppcheck execution and its output (if available).
	 */
	public static Pair<Integer, String> determineCppcheckVersion() {
		String cppcheckExe = loadConfiguredCppcheckExe();
		ProcessWrapper process = new ProcessWrapper(cppcheckExe);
		process.addArgument("--version");
		// StringBuffer is used because the output and error consumers may append from different
		// threads.
		StringBuffer combinedOut = new StringBuffer();
		process.setOutputConsumer(line -> combinedOut.append(line).append("\n"));
		process.setErrorConsumer(line -> combinedOut.append(line).append("\n"));
		int returnCode = process.runWithTimeout(1);
		return new Pair<>(returnCode, combinedOut.toString());
	}

	/**
	 * Executes cppcheck --errorlist and parses the output into a map from IDs to descriptions.
	 */
	public static Map<String, String> getCheckDescriptions() {
		Map<String, String> descriptions = new HashMap<>();

		String cppcheckExe = loadConfiguredCppcheckExe();
		ProcessWrapper process = new ProcessWrapper(cppcheckExe);
		process.addArgument("--errorlist");

		StringBuilder stdOut = new StringBuilder();
		StringBuilder stdErr = new StringBuilder();

		process.setOutputConsumer(line -> stdOut.append(line).append("\n"));
		process.setErrorConsumer(line -> stdErr.append(line).append("\n"));

		// The exit code is ignored; failures surface only as an XML parse error below.
		process.runWithTimeout(1);
		try {

			Document parse = XMLUtils.parse(new InputSource(new StringReader(
					stripNonXmlPrefix(stdOut.toString()))));
			NodeList list = parse.getElementsByTagName("error");

			for (int temp = 0; temp < list.getLength(); temp++) {
				Node node = list.item(temp);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element element = (Element) node;
					String id = element.getAttribute("id");
					String description = element.getAttribute("verbose");
					description = fixMarkdownFormatting(description);
					descriptions.put(id, description);
				}
			}
		} catch (SAXException | IOException e) {
			String errorDetails = "Cannot parse output of 'cppcheck --errorlist': " + getOutputSnippet(stdOut.toString());
			if (!stdErr.isEmpty()) {
				errorDetails += "\nCppcheck stderr: " + getOutputSnippet(stdErr.toString());
			}
			LOGGER.error(errorDetails, e);
		}

		return descriptions;
	}

	private static String getOutputSnippet(String output) {
		return StringUtils.getFirstCharacters(output, 200);
	}

	@VisibleForTesting
		/* package */ static String stripNonXmlPrefix(String output) throws IOException {
		// Text before the XML declaration would make the parser fail, so it is cut off; output
		// without a declaration is reported as an IOException.
		int xmlTagIndex = output.indexOf("<?xml");
		if (xmlTagIndex == -1) {
			throw new IOException(
					"Expected XML tag in output of CppCheck but got: " + getOutputSnippet(output));
		}
		return output.substring(xmlTagIndex);
	}

	/**
	 * Removes all occurrences of "''", "\"\"" and "<>" from the input description {@link String} and replaces
	 * "\012" sequences with line breaks.
	 */
	private static String fixMarkdownFormatting(String description) {
		return StringUtils.removeAll(description, new String[]{"''", "\"\"", "<>"}).replace("\\012", "<br>");
	}

	public static String loadConfiguredCppcheckExe() {
		String propertyValue = SystemProperties.get(CPPCHECK_EXE_VM_PROPERTY_NAME);
		if (propertyValue != null) {
			return propertyValue;
		}

		// The premium binary is only picked when the feature toggle is on and the file is
		// executable; otherwise the plain name is resolved through the PATH.
		if (EFeatureToggle.CPPCHECK_PREMIUM_LICENSED.isEnabled() &&
				Files.isExecutable(Path.of(CPPCHECK_PREMIUM_DOCKER_DEFAULT_LOCATION))) {
			return CPPCHECK_PREMIUM_DOCKER_DEFAULT_LOCATION;
		}

		return CPPCHECK_EXECUTABLE_DEFAULT_NAME;
	}

	/**
	 * Collects all macros for Cppcheck from a single compilation command: the profile's target-triple and user
	 * defines plus the compile command's defines, with the compile command's undefines applied.
	 */
	public static List<MacroDefinition> collectCppcheckMacros(CppTranslationUnitInputs inputs) {
		var compileCommandMacros = InitialDefinesBuilder.buildCompileCommandMacros(inputs.language(),
				inputs.compilationCommand());

		List<MacroDefinition> base = new ArrayList<>();
		base.addAll(inputs.codeScopeInputs().effectiveProfileTargetTripleDefines(inputs.pathDependentProfileDefinesOverride()));
		base.addAll(inputs.codeScopeInputs().effectiveProfileUserDefines(inputs.pathDependentProfileDefinesOverride()));
		base.addAll(compileCommandMacros.defines());
		// Undefines from the compile command are applied after all defines are collected, so they
		// can remove profile defines as well.
		var withUndefines = CPreprocessingUtils.applyUndefines(base, compileCommandMacros.undefines());
		// Drop macros whose compiler parameter form contains a semicolon
		var macros = withUndefines.stream()
				.filter(macro -> !macro.formatAsDCompilerParameter().contains(";"))
				.toList();

		return macros;
	}

	/**
	 * Holds all relevant parameters to conduct a cppcheck execution.
	 *
	 * @param mainFilePath Path of the file in the code directory on which cppcheck will be conducted
	 * @param isConfigCheck Whether cppcheck is run with {@code --check-config} for the config checks. Such checks are only executed in a different cppcheck job.
	 */
	private record CppcheckRunParameters(String jobId, BasicTokenElementInfo basicElement, String mainFilePath,
										 boolean isConfigCheck,
										 Map<String, CheckMapping> enabledCheckMappings, boolean isCppcheckPremium,
										 boolean isDryRun,
										 ListMap<String, RulesetInfo> guidelineRulesPerCheckId
			, File codeDirectory, String additionalArgs) {
	}
}
