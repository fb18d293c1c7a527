package com.melnevo.index.report.parser;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoCompilationCommand;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.resource.CompilationCommand;
import com.melnevo.index.resource.element_details.CodeScopeDetail;
import com.melnevo.index.resource.element_details.EIncludePathSearchType;
import com.melnevo.index.resource.element_details.IncludePathDetail;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Parses a compilation database, e.g. as created by CMake or Clang. These compilation databases usually are called
 * "compile_commands.json" and contain information required to parse the source files, like includes, defines and
 * compiler options.
 */
public class CompilationDatabaseReportParser extends ReportParserBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final Set<Pattern> RELEVANT_CLANG_OPTIONS_WITHOUT_ARG = Set.of(
			Pattern.compile("[-/]std"), // Specifies the C/C++ standard to use
			Pattern.compile("[-/]ansi"), // Specifies the ANSI C standard
			Pattern.compile("[-/]ObjC"), // Treat the source file as Objective-C
			Pattern.compile("[-/]ObjC\\+\\+"), // Treat the source file as Objective-C++
			Pattern.compile("[-/]f"), // Generic code flags
			Pattern.compile("[-/]march"), // Specifies the architecture for which to generate code
			Pattern.compile("[-/]O[0-9A-Za-z]+"), // Sets the optimization level (e.g., -O1, -O2, -O3)
			Pattern.compile("[-/]W"), // Sets warning levels (e.g., -Wall)
			Pattern.compile("[-/]v"), // Verbose output
			Pattern.compile("[-/]U"), // Undefines a preprocessor macro
			Pattern.compile("[-/]no[a-z]*")// Disables a specific warning or feature
	);
	private static final Set<String> RELEVANT_CLANG_OPTIONS_WITH_ARG = Set.of(
			"-x",  // Specifies the language of source file
			"/x",
			"-arch", // Specifies target architecture
			"/arch",
			"-target", // Specifies target platform and system
			"/target",
			"-Xanalyzer", // Passes an argument directly to the Clang static analyzer
			"-Xpreprocessor" // Passes an argument directly to the preprocessor
	);

	private ExternalAnalysisImportInfos result;
	private Map<Pair<CodeScopeName, String>, Optional<Pattern>> analysisProfileOptionPatternCache;

	@Override
	protected void resetState() {
		super.resetState();
		result = null;
	}

	@Override
	protected void parseStringReportInternal(String report, @Nullable String reportPath) throws ReportParserException {
		result = new ExternalAnalysisImportInfos();
		analysisProfileOptionPatternCache = new HashMap<>();
		try {
			CompileCommandJson[] compileCommands = JsonUtils.deserializeFromJsonWithNullCheck(report,
					CompileCommandJson[].class);

			Set<String> seenCompilationTargets = new HashSet<>();

			for (CompileCommandJson compileCommand : compileCommands) {
				LOGGER.debug("Parsing compile command: {}", compileCommand);

				// Only the first entry for a file is kept; later entries for the same file, such
				// as other build configurations, are logged and dropped.
				if (seenCompilationTargets.add(compileCommand.file)) {
					parseCommand(compileCommand).ifPresent(result::addInfo);
				} else {
					LOGGER.error("Multiple entries in compilation database {} found for file {}. Skipping the entry.",
							reportPath, compileCommand.file);
				}
			}
		} catch (SolmeRioException e) {
			throw new ReportParserException(e);
		}
	}

	/** Parses a compilation command for a single file. */
	private Optional<ExternalAnalysisImportInfoCompilationCommand> parseCommand(CompileCommandJson compileCommand)
			throws ReportParserException, StorageException {
		// The format requires arguments or command; an entry with neither aborts the whole report.
		if (compileCommand.command == null && compileCommand.arguments == null) {
			throw new ReportParserException(
					"Both command and arguments are null for entry for file " + compileCommand.file
							+ ", which is not allowed!");
		}

		String compileCommandFilePath = matchingPathsLookup.lookupBestPath(compileCommand.file).orElse(null);

		// Files outside the index are skipped with a warning, not treated as errors.
		if (compileCommandFilePath == null) {
			LOGGER.warn("Obtained external results for a file that is not in the index: {}", compileCommand.file);
			return Optional.empty();
		}

		String codeDirectory = null;
		// If the reported file ends with the resolved path, the remaining prefix is taken as the code directory.
		if (compileCommand.file.endsWith(compileCommandFilePath)) {
			codeDirectory = compileCommand.file.substring(0,
					compileCommand.file.length() - compileCommandFilePath.length());
		}

		// Compilation DB can contain the command either as:
		//  a) "arguments"
		//  b) "command" that needs to be split into arguments
		if (compileCommand.arguments == null) {
			// Arguments take precedence; the shell-style command is split only when arguments are
			// absent.
			compileCommand.arguments = splitCommand(compileCommand.command);
		}

		Iterator<String> argumentIterator = Arrays.stream(compileCommand.arguments).iterator();
		// The first argument must be the compiler executable, so an empty argument list is
		// rejected.
		CCSMAssert.isTrue(argumentIterator.hasNext(),
				"Compilation command entry is invalid for file" + compileCommand.file);

		CompilationCommand compilationCommand = parseCommand(compileCommand, compileCommandFilePath, argumentIterator,
				codeDirectory);
		return Optional.of(new ExternalAnalysisImportInfoCompilationCommand(compileCommandFilePath, compilationCommand));
	}

	private CompilationCommand parseCommand(CompileCommandJson compileCommand, String compileCommandFilePath,
			Iterator<String> argumentIterator, @Nullable String codeDirectory) throws StorageException {
		// Consumes the compiler executable so that parseArguments sees only options.
		String compilerCommand = normalizeCompilerCommand(argumentIterator.next());

		IncludePathDetail includePath = new IncludePathDetail();
		List<String> definitions = new ArrayList<>();
		List<String> otherOptions = new ArrayList<>();
		parseArguments(compileCommand, argumentIterator, includePath, definitions, otherOptions, codeDirectory);

		// Filtering needs the resolved path to find the file's code scope and its analysis
		// profile.
		filterParsedArguments(compileCommandFilePath, includePath, definitions);

		return new CompilationCommand(includePath, definitions, compilerCommand, otherOptions);
	}

	private static void parseArguments(CompileCommandJson compileCommand, Iterator<String> argumentIterator,
			IncludePathDetail includePath,
			List<String> definitions, List<String> otherOptions, @Nullable String codeDirectory) {
		while (argumentIterator.hasNext()) {
			String argument = argumentIterator.next();

			// Parse include path options
			EIncludePathSearchType searchType = EIncludePathSearchType.typeOf(argument).orElse(null);
			if (searchType != null) {
				String searchPath;
				// -I value
				if (argument.length() == searchType.getOptionString().length()) {
					CCSMAssert.isTrue(argumentIterator.hasNext(),
							"Missing path for the compiler search path option " + argument);
					searchPath = argumentIterator.next();
				} else { // -Ivalue
					searchPath = argument.substring(searchType.getOptionString().length());
				}

				// A leading "=" (as in "-I=path") is stripped
				includePath.addToPath(searchType,
						resolveIncludePath(StringUtils.stripPrefix(searchPath, "="), compileCommand.directory,
								codeDirectory));
				continue;
			}

			// A separate value is appended without a space, so "-D" "X=1" becomes "-DX=1", the
			// same form as an attached one.
			if (argument.startsWith("-D") || argument.startsWith("/D")) {
				String definition = argument;
				// -D value
				if (argument.length() == 2) {
					CCSMAssert.isTrue(argumentIterator.hasNext(), "Missing definition after " + argument);
					definition += argumentIterator.next();
				}
				definitions.add(definition);
				continue;
			}

			// The whole argument must match, so "-O2" is kept while "-Wall" is not, since "[-/]W"
			// matches only a bare "-W".
			if (RELEVANT_CLANG_OPTIONS_WITHOUT_ARG.stream().anyMatch(pattern -> pattern.matcher(argument).matches())) {
				otherOptions.add(argument);
				continue;
			}

			// Options taking a value keep the value after them in otherOptions; all other
			// arguments are dropped.
			if (RELEVANT_CLANG_OPTIONS_WITH_ARG.stream().anyMatch(argument::equals)) {
				CCSMAssert.isTrue(argumentIterator.hasNext(), "Missing argument for the compiler option " + argument);
				otherOptions.add(argument);
				otherOptions.add(argumentIterator.next());
			}
		}
	}

	private void filterParsedArguments(String path, IncludePathDetail includePath, List<String> definitions)
			throws StorageException {
		BasicTokenElementInfo tokenElementInfo = tokenElementIndexCache.getTokenElementInfo(UniformPathCompatibilityUtil.convert(path));
		// Without token element info the code scope is unknown, so arguments are kept unfiltered.
		if (tokenElementInfo == null) {
			LOGGER.error(
					"Could not determine analysis profile for path '{}'. Skipping filtering of include paths and macro definitions.\n",
					path);
			return;
		}

		CodeScopeName codeScope = CodeScopeDetail.getCodeScopeNameFromTokenElement(tokenElementInfo);

		filterIncludePath(codeScope, includePath);
		filterMacroDefinitions(codeScope, definitions);
	}

	private void filterMacroDefinitions(CodeScopeName codeScope, List<String> macroDefinitions)
			throws StorageException {
		applyPatternFromAnalysisProfileOption(codeScope, "Compilation Command: Macro Filter",
				macroFilterPattern -> macroDefinitions.removeIf(
						definition -> macroFilterPattern.matcher(definition).matches()));
	}

	private void filterIncludePath(CodeScopeName codeScope, IncludePathDetail includePath) throws StorageException {
		applyPatternFromAnalysisProfileOption(codeScope, "Compilation Command: Search Path Filter",
				includePath::removeSearchPathsWithMatching);
	}

	private void applyPatternFromAnalysisProfileOption(CodeScopeName codeScope, String optionName,
			Consumer<Pattern> consumer) throws StorageException {
		Pair<CodeScopeName, String> cacheKey = Pair.createPair(codeScope, optionName);
		Optional<Pattern> cachedPattern = analysisProfileOptionPatternCache.get(cacheKey);
		// An empty Optional is cached as well, so a profile without the option is read only once
		// per code scope and option.
		if (cachedPattern == null) {
			AnalysisProfile analysisProfile = projectMetaIndex.getValue(ProjectConfiguration.class)
					.getEmbeddedProfile(codeScope);
			String optionValue = analysisProfile.getOptionValue(optionName);
			// The option value is compiled as a regular expression; a match removes the definition
			// or search path.
			cachedPattern = Optional.ofNullable(optionValue).map(Pattern::compile);
			analysisProfileOptionPatternCache.put(cacheKey, cachedPattern);
		}
		cachedPattern.ifPresent(consumer);
	}

	/**
	 * Return just the compiler's filename even if the compilation command refers to an absolute path to the compiler.
	 */
	@VisibleForTesting
	static @NonNull String normalizeCompilerCommand(@NonNull String compilerExecutable) {
		// Find the last occurrence of '/' or '\'
		int lastPathSeparatorIndex;
		lastPathSeparatorIndex = compilerExecutable.lastIndexOf('/');
		// Index 0 is not treated as a separator, so a value such as "/cc" is returned as is.
		if (lastPathSeparatorIndex > 0) {
			return compilerExecutable.substring(lastPathSeparatorIndex + 1);
		}
		lastPathSeparatorIndex = compilerExecutable.lastIndexOf('\\');
		if (lastPathSeparatorIndex > 0) {
			return compilerExecutable.substring(lastPathSeparatorIndex + 1);
		}
		return compilerExecutable;
	}

	/**
	 * Absolute paths are made relative to the command or code directory where possible; relative
	 * paths are only cleaned, not joined to the command directory.
	 */
	private static String resolveIncludePath(String includePath, String commandDirectory,
			@Nullable String codeDirectory) {
		// If we obtained an absolute path we assume that it either contains the commandDirectory as a prefix or
		// it is an absolute path that can occur on any other machine.
		if (includePath.startsWith("/") || UniformPathUtils.DRIVE_LETTER_PATTERN.matcher(includePath).matches()) {
			return resolveAgainstCommandOrCodeDirectory(includePath, commandDirectory, codeDirectory);
		}

		// Relative paths are simply cleaned.
		return UniformPathUtils.cleanPath(includePath);
	}

	private static String resolveAgainstCommandOrCodeDirectory(String includePath, String commandDirectory,
			@Nullable String codeDirectory) {
		if (includePath.startsWith(commandDirectory)) {
			return UniformPathUtils.cleanPath(StringUtils.stripPrefix(includePath, commandDirectory));
		}

		if (codeDirectory != null && includePath.startsWith(codeDirectory)) {
			return UniformPathUtils.cleanPath(StringUtils.stripPrefix(includePath, codeDirectory));
		}

		// An absolute path under neither directory stays absolute, only with normalized
		// separators.
		return UniformPathUtils.normalizeAllSeparators(includePath);
	}

	@VisibleForTesting
	static String[] splitCommand(String command) {
		List<String> result = new ArrayList<>();

		StringBuilder currentPart = new StringBuilder();
		boolean inQuote = false;
		// Placeholder; it is read only when inQuote is set, after being assigned the opening
		// quote.
		char quoteClosingCharacter = '.';

		for (int i = 0; i < command.length(); i++) {
			char currentChar = command.charAt(i);

			// A backslash escapes only backslash, quotes and space; otherwise it is kept
			// literally, so "C:\dir" stays unchanged. Escapes also apply inside quotes.
			if (currentChar == '\\' && i + 1 < command.length() && isEscapable(command.charAt(i + 1))) {
				// Escaped character
				currentPart.append(command.charAt(++i));
				continue;
			}

			// Only the matching quote closes a string, so a single quote inside double quotes is
			// kept literally.
			if (inQuote && currentChar == quoteClosingCharacter) {
				// Single or double-quoted string end
				inQuote = false;
			} else if (inQuote) {
				// Character inside a quoted string
				currentPart.append(currentChar);
			} else if (currentChar == '"' || currentChar == '\'') {
				// Single or double-quoted string start
				inQuote = true;
				quoteClosingCharacter = currentChar;
			} else if (Character.isWhitespace(currentChar)) {
				// Not in quotes, end of command part
				if (!currentPart.isEmpty()) {
					result.add(currentPart.toString());
				}
				currentPart.setLength(0);
			} else {
				// Normal character
				currentPart.append(currentChar);
			}
		}

		// An unterminated quote is not an error; the remaining text becomes the last argument.
		if (!currentPart.isEmpty()) {
			result.add(currentPart.toString());
		}

		return result.toArray(new String[result.size()]);
	}

	private static boolean isEscapable(char character) {
		return switch (character) {
			case '\\', '"', '\'', ' ' -> true;
			default -> false;
		};
	}

	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() {
		return result;
	}

	/** Maps to the compile_commands.json format. */
	private static class CompileCommandJson {

		/** The working directory of the compilation. All paths specified in the command or file fields must be either absolute or relative to this directory. */
		@JsonProperty(value = "directory")
		private String directory;

		/** The main translation unit source processed by this compilation step. This is used by tools as the key into the compilation database. There can be multiple command objects for the same file, for example if the same source file is compiled with different configurations. */
		@JsonProperty(value = "file")
		private String file;

		/** The compile command argv as list of strings. This should run the compilation step for the translation unit file. arguments[0] should be the executable name, such as clang++. Arguments should not be escaped, but ready to pass to execvp(). */
		@JsonProperty(value = "arguments")
		private String @Nullable [] arguments;

		/**
		 * The compile command as a single shell-escaped string. Arguments may be shell quoted and escaped following
		 * platform conventions, with ‘"’ and ‘\’ being the only special characters. Shell expansion is not supported.
		 * Either arguments or command is required. arguments is preferred, as shell (un)escaping is a possible source of
		 * errors.
		 */
		@JsonProperty(value = "command")
		private @Nullable String command;

		/** The name of the output created by this compilation step. This field is optional. It can be used to distinguish different processing modes of the same input file. */
		@JsonProperty(value = "output")
		private @Nullable String output;

		@Override
		public String toString() {
			return "{directory='" + directory + "', file='" + file + "', command='" + command + "', arguments=" + Arrays.toString(arguments) + ", output='" + output + "'}";
		}
	}
}
