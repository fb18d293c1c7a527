package com.melnevo.index.findings.clangtidy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableMap;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.concurrency.WrappedExecutorServiceProducer;
import com.melnevo.core.log.parse.EParseLogOrigin;
import com.melnevo.index.findings.ClangTidyAndCppcheckRunnerBase;
import com.melnevo.index.findings.CppFileUtils;
import com.melnevo.index.findings.CppIncludeHandler;
import com.melnevo.index.findings.CppIncludeHandler.IncludeFile;
import com.melnevo.index.findings.CppIntegratedToolUtils;
import com.melnevo.index.findings.CppTranslationUnitInputs;
import com.melnevo.index.findings.IntegratedToolUtils;
import com.melnevo.index.findings.clangtidy.ClangTidyOutputParser.ClangTidyResultItem;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.ClangTidyResultsTransport.ClangTidyFindingTransport;
import com.melnevo.index.findings.cppcheck.LineOffsetConverterCache;
import com.melnevo.index.resource.element_details.CodeScopeDetail;
import com.melnevo.index.resource.preprocessor.InitialDefinesBuilder;
import com.melnevo.index.resource.preprocessor.InitialDefinesBuilder.CompileCommandMacros;

import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.preprocessor.c.MacroDefinition;
import eu.galriro.check.framework.shallowparser.util.ParseLogMessage;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.system.SystemProperties;

/**
 * Contains the actual core logic for running clang-tidy on C/C++ translation units.
 */
public class ClangTidyRunner extends ClangTidyAndCppcheckRunnerBase {

	/** The checker ID used to identify findings that are actually error messages. */
	private static final String CLANG_DIAGNOSTIC_ERROR = "clang-diagnostic-error";

	/** The checker ID-prefix for general clang-tidy errors. */
	private static final String CLANG_DIAGNOSTIC_PREFIX = "clang-diagnostic-";

	/** VM option for specifying a custom clang-tidy binary. */
	public static final String CLANG_TIDY_EXE_VM_PROPERTY_NAME = "com.melnevo.clang-tidy-exe";

	/** VM option to set the maximum number of parallel clang-tidy processes. */
	private static final String CLANG_TIDY_MAX_PARALLEL_PROCESSES_VM_OPTION = "com.melnevo.clang-tidy.max-num-parallel-processes";

	/** The default maximum number of parallel clang-tidy processes. */
	private static final int CLANG_TIDY_MAX_PARALLEL_PROCESSES_DEFAULT = 5;

	/** VM option to set the timeout for a single clang-tidy process in minutes. */
	private static final String CLANG_TIDY_PROCESS_TIMEOUT_VM_OPTION = "com.melnevo.clang-tidy.process_timeout_minutes";

	/** Default timeout for a single clang-tidy process in minutes. */
	private static final String CLANG_TIDY_PROCESS_TIMEOUT_DEFAULT = "7";

	/** VM option for specifying a directory where to back up the clang-tidy setups for which a timeout occurs. */
	private static final String BACKUP_TIMEOUT_SETUPS_JVM_PROPERTY_NAME = "com.melnevo.debug.clang-tidy.timeout.setup_backup_dir";

	/** Backup directory for the clang-tidy timeout reproduction packages, or {@code null} if not configured. */
	private static final File SETUP_BACKUP_DIRECTORY =
			Optional.ofNullable(System.getProperty(BACKUP_TIMEOUT_SETUPS_JVM_PROPERTY_NAME))
					.map(File::new)
					.orElse(null);

	/** The executor used to process clang-tidy jobs in parallel. */
	public static final ExecutorService CLANG_TIDY_JOB_EXECUTOR =
			WrappedExecutorServiceProducer.newPrioritizingFixedThreadPool(
					Integer.getInteger(CLANG_TIDY_MAX_PARALLEL_PROCESSES_VM_OPTION,
							CLANG_TIDY_MAX_PARALLEL_PROCESSES_DEFAULT));

	/** Name of the virtual overlay filesystem file. */
	private static final String VFSOVERLAY_YAML_FILE_NAME = "vfsoverlay.yaml";

	/** Name of the compilation database file. */
	private static final String COMPILE_COMMANDS_FILE_NAME = "compile_commands.json";

	/** Name of the clang-tidy config file. */
	private static final String CLANG_TIDY_CHECK_CONFIG_FILE = ".clang-tidy";

