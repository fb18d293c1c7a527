package com.melnevo.index.findings.clangtidy;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableMap;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.concurrency.WrappedExecutorServiceProducer;
import com.melnevo.core.log.parse.EParseLogOrigin;
import com.melnevo.core.log.parse.ParseLogEntry;
import com.melnevo.index.findings.ClangTidyAndCppcheckRunnerBase;
import com.melnevo.index.findings.CppFileUtils;
import com.melnevo.index.findings.CppIncludeHandler;
import com.melnevo.index.findings.IntegratedToolUtils;
import com.melnevo.index.findings.clangtidy.outsourced_analysis.ClangTidyResultsTransport;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.CodeScopeDetail;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.util.ParseLogMessage;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A runner for clang-tidy. Executes clang-tidy and returns the issues found. It is assumed that clang-tidy itself is
 * installed.
 */
public class ClangTidyRunner extends ClangTidyAndCppcheckRunnerBase {

	/**
	 * A check name that clang-tidy will add if a compiler-generated error is translated over to clang-tidy.
	 */
	private static final String CLANG_DIAGNOSTIC_ERROR = "clang-diagnostic-error";
	private static final String CLANG_DIAGNOSTIC_PREFIX = "clang-diagnostic-";
	/** The VM option to set the name or path of the clang-tidy executable. */
	public static final String CLANG_TIDY_EXE_VM_PROPERTY_NAME = "com.melnevo.clang-tidy-exe";
	/**
	 * The VM option to set how many parallel clang-tidy processes this runner spawns.
	 */
	/* package */ static final String CLANG_TIDY_MAX_PARALLEL_PROCESSES_VM_OPTION = "com.melnevo.clang-tidy.max-num-parallel-processes";
	/** The default number of maximum parallel clang-tidy processes. */
	/* package */ static final int CLANG_TIDY_MAX_PARALLEL_PROCESSES_DEFAULT = 5;
	/** The VM option name to overwrite the process timeout. */
	private static final String CLANG_TIDY_PROCESS_TIMEOUT_VM_OPTION = "com.melnevo.clang-tidy.process_timeout_minutes";
	/** The default process timeout in minutes specified as an Integer string. */
	private static final String CLANG_TIDY_PROCESS_TIMEOUT_DEFAULT = "7";
	private static final String BACKUP_TIMEOUT_SETUPS_JVM_PROPERTY_NAME = "com.melnevo.debug.clang-tidy.timeout.setup_backup_dir";
	/**
	 * This is null unless the property is set. It is passed on to the timeout report as the place
	 * to back up the files of a run that timed out.
	 */
	private static final File SETUP_BACKUP_DIRECTORY = Optional.ofNullable(System.getProperty(BACKUP_TIMEOUT_SETUPS_JVM_PROPERTY_NAME)).map(File::new).orElse(null);
	/**
	 * A single global thread pool for the clang-tidy jobs.
	 */
	public static final ExecutorService CLANG_TIDY_JOB_EXECUTOR = WrappedExecutorServiceProducer.newFixedThreadPool(Integer.getInteger(CLANG_TIDY_MAX_PARALLEL_PROCESSES_VM_OPTION,
			CLANG_TIDY_MAX_PARALLEL_PROCESSES_DEFAULT));
	/**
	 * Name of the virtual file system overlay file that maps the files in the check directory to their copies in the
	 * code directory.
	 */
	private static final String VFSOVERLAY_YAML_FILE_NAME = "vfsoverlay.yaml";
	private static final String COMPILE_COMMANDS_FILE_NAME = "compile_commands.json";
	private static final String CLANG_TIDY_CHECK_CONFIG_FILE = ".clang-tidy";
	public static final String CLANG_TIDY_COMMAND_TXT_FILE_NAME = "ClangTidyCommand.txt";
	/**
	 * Matches summary lines such as "3 warnings and 1 error generated." The dot is unescaped, so
	 * it matches any character.
	 */
	private static final Pattern WARNING_ERROR_NUMBER_LINE = Pattern.compile("(\\d+ warning(s)?)?( and )?(\\d+ error(s)?)? generated.");
	private static final Pattern ERROR_WHILE_PROCESSING = Pattern.compile("Error while processing .*");
	private static final Pattern SUPPRESSED_WARNING = Pattern.compile("Suppressed \\d+ warning.*");
	private static final Charset CHARSET = FileSystemUtils.SYSTEM_CHARSET;
	/**
	 * The options used for clang-tidy checks, scoped for the {@link CodeScopeName}s.
	 */
	private final CodeScopeAware<Map<String, String>> checkOptionsPerCodeScope;
	/**
	 * List of parse log messages. We use a synchronized list, because the analysis of individual elements may run
	 * concurrently in multiple threads.
	 */
	private final List<ParseLogEntry> parseLogEntries = Collections.synchronizedList(new ArrayList<>());

