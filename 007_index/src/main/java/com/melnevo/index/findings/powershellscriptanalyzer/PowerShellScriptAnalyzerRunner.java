package com.melnevo.index.findings.powershellscriptanalyzer;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.ImmutableMap;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.concurrency.WrappedExecutorServiceProducer;
import com.melnevo.core.findings.IndexFindingUtils;
import com.melnevo.core.log.parse.EParseLogOrigin;
import com.melnevo.index.findings.clangtidy.ProcessWrapper;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.shallowparser.util.ParseLogMessage;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Helper to execute PowerShellScriptAnalyzer and convert the results to findings.
 */
public class PowerShellScriptAnalyzerRunner {

  public static final String POWERSHELL_EXE_PROPERTY_NAME = "com.melnevo.powershell-exe";
  /**
   * Defines the maximum number of PowerShell Script Analyzer processes that can run in parallel.
   */
  private static final String POWERSHELLSCRIPTANALYZER_MAX_PARALLEL_PROCESSES_VM_OPTION =
		  "com.melnevo.powershell-analyzer.max-num-parallel-processes";
  /**
   * Default number of processes that can run in parallel. Is used when no value has been set in the VM properties.
   */
  private static final String POWERSHELLSCRIPTANALYZER_MAX_PARALLEL_PROCESSES_DEFAULT = "5";
  private static final String POWERSHELLSCRIPTANALYZER_PROCESS_TIMEOUT_VM_OPTION =
		  "com.melnevo.powershell-analyzer.process_timeout_minutes";
  private static final String POWERSHELLSCRIPTANALYZER_PROCESS_TIMEOUT_DEFAULT = "7";
  /**
   * Shared ExecutorService so that all runs share the same pool of job "slots".
   */
  private static final ExecutorService POWERSHELL_ANALYZER_JOB_EXECUTOR =
		  WrappedExecutorServiceProducer.newFixedThreadPool(
				  Integer.parseInt(
						  System.getProperty(
								  POWERSHELLSCRIPTANALYZER_MAX_PARALLEL_PROCESSES_VM_OPTION,
								  POWERSHELLSCRIPTANALYZER_MAX_PARALLEL_PROCESSES_DEFAULT
						  )
				  )
		  );
  /**
   * Default name of the binary used to execute the tool.
   */
  public static final String POWERSHELL_EXECUTABLE_DEFAULT_NAME = "pwsh";

  /**
   * Matches SGR color sequences such as ESC[31m or ESC[1;32m, with one or two digits per
   * parameter.
   */
  private static final Pattern ANSI_CONTROL_ESCAPE_SEQUENCE_PATTERN =
		  Pattern.compile("\\u001b\\[\\d{1,2}(;\\d{1,2})*m");
  /**
   * Name of the settings file that is generated for the enabled rules and their options.
   */
  private static final String SETTINGS_FILE_NAME = "PSScriptAnalyzerSettings.psd1";
  protected static final Logger LOGGER = LogManager.getLogger();
  /**
   * Cache storing analyzed content to lazy load.
   */
  public final TokenElementIndexCache tokenElementCache;
  /**
   * Commit for which this runs.
   */
  protected final CommitDescriptor commit;
  /**
   * Represents custom check options that were found in the run configuration. Is immutable.
   */
  private final ImmutableMap<String, String> checkOptions;

  public PowerShellScriptAnalyzerRunner(
		  TokenElementIndexCache tokenElementCache, CommitDescriptor commit, Map<String, String> checkOptions
  ) {
	this.tokenElementCache = tokenElementCache;
	this.commit = commit;
	// The copy keeps later changes to the caller's map from affecting this runner.
	this.checkOptions = ImmutableMap.copyOf(checkOptions);
  }

