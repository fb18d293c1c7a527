/*
 * Serves a plain-text debugging report for the project's C/C++ preprocessor on one file and a code
 * snippet. The endpoint loads the file's token element, either as freshly scanned or as stored by
 * the content synchronizer. It builds an IndexAwareCPreprocessor seeded with initial macros and
 * include search paths, runs it over the head of the file up to the context line, and then expands
 * the snippet on the same instance with a step logger attached. The order of these two runs
 * matters, because the snippet is expanded with the defines gathered from the file head. The
 * report joins an input section with an output section: expansion, used macros, includes, errors,
 * optional macro table and step log.
 */
package com.melnevo.service.resource;

import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.CompilationCommand;
import com.melnevo.index.resource.CompileCommandIndex;
import com.melnevo.index.resource.ContentIndexSynchronizer;
import com.melnevo.index.resource.CppSystemIncludeDirectories;
import com.melnevo.index.resource.FileIncludeLookup;
import com.melnevo.index.resource.IndexAwareCPreprocessor;
import com.melnevo.index.resource.SystemIncludeFileCacheIndex;
import com.melnevo.index.resource.SystemIncludeFileLookup;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.element_details.IncludePathDetail;
import com.melnevo.index.resource.element_details.InitialMacroDefinitionsDetail;
import com.melnevo.index.resource.element_details.PrependDirectivesDetail;
import com.melnevo.index.resource.path_lookup.PathLookupIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor.PreprocessorUsageInformation;
import eu.galriro.check.framework.preprocessor.c.MacroDefinition;
import eu.galriro.check.framework.preprocessor.c.MacroExpansionStepsLogger;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.io.StringWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The {project} template segment selects the project whose indexes are opened below, and the
 * caller needs VIEW permission on it.
 */
@Path("api/projects/{project}/debug/preprocessor/debug-preprocessor-expansion")
public class PreprocessorExpansionDebugService extends ApiBase {

	public static final String CONTEXT_FILE_PARAMETER = "contextFile";

	public static final String CONTEXT_LINE_PARAMETER = "contextLine";

	public static final String SHOW_DEFINED_MACROS_PARAMETER = "showDefinedMacros";

	public static final String USE_SYNCHRONIZER_OUTPUT_PARAMETER = "useSynchronizerOutput";

	public static final String CODE_PARAMETER = "code";
	public static final String CODE_SCOPE_PARAMETER = "code-scope";

	/**
	 * Printed just before the expansion log, so readers can interpret the indentation and the °
	 * markers written by MacroExpansionStepsLogger.
	 */
	private static final String EXPANSION_STEPS_EXPLANATION = "The following steps explain how the macro call is expanded.\n"
			+ "Each macro expansion is executed in several steps, sometimes requiring to expand nested macro calls (we will show this with indentation in the log).\n"
			+ "When starting a macro expansion, we show the current disabling context (list of macro names that will not be expanded). "
			+ "If one of these macro names appears in the expansion (and would be expanded), it is not expanded and the token is marked with a no_expand flag. All no_expand tokens are marked with a ° in the log.";