	/** Name of the text file where we store the final command we used to run clang tidy. */
	public static final String CLANG_TIDY_COMMAND_TXT_FILE_NAME = "ClangTidyCommand.txt";

	/**
	 * Skips clang-tidy's summary line, for example "3 warnings and 1 error generated.". Every
	 * group is optional, so "1 error generated." and "2 warnings generated." also match. Because
	 * matches() requires the whole line, a line with trailing text is kept.
	 */
	private static final Pattern WARNING_ERROR_NUMBER_LINE = Pattern.compile("(\\d+ warning(s)?)?( and )?(\\d+ error(s)?)? generated.");
	/**
	 * Matches clang-tidy's per-file failure footer. That footer only repeats what the actual
	 * diagnostics already said, so it is dropped from the reduced log.
	 */
	private static final Pattern ERROR_WHILE_PROCESSING = Pattern.compile("Error while processing .*");
	/**
	 * Matches the suppression summary, for example "Suppressed 998 warnings (998 in non-user
	 * code).". The line carries no actionable detail for the warn-level log.
	 */
	private static final Pattern SUPPRESSED_WARNING = Pattern.compile("Suppressed \\d+ warning.*");
	/**
	 * The same charset is used to write the config file, the overlay file and the compilation
	 * database. This keeps every file clang-tidy reads for one run consistently encoded.
	 */
	private static final Charset CHARSET = FileSystemUtils.SYSTEM_CHARSET;

	/** The clang-tidy check options per code scope. */
	private final CodeScopeAware<Map<String, String>> checkOptionsPerCodeScope = CodeScopeAware.empty();

	/** Builds this runner, ensuring that the given {@code checkOptionsPerCodeScope} are immutable. */
	public ClangTidyRunner(CodeScopeAware<Map<String, String>> checkOptionsPerCodeScope) throws StorageException {
		// Each scope's options are copied into an ImmutableMap. Jobs on several executor threads
		// read these maps concurrently without any locking, so the copy must not be mutated later.
		for (CodeScopeName codeScopeName : checkOptionsPerCodeScope.getCodeScopeNames()) {
			this.checkOptionsPerCodeScope.setValue(codeScopeName,
					ImmutableMap.copyOf(checkOptionsPerCodeScope.getValue(codeScopeName)));
		}
	}