  /**
   * Submits the given jobs to the {@code jobExecutor} and awaits their completion.
   */
  private static void executeJobsInParallel(
		  List<Callable<Void>> jobs, ExecutorService jobExecutor, String runnerName
  ) {
	// If the thread is interrupted, the interrupt is logged but not restored, and the findings
	// gathered up to then are returned.
	try {
	  // Note: invokeAll waits for the end of ALL jobs.
	  List<Future<Void>> futures = jobExecutor.invokeAll(jobs);
	  // Check that all jobs completed, and log an error if not. If this happens, the jobExecutor has violated his contract
	  if (futures.stream().anyMatch(future -> !future.isDone())) {
		LOGGER.error("Some " + runnerName + " job was not completed (future was not done). ExecutorService.invokeAll" +
				" violated it's contract.");
	  }
	} catch (InterruptedException e) {
	  LOGGER.error("Thread interrupted while running " + runnerName + ". Results might be incomplete.", e);
	}
  }

  public ListMap<String, IndexFinding> prepareAndRunPowerShellScriptAnalyzer(
		  List<TokenElementInfo> filesToAnalyze, File jobTempDirectory, List<String> enabledChecks, boolean dryRun
  ) throws IOException, StorageException {
	File configFile = writeConfigFile(jobTempDirectory, enabledChecks, checkOptions);

	// Dry runs only write the command for each file next to its script and return no findings.
	// They run one after another on the calling thread, not on the shared pool.
	if (dryRun) {
	  for (int i = 0; i < filesToAnalyze.size(); i++) {
		TokenElementInfo element = filesToAnalyze.get(i);
		runForElement(element, configFile, true, new ListMap<>(), i, jobTempDirectory);
	  }
	  return ListMap.emptyMap();
	}

	// we prepare all jobs before enqueuing them.
	List<Callable<Void>> jobs = new ArrayList<>();
	ListMap<String, IndexFinding> findings = new ListMap<>();
	// Capturing the index in a final copy gives each job its own stable folder number and file.
	for (int i = 0; i < filesToAnalyze.size(); i++) {
	  final int finalI = i;
	  jobs.add(
			  () -> runForElement(filesToAnalyze.get(finalI), configFile, false, findings, finalI, jobTempDirectory)
	  );
	}

	// This blocks until every job has finished; failures inside a job are logged there and only
	// skip that file.
	executeJobsInParallel(jobs, POWERSHELL_ANALYZER_JOB_EXECUTOR, "powershellscriptanalyzer");
	return findings;
  }

  private static File writeConfigFile(
		  File tempDirectory, List<String> enabledChecks, ImmutableMap<String, String> checkOptions
  ) throws IOException {
	File configFile = new File(tempDirectory, SETTINGS_FILE_NAME);
	String configFileContent = generateConfigFileContent(enabledChecks, checkOptions);
	FileSystemUtils.writeFile(configFile, configFileContent, StandardCharsets.UTF_8);
	return configFile;
  }

  /**
   * Generates the content of the settings file that will provide the necessary information about the check options
   * to PowerShellScriptAnalyzer.
   * <p>
   * If parameters checkOptions were not empty, then the file will contain a Rules section. This section declares the
   * currently selected rules and all the check options that were selected for these rules.
   * <p>
   * If there are no check options in the {@code checkOptions} parameter, the Rules section will be omitted.
   * The IncludeRules section is used to list all currently enabled rules.
   *
   * @param enabledChecks List of rule ids which are enabled.
   * @param checkOptions  Currently set options for these rules.
   */
  @VisibleForTesting
  static @NonNull String generateConfigFileContent(
		  List<String> enabledChecks, ImmutableMap<String, String> checkOptions
  ) {
	// We manually build the settings contents
	String configFileContent =
			"@{\n" + "\tIncludeRules=@(\n\t\t" +
					enabledChecks.stream().map(check -> "'" + check + "'")
							.collect(Collectors.joining(",\n\t\t"));
	// The IncludeRules list is always written, even when there are no enabled checks, which gives
	// an empty @( ) list.
	configFileContent += "\n\t)";

	// Only create rules section if options were set
	if (!checkOptions.isEmpty()) {
	  StringBuilder options = new StringBuilder("\n\tRules = @{");
	  // Group all options by rule
	  for (Map.Entry<String, SortedMap<String, String>> optionsForCheck : unravelCheckOptions(checkOptions)
			  .entrySet()) {

		String checkName = optionsForCheck.getKey();
		// Enable = $true is written for every rule that has options, so that setting options also
		// turns the rule on in its Rules entry.
		options.append("\n\t\t").append(checkName).append(" = @{").append("\n\t\t\t").append("Enable = $true");
		// explicitly write that the rule has been enabled

		// Write all options for one rule
		for (Map.Entry<String, String> optionNameAndValue : optionsForCheck.getValue().entrySet()) {
		  String optionName = optionNameAndValue.getKey();
		  String optionValue = optionNameAndValue.getValue();
		  options.append("\n\t\t\t").append(optionName).append(" = ").append(optionValue);
		}
		options.append("\n\t\t}");
	  }
	  options.append("\n\t}");
	  configFileContent += options;
	}
	configFileContent += "\n}";
	return configFileContent;
  }