	/** Constructor */
	public ClangTidyRunner(CodeScopeAware<Map<String, String>> checkOptionsPerCodeScope) throws StorageException {
		// Keep an immutable copy of the options for each code scope
		this.checkOptionsPerCodeScope = CodeScopeAware.empty();
		// Each option map is copied so that later changes to the caller's maps do not affect runs
		// that are already configured.
		for (CodeScopeName codeScopeName : checkOptionsPerCodeScope.getCodeScopeNames()) {
			this.checkOptionsPerCodeScope.setValue(codeScopeName, ImmutableMap.copyOf(checkOptionsPerCodeScope.getValue(codeScopeName)));
		}
	}

	/**
	 * Prepares {@code clang-tidy} run, run it on the given {@code filesToAnalyze} and returns the results.
	 *
	 * @param filesToAnalyze                      List of file to run {@code clang-tidy} on.
	 * @param tempDirectory                       Temporary directory to be used for {@code clang-tidy} files.
	 * @param checkSelectorByLanguage             The checks to enable and disable as used by {@code clang-tidy}, per
	 *                                            code scope and language.
	 * @param globalCompilerArgumentsPerCodeScope Compiler arguments to pass to {@code clang-tidy}.
	 * @param dryRun                              Flag that indicates to just run the {@code clang-tidy} preparations
	 *                                            steps, but not the actual {@code clang-tidy} analysis steps.
	 * @param includeHandler                      As one input source file may include different header files,
	 *                                            depending on the compile commands, we use a handler object to
	 *                                            determine the correct include files.
	 * @return A map from a file path to the corresponding {@code clang-tidy} findings reported for the file identified
	 * by the path.
	 */
	public ListMap<String, IndexFinding> prepareAndRunClangTidy(
			List<TokenElementInfo> filesToAnalyze,
			File tempDirectory,
			CodeScopeAware<Map<ELanguage, String>> checkSelectorByLanguage,
			CodeScopeAware<List<String>> globalCompilerArgumentsPerCodeScope,
			boolean dryRun,
			CppIncludeHandler includeHandler
	) throws IOException, StorageException {
		ListMap<String, IndexFinding> findings = new ListMap<>();

		// Precompute relevant header files to only use each once for each file on disk, to save IO overhead
		Map<String, Set<CppIncludeHandler.IncludeFile>> relevantIncludeFilesMap = computeRelevantIncludeFilesMap(
				filesToAnalyze, includeHandler);

		// First write all code texts to disk, and then run Clang Tidy for each, in a parallelized loop
		File codeDirectory = new File(tempDirectory, "code");
		FileSystemUtils.ensureDirectoryExists(codeDirectory);
		Map<String, ShallowCodeFileRepresentation> fileContents =
				loadFileContents(filesToAnalyze, relevantIncludeFilesMap, includeHandler);
		// All file copies have to be in the code directory before any job starts, because every
		// job's overlay points into this shared directory.
		writeFiles(fileContents.values(), codeDirectory);

		// -- Run or Schedule Runs for All Files!
		List<Callable<Void>> clangTidyJobs = new ArrayList<>();
		for (int i = 0; i < filesToAnalyze.size(); i++) {
			// Each element gets its own directory, named by its index, such as "check_0" or
			// "check_1". Parallel jobs therefore never overwrite each other's configuration files.
			String checkName = "check_" + i;
			TokenElementInfo element = filesToAnalyze.get(i);

			CodeScopeName codeScopeName = CodeScopeDetail.getCodeScopeNameFromTokenElement(element);
			Set<CppIncludeHandler.IncludeFile> relevantIncludeFiles =
					relevantIncludeFilesMap.getOrDefault(element.getUniformPath(), Collections.emptySet());
			// This assumes the code scope has a selector entry. A language without an entry yields
			// null as the check selector.
			String selectedChecks = checkSelectorByLanguage.getValue(codeScopeName).get(element.getLanguage());
			List<String> compilerArguments = concatenateCompilerArguments(
					includeHandler.determineCompilerCommands(
							element,
							new ArrayList<>(),
							relevantIncludeFiles,
							EParseLogOrigin.CLANG_TIDY
					),
					globalCompilerArgumentsPerCodeScope.getValue(codeScopeName)
			);

			// The variables used here are captured per iteration, so a job that runs later still
			// sees its own element's values.
			Supplier<Void> clangTidyJob = () -> setupConfigAndRunForElement(
					selectedChecks,
					dryRun,
					findings,
					codeDirectory,
					relevantIncludeFiles,
					new File(tempDirectory, checkName),
					compilerArguments,
					ShallowCodeFileRepresentation.fromBasicTokenElementInfo(element),
					checkOptionsPerCodeScope.getValue(codeScopeName)
			);
			// A dry run executes each job at once on the caller's thread, only writing the
			// configuration files, and no job reaches the executor.
			if (dryRun) {
				clangTidyJob.get();
			} else {
				// Real runs are collected and then executed together on the shared pool, which is
				// bounded by the parallel-process option, 5 by default.
				clangTidyJobs.add(clangTidyJob::get);
			}
		}
		if (!clangTidyJobs.isEmpty()) {
			executeJobsInParallel(clangTidyJobs, CLANG_TIDY_JOB_EXECUTOR, "clang-tidy");
		}
		return findings;
	}