	/** Prepares and runs clang-tidy for all C/C++ files. Returns the resulting findings in a multimap. */
	public Map<String, List<IndexFinding>> prepareAndRunClangTidy(ClangTidyAnalysisInput input, boolean dryRun,
																  CppIncludeHandler includeHandler,
																  boolean isPrecommitAnalysis) throws IOException, StorageException {
		// Worker threads write into this plain HashMap. Every write therefore has to hold its
		// monitor, which setupConfigAndRunForElement does.
		Map<String, List<IndexFinding>> findings = new HashMap<>();

		Map<String, List<String>> resolvedIncludeSearchPaths =
				CppTranslationUnitInputs.resolveIncludeSearchPathsByUniformPath(input.cppInputsByUniformPath());
		Map<String, Set<IncludeFile>> relevantIncludeFilesMap = computeRelevantIncludeFilesMap(
				input.filesToAnalyze(), includeHandler, resolvedIncludeSearchPaths);

		// All runs share this directory. Each main file and its relevant headers are written here
		// exactly once, and every per-check overlay maps into it.
		File codeDirectory = new File(input.tempDirectory(), "code");
		FileSystemUtils.ensureDirectoryExists(codeDirectory);

		// Load ShallowFiles for all the main files and all the relevant include files
		Map<String, ShallowCodeFileRepresentation> fileContents = loadFileContents(input.filesToAnalyze(),
				relevantIncludeFilesMap, includeHandler);

		// Write all the files into a code directory
		writeFiles(fileContents.values(), codeDirectory);

		// The converter cache is built from the same file contents that were written to disk.
		// Finding offsets therefore refer to the exact text clang-tidy saw.
		LineOffsetConverterCache lineOffsetConverterCache = new LineOffsetConverterCache(fileContents);

		List<Runnable> clangTidyJobs = new ArrayList<>();
		for (int i = 0; i < input.filesToAnalyze().size(); i++) {
			// The name comes from the index in filesToAnalyze, so each main file gets its own
			// check directory. Element 3, for example, uses "check_3" under the temp directory.
			String checkName = "check_" + i;

			BasicTokenElementInfo element = input.filesToAnalyze().get(i);
			CppTranslationUnitInputs compileInfo = input.cppInputsByUniformPath().get(element.getUniformPath());
			// Files without compile information are skipped entirely and produce no entry in the
			// returned map.
			if (compileInfo != null) {
				CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(element);

				Set<IncludeFile> relevantIncludeFiles =
						relevantIncludeFilesMap.getOrDefault(element.getUniformPath(), Collections.emptySet());
				// This lookup assumes a selector is configured for the element's code scope and
				// language. A missing scope or language yields null, which is then concatenated
				// into the Checks string.
				String selectedChecks = input.checkSelectorByLanguage().getValue(codeScopeName)
						.get(element.getLanguage());
				List<String> compilerArguments = concatenateCompilerArguments(
						includeHandler.determineCompilerCommands(
								element,
								relevantIncludeFiles,
								compileInfo,
								collectClangTidyMacros(compileInfo)),
						input.globalCompilerArgumentsPerCodeScope().getValue(codeScopeName));

				// Everything the lambda needs is resolved here on the calling thread. The job
				// itself then only touches its own check directory and the shared findings map.
				Supplier<Void> clangTidyJob =
						() -> setupConfigAndRunForElement(selectedChecks, dryRun, findings, codeDirectory,
								relevantIncludeFiles, new File(input.tempDirectory(), checkName), compilerArguments,
								fileContents.get(element.getUniformPath()),
								checkOptionsPerCodeScope.getValue(codeScopeName), lineOffsetConverterCache);
				// In a dry run, the job is run synchronously.
				if (dryRun) {
					// A dry run executes synchronously, writing the config files and stopping
					// before clang-tidy is launched. The returned findings map therefore stays
					// empty.
					clangTidyJob.get();
				} else {
					// We use a priority thread pool where pre-commit has a higher priority than CI
					clangTidyJobs.add(priorityRunnable(clangTidyJob::get, isPrecommitAnalysis));
				}

			}
		}

		// Dry runs never enqueue anything, so the parallel executor is only invoked when real jobs
		// exist.
		if (!clangTidyJobs.isEmpty()) {
			executeJobsInParallel(clangTidyJobs, CLANG_TIDY_JOB_EXECUTOR, "clang-tidy");
		}
		return findings;
	}

	/** Configures and runs clang tidy for one of the C/C++ main files */
	private static Void setupConfigAndRunForElement(String checkSelector, boolean dryRun,
													Map<String, List<IndexFinding>> findings, File codeDirectory,
													Set<IncludeFile> relevantIncludeFiles, File checkDirectory,
													List<String> compilerCommandAndArguments,
													ShallowCodeFileRepresentation analyzedFile,
													Map<String, String> checkOptions,
													LineOffsetConverterCache lineOffsetConverterCache) {

		try {
			List<ClangTidyResultItem> resultItems =
					runClangTidyOnElement(checkDirectory, checkSelector, dryRun, codeDirectory, relevantIncludeFiles,
							compilerCommandAndArguments, analyzedFile.uniformPath(), checkOptions);

			List<ParseLogMessage> parseLogMessages = new ArrayList<>();
			List<IndexFinding> findingsOnElement =
					CollectionUtils.map(
							convertClangTidyResultsToFindings(codeDirectory, resultItems, parseLogMessages, analyzedFile,
									lineOffsetConverterCache), ClangTidyFindingTransport::asIndexFinding
					);
			parseLogMessages.forEach(ClangTidyRunner::logParseLogMessageToParseLog);

			// Different translation units run concurrently and may report under the same uniform
			// path.
			synchronized (findings) {
				// Acquire the monitor because both adding a finding to the multimap and iterating over all entries
				// of the multimap are not atomic.
				findings.computeIfAbsent(analyzedFile.uniformPath(),
						key -> new ArrayList<>()).addAll(findingsOnElement);
			}
		} catch (IOException e) {
			// A failure on one file is only logged. The other jobs continue, and this path simply
			// contributes no findings.
			LOGGER.error("IOException while running clang-tidy for uniform path " + analyzedFile.uniformPath(),
					e);
		}
		// The method returns Void so it can be used as a Supplier.
		return null;
	}