  private static SortedMap<String, SortedMap<String, String>> unravelCheckOptions(
		  ImmutableMap<String, String> checkOptions
  ) {
	// TreeMaps make the rule and option order in the generated file stable, independent of the
	// iteration order of the input map.
	SortedMap<String, SortedMap<String, String>> options = new TreeMap<>();
	for (Map.Entry<String, String> option : checkOptions.entrySet()) {
	  // Option keys must have the form "<rule>.<option>"; the part before the first dot is the
	  // rule and the rest the option name. Example: "PSUseCompatibleSyntax.TargetVersions" gives
	  // rule PSUseCompatibleSyntax and option TargetVersions.
	  int delimiterPosition = option.getKey().indexOf(".");
	  String checkName = option.getKey().substring(0, delimiterPosition);
	  String optionName = option.getKey().substring(delimiterPosition + 1);
	  String optionValue = convertOptionValueToPowerShell(option.getValue());

	  SortedMap<String, String> optionsForCurrentCheck = options.computeIfAbsent(checkName, key -> new TreeMap<>());
	  optionsForCurrentCheck.put(optionName, optionValue);
	}
	return options;
  }

  /**
   * Converts the value of an option to PowerShell syntax.
   * <p>
   * Converts the lower-case values "true" and "false" to the PowerShell booleans $true and $false. Integers are
   * returned unchanged.
   * <p>
   * All other values are assumed to be strings and are encapsulated in (non-escaped) ' characters.
   */
  private static String convertOptionValueToPowerShell(String value) {
	// Only the exact lower-case "true" and "false" become booleans; "True" is quoted as the string
	// 'True'.
	if ("true".equals(value)) {
	  return "$true";
	} else if ("false".equals(value)) {
	  return "$false";
	} else if (StringUtils.isInteger(value)) {
	  return value;
	} else {
	  // The value is not escaped, so a value that contains a single quote ends the PowerShell
	  // string early.
	  return "'" + value + "'";
	}
  }

  private Void runForElement(
		  TokenElementInfo element, File configFile, boolean dryRun, ListMap<String, IndexFinding> findings,
		  int analyzedFileNumber, File jobDirectory
  ) {
	File scriptFile;
	try {
	  // We give each invocation a separate folder.
	  File checkDirectory = new File(jobDirectory, String.valueOf(analyzedFileNumber));
	  scriptFile = writeScriptFile(element, checkDirectory);
	} catch (IOException e) {
	  LOGGER.error("PowerShellScriptAnalyzerRunner could not write script file to " + jobDirectory, e);
	  // we just skip this file
	  return null;
	}
	try {
	  ProcessWrapper process = generatePowerShellAnalyzerProcess(configFile, scriptFile);

	  if (dryRun) {
		FileSystemUtils.writeFileUTF8(new File(scriptFile.getParent(),
						"PowerShellScriptAnalyzer_Command_" + analyzedFileNumber + ".txt"),
				"This is the command we use to run PowerShellScriptAnalyzer:\n" + process.getCommand());
		return null;
	  }

	  List<PowerShellScriptAnalyzerResultItem> resultItems =
			  runPowerShellScriptAnalyzer(process, element.getUniformPath());
	  List<IndexFinding> findingsOnElement =
			  convertResultsToFindings(element, resultItems);
	  // Jobs run in parallel on the shared pool and all add to one ListMap, so access to it has to
	  // be serialized.
	  synchronized (findings) {
		findings.addAll(element.getUniformPath(), findingsOnElement);
	  }
	} catch (IOException e) {
	  // we just skip this file
	  LOGGER.error("IOException while running PowerShellScriptAnalyzer for uniform path " +
			  element.getUniformPath(), e);
	}
	return null;
  }