	/**
	 * Assembles the report in a fixed order: load the element, pick the code scope, derive the
	 * snippet if none was given, scan it, render the input section, build the preprocessor, and
	 * then render the output section.
	 */
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Preprocessor Expansion Debugging",
			tags = "Debugging",
			description = """
					Returns debugging information on a preprocessing operation. \
					This uses our own C/C++ preprocessor and only works for languages using this preprocessor. The service first \
					preprocesses all contents of a given file up to a given line (in particular #include and #define directives). Then \
					it preprocesses a given code snippet using all defines gathered during the file preprocessing. The intermediate steps \
					of the preprocessor during this second expansion are returned including information about included/unresolved files \
					and defined/used macros.""",
			responses = @ApiResponse(
					responseCode = "404",
					description = "Element with the given name does not exist!"
			)
	)
	public String getDebugRepresentation(
			@QueryParam("t")
			@Parameter(
					description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) "
							+ "for which the data should be provided. This can optionally be prefixed by the name of the branch, "
							+ "followed by a colon."
			) UnresolvedCommitDescriptor commit,

			@QueryParam(CODE_PARAMETER)
			@Parameter(
					description = "The code that will be expanded. If no code is given (default setting) expands the actual source "
							+ "code starting in the given line and ending with the first line ending that is not a line continuation."
			) @DefaultValue("") String code,

			@QueryParam(CONTEXT_FILE_PARAMETER)
			@Parameter(
					description = "We simulate that the given code is in this file.",
					required = true
			) String filename,

			@QueryParam(CONTEXT_LINE_PARAMETER)
			@Parameter(
					description = "We simulate that the given code is in this line of the given file. "
							+ "Defaults to first line."
			) @DefaultValue("0") int endline,

			@QueryParam(SHOW_DEFINED_MACROS_PARAMETER)
			@Parameter(
					description = "Whether to display all macros defined at the given line in the given file. "
							+ "Defaults to false since this is a lot of information."
			) @DefaultValue("false") boolean showDefinedMacros,

			@QueryParam(USE_SYNCHRONIZER_OUTPUT_PARAMETER)
			@Parameter(description = "Whether to use the output from the content synchronizer, that already does preprocessing and parsing. "
					+ "Defaults to false since we might also want to prevent potential bugs from that stage.")
			@DefaultValue("false") boolean useSynchronizerOutput,

			@QueryParam(CODE_SCOPE_PARAMETER)
			@Parameter(
					description = "The code scope to retrieving the predefined preprocessor macros from the analysis profile. "
							+ "Defaults to the default code scope")
			@Nullable String codeScope) throws StorageException {

		// The basic index is opened in both modes, because it is also passed to createPreprocessor
		// for resolving includes.
		BasicTokenElementIndex basicTokenElementIndex = getProjectStorageSystem().openProjectIndex(
				BasicTokenElementIndex.class, determineHistoryOption(commit));

		BasicTokenElementInfo tokenElement;
		if (useSynchronizerOutput) {
			// The "content" token index holds the synchronizer's stored element, including the
			// include-path and initial-macro details reused later.
			TokenElementIndex index = getProjectStorageSystem().openProjectIndex(TokenElementIndex.class, "content", determineHistoryOption(commit));
			Objects.requireNonNull(index);
			// loadElement throws NotFoundException for unknown paths, which gives the documented
			// 404.
			tokenElement = loadElement(filename, index::getTokenElement);
		} else {
			Objects.requireNonNull(basicTokenElementIndex);
			tokenElement = loadElement(filename, basicTokenElementIndex::getTokenElement);
		}

		// A missing code-scope parameter falls back to the default scope, whose embedded profile
		// supplies the predefined macros.
		if (codeScope == null) {
			codeScope = CodeScopeAware.DEFAULT_CODE_SCOPE.name();
		}

		// With no explicit code, the snippet is the source line at index endline of the file's
		// 0-based line list, plus any lines joined to it by trailing backslashes.
		if (code.isEmpty()) {
			code = determinePreprocessorCodeInLine(endline, tokenElement);
		}

		// Prepending endline-1 newlines makes the scanned snippet tokens report the context line
		// as their line number. For example, endline 5 prepends 4 newlines, while endline 0 or 1
		// prepends none because of the max with 0.
		String emptyLinesBeforeCode = StringUtils.repeat("\n", Math.max(0, endline - 1));
		List<IToken> queryCode = ScannerUtils.getTokens(emptyLinesBeforeCode + code, tokenElement.getLanguage(),
				tokenElement.getUniformPath());
		// The input section is rendered from the scanned tokens before any preprocessing takes
		// place.
		String inputRepresentation = generateInputRepresentation(tokenElement.getUniformPath(), endline,
				determineHistoryOption(commit), queryCode);

		IndexAwareCPreprocessor preprocessor = createPreprocessor(tokenElement, commit, basicTokenElementIndex,
				useSynchronizerOutput, new CodeScopeName(codeScope));

		// The preprocessor is built with no file content loaded, and generateOutputRepresentation
		// feeds it the file head and then the snippet.
		String outputRepresentation = generateOutputRepresentation(tokenElement, preprocessor, endline, showDefinedMacros, queryCode);
		return inputRepresentation + outputRepresentation;
	}

	/**
	 * Builds the preprocessor in one of two modes. In synchronizer mode it reuses the details
	 * stored on the element. Otherwise it recomputes them from the compilation command and the
	 * analysis profile.
	 */
	private IndexAwareCPreprocessor createPreprocessor(BasicTokenElementInfo tokenElement, UnresolvedCommitDescriptor commit, BasicTokenElementIndex basicTokenElementIndex, boolean useSynchronizerOutput, CodeScopeName codeScopeName) throws StorageException {
		PathLookupIndex pathLookupIndex = getProjectStorageSystem()
				.openProjectIndex(PathLookupIndex.class, determineHistoryOption(commit));
		// The meta index is opened without a history option, and the cast selects the overload
		// that takes a HistoryAccessOption.
		MetaIndex metaIndex = getProjectStorageSystem().openProjectIndex(MetaIndex.class, (HistoryAccessOption) null);
		SystemIncludeFileCacheIndex systemIncludeFileCacheIndex = openGlobalIndex(SystemIncludeFileCacheIndex.class);
		// System include files are resolved through the global cache index combined with the
		// project's meta index, and project files are resolved through the path lookup index.
		SystemIncludeFileLookup systemIncludeFileLookup = SystemIncludeFileLookup.create(metaIndex, systemIncludeFileCacheIndex);
		FileIncludeLookup includeLookup = new FileIncludeLookup(pathLookupIndex, systemIncludeFileLookup);

		IncludePathDetail includePathDetail;
		InitialMacroDefinitionsDetail initialMacroDefinitionsDetail;

		if (useSynchronizerOutput) {
			// An element without stored details falls back to empty include paths and an empty
			// initial macro list, so the preprocessor still runs, just without those inputs.
			includePathDetail = tokenElement.getFirstDetailOfType(IncludePathDetail.class)
					.orElse(new IncludePathDetail());

			initialMacroDefinitionsDetail = tokenElement.getFirstDetailOfType(InitialMacroDefinitionsDetail.class)
					.orElse(new InitialMacroDefinitionsDetail(Collections.emptyList()));
		} else {
			// This path rebuilds the prepend directives, include paths and initial macros with the
			// ContentIndexSynchronizer builders. That lets the report avoid relying on whatever
			// the synchronizer stored.
			CompilationCommand compilationCommand = loadCompilationCommand(commit, tokenElement);
			PrependDirectivesDetail definitionsDetail = ContentIndexSynchronizer.buildPrependDirectivesDetail(tokenElement, compilationCommand, getDefaultDefinitionsFromAnalysisProfile(tokenElement.getLanguage(),
					codeScopeName));
			// Include search paths combine the compilation command with the system include
			// directories configured in the meta index.
			includePathDetail = ContentIndexSynchronizer.buildIncludePathDetail(tokenElement, compilationCommand,
					metaIndex.getValue(CppSystemIncludeDirectories.class));
			// The initial macros come from preprocessing the prepend directives. The fresh set and
			// map passed here are separate instances from the ones given to the final preprocessor
			// below.
			initialMacroDefinitionsDetail = ContentIndexSynchronizer.buildInitialMacroDefinitionsDetail(tokenElement,
					definitionsDetail, includePathDetail.getResolvedIncludeSearchPaths(), includeLookup, new HashSet<>(), new ConcurrentHashMap<>(),
					basicTokenElementIndex);
		}

		// Only the resolved macro definitions and include search paths carry over into the
		// preprocessor that produces the report.
		return new IndexAwareCPreprocessor(initialMacroDefinitionsDetail.definitions, includePathDetail.getResolvedIncludeSearchPaths(), includeLookup, new HashSet<>(),
				new ConcurrentHashMap<>(), basicTokenElementIndex, true, true);
	}

	/**
	 * Requests commands for a one-element path list and takes entry 0. A null command, or one
	 * without definitions, is replaced by EMPTY_CPP_COMMAND so the builders always receive a
	 * command.
	 */
	private CompilationCommand loadCompilationCommand(UnresolvedCommitDescriptor commit, BasicTokenElementInfo tokenElement) throws StorageException {
		CompilationCommand compilationCommand = openProjectIndex(CompileCommandIndex.class, determineHistoryOption(commit))
				.getCommands(
						Collections.singletonList(tokenElement.getUniformPath())
				).get(0);
		if (compilationCommand == null || compilationCommand.getDefinitions() == null) {
			return CompilationCommand.EMPTY_CPP_COMMAND;
		}
		return compilationCommand;
	}

	/**
	 * Starts at list index endline and stops after the first line not ending in a backslash. For
	 * lines ["#define A \\", "  1", "x"] and endline 0, the result is "#define A \\\n  1\n". An
	 * endline at or beyond the line count yields an empty string.
	 */
	private static String determinePreprocessorCodeInLine(int endline, BasicTokenElementInfo tokenElement) {
		List<String> lines = StringUtils.splitLinesAsList(tokenElement.getText());
		StringBuilder code = new StringBuilder();
		for (int i = endline; i < lines.size(); ++i) {
			code.append(lines.get(i));
			code.append("\n");
			if (!lines.get(i).endsWith("\\")) {
				break;
			}
		}
		return code.toString();
	}

	private static String generateOutputRepresentation(
			BasicTokenElementInfo tokenElement, IndexAwareCPreprocessor preprocessor, int endline,
			boolean showDefinedMacros, List<IToken> queryCode) {
		// This run must come first, because it loads the defines and include information from the
		// file head into the preprocessor.
		PreprocessorUsageInformation usageInfoFromFileContent = loadDefinesIn(preprocessor, tokenElement, endline);

		StringWriter stringWriter = new StringWriter();
		// The logger is attached only after the head run, so the log captures just the steps of
		// expanding the snippet.
		preprocessor.setExpansionStepsLogger(new MacroExpansionStepsLogger(stringWriter));
		List<PreprocessorTokenReplacement> replacements = preprocessor.computeReplacementsForCompilationUnit(
				tokenElement.getUniformPath(), queryCode);
		// The log is read once the snippet's replacements have been fully computed.
		String expansionLog = stringWriter.toString();

		// The file-head usage is passed in so its included and unresolved files appear alongside
		// the snippet's own usage.
		String representation = generateBasicRepresentation(queryCode, replacements, usageInfoFromFileContent);

		StringBuilder builder = new StringBuilder();
		builder.append(generateErrorRepresentation(replacements));

		builder.append("\n" + "all known macros:\n");
		// getCurrentDefines reflects the state after both runs, and it is copied into a new set
		// before being printed.
		if (showDefinedMacros) {
			appendMacrosTable(
					new HashSet<>(preprocessor.getCurrentDefines().getAllDefines()),
					builder);
		} else {
			builder.append("-- omitted -- use url parameter &showDefinedMacros=true to show them");
		}
		representation += builder.toString();

		// The step log comes last, preceded by the explanation of its notation.
		representation += "\n\n" + EXPANSION_STEPS_EXPLANATION + "\n\n" + "Expansion steps:\n";
		representation += expansionLog;

		return representation;
	}

	/**
	 * Collects only the replacements that carry an error message, one message per line, in
	 * replacement order.
	 */
	private static String generateErrorRepresentation(List<PreprocessorTokenReplacement> replacements) {
		StringBuilder errors = new StringBuilder();
		for (PreprocessorTokenReplacement replacement : replacements) {
			if (replacement.errorMessage != null) {
				errors.append(replacement.errorMessage);
				errors.append("\n");
			}
		}

		// An empty builder means no replacement reported an error, and that case gets its own
		// explicit message.
		if (errors.isEmpty()) {
			return "\nNo errors encountered during preprocessing of the given code\n";
		}
		return "\nErrors encountered during preprocessing of the given code:\n" + errors + "\n";
	}

	/**
	 * Tokens are joined with single spaces, so the original whitespace is not shown, and the
	 * padding newlines produce no tokens.
	 */
	private static String generateInputRepresentation(String uniformPath, int endline,
													  HistoryAccessOption determineHistoryOption, List<IToken> code) {
		String representation = "";
		representation += "Input " + "------------------------\n";
		representation += "uniform path: " + uniformPath + "\n";
		representation += "contextLine: " + endline + "\n";
		representation += "commit: " + determineHistoryOption.toString() + "\n";
		String codeText = TokenStreamTextUtils.concatTokenTexts(code, " ");
		representation += "code: " + codeText + "\n";
		// A leading quote means the scanner read the whole snippet as a string literal, which the
		// warning traces back to URL encoding.
		if (codeText.startsWith("\"")) {
			representation += "\t" + "Attention: your code starts with an \", and is scanned as a string. "
					+ "Maybe an URL encoding error?";
		}
		return representation;
	}

	/**
	 * Reads the "Predefined Preprocessor Macros" option from the profile embedded for the given
	 * code scope. A missing profile or option yields no tokens.
	 */
	private List<IToken> getDefaultDefinitionsFromAnalysisProfile(ELanguage language, CodeScopeName codeScopeName) throws StorageException {
		AnalysisProfile embeddedProfile = openProjectIndex(MetaIndex.class, null)
				.getValue(ProjectConfiguration.class).getEmbeddedProfile(codeScopeName);
		if (embeddedProfile == null) {
			return Collections.emptyList();
		}
		String predefinedDirectivesText = embeddedProfile.getOptionValue("Predefined Preprocessor Macros");
		if (predefinedDirectivesText == null) {
			return Collections.emptyList();
		}
		// The tokens are tagged with the pseudo-path "default defines (analysis profile)", which
		// sortMacros and the macro table use to recognise these macros.
		return ScannerUtils.getTokens(predefinedDirectivesText, language,
				"default defines (analysis profile)");
	}

	private static String generateBasicRepresentation(List<IToken> code,
			List<PreprocessorTokenReplacement> replacements, PreprocessorUsageInformation usageInfoFromFileContent) {
		StringBuilder sb = new StringBuilder();
		sb.append("\nOutput " + "------------------------\n");
		// Applies the snippet's replacements to its tokens and prints the result as
		// space-separated token text.
		sb.append("expansion: "
				+ TokenStreamTextUtils.concatTokenTexts(CPreprocessingUtils.applyReplacements(replacements, code), " ")
				+ "\n");

		// From the file-head run only include information is merged, while the snippet's
		// replacements contribute everything. The macro tables therefore list only macros the
		// snippet used.
		PreprocessorUsageInformation preprocessorUsage = new PreprocessorUsageInformation();
		preprocessorUsage.addIncludeInfoFrom(usageInfoFromFileContent);
		for (PreprocessorTokenReplacement replacement : replacements) {
			preprocessorUsage.addFrom(replacement.preprocessorUsageInformation);
		}

		sb.append("\n" + "used macros (isDefined):\n");
		appendMacrosTable(preprocessorUsage.getDefinitionDependencyMacros(), sb);
		sb.append("\n" + "used macros (content):\n");
		appendMacrosTable(preprocessorUsage.getContentDependencyMacros(), sb);

		sb.append("\n" + "included files:\n");
		// Paths are sorted so the output stays stable between calls.
		for (String include : CollectionUtils.sort(preprocessorUsage.getIncludedUniformPaths())) {
			sb.append("\t" + include + "\n");
		}

		sb.append("\n" + "unresolved includes:\n");
		for (String include : CollectionUtils.sort(preprocessorUsage.getUnresolvedIncludePaths())) {
			sb.append("\t" + include + "\n");
		}
		return sb.toString();
	}

	/**
	 * Prints one aligned row per macro: location, name, then the macro's own string form. Each
	 * column is padded to its widest entry.
	 */
	private static void appendMacrosTable(Set<MacroDefinition> macros, StringBuilder sb) {

		int maxNameLength = macros.stream()
				.map(macro -> macro.macroName.length())
				.max(Integer::compareTo)
				.orElse(0);
		// The location column is at least as wide as the 34-character default label, which leaves
		// room for macros without a location.
		int maxLocationLength = Math.max(
				"default defines (analysis profile)".length(),
				macros.stream()
						.map(macro -> macro.macroDeclarationLocation)
						.filter(Objects::nonNull)
						.map(location -> location.toLocationString().length())
						.max(Integer::compareTo)
						.orElse(0));

		for (MacroDefinition macro : sortMacros(macros)) {
			// A macro with no declaration location is labelled as coming from the analysis profile
			// defaults.
			if (macro.macroDeclarationLocation == null) {
				sb.append(fillWithSpaces("default defines (analysis profile)", maxLocationLength) + "  ");
			} else {
				sb.append(fillWithSpaces(macro.macroDeclarationLocation.toString(), maxLocationLength) + "  ");
			}
			sb.append(fillWithSpaces(macro.macroName, maxNameLength) + "  " + macro + "\n");
		}
	}

	/**
	 * First default defines, then sorted by file name and location of definition.
	 */
	private static @NonNull List<MacroDefinition> sortMacros(Set<MacroDefinition> macros) {
		// Locations whose path is the default label rank 0, and all others rank 1. That places
		// profile defaults ahead of file-defined macros, with null locations placed before both by
		// nullsFirst.
		Function<TextRegionLocation, Integer> mapDefaultToEmpty = (loc) -> {
			if (loc.getUniformPath().equals("default defines (analysis profile)")) {
				return 0;
			}
			return 1;
		};

		Comparator<TextRegionLocation> locationComparator =
				Comparator.nullsFirst(Comparator.comparing(mapDefaultToEmpty)
						.thenComparing(ElementLocation::getUniformPath)
						.thenComparing(TextRegionLocation::getRawStartLine));

		return CollectionUtils.sort(macros,
				Comparator.comparing(
						(MacroDefinition macro) -> macro.macroDeclarationLocation,
						locationComparator));
	}

	/**
	 * Pads the string on the right to the given width, using the filler computed by
	 * CPreprocessingUtils.
	 */
	private static String fillWithSpaces(String string, int length) {
		return string + CPreprocessingUtils.getFillerSpaces(string, length);
	}

	// endline is the line where the preprocessor information are extracted from
	private static PreprocessorUsageInformation loadDefinesIn(IndexAwareCPreprocessor preprocessor,
			BasicTokenElementInfo basicTokenElementInfo, int endline) {

		// retainHeadLines keeps the first endline lines of the file, so endline 0 loads nothing.
		// The preprocessor keeps the defines from this run for the snippet expansion that follows.
		List<PreprocessorTokenReplacement> replacements = preprocessor.computeReplacementsForCompilationUnit(
				basicTokenElementInfo.getUniformPath(),
				ScannerUtils.getTokens(StringUtils.retainHeadLines(basicTokenElementInfo.getText(), endline),
						basicTokenElementInfo.getLanguage(), basicTokenElementInfo.getUniformPath()));

		// The usage from every replacement is merged into one object, which the caller uses only
		// for its include information.
		PreprocessorUsageInformation preprocessorUsage = new PreprocessorUsageInformation();
		for (PreprocessorTokenReplacement replacement : replacements) {
			preprocessorUsage.addFrom(replacement.preprocessorUsageInformation);
		}
		return preprocessorUsage;
	}

	private static <T extends BasicTokenElementInfo> T loadElement(String uniformPath,
			FunctionWithException<String, T, StorageException> contentRetrievalFunction) throws StorageException {

		// The path is normalised with cleanPath before lookup, so the path reported in a not-found
		// error is the cleaned one.
		uniformPath = UniformPathUtils.cleanPath(uniformPath);

		T element = contentRetrievalFunction.apply(uniformPath);
		// A null result becomes NotFoundException, which JAX-RS maps to the documented 404
		// response.
		if (element == null) {
			throw new NotFoundException("No element of name " + uniformPath + " found!");
		}

		return element;
	}

}