	/**
	 * Runs clang-tidy on a single element.
	 */
	public static List<ClangTidyResultItem> runClangTidyOnElement(
			File checkDirectory, String checkSelector, boolean dryRun, File codeDirectory,
			Set<IncludeFile> relevantIncludeFiles, List<String> compilerCommandAndArguments, String uniformPath,
			Map<String, String> checkOptionsInCurrentCodeScope) throws IOException {

		// Creating the directory comes first, because all per-run files (overlay, .clang-tidy,
		// compilation database, command text) are written into it.
		FileSystemUtils.ensureDirectoryExists(checkDirectory);

		String mainFile = CppFileUtils.determineTargetFilePath(uniformPath, codeDirectory);
		File virtualFileSystemFile =
				writeClangTidyRunConfigFiles(checkSelector, codeDirectory, checkDirectory, mainFile,
						relevantIncludeFiles, compilerCommandAndArguments, checkOptionsInCurrentCodeScope);

		ProcessWrapper process =
				createProcessWrapperAndWriteCommandFile(mainFile, virtualFileSystemFile, checkDirectory);

		// In a dry run, we stop here.
		if (dryRun) {
			// The config files and command file stay on disk even in a dry run, so the setup can
			// be inspected or replayed by hand.
			return Collections.emptyList();
		}

		List<ClangTidyResultItem> resultItems = runClangTidy(process, mainFile, checkDirectory, codeDirectory);
		return resultItems;
	}

	/** Writes the necessary config files for clang-tidy to run on the given main file. */
	private static File writeClangTidyRunConfigFiles(
			String checkSelector, File codeDirectory, File checkDirectory, String mainFile,
			Set<IncludeFile> relevantIncludeFiles, List<String> compilerCommandAndArguments,
			Map<String, String> checkOptionsInCurrentCodeScope) throws IOException {
		File virtualFileSystemFile =
				writeVirtualOverlayFileSystemFile(mainFile, relevantIncludeFiles, codeDirectory, checkDirectory);
		writeClangTidyConfig(checkDirectory, checkSelector, checkOptionsInCurrentCodeScope);
		File compilationCommand = new File(checkDirectory, COMPILE_COMMANDS_FILE_NAME);
		CppIncludeHandler.writeCompilationDb(checkDirectory, compilationCommand, compilerCommandAndArguments, mainFile,
				CHARSET);
		return virtualFileSystemFile;
	}

	/** Runs clang-tidy and returns a list of {@link ClangTidyResultItem}. */
	private static List<ClangTidyResultItem> runClangTidy(ProcessWrapper process, String mainFile, File checkDirectory,
														  File codeDirectory) {
		List<ClangTidyResultItem> resultItems = new ArrayList<>();
		// Stdout lines that do not parse as an issue are silently ignored.
		process.setOutputConsumer(line -> {
			Optional<ClangTidyResultItem> resultItem = ClangTidyOutputParser.parseIssue(line);
			resultItem.ifPresent(resultItems::add);
		});

		StringBuilder errorLog = new StringBuilder();
		process.setErrorConsumer(line -> {
			errorLog.append(line).append('\n');
		});

		int returnCode;
		// The timeout is read again on every run, so changing the property takes effect without a
		// restart. A non-numeric value throws here and aborts this job.
		int timeoutMinutes = determineClangProcessTimeoutMinutes();
		try {
			returnCode = process.runWithTimeoutException(timeoutMinutes);
		} catch (TimeoutException e) {
			IntegratedToolUtils.reportTimeout(e.getMessage(), errorLog.toString(), mainFile,
					List.of(checkDirectory, codeDirectory), "clang-tidy", SETUP_BACKUP_DIRECTORY);
			// After a timeout, partial output is discarded so that no incomplete result set is
			// reported.
			return Collections.emptyList();
		}

		// Stderr is only reported for a non-zero exit. Noise on successful runs is not logged.
		if (returnCode != 0 && !errorLog.isEmpty()) {
			String completeErrorLog = errorLog.toString();
			String reducedErrorLog = filterErrorLog(completeErrorLog);
			if (!reducedErrorLog.isEmpty()) {
				LOGGER.warn("Received errors from clang-tidy on file {}:\n{}", mainFile, reducedErrorLog);
			}

			LOGGER.debug("Full clang-tidy error log on file {}:\n{}", mainFile, completeErrorLog);
		}
		// A return code of -1 discards all parsed items. Other non-zero codes, such as those
		// caused by compiler errors in the code, still yield their findings.
		if (returnCode != -1) {
			return resultItems;
		}
		return Collections.emptyList();
	}