  /**
   * @return the file to which the contents of the token element have been written
   */
  private static File writeScriptFile(TokenElementInfo element, File checkDirectory) throws IOException {
	// Only the base name is made into a safe filename; the extension is kept as it is, so
	// PSScriptAnalyzer still sees it as a PowerShell file.
	String filename = UniformPathUtils.getElementName(element.getUniformPath());
	File scriptFile = new File(checkDirectory,
			FileSystemUtils.toSafeFilename(FileSystemUtils.getFilenameWithoutExtension(filename)) + "."
					+ FileSystemUtils.getFileExtension(filename)
	);
	FileSystemUtils.writeFileUTF8(scriptFile, element.getText());
	return scriptFile;
  }

  /**
   * Prepares the process that will execute PowerShell Script Analyzer on the given file.
   */
  private static @NonNull ProcessWrapper generatePowerShellAnalyzerProcess(File configFile, File mainFile) {
	String powerShellExe = loadConfiguredPowerShellExe();
	ProcessWrapper process = new ProcessWrapper(powerShellExe);
	process.setWorkingDirectory(mainFile.getParentFile());
	process.addArgument("-NonInteractive");
	process.addArgument("-Command");
	// The settings path '../<name>' is resolved from the working directory, which is the per-file
	// folder inside the job directory, so it only works while writeConfigFile puts the settings
	// file one level above each script folder.
	process.addArgument(
			"""
					Set-Variable WarningPreference SilentlyContinue;Import-Module PSScriptAnalyzer;Invoke-ScriptAnalyzer -Path '%s' -Settings '../%s'
						| ConvertTo-Json -AsArray -EnumsAsStrings -depth 100
					""".formatted(escapeForSingleQuotedString(mainFile.getAbsolutePath()),
					escapeForSingleQuotedString(configFile.getName()))
	);
	return process;
  }

  /**
   * Escapes the given value for use inside a single-quoted PowerShell string by doubling all characters that
   * PowerShell treats as single quotes.
   */
  private static String escapeForSingleQuotedString(String value) {
	// Doubling is how a single-quoted PowerShell string embeds a quote; PowerShell also treats the
	// typographic quotes U+2018 to U+201B as single quotes, so each is doubled too. Example:
	// O'Brien.ps1 becomes O''Brien.ps1.
	return value.replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0");
  }

  private static List<PowerShellScriptAnalyzerResultItem> runPowerShellScriptAnalyzer(
		  ProcessWrapper process, String uniformPath
  ) {
	List<String> outputLines = new ArrayList<>();
	List<String> errorLines = new ArrayList<>();
	// The output is expected to be JSON, and ANSI color codes would break parsing, so they are
	// stripped from every line.
	process.setOutputConsumer(line -> outputLines.add(removeAnsiEscapeSequences(line)));
	process.setErrorConsumer(line -> errorLines.add(removeAnsiEscapeSequences(line)));

	int timeoutMinutes = determinePowerShellProcessTimeoutMinutes();
	int returnCode = process.runWithTimeout(timeoutMinutes);

	// Only a non-zero exit code with stderr output is logged; stderr alone on success is ignored.
	if (returnCode != 0 && !errorLines.isEmpty()) {
	  Level logLevel = Level.WARN;
	  String error = String.join("\n", errorLines);
	  // Errors that contain the config file name indicate that something was wrong in the config file.
	  // To make the user aware that something is wrong we log an error in this case.
	  if (error.contains("/" + SETTINGS_FILE_NAME)) {
		logLevel = Level.ERROR;
	  }
	  LOGGER.log(logLevel, "Received errors from PowerShellScriptAnalyzer on uniform path {}:\n{}", uniformPath,
			  error);
	}

	// On a non-zero exit code the output is discarded, even if some JSON was written, so a failed
	// run yields no findings for the file.
	if (returnCode == 0) {
	  return new ArrayList<>(parseResultLines(outputLines));
	}
	return Collections.emptyList();
  }