	/** Carries out the whole setup for clang-tidy, executes it and converts and writes resulting findings. */
	private Void setupConfigAndRunForElement(
			String checkSelector,
			boolean dryRun,
			ListMap<String, IndexFinding> findings,
			File codeDirectory,
			Set<CppIncludeHandler.IncludeFile> relevantIncludeFiles,
			File checkDirectory,
			List<String> compilerCommandAndArguments,
			ShallowCodeFileRepresentation analyzedFile,
			Map<String, String> checkOptions
	) {
		try {
			// -- Run clang-tidy & Parse Results
			List<ClangTidyOutputParser.ClangTidyResultItem> resultItems = runClangTidyOnElement(checkDirectory,
					checkSelector, dryRun, codeDirectory, relevantIncludeFiles, compilerCommandAndArguments,
					analyzedFile.uniformPath
					, checkOptions);

			// -- Convert Results To Findings
			List<ParseLogMessage> parseLogMessages = new ArrayList<>();
			// Parse log messages are collected first and written to the log only after conversion.
			List<IndexFinding> findingsOnElement = CollectionUtils.map(
					convertClangTidyResultsToFindings(codeDirectory, resultItems, parseLogMessages, analyzedFile),
					ClangTidyResultsTransport.ClangTidyFindingTransport::asIndexFinding);
			parseLogMessages.forEach(ClangTidyRunner::logParseLogMessageToParseLog);

			// Findings may be added from multiple jobs running in parallel
			synchronized (findings) {
				// Findings are stored under the element's uniform path, which is the key used by
				// the returned map.
				findings.addAll(analyzedFile.uniformPath, findingsOnElement);
			}
		} catch (IOException e) {
			LOGGER.error("IOException while running clang-tidy for uniform path " + analyzedFile.uniformPath, e);
		}
		return null;
	}