	/**
	 * Returns the per-process timeout in minutes, with a default of 7. Invalid input is rethrown
	 * with a message naming the VM option.
	 */
	private static int determineClangProcessTimeoutMinutes() {
		String optionValue = System.getProperty(CLANG_TIDY_PROCESS_TIMEOUT_VM_OPTION,
				CLANG_TIDY_PROCESS_TIMEOUT_DEFAULT);
		try {
			return Integer.parseInt(optionValue);
		} catch (NumberFormatException e) {
			throw new NumberFormatException(
					"Could not parse the value of the VM option " + CLANG_TIDY_PROCESS_TIMEOUT_VM_OPTION + " as an " +
							"integer. This must be a timeout (positive integer) in minutes. The value is `" +
							optionValue + "`.");
		}
	}

	/** Creates the process wrapper, writes the command to a text file in the check directory, and returns the wrapper. */
	private static ProcessWrapper createProcessWrapperAndWriteCommandFile(String mainFile, File virtualFileSystemFile,
																		  File checkDir) throws IOException {
		String clangTidyExe = loadConfiguredClangTidyExe();
		ProcessWrapper process = new ProcessWrapper(clangTidyExe);
		process.setWorkingDirectory(checkDir);
		String checkDirectoryPath = checkDir.getAbsolutePath();

		// With -p, clang-tidy looks up compile_commands.json from the check directory, which
		// writeClangTidyRunConfigFiles placed there.
		process.addArgument("-p");
		process.addArgument(checkDirectoryPath);

		process.addArgument("--config-file=" +
				FileSystemUtils.concatenatePaths(checkDirectoryPath, CLANG_TIDY_CHECK_CONFIG_FILE));
		// The overlay makes the shared code files appear under the check directory, so that the
		// paths in the compilation database resolve.
		process.addArgument("--vfsoverlay=" + virtualFileSystemFile.getAbsolutePath());

		// clang-tidy will only apply its checks to files matching this regex, so we make sure that
		// this includes all header files
		process.addArgument("--header-filter=.*");

		process.addArgument(CppFileUtils.makeOsSpecificPath(mainFile));

		// The exact command is kept next to the config files so that a run can be reproduced from
		// this folder.
		FileSystemUtils.writeFile(new File(checkDir, CLANG_TIDY_COMMAND_TXT_FILE_NAME),
				"This is the command we use to run clang tidy (using this folder as working directory):\n" + process
						.getCommand(), StandardCharsets.UTF_8);
		return process;
	}

	/**
	 * Removes known boilerplate lines from clang-tidy's stderr and joins the remaining lines with
	 * '\n', without a trailing newline. The result is empty if only boilerplate was present.
	 */
	private static String filterErrorLog(String completeErrorLog) {
		StringBuilder reducedLog = new StringBuilder();
		for (String line : StringUtils.splitLines(completeErrorLog)) {
			if (WARNING_ERROR_NUMBER_LINE.matcher(line).matches()) {
				continue; // e.g. "100 warnings and 7 errors generated."
			}
			if (ERROR_WHILE_PROCESSING.matcher(line).matches()) {
				continue; // e.g. "Error while processing <file-path>."
			}
			if (SUPPRESSED_WARNING.matcher(line).matches()) {
				continue; // e.g. "Suppressed 998 warnings (998 in non-user code)."
			}
			if (line.startsWith("Error reading configuration from ")
					&& line.endsWith("directory doesn't exist.")) {
				continue; // e.g. "Error reading configuration from /usr/lib/llvm-11/lib/clang/11/include/ clang tidy configuration directory doesn't exist."
			}
			if (line.startsWith("Use -header-filter=.* to ")) {
				continue; // e.g. "Use -header-filter=.* to display errors from all non-system headers."
			}
			// The comparison is exact, so a variant of this line with any suffix is still logged.
			if (line.equals("Found compiler error(s).")) {
				continue; // e.g. "Found compiler error(s)."
			}
			if (reducedLog.length() > 0) {
				reducedLog.append('\n');
			}
			reducedLog.append(line);
		}
		return reducedLog.toString();
	}

