/*
 * Reads a compile_commands.json array and turns each entry whose file resolves to an indexed path
 * into a compilation-command import info. parseStringReportInternal drops repeated file entries.
 * The outer parseCommand resolves the file and derives the code directory, and the inner one takes
 * the first argument as the compiler. parseArguments then collects include search paths, macro
 * definitions and a chosen set of other options. filterParsedArguments removes include paths and
 * macros matching regex options from the analysis profile of the file's code scope. The compiled
 * patterns are cached per code scope and option name for the current report.
 */
package com.melnevo.index.report.parser;

import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoCompilationCommand;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.resource.CompilationCommand;
import com.melnevo.index.resource.element_details.CodeScopeDetail;
import com.melnevo.index.resource.element_details.EIncludePathSearchType;
import com.melnevo.index.resource.element_details.IncludePathDetail;
import com.melnevo.index.resource.path_lookup.PathLookupOptions;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Parses a compile_commands.json file.
 */
public class CompilationDatabaseReportParser extends ReportParserBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The patterns of Clang options without a separate argument that we want to include in the stored compile
	 * commands.
	 */
	private static final Set<Pattern> RELEVANT_CLANG_OPTIONS_WITHOUT_ARG = Set.of(Pattern.compile("[-/]std"),
			Pattern.compile("[-/]ansi"), Pattern.compile("[-/]ObjC"), Pattern.compile("[-/]ObjC\\+\\+"),
			Pattern.compile("[-/]f"), Pattern.compile("[-/]march"), Pattern.compile("[-/]O[0-9A-Za-z]+"),
			Pattern.compile("[-/]W"), Pattern.compile("[-/]v"), Pattern.compile("[-/]U"),
			Pattern.compile("[-/]no[a-z]*"));

	/** The Clang driver options that we want to include in the stored compile commands that are followed by a space. */
	private static final Set<String> RELEVANT_CLANG_OPTIONS_WITH_ARG = Set.of("-x", "/x", "-arch", "/arch", "-target",
			"/target", "-Xanalyzer", "-Xpreprocessor");

	/**
	 * Collects one info per accepted entry of the current report and is what convertToImportInfos
	 * hands out.
	 */
	private ExternalAnalysisImportInfos result;
	/**
	 * A missing key means the option has not been looked up yet, while Optional.empty records that
	 * the profile has no value for it.
	 */
	private Map<Pair<CodeScopeName, String>, Optional<Pattern>> analysisProfileOptionPatternCache;

	@Override
	protected void resetState() {
		super.resetState();
		// The pattern cache is not cleared here; it is replaced at the start of each string parse
		// instead.
		result = null;
	}

	@Override
	protected void parseStringReportInternal(@Language("JSON") String report, @Nullable String reportPath)
			throws ReportParserException {
		// Both the result and the pattern cache start fresh for every report, so a profile read
		// for one report is not reused by the next.
		result = new ExternalAnalysisImportInfos();
		analysisProfileOptionPatternCache = new HashMap<>();
		try {
			CompileCommandJson[] compileCommands = deserializeCompileCommandDatabase(report);
			Set<String> seenCompilationTargets = new HashSet<>();
			for (CompileCommandJson compileCommand : compileCommands) {
				LOGGER.debug("Parsing compile command: {}", compileCommand);
				// Set.add returns false for a file string already seen, so only the first entry
				// per file is parsed; files are compared as exact strings, so two spellings of one
				// file both pass.
				if (seenCompilationTargets.add(compileCommand.file())) {
					parseCommand(compileCommand).ifPresent(result::addInfo);
				} else {
					LOGGER.error("Multiple entries in compilation database {} found for file {}. " +
							"Skipping the entry.", reportPath, compileCommand.file());
				}
			}
		} catch (SolmeRioException e) {
			throw new ReportParserException(e);
		}
	}

	/**
	 * Parses the compile command or argument list for generic options and Clang driver options.
	 */
	private Optional<ExternalAnalysisImportInfoCompilationCommand> parseCommand(CompileCommandJson compileCommand)
			throws ReportParserException, StorageException {
		// An entry needs at least one of the two forms, because the argument list is derived from
		// whichever is present.
		if (compileCommand.command() == null && compileCommand.arguments() == null) {
			throw new ReportParserException(
					"Both command and arguments are null for entry for file " + compileCommand.file() +
							", which is not allowed!");
		}

		// Entries whose file has no indexed counterpart yield an empty result and are skipped with
		// a warning, not an error.
		String compileCommandFilePath = matchingPathsLookup.lookupBestPath(compileCommand.file(),
				PathLookupOptions.defaults()).orElse(null);
		if (compileCommandFilePath == null) {
			LOGGER.warn("Obtained external results for a file that is not in the index: {}", compileCommand.file());
			return Optional.empty();
		}

		String codeDirectory = null;
		// Removing the indexed suffix leaves the checkout root: file /home/b/src/a.c with indexed
		// path src/a.c gives /home/b/. If the file does not end with that path, the code directory
		// stays null and only the command directory is used later.
		if (compileCommand.file().endsWith(compileCommandFilePath)) {
			codeDirectory = compileCommand.file().substring(0, compileCommand.file().length() -
					compileCommandFilePath.length());
		}

		// After this call arguments() is read and required to be non-null, so the split has to
		// happen before the iterator is built.
		compileCommand = compileCommand.withSplitArguments();

		Iterator<String> argumentIterator = Arrays.stream(Objects.requireNonNull(compileCommand.arguments())).iterator();

		// The first argument is the compiler executable, so an empty argument list is rejected
		// here.
		CCSMAssert.isTrue(argumentIterator.hasNext(),
				"Compilation command entry is invalid for file" + compileCommand.file());

		CompilationCommand compilationCommand = parseCommand(compileCommand, compileCommandFilePath, argumentIterator,
				codeDirectory);
		return Optional.of(
				new ExternalAnalysisImportInfoCompilationCommand(compileCommandFilePath, compilationCommand));
	}

	private CompilationCommand parseCommand(CompileCommandJson compileCommand, String compileCommandFilePath,
			Iterator<String> argumentIterator, @Nullable String codeDirectory) throws StorageException {
		// Consumes the first argument, so parseArguments only sees the options that follow it.
		String compilerCommand = normalizeCompilerCommand(argumentIterator.next());

		IncludePathDetail includePath = new IncludePathDetail();
		List<String> definitions = new ArrayList<>();
		List<String> otherOptions = new ArrayList<>();
		parseArguments(compileCommand, argumentIterator, includePath, definitions, otherOptions, codeDirectory);
		// Filtering runs after parsing, so profile patterns see the final include paths and the
		// fully joined -D definitions.
		filterParsedArguments(compileCommandFilePath, includePath, definitions);
		return new CompilationCommand(includePath, definitions, compilerCommand, otherOptions);
	}

	/**
	 * Parse the given {@code argumentIterator} for generic options and Clang driver options.
	 */
	private static void parseArguments(CompileCommandJson compileCommand, Iterator<String> argumentIterator,
			IncludePathDetail includePath, List<String> definitions, List<String> otherOptions,
			@Nullable String codeDirectory) {
		while (argumentIterator.hasNext()) {
			String argument = argumentIterator.next();

			EIncludePathSearchType searchType = EIncludePathSearchType.typeOf(argument).orElse(null);
			if (searchType != null) {
				String searchPath;
				// Handles both the separate form (option, then path as the next argument) and the
				// attached form, where the path is the remainder after the option string; a
				// leading = on the path is stripped before resolving.
				if (argument.length() == searchType.getOptionString().length()) {
					CCSMAssert.isTrue(argumentIterator.hasNext(),
							"Missing path for the compiler search path option " + argument);
					searchPath = argumentIterator.next();
				} else {
					searchPath = argument.substring(searchType.getOptionString().length());
				}
				includePath.addToPath(searchType,
						resolveIncludePath(StringUtils.stripPrefix(searchPath, "="),
								compileCommand.directory(), codeDirectory));
			} else if (argument.startsWith("-D") || argument.startsWith("/D")) {
				String definition = argument;
				// A bare -D or /D takes the next argument as its body: -D followed by FOO=1 is
				// stored as -DFOO=1, while -DFOO is stored unchanged.
				if (argument.length() == 2) {
					CCSMAssert.isTrue(argumentIterator.hasNext(), "Missing definition after " + argument);
					definition += argumentIterator.next();
				}
				definitions.add(definition);
			} else if (RELEVANT_CLANG_OPTIONS_WITHOUT_ARG.stream().anyMatch(pattern -> pattern.matcher(argument).matches())) {
				otherOptions.add(argument);
			} else if (RELEVANT_CLANG_OPTIONS_WITH_ARG.stream().anyMatch(argument::equals)) {
				CCSMAssert.isTrue(argumentIterator.hasNext(), "Missing argument for the compiler option " + argument);
				otherOptions.add(argument);
				otherOptions.add(argumentIterator.next());
			}
		}
	}

	/**
	 * Filter the parsed arguments based on an analysis profile.
	 */
	private void filterParsedArguments(String path, IncludePathDetail includePath, List<String> definitions)
			throws StorageException {
		// Without a token element there is no code scope and so no profile, and the parsed
		// arguments are kept unfiltered.
		BasicTokenElementInfo tokenElementInfo = basicTokenElementIndex.getTokenElement(path);
		if (tokenElementInfo == null) {
			LOGGER.error(
					"Could not determine analysis profile for path '{}'. " +
							"Skipping filtering of include paths and macro definitions.\n", path);
			return;
		}
		CodeScopeName codeScope = CodeScopeDetail.getCodeScopeNameFromTokenElement(tokenElementInfo);

		filterIncludePath(codeScope, includePath);
		filterMacroDefinitions(codeScope, definitions);
	}

	private void filterMacroDefinitions(CodeScopeName codeScope, List<String> macroDefinitions)
			throws StorageException {
		applyPatternFromAnalysisProfileOption(codeScope, "Compilation Command: Macro Filter",
				macroFilterPattern -> macroDefinitions.removeIf(definition -> macroFilterPattern
						.matcher(definition).matches()));
	}

	private void filterIncludePath(CodeScopeName codeScope, IncludePathDetail includePath) throws StorageException {
		applyPatternFromAnalysisProfileOption(codeScope, "Compilation Command: Search Path Filter",
				includePath::removeSearchPathsWithMatching);
	}

	private void applyPatternFromAnalysisProfileOption(CodeScopeName codeScope, String optionName, Consumer<Pattern>
			consumer) throws StorageException {
		Pair<CodeScopeName, String> cacheKey = Pair.createPair(codeScope, optionName);
		Optional<Pattern> cachedPattern = analysisProfileOptionPatternCache.get(cacheKey);
		// The embedded profile is consulted and the regex compiled only once per code scope and
		// option name within one report.
		if (cachedPattern == null) {
			AnalysisProfile analysisProfile =
					AnalysisProfileUtils.getEmbeddedAnalysisProfile(projectMetaIndex, codeScope);
			String optionValue = analysisProfile.getOptionValue(optionName);
			// An absent option value becomes an empty Optional, so the consumer is never called
			// and nothing is filtered.
			cachedPattern = Optional.ofNullable(optionValue).map(Pattern::compile);
			analysisProfileOptionPatternCache.put(cacheKey, cachedPattern);
		}

		cachedPattern.ifPresent(consumer);
	}

	/**
	 * Normalize the compiler executable to keep only the last part of it.
	 */
	@VisibleForTesting
	static @NonNull String normalizeCompilerCommand(@NonNull String compilerExecutable) {
		// The index must be greater than 0, so /usr/bin/clang becomes clang, C:\tools\cl.exe
		// becomes cl.exe, and a name whose only slash is the first character is returned
		// unchanged.
		int lastPathSeparatorIndex = compilerExecutable.lastIndexOf('/');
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
	 * Make the {@code includePath} uniform and, if it is absolute, relative to either the {@code commandDirectory} or
	 * the {@code codeDirectory}.
	 */
	private static String resolveIncludePath(String includePath, String commandDirectory,
			@Nullable String codeDirectory) {
		// Paths that neither start with / nor match the drive-letter pattern count as relative and
		// are only cleaned; absolute paths are made relative to a known directory if possible.
		if (!includePath.startsWith("/") && !UniformPathUtils.DRIVE_LETTER_PATTERN.matcher(includePath).matches()) {
			return UniformPathUtils.cleanPath(includePath);
		}
		return resolveAgainstCommandOrCodeDirectory(includePath, commandDirectory, codeDirectory);
	}

	private static String resolveAgainstCommandOrCodeDirectory(String includePath, String commandDirectory,
			@Nullable String codeDirectory) {
		// The command directory is tried before the code directory, e.g. /build/gen under command
		// directory /build keeps only the cleaned remainder after /build.
		if (includePath.startsWith(commandDirectory)) {
			return UniformPathUtils.cleanPath(StringUtils.stripPrefix(includePath, commandDirectory));
		} else if (codeDirectory != null && includePath.startsWith(codeDirectory)) {
			return UniformPathUtils.cleanPath(StringUtils.stripPrefix(includePath, codeDirectory));
		}

		// An absolute path under neither directory stays absolute, with only its separators
		// normalized.
		return UniformPathUtils.normalizeAllSeparators(includePath);
	}

	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() {
		return result;
	}

	/**
	 * Deserializes a given JSON string into an array of {@link CompileCommandJson} entries.
	 *
	 * @param json
	 * 		The content of the compile_commands.json file.
	 * @return The compile command entries that were saved within the JSON.
	 */
	public static CompileCommandJson[] deserializeCompileCommandDatabase(@Language("JSON") String json)
			throws JsonSerializationException {
		return JsonUtils.deserializeFromJsonWithNullCheck(json, CompileCommandJson[].class);
	}
}