  /**
   * Parses the JSON output of PowerShellScriptAnalyzer into result objects. Every item in the top level array is
   * expected to be a map of String keys to JsonNode values.
   */
  @VisibleForTesting
  static List<PowerShellScriptAnalyzerResultItem> parseResultLines(List<String> outputLines) {
	if (outputLines.isEmpty()) {
	  return Collections.emptyList();
	}
	String output = String.join("\n", outputLines);
	try {
	  // The command uses ConvertTo-Json -AsArray, so the output is a JSON array even when there is
	  // only one result item.
	  List<Map<String, JsonNode>> list = JsonUtils.deserializeFromJson(output,
			  new TypeReference<>() {
			  }
	  );
	  List<PowerShellScriptAnalyzerResultItem> resultItems = new ArrayList<>();
	  for (Map<String, JsonNode> element : list) {
		// A result item without one of these keys causes a NullPointerException here, which is not
		// caught by the JsonSerializationException handler.
		String checkId = element.get("RuleName").textValue();
		String severity = element.get("Severity").textValue();
		int lineNumber = element.get("Line").intValue();
		String message = element.get("Message").textValue();
		resultItems.add(
				new PowerShellScriptAnalyzerResultItem(checkId, severity, lineNumber, message)
		);
	  }
	  return resultItems;
	} catch (JsonSerializationException e) {
	  LOGGER.error("Cannot parse output from PowerShellScriptAnalyzer", e);
	  return Collections.emptyList();
	}
  }

  private static int determinePowerShellProcessTimeoutMinutes() {
	String optionValue =
			System.getProperty(POWERSHELLSCRIPTANALYZER_PROCESS_TIMEOUT_VM_OPTION,
					POWERSHELLSCRIPTANALYZER_PROCESS_TIMEOUT_DEFAULT
			);
	try {
	  return Integer.parseInt(optionValue);
	} catch (NumberFormatException e) {
	  // The exception is thrown again with the option name and value so that a bad VM setting can
	  // be found. Non-positive values are not rejected here.
	  throw new NumberFormatException(
			  "Could not parse the value of the VM option " + POWERSHELLSCRIPTANALYZER_PROCESS_TIMEOUT_VM_OPTION +
					  " as an integer. This must be a timeout (positive integer) in minutes. The value is `" +
					  optionValue + "`.");
	}
  }

  private List<IndexFinding> convertResultsToFindings(
		  TokenElementInfo element, List<PowerShellScriptAnalyzerResultItem> resultItems
  ) {
	if (resultItems.isEmpty()) {
	  return Collections.emptyList();
	}
	List<IndexFinding> findings = new ArrayList<>();
	String uniformPath = element.getUniformPath();
	LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(element.getText());
	for (PowerShellScriptAnalyzerResultItem resultItem : resultItems) {
	  int line = resultItem.lineNumber;
	  // Parse errors are sent to the parse log instead of becoming findings, so the line location
	  // is only built for real rule violations.
	  if (resultItem.severity.equals("ParseError")) {
		logErrorToParseLog(uniformPath, resultItem);
		continue;
	  }

	  // The region covers the whole reported line: it starts at the line's first offset and ends
	  // one character before the next line's offset. Example: for text "a\nbc\n" and line 1, this
	  // is 0 to 1.
	  TextRegionLocation location = new TextRegionLocation(uniformPath,
			  lineOffsetConverter.getOffset(line),
			  lineOffsetConverter.getOffset(line + 1) - 1,
			  line,
			  line
	  );
	  String message = MarkupUtils.escapeMarkdownRelevantSymbols(resultItem.message);
	  // Messages are capped at 1000 characters after markdown escaping, so the escape characters
	  // count toward the limit.
	  message = StringUtils.truncateWithEllipsis(message, 1000);
	  IndexFinding finding =
			  new IndexFinding(resultItem.checkId, "PowerShellScriptAnalyzer", message,
					  location);
	  IndexFindingUtils.setGuidelineMapping(finding, resultItem.checkId,
			  EAnalysisTool.POWERSHELL_SCRIPT_ANALYZER.getSupportedLanguages());
	  findings.add(finding);
	}
	return findings;
  }