	/** Write a .clang-tidy configuration that enables only the given checkSelector */
	private static void writeClangTidyConfig(File checkDirectory, String checkSelector,
											 Map<String, String> checkOptions) throws IOException {
		// The file is written as JSON, which clang-tidy accepts as YAML.
		JsonNodeFactory factory = new JsonNodeFactory(false);
		ObjectNode jsonRoot = factory.objectNode();

		// We add an explicit check for compiler errors via clang-diagnostic-error, as these are reported to the
		// parse log. All other checks except the selected ones are disabled.
		jsonRoot.set("Checks", factory.textNode("-*," + CLANG_DIAGNOSTIC_ERROR + "," + checkSelector));

		ArrayNode optionsNode = factory.arrayNode();
		jsonRoot.set("CheckOptions", optionsNode);
		for (Map.Entry<String, String> option : checkOptions.entrySet()) {
			ObjectNode optionNode = factory.objectNode();
			optionsNode.add(optionNode);

			optionNode.set("key", factory.textNode(option.getKey()));
			optionNode.set("value", factory.textNode(option.getValue()));
		}

		File configFile = new File(checkDirectory, CLANG_TIDY_CHECK_CONFIG_FILE);
		FileSystemUtils.writeFile(configFile, jsonRoot.toPrettyString(), CHARSET);
	}

	/**
	 * Determines necessary files and writes a virtual overlay file system structure using the provided main file
	 * and include files.
	 */
	private static File writeVirtualOverlayFileSystemFile(String mainFile, Set<IncludeFile> includeFiles,
														  File codeDirectory,
														  File checkDirectory) throws IOException {
		JsonNodeFactory factory = new JsonNodeFactory(false);
		ObjectNode jsonRoot = factory.objectNode();
		// The version must be 0 for the LLVM overlay format.
		jsonRoot.set("version", factory.numberNode(0));
		ArrayNode dirRootsNode = factory.arrayNode();
		jsonRoot.set("roots", dirRootsNode);
		ObjectNode virtualCodeRoot = factory.objectNode();
		dirRootsNode.add(virtualCodeRoot);
		// The virtual root is the check directory itself, so files appear to clang as living
		// beside the compilation database.
		virtualCodeRoot.set("name", factory.textNode(checkDirectory.getAbsolutePath()));
		virtualCodeRoot.set("type", factory.textNode("directory"));

		ArrayNode codeRootContents = factory.arrayNode();
		virtualCodeRoot.set("contents", codeRootContents);

		// This cache is shared across the main file and all includes of one overlay. Directories
		// common to several paths are emitted only once.
		Map<String, JsonNode> directoryNodeCache = new HashMap<>();

		// we normalize the file separators for uniform file paths to '/' here if they are not already
		// as this can be expected by clang.
		insertFileInVirtualFsOverlay(FileSystemUtils.normalizeSeparatorsPlatformIndependently(mainFile),
				codeRootContents, factory, codeDirectory, directoryNodeCache);
		// Includes are inserted after the main file. A duplicate path would add a second file node
		// under the same directory.
		for (IncludeFile includeFile : includeFiles) {
			insertFileInVirtualFsOverlay(includeFile.uniformPath(), codeRootContents, factory, codeDirectory,
					directoryNodeCache);
		}

		File targetFile = new File(checkDirectory, VFSOVERLAY_YAML_FILE_NAME);
		FileSystemUtils.writeFile(targetFile, jsonRoot.toPrettyString(), CHARSET);
		return targetFile;
	}