	/**
	 * A pure data object that only holds the information clang-tidy needs to operate on an element: the uniform path,
	 * the text content and the language.
	 */
	public record ShallowCodeFileRepresentation(
			@JsonProperty(UNIFORM_PATH_PARAMETER) String uniformPath,
			@JsonProperty(TEXT_CONTENT_PARAMETER) String textContent,
			@JsonProperty(LANGUAGE_PARAMETER) ELanguage language
	) {
		private static final String UNIFORM_PATH_PARAMETER = "uniformPath";
		private static final String TEXT_CONTENT_PARAMETER = "textContent";
		private static final String LANGUAGE_PARAMETER = "language";

		public static ShallowCodeFileRepresentation fromBasicTokenElementInfo(BasicTokenElementInfo element) {
			return new ShallowCodeFileRepresentation(element.getUniformPath(), element.getText(), element.getLanguage());
		}
	}

	/**
	 * Runs clang-tidy on a single file and returns the parsed results.
	 *
	 * Writes the configuration files for the run, starts a clang-tidy process and parses its output.
	 *
	 * @param checkDirectory                 The working directory of clang-tidy specific to a given element.
	 * @param checkSelector                  The selector for the clang-tidy checks to be run.
	 * @param dryRun                         Whether clang-tidy is only prepared but not actually run.
	 * @param codeDirectory                  The directory from which the source files are read.
	 * @param compilerCommandAndArguments    The compiler call, followed by any arguments clang-tidy is supposed to run
	 *                                       with.
	 * @param checkOptionsInCurrentCodeScope The options to be passed to the clang-tidy checks.
	 * @return Returns the clang-tidy results for the given file, or an empty list for a dry run.
	 */
	public List<ClangTidyOutputParser.ClangTidyResultItem> runClangTidyOnElement(
			File checkDirectory,
			String checkSelector,
			boolean dryRun,
			File codeDirectory,
			Set<CppIncludeHandler.IncludeFile> relevantIncludeFiles,
			List<String> compilerCommandAndArguments,
			String uniformPath,
			Map<String, String> checkOptionsInCurrentCodeScope
	) throws IOException {
		FileSystemUtils.ensureDirectoryExists(checkDirectory);

		// The file to analyze must be given to clang-tidy in an OS specific flavor
		String mainFile = CppFileUtils.determineTargetFilePathForProcessBuilder(uniformPath, codeDirectory);

		File virtualFileSystemFile = writeClangTidyRunConfigFiles(checkSelector, codeDirectory, checkDirectory,
				mainFile,
				relevantIncludeFiles, compilerCommandAndArguments, checkOptionsInCurrentCodeScope);
		ProcessWrapper process = createProcessWrapperAndWriteCommandFile(mainFile, virtualFileSystemFile, checkDirectory);

		if (dryRun) {
			return Collections.emptyList();
		} else {
			return runClangTidy(process, mainFile, checkDirectory, codeDirectory);
		}
	}

	private File writeClangTidyRunConfigFiles(
			String checkSelector,
			File codeDirectory,
			File checkDirectory,
			String mainFile,
			Set<CppIncludeHandler.IncludeFile> relevantIncludeFiles,
			List<String> compilerCommandAndArguments,
			Map<String, String> checkOptionsInCurrentCodeScope
	) throws IOException {
		File virtualFileSystemFile = writeVirtualOverlayFileSystemFile(mainFile, relevantIncludeFiles, codeDirectory,
				checkDirectory);

		// The configuration is written explicitly and passed with --config-file, so no .clang-tidy
		// file in a parent directory is picked up.
		writeClangTidyConfig(checkDirectory, checkSelector, checkOptionsInCurrentCodeScope);

		File compilationCommand = new File(checkDirectory, COMPILE_COMMANDS_FILE_NAME);
		CppIncludeHandler.writeCompilationDb(checkDirectory, compilationCommand, compilerCommandAndArguments,
				mainFile,
				CHARSET);

		return virtualFileSystemFile;
	}