  private void logErrorToParseLog(String uniformPath, PowerShellScriptAnalyzerResultItem resultItem) {
	String message = resultItem.checkId + ": " + resultItem.message;
	LOGGER.info(
			ShallowParsingUtils.PARSE_LOG_ENTRY_MARKER,
			new ParseLogMessage(
					EParseLogOrigin.POWERSHELL_SCRIPT_ANALYZER.name(),
					message,
					uniformPath,
					resultItem.lineNumber
			)
	);
  }

  /**
   * Runs the configured PowerShell executable with the given options (with a timeout of one minute) and returns its
   * return code and output. ANSI escape sequences are removed from the standard output.
   */
  static ProcessResult getNonAnalysisCommandLineOutput(String... options) {
	String powerShellScriptAnalyzerExe = loadConfiguredPowerShellExe();
	ProcessWrapper process = new ProcessWrapper(powerShellScriptAnalyzerExe);
	for (String parameter : options) {
	  process.addArgument(parameter);
	}
	// StringBuffer is used because the output and error consumers may append from different
	// threads.
	StringBuffer stdOut = new StringBuffer();
	StringBuffer stdErr = new StringBuffer();
	// Only stdout has ANSI sequences removed here; stderr is returned unchanged.
	process.setOutputConsumer(line -> stdOut.append(line).append("\n"));
	process.setErrorConsumer(line -> stdErr.append(line).append("\n"));
	// Exceptions during the run go into stderr, so callers see the problem in the result instead
	// of getting an exception.
	process.writeExceptionsToErrorOutput = true;
	// A fixed one-minute timeout is used here, independent of the analysis timeout VM option.
	int returnCode = process.runWithTimeout(1);
	return new ProcessResult(returnCode, removeAnsiEscapeSequences(stdOut.toString()), stdErr.toString());
  }

  @VisibleForTesting
  static String removeAnsiEscapeSequences(String stringWithControlSequences) {
	return ANSI_CONTROL_ESCAPE_SEQUENCE_PATTERN.matcher(stringWithControlSequences).replaceAll("");
  }

  record ProcessResult(int returnCode, String stdOut, String stdErr) {
  }

  /**
   * Returns the PowerShell executable defined by the {@value POWERSHELL_EXE_PROPERTY_NAME} property, or
   * {@value POWERSHELL_EXECUTABLE_DEFAULT_NAME} if it is not set.
   */
  public static String loadConfiguredPowerShellExe() {
	return System.getProperty(PowerShellScriptAnalyzerRunner.POWERSHELL_EXE_PROPERTY_NAME,
			PowerShellScriptAnalyzerRunner.POWERSHELL_EXECUTABLE_DEFAULT_NAME
	);
  }

  public static class PowerShellScriptAnalyzerResultItem {

	public final String checkId;
	public final String severity;
	public final int lineNumber;
	public final String message;

	private PowerShellScriptAnalyzerResultItem(String checkId, String severity, int lineNumber, String message) {
	  this.lineNumber = lineNumber;
	  this.checkId = checkId;
	  this.severity = severity;
	  this.message = message;
	}
  }

}