	/**
	 * The virtual fs has to follow a somewhat weird structure here:
	 * - Every legal entry in the list of "roots" (which is a YAML array) needs to have a "type" key.
	 * - The value of that key determines further configuration.
	 * - For a type of "file", think of our file: it has a name, and it has external-contents; its name needs to have a
	 * parent that is directory type.
	 * - For a type of "directory", we have a name and contents, and the contents are itself nodes.
	 * <p>
	 * So we need to handle the path root node specially, as it has to be a directory type. We handle each file
	 * path separately, which are written out in full (i.e. relative to root of the  code directory, not relative
	 * to the project). For each file path, we then add or re-use corresponding directory nodes, by caching them
	 * in the map. Finally, we add the file node as a new element in the parent folder contents.
	 */
	private static void insertFileInVirtualFsOverlay(String uniformPath, ArrayNode dirRootsNode,
													 JsonNodeFactory factory, File codeDirectory,
													 Map<String, JsonNode> directoryNodeCache) {
		// The path is cleaned first so that segments like "." or ".." do not produce bogus
		// directory nodes.
		String filePath = UniformPathUtils.cleanPath(uniformPath);
		String[] pathSegments = filePath.split("/");
		ArrayNode currentParentNode = dirRootsNode;
		// we create folders and files as necessary for the uniform path, we assume all elements in the paths are
		// directory names except the last, which is the file being inserted.
		for (int i = 0; i < pathSegments.length; i++) {

			// The last segment is the file. A path without '/' has a single segment and becomes a
			// file directly under the root.
			if (i == pathSegments.length - 1) {
				ObjectNode fileNode = factory.objectNode();
				fileNode.set("name", factory.textNode(pathSegments[i]));
				fileNode.set("type", factory.textNode("file"));
				// we normalize the file separators for external contents to the OS specific separators, as they are
				// real file paths that can be expected to be separated by '\' or '/'.
				fileNode.set("external-contents",
						factory.textNode(codeDirectory.getAbsolutePath() + File.separator +
								filePath.replace('/', File.separatorChar)));
				currentParentNode.add(fileNode);
			} else {
				String directoryName = pathSegments[i];

				// we use platform independent separators to leverage join method from string concat
				String subPath = StringUtils.concat(
						Arrays.asList(pathSegments).subList(0, i + 1), String.valueOf('/'));

				// Check if we can re-use an existing directory node for the path prefix we have just seen or need to
				// create a new one.
				JsonNode currentDirectoryNode = directoryNodeCache.get(subPath);
				if (currentDirectoryNode == null) {
					currentDirectoryNode = factory.objectNode();
					((ObjectNode) currentDirectoryNode).set("name", factory.textNode(directoryName));
					((ObjectNode) currentDirectoryNode).set("type", factory.textNode("directory"));
					((ObjectNode) currentDirectoryNode).set("contents", factory.arrayNode());
					currentParentNode.add(currentDirectoryNode);
					directoryNodeCache.put(subPath, currentDirectoryNode);
				}
				// The search descends into the contents array that belongs to this directory node.
				currentParentNode = (ArrayNode) currentDirectoryNode.findValue("contents");
			}
		}
	}

	/**
	 * Converts a list of {@link ClangTidyResultItem} of a single run into {@link ClangTidyFindingTransport}s.
	 */
	public static List<ClangTidyFindingTransport> convertClangTidyResultsToFindings(
			File codeDir, List<ClangTidyResultItem> resultItems, List<ParseLogMessage> parseLogMessages,
			ShallowCodeFileRepresentation analyzedFile, LineOffsetConverterCache lineOffsetConverterCache) {

		// Duplicates are removed before classification, so the parse log and the findings both see
		// the filtered list.
		List<ClangTidyResultItem> filteredResultItems =
				ModernizeMacroToEnumDeduplicator.filterDuplicates(resultItems);
		if (filteredResultItems.isEmpty()) {
			return Collections.emptyList();
		}

		List<ClangTidyFindingTransport> findings = new ArrayList<>();

		String expectedPath = codeDir.getAbsolutePath() + File.separator +
				CppFileUtils.makeOsSpecificPath(analyzedFile.uniformPath());

		boolean crossFileAnalysisEnabled = EFeatureToggle.ENABLE_CLANG_TIDY_CPPCHECK_CROSS_FILE_ANALYSIS.isEnabled();
		for (ClangTidyResultItem resultItem : filteredResultItems) {
			// Items without a source file cannot be located and are skipped.
			if (StringUtils.isEmpty(resultItem.sourceFile)) {
				continue;
			}

			// Compiler errors go to the parse log instead of becoming findings.
			if (CLANG_DIAGNOSTIC_ERROR.equals(resultItem.checkId)) {
				parseLogMessages.add(
						determineParseLogMessage(codeDir, analyzedFile.uniformPath(), expectedPath, resultItem));
				continue;
			}

			if (resultItem.checkId.startsWith(CLANG_DIAGNOSTIC_PREFIX)) {
				// We do not convert clang-diagnostic warnings, because those are mostly warnings about compiler
				// settings
				// such as disabled warnings or #pragma messages from the code. For that, the user should rather look
				// at what the compiler outputs.
				continue;
			}

			String findingPath = resolveSourceFilePath(resultItem.sourceFile);
			// This turns an absolute path in the code directory into a uniform path. For example,
			// "<codeDir>\src\a.h" becomes "src/a.h".
			findingPath = UniformPathUtils.normalizeAllSeparators(StringUtils.stripPrefix(findingPath, codeDir.getAbsolutePath()));
			findingPath = StringUtils.stripPrefix(findingPath, "/");
			// Findings in other files, such as headers, are kept only when cross-file analysis is
			// on and reanalysis on header change is not disabled. Otherwise only findings in the
			// analyzed file are kept.
			if ((!CppIntegratedToolUtils.isReanalyzeOnHeaderChangeAnalysisDisabled() && crossFileAnalysisEnabled)
					|| analyzedFile.uniformPath().equals(findingPath)) {

				Optional<LineOffsetConverter> lineOffsetConverter =
						lineOffsetConverterCache.getLineOffsetConverter(findingPath);
				// Files that were never loaded have no converter and are dropped.
				if (lineOffsetConverter.isEmpty()) {
					continue;
				}
				int line = resultItem.lineNumber;
				// The region spans the whole reported line, from its start offset up to one
				// character before the next line begins.
				TextRegionLocation location = new TextRegionLocation(findingPath,
						lineOffsetConverter.get().getOffset(line), lineOffsetConverter.get().getOffset(line + 1) - 1,
						line, line);

				String message = MarkupUtils.escapeMarkdownRelevantSymbols(resultItem.message);
				// Messages are limited to 1000 characters after markdown escaping.
				message = StringUtils.truncateWithEllipsis(message, 1000);

				ClangTidyFindingTransport finding = new ClangTidyFindingTransport(resultItem.checkId,
						"clang-tidy", message, location,
						analyzedFile.language(), analyzedFile.codeScopeName().name()
				);
				findings.add(finding);
			}
		}

		return findings;
	}