	private static List<ClangTidyOutputParser.ClangTidyResultItem> runClangTidy(ProcessWrapper process, String mainFile,
																				File checkDirectory, File codeDirectory) {
		List<ClangTidyOutputParser.ClangTidyResultItem> resultItems = new ArrayList<>();
		process.setOutputConsumer(line -> {
			Optional<ClangTidyOutputParser.ClangTidyResultItem> resultItem =
					ClangTidyOutputParser.parseIssue(line);
			resultItem.ifPresent(resultItems::add);
		});
		// Create and set the error consumer
		StringBuilder errorLog = new StringBuilder();
		process.setErrorConsumer(line -> errorLog.append(line).append('\n'));

		int timeoutMinutes = determineClangProcessTimeoutMinutes();
		int returnCode;
		try {
			returnCode = process.runWithTimeoutException(timeoutMinutes);
		} catch (TimeoutException e) {
			IntegratedToolUtils.reportTimeout(e.getMessage(), errorLog.toString(), mainFile,
					List.of(checkDirectory, codeDirectory), "clang-tidy", SETUP_BACKUP_DIRECTORY);
			// After a timeout no results are returned, even those already parsed, so a partial run
			// contributes no findings.
			return Collections.emptyList();
		}
		// The error output is only reported for a failing run. Clang-tidy also prints lines such
		// as "N warnings generated." on success.
		if (returnCode != 0 && !errorLog.isEmpty()) {
			String completeErrorLog = errorLog.toString();
			String reducedErrorLog = filterErrorLog(completeErrorLog);
			if (!reducedErrorLog.isEmpty()) {
				LOGGER.warn("Received errors from clang-tidy on file {}:\n{}", mainFile, reducedErrorLog);
			}
			LOGGER.debug("Full clang-tidy error log on file {}:\n{}", mainFile, completeErrorLog);
		}
		// A return code of -1 discards all parsed results. Other non-zero codes, for example after
		// compiler errors, still keep the findings that were collected.
		if (returnCode != -1) {
			return resultItems;
		}
		return Collections.emptyList();
	}

	/** Reads the process timeout value in minutes from the property. Throws a RuntimeException if not possible. */
	private static int determineClangProcessTimeoutMinutes() {
		// Read the timeout property
		String optionValue = System.getProperty(CLANG_TIDY_PROCESS_TIMEOUT_VM_OPTION,
				CLANG_TIDY_PROCESS_TIMEOUT_DEFAULT);
		try {
			return Integer.parseInt(optionValue);
		} catch(NumberFormatException e){
			// A non-numeric value fails every run, and the exception names the option and shows
			// the value. The number itself is not checked to be positive.
			throw new NumberFormatException("Could not parse the value of the VM option " +
					CLANG_TIDY_PROCESS_TIMEOUT_VM_OPTION + " as an integer. " +
					"This must be a timeout (positive integer) in minutes. The value is `" + optionValue +
					"`.");
		}
	}

	/**
	 * Filters the passed error log by removing common and expected lines. The filtered error log is returned.
	 */
	private static String filterErrorLog(String completeErrorLog) {
		StringBuilder reducedLog = new StringBuilder();
		for (String line : StringUtils.splitLines(completeErrorLog)) {
			// These lines are routine clang-tidy summary and notice output. They are removed so
			// the warning only shows unexpected messages, while the full log is still written at
			// debug level.
			if (!WARNING_ERROR_NUMBER_LINE.matcher(line).matches()
					&& !ERROR_WHILE_PROCESSING.matcher(line).matches()
					&& !SUPPRESSED_WARNING.matcher(line).matches()
					&& !(line.startsWith("Error reading configuration from ") && line.endsWith("directory doesn't exist."))
					&& !line.startsWith("Use -header-filter=.* to ")
					&& !line.equals("Found compiler error(s).")) {
				// Lines are joined with '\n' without a trailing break, so a fully filtered log
				// yields an empty string and no warning is logged.
				if (reducedLog.length() > 0) {
					reducedLog.append('\n');
				}
				reducedLog.append(line);
			}
		}
		return reducedLog.toString();
	}