	/**
	 * Normalizing removes "." and ".." segments, so prefix stripping against the code directory
	 * works.
	 */
	private static String resolveSourceFilePath(String sourceFilePath) {
		return Path.of(sourceFilePath).normalize().toString();
	}

	/** Log the provided {@link ParseLogMessage} to clang-tidy's parse log. */
	public static void logParseLogMessageToParseLog(ParseLogMessage parseLogMessage) {
		LOGGER.info(ShallowParsingUtils.PARSE_LOG_ENTRY_MARKER, parseLogMessage);
	}

	private static ParseLogMessage determineParseLogMessage(
			File codeDir, String uniformPath, String expectedPath, ClangTidyResultItem resultItem) {
		String path = StringUtils.stripPrefix(resolveSourceFilePath(resultItem.sourceFile), codeDir.getAbsolutePath());
		path = UniformPathUtils.normalizeAllSeparators(path);

		int line;
		// An error located in another file is anchored at line 1 of the analyzed file, with its
		// true location put into the text. This comparison uses the raw sourceFile, not the
		// normalized one.
		if (!expectedPath.equals(resultItem.sourceFile)) {
			return new ParseLogMessage(EParseLogOrigin.CLANG_TIDY.name(),
					path + ":" + resultItem.lineNumber + ": " + resultItem.message, uniformPath, 1);
		}
		line = resultItem.lineNumber;
		return new ParseLogMessage(EParseLogOrigin.CLANG_TIDY.name(), path + ": " + resultItem.message, uniformPath, line);
	}

	/** Returns the used clang-tidy version as defined under {@link #CLANG_TIDY_EXE_VM_PROPERTY_NAME}. */
	public static Pair<Integer, String> determineClangTidyVersion() {
		return IntegratedToolUtils.getNonAnalysisCommandLineOutput(loadConfiguredClangTidyExe(), "--version");
	}

	public static String loadConfiguredClangTidyExe() {
		String propertyValue = SystemProperties.get(CLANG_TIDY_EXE_VM_PROPERTY_NAME);
		if (propertyValue != null) {
			return propertyValue;
		}
		// This is the executable name used when the property is unset, resolved through the PATH.
		return "clang-tidy-21";
	}

	/**
	 * Combines the effective user macros for this translation unit's code scope with compile-command-derived macros
	 * (project macros and undefines).
	 */
	public static List<MacroDefinition> collectClangTidyMacros(CppTranslationUnitInputs inputs) {
		CompileCommandMacros compileCommandMacros = InitialDefinesBuilder.buildCompileCommandMacros(
				inputs.language(), inputs.compilationCommand());

		// Collect profile and user defines
		List<MacroDefinition> base = new ArrayList<>();
		// Profile and user defines come first, then compile-command defines, and undefines are
		// applied last so they remove from both.
		base.addAll(inputs.codeScopeInputs().effectiveProfileUserDefines(inputs.pathDependentProfileDefinesOverride()));

		base.addAll(compileCommandMacros.defines());

		return CPreprocessingUtils.applyUndefines(base, compileCommandMacros.undefines());
	}
}