	private static ProcessWrapper createProcessWrapperAndWriteCommandFile(
			String mainFile,
			File virtualFileSystemFile,
			File checkDir
	) throws IOException {
		String clangTidyExe = loadConfiguredClangTidyExe();
		ProcessWrapper process = new ProcessWrapper(clangTidyExe);
		process.setWorkingDirectory(checkDir);
		String checkDirectoryPath = checkDir.getAbsolutePath();
		// "-p" points clang-tidy at the compile_commands.json in the check directory, so each file
		// is analyzed with its own compiler arguments.
		process.addArgument("-p");
		process.addArgument(checkDirectoryPath);
		process.addArgument(
				"--config-file=" + FileSystemUtils.concatenatePaths(checkDirectoryPath, CLANG_TIDY_CHECK_CONFIG_FILE));

		process.addArgument("--vfsoverlay=" + virtualFileSystemFile.getAbsolutePath());
		process.addArgument(CppFileUtils.makeOsSpecificPath(mainFile));

		// The command is written out so that a run can be reproduced by hand from the check
		// directory.
		FileSystemUtils.writeFile(new File(checkDir, CLANG_TIDY_COMMAND_TXT_FILE_NAME),
				"This is the command we use to run clang tidy (using this folder as working directory):\n"
						+ process.getCommand(),
				StandardCharsets.UTF_8);
		return process;
	}

	/**
	 * Writes the .clang-tidy config file with the selected checks and the check options.
	 */
	private static void writeClangTidyConfig(
			File checkDirectory, String checkSelector, Map<String, String> checkOptions
	) throws IOException {
		JsonNodeFactory factory = new JsonNodeFactory(false);
		ObjectNode jsonRoot = factory.objectNode();
		jsonRoot.set("Checks", factory.textNode(checkSelector));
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
	 * Writes a "virtual file system overlay" YAML file that maps the analyzed file and its include files as files that
	 * reside in the check directory to their copies in the code directory.
	 *
	 * @param mainFile      The file we analyze with clang-tidy
	 * @param codeDirectory The folder containing the copies of the source files
	 */
	private static File writeVirtualOverlayFileSystemFile(
			String mainFile,
			Set<CppIncludeHandler.IncludeFile> includeFiles,
			File codeDirectory,
			File checkDirectory
	) throws IOException {
		JsonNodeFactory factory = new JsonNodeFactory(false);
		ObjectNode jsonRoot = factory.objectNode();
		// This is JSON written to a file with a YAML name. That works because JSON is valid YAML,
		// and clang's overlay reader accepts it.
		jsonRoot.set("version", factory.numberNode(0));
		ArrayNode dirRootsNode = factory.arrayNode();
		jsonRoot.set("roots", dirRootsNode);
		ObjectNode virtualCodeRoot = factory.objectNode();
		dirRootsNode.add(virtualCodeRoot);
		// The overlay root is the check directory. The compile command and the main file path
		// refer to files under this directory, which do not exist on disk, and clang redirects
		// them to the shared copies in the code directory.
		virtualCodeRoot.set("name", factory.textNode(checkDirectory.getAbsolutePath()));
		virtualCodeRoot.set("type", factory.textNode("directory"));
		ArrayNode codeRootContents = factory.arrayNode();
		virtualCodeRoot.set("contents", codeRootContents);
		Map<String, JsonNode> directoryNodeCache = new HashMap<>();
		// The main file uses '/' separators so that it splits into the same segments as the
		// include files' uniform paths, and both share folder nodes.
		insertFileInVirtualFsOverlay(FileSystemUtils.normalizeSeparatorsPlatformIndependently(mainFile),
				codeRootContents,
				factory, codeDirectory, directoryNodeCache);
		for (CppIncludeHandler.IncludeFile includeFile : includeFiles) {
			insertFileInVirtualFsOverlay(includeFile.uniformPath(), codeRootContents, factory, codeDirectory,
					directoryNodeCache);
		}
		File targetFile = new File(checkDirectory, VFSOVERLAY_YAML_FILE_NAME);
		FileSystemUtils.writeFile(targetFile, jsonRoot.toPrettyString(), CHARSET);
		return targetFile;
	}

	/**
	 * Helper method for {@link #writeVirtualOverlayFileSystemFile(String, Set, File, File)}. Targets this file from the
	 * check directory to the copy of the source in the code directory.
	 */
	private static void insertFileInVirtualFsOverlay(
			String uniformPath,
			ArrayNode dirRootsNode,
			JsonNodeFactory factory,
			File codeDirectory,
			Map<String, JsonNode> directoryNodeCache
	) {
		String filePath = UniformPathUtils.cleanPath(uniformPath);
		String pathSegments[] = filePath.split("/");
		ArrayNode currentParentNode = dirRootsNode;
		for (int i = 0; i < pathSegments.length; ++i) {
			// The last segment is the file itself. Every earlier segment is a folder that is
			// created once and reused across all files of this overlay.
			if (i == pathSegments.length - 1) {
				// The file itself, mapped to its copy in the code directory.
				ObjectNode fileNode = factory.objectNode();
				fileNode.set("name", factory.textNode(pathSegments[i]));
				fileNode.set("type", factory.textNode("file"));
				// The file's real content is the copy under the code directory. The path uses the
				// platform's separator because clang reads it from the actual disk.
				fileNode.set("external-contents",
						factory.textNode(codeDirectory.getAbsolutePath() + File.separator + filePath.replace('/',
								File.separatorChar)));
				currentParentNode.add(fileNode);
			} else {
				// A folder on the way to the file. We look up if we have that folder already and if not add it to
				// the tree structure.
				String directoryName = pathSegments[i];
				// Always use '/' for the cache key, independent of the platform.
				String subPath = StringUtils.concat(Arrays.asList(pathSegments).subList(0, i + 1),
						String.valueOf('/'));
				JsonNode currentDirectoryNode = directoryNodeCache.get(subPath);
				if (currentDirectoryNode == null) {
					currentDirectoryNode = factory.objectNode();
					((ObjectNode) currentDirectoryNode).set("name", factory.textNode(directoryName));
					((ObjectNode) currentDirectoryNode).set("type", factory.textNode("directory"));
					((ObjectNode) currentDirectoryNode).set("contents", factory.arrayNode());
					currentParentNode.add(currentDirectoryNode);
					directoryNodeCache.put(subPath, currentDirectoryNode);
				}
				// The folder's children are stored under "contents", so the next path segment is
				// placed inside this folder.
				currentParentNode = (ArrayNode) currentDirectoryNode.findValue("contents");
			}
		}
	}

	/**
	 * Reads the clang-tidy results and converts them to {@link ClangTidyResultsTransport.ClangTidyFindingTransport}s.
	 *
	 * @param codeDir          The directory containing the checked out code.
	 * @param resultItems      The clang tidy findings
	 * @param parseLogMessages The parseLogMessages to be extended
	 * @param analyzedFile     The file that clang-tidy was actually run on
	 * @return The list of findings reported by {@code clang-tidy}. An empty list is returned if no findings exist.
	 */
	public static List<ClangTidyResultsTransport.ClangTidyFindingTransport> convertClangTidyResultsToFindings(
			File codeDir,
			List<ClangTidyOutputParser.ClangTidyResultItem> resultItems,
			List<ParseLogMessage> parseLogMessages,
			ShallowCodeFileRepresentation analyzedFile
	) {
		// Without results, the LineOffsetConverter is never built over the file text.
		if (resultItems.isEmpty()) {
			return Collections.emptyList();
		}
		List<ClangTidyResultsTransport.ClangTidyFindingTransport> findings = new ArrayList<>();
		String expectedPath = codeDir.getAbsolutePath() + File.separator + CppFileUtils.makeOsSpecificPath(
				analyzedFile.uniformPath);
		LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(analyzedFile.textContent);
		for (ClangTidyOutputParser.ClangTidyResultItem resultItem : resultItems) {
			if (StringUtils.isEmpty(resultItem.sourceFile)) {
				// Results without a source file are skipped.
				continue;
			}
			// Compiler errors are checked before the general prefix test below. Swapping the two
			// branches would silently drop them instead of logging them as parse errors.
			if (CLANG_DIAGNOSTIC_ERROR.equals(resultItem.checkId)) {
				// We log a parse error that we could not analyze a file
				parseLogMessages.add(
						determineParseLogMessage(codeDir, analyzedFile.uniformPath, expectedPath, resultItem));
			} else if (resultItem.checkId.startsWith(CLANG_DIAGNOSTIC_PREFIX) || !expectedPath.equals(
					resultItem.sourceFile)) {
				// Compiler generated warn- and error-issues as well as findings from included or outside source files
				// are ignored
			} else {
				// The finding spans the whole line the issue is reported on.
				int line = resultItem.lineNumber;
				TextRegionLocation location = new TextRegionLocation(analyzedFile.uniformPath,
						lineOffsetConverter.getOffset(line), lineOffsetConverter.getOffset(line + 1) - 1,
						line,
						line);

				String message = MarkupUtils.escapeMarkdownRelevantSymbols(resultItem.message);
				// Messages are cut at 1000 characters after escaping, so escape characters count
				// toward the limit.
				message = StringUtils.truncateWithEllipsis(message, 1000);

				ClangTidyResultsTransport.ClangTidyFindingTransport finding = new ClangTidyResultsTransport.ClangTidyFindingTransport(resultItem.checkId,
						"clang-tidy",
						message, location, analyzedFile.language);
				findings.add(finding);
			}
		}
		return findings;
	}

	private static String resolveSourceFilePath(String sourceFilePath) {
		try {
			return new File(sourceFilePath).getCanonicalPath();
		} catch (IOException e) {
			LOGGER.warn("Could not resolve source path referenced in clang-tidy result: " + sourceFilePath, e);
			return sourceFilePath;
		}
	}

	/** Logs parse log messages reported by clang-tidy. */
	public static void logParseLogMessageToParseLog(ParseLogMessage parseLogMessage) {
		// The ParseLogEntry marker causes the log message to be extracted to the parse log.
		LOGGER.info(ShallowParsingUtils.PARSE_LOG_ENTRY_MARKER, parseLogMessage);
	}

	/** Determines a {@link ParseLogMessage} according to the given parameters. */
	private static ParseLogMessage determineParseLogMessage(
			File codeDir,
			String uniformPath,
			String expectedPath,
			ClangTidyOutputParser.ClangTidyResultItem resultItem
	) {
		// The path is canonicalized before the code directory prefix is stripped, so that symbolic
		// links or relative segments in clang-tidy's output do not prevent the prefix from
		// matching.
		String path = StringUtils.stripPrefix(resolveSourceFilePath(resultItem.sourceFile), codeDir.getAbsolutePath());
		path = UniformPathUtils.normalizeAllSeparators(path);
		// An error reported in another file, such as an included header, is attached to line 1 of
		// the analyzed file, and the message keeps the original path and line. An error in the
		// analyzed file itself uses its real line.
		if (!expectedPath.equals(resultItem.sourceFile)) {
			return new ParseLogMessage(EParseLogOrigin.CLANG_TIDY.name(),
					path + ":" + resultItem.lineNumber + ": " + resultItem.message, uniformPath, 1);
		}
		int line = resultItem.lineNumber;
		return new ParseLogMessage(EParseLogOrigin.CLANG_TIDY.name(), path + ": " + resultItem.message, uniformPath,
				line);
	}

	/**
	 * Returns the list of parse log entries for an integrated clang-tidy run.
	 */
	public List<ParseLogEntry> getParseLogEntries() {
		return parseLogEntries;
	}

	/** Retrieves the version string for clang tidy executable. */
	public static Pair<Integer, String> determineClangTidyVersion() {
		return IntegratedToolUtils.getNonAnalysisCommandLineOutput(loadConfiguredClangTidyExe(), "--version");
	}

	/**
	 * Loads the configured clang-tidy executable from the VM option, falling back to {@code clang-tidy-17}.
	 */
	public static String loadConfiguredClangTidyExe() {
		// The default executable name is only used when the VM option is absent.
		return System.getProperty(CLANG_TIDY_EXE_VM_PROPERTY_NAME, "clang-tidy-17");
	}
}
