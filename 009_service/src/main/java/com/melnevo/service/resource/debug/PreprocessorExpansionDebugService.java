/*
 * Serves a plain-text debugging report on how the project's C/C++ preprocessor expands a snippet
 * of code as if it stood at a chosen line of a chosen file. The request loads the file's token
 * element, either from the basic index or from the content synchronizer's output. If no snippet is
 * given, it takes the source line at the context line together with its continuation lines. It
 * then builds an IndexAwareCPreprocessor whose initial macros come from stored code-scope inputs
 * or are recomputed from the analysis profile. The file head up to the context line is
 * preprocessed first, so its defines accumulate in that same preprocessor; only then is the
 * snippet expanded with a step logger attached. The result is an input echo followed by the
 * expansion, used macros, includes, errors, an optional macro table and the step log.
 */
package com.melnevo.service.resource.debug;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.BasicTokenElementIndex;
import com.melnevo.index.resource.CompilationCommand;
import com.melnevo.index.resource.CompileCommandIndex;
import com.melnevo.index.resource.FileIncludeLookup;
import com.melnevo.index.resource.IndexAwareCPreprocessor;
import com.melnevo.index.resource.SystemIncludeFileCacheIndex;
import com.melnevo.index.resource.SystemIncludeFileLookup;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.element_details.IncludeSearchPathEntry;
import com.melnevo.index.resource.element_details.IncludeSearchPathUtils;
import com.melnevo.index.resource.path_lookup.PathLookupIndex;
import com.melnevo.index.resource.preprocessor.CppAnalysisProfileReader;
import com.melnevo.index.resource.preprocessor.CppCodeScopePreprocessorInputsIndex;
import com.melnevo.index.resource.preprocessor.CppContentSynchronizationHelper;
import com.melnevo.index.resource.preprocessor.CppPathDependentProfileDefinesIndex;
import com.melnevo.index.resource.preprocessor.InitialDefinesBuilder;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import eu.galriro.check.framework.preprocessor.c.CPreprocessingUtils;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.preprocessor.c.IncludedTokens;
import eu.galriro.check.framework.preprocessor.c.MacroDefinition;
import eu.galriro.check.framework.preprocessor.c.MacroExpansionStepsLogger;
import eu.galriro.check.framework.preprocessor.c.ParsedMacroProvider;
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
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * REST API for evaluating expansion of given code with the C preprocessor.
 */
@Path("api/projects/{project}/preprocessor/debug/expansion")
public class PreprocessorExpansionDebugService extends ApiBase {

	/** We try to find this file's content for expansion. */
	public static final String CONTEXT_FILE_PARAMETER = "contextFile";
	/** We cut this's file's content off at this line before looking for defines. */
	public static final String CONTEXT_LINE_PARAMETER = "contextLine";

	/** Whether to display all macros defined at the given line. */
	public static final String SHOW_DEFINED_MACROS_PARAMETER = "showDefinedMacros";

	/** Whether to use the output from the cpp content synchronizer */
	public static final String USE_SYNCHRONIZER_OUTPUT_PARAMETER = "useSynchronizerOutput";

	/**
	 * Code snippet that will be expanded. If empty (default setting) expands
	 * the actual source code in the specific line.
	 */
	public static final String CODE_PARAMETER = "code";

	/** Code-Scope to be used for the request */
	public static final String CODE_SCOPE_PARAMETER = "code-scope";

	/**
	 * Printed just before the step log. It tells the reader that tokens marked no_expand carry a
	 * degree sign and that nested expansions are shown indented.
	 */
	private static final String EXPANSION_STEPS_EXPLANATION =
			"The following steps explain how the macro call is expanded.\n" + "Each macro expansion is executed in " +
					"several steps, sometimes requiring to expand nested macro calls (we will show this with " +
					"indentation in the log).\n" + "When starting a macro expansion, we show the current " +
					"disabling context (list of macro names that will not be expanded). If one of these " +
					"macro names appears in the expansion (and would be expanded), it is not expanded and the" +
					" token is marked with a no_expand flag. All no_expand tokens are marked with a \u00b0 in the" +
					" log.";

	/**
	 * Each index is opened for the commit resolved from the t parameter. The one exception is the
	 * meta index, which is always opened with a null history option.
	 */
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Preprocessor Expansion Debugging", tags = "Debugging", description = "Returns debugging" +
			" information on a preprocessing operation. This uses our own C/C++ preprocessor and only works for" +
			" languages using this preprocessor. The service first preprocesses all contents of a given file up" +
			" to a given line (in particular #include and #define directives). Then it preprocesses a given code" +
			" snippet using all defines gathered during the file preprocessing. The intermediate steps of the" +
			" preprocessor during this second expansion are returned including information about" +
			" included/unresolved files and defined/used macros.", responses = {
			@ApiResponse(responseCode = "404", description = "Element with the given name does not exist!") })
	public String getDebugRepresentation(@QueryParam("t") @Parameter(description =
					"This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for" +
							" which the data should be provided. This can optionally be prefixed by the name" +
							" of the branch, followed by a colon.") UnresolvedCommitDescriptor commit,
										 @QueryParam(CODE_PARAMETER) @Parameter(description = "The code that" +
												 " will be expanded." + " If no code is given (default setting) " +
												 "expands the actual source code starting in the given line and " +
												 "ending with the first line ending that is not a line " +
												 "continuation.") @DefaultValue("")
										 String code, @QueryParam(CONTEXT_FILE_PARAMETER) @Parameter(
					description = "We simulate that the given code is in this file.",
					required = true) String filename, @QueryParam(CONTEXT_LINE_PARAMETER) @Parameter(description =
					"We simulate that the given code is in this line of the given file." + " Defaults to first line.")
										 @DefaultValue("0") int endline,
										 @QueryParam(SHOW_DEFINED_MACROS_PARAMETER) @Parameter(description =
												 "Whether to display all macros defined at the given line in the " +
												         "given file. " + "Defaults to false since this is a lot of" +
												         " information.") @DefaultValue("false")
										 boolean showDefinedMacros,
										 @QueryParam(USE_SYNCHRONIZER_OUTPUT_PARAMETER) @Parameter(description =
												 "Whether to use the output from the content synchronizer," +
														 " that already does preprocessing and parsing. " +
														 "Defaults to false since we might also " +
														 "want to prevent potential bugs from that stage.")
										 @DefaultValue("false")
										 boolean useSynchronizerOutput,
										 @QueryParam(CODE_SCOPE_PARAMETER) @Parameter(description =
												 "The code scope to retrieving the predefined preprocessor macros " +
														 "from the analysis profile. Defaults" + " to the default " +
														 "code " + "scope") @Nullable String codeScope) throws StorageException {

		// Opened on both branches, not only when the basic element is read, because the
		// preprocessor later receives this index even when the element comes from the
		// synchronizer's content index.
		BasicTokenElementIndex basicTokenElementIndex =
				getProjectStorageSystem().openProjectIndex(BasicTokenElementIndex.class,
						determineHistoryOption(commit));

		BasicTokenElementInfo tokenElement;
		// The synchronizer's element comes from the TokenElementIndex named content, so the report
		// can show either its token view or the basic one.
		if (useSynchronizerOutput) {
			TokenElementIndex index =
					getProjectStorageSystem().openProjectIndex(TokenElementIndex.class, "content",
							determineHistoryOption(commit));
			// Fails with a NullPointerException if the index cannot be opened. If the index opens
			// but holds no element for the path, loadElement turns that into a NotFoundException
			// instead.
			tokenElement = loadElement(filename, Objects.requireNonNull(index)::getTokenElement);
		} else {
			tokenElement = loadElement(filename, Objects.requireNonNull(basicTokenElementIndex)::getTokenElement);
		}

		// A missing code-scope parameter falls back to the name of the default code scope, so a
		// CodeScopeName can always be built below.
		codeScope = codeScope != null ? codeScope : CodeScopeAware.DEFAULT_CODE_SCOPE.name();
		// Only an empty snippet triggers reading from the file. Any non-empty value, even
		// whitespace, is expanded exactly as given.
		if (code.isEmpty()) {
			code = determinePreprocessorCodeInLine(endline, tokenElement);
		}
		String emptyLinesBeforeCode = "\n".repeat(Math.max(0, endline - 1));

		// leading empty lines place the query code at the context line
		List<IToken> queryCode = ScannerUtils.getTokens(emptyLinesBeforeCode + code, tokenElement.getLanguage(),
				tokenElement.getUniformPath());
		// The input block is built from the scanned query tokens, so the report shows how the
		// snippet was tokenized rather than its raw text.
		String inputRepresentation = generateInputRepresentation(tokenElement.getUniformPath(), endline,
				determineHistoryOption(commit), queryCode);

		// Passing the synchronizer flag here also decides whether stored code-scope inputs may be
		// reused.
		IndexAwareCPreprocessor preprocessor = createPreprocessor(tokenElement, commit, basicTokenElementIndex,
				useSynchronizerOutput, new CodeScopeName(codeScope));
		// The same preprocessor instance first absorbs the file head and then expands the snippet,
		// so defines seen up to the context line apply to the snippet.
		String outputRepresentation =
				generateOutputRepresentation(tokenElement, preprocessor, endline, showDefinedMacros, queryCode);

		return inputRepresentation + outputRepresentation;
	}

	private IndexAwareCPreprocessor createPreprocessor(BasicTokenElementInfo tokenElement,
													   UnresolvedCommitDescriptor commit,
													   BasicTokenElementIndex basicTokenElementIndex,
													   boolean useSynchronizerOutput, CodeScopeName codeScopeName) throws StorageException {
		// These indexes back include resolution: project paths through the path lookup, and system
		// headers through the meta index plus the global system-include cache.
		PathLookupIndex pathLookupIndex = getProjectStorageSystem().openProjectIndex(PathLookupIndex.class,
				determineHistoryOption(commit));
		MetaIndex metaIndex = getProjectStorageSystem().openProjectIndex(MetaIndex.class, (HistoryAccessOption) null);
		SystemIncludeFileCacheIndex systemIncludeFileCacheIndex =
				openGlobalIndex(SystemIncludeFileCacheIndex.class);
		SystemIncludeFileLookup systemIncludeFileLookup =
				SystemIncludeFileLookup.create(metaIndex, systemIncludeFileCacheIndex);

		FileIncludeLookup includeLookup =
				new FileIncludeLookup(pathLookupIndex,
						systemIncludeFileLookup);
		// The cache is created fresh for each request. It is shared by every preprocessor built
		// here, including the ones created inside the defines builder's callback.
		ConcurrentMap<String, IncludedTokens> includedTokensCache = new ConcurrentHashMap<>();
		// The command is loaded once up front because both the stored-inputs path and the
		// recompute path need it for include search paths and macros.
		CompilationCommand compilationCommand = loadCompilationCommand(commit, tokenElement);

		// This path reuses what the synchronizer stored for the code scope and language. It falls
		// through to recomputation when nothing is stored, or when a required path-dependent
		// override is absent.
		if (useSynchronizerOutput) {
			CppCodeScopePreprocessorInputsIndex.CppCodeScopePreprocessorInputs codeScopeInputs =
					getProjectStorageSystem().openProjectIndex(CppCodeScopePreprocessorInputsIndex.class,
									(HistoryAccessOption) null).getInputs(codeScopeName,
							tokenElement.getLanguage());

			if (codeScopeInputs != null) {
				List<MacroDefinition> pathDependentOverride = null;
				// The path-dependent defines index is only consulted when the stored prepend text
				// depends on the file path; otherwise the override stays null.
				if (codeScopeInputs.prependTextIsPathDependent()) {
					pathDependentOverride = getProjectStorageSystem()
							.openProjectIndex(CppPathDependentProfileDefinesIndex.class,
									determineHistoryOption(commit))
							.getDefines(tokenElement.getUniformPath());
				}

				// stored inputs are usable unless a needed path-dependent define override is missing.
				if (!codeScopeInputs.prependTextIsPathDependent() || pathDependentOverride != null) {
					return assemblePreprocessor(codeScopeInputs, pathDependentOverride, compilationCommand,
							tokenElement.getLanguage(), includeLookup, includedTokensCache,
							basicTokenElementIndex);
				}
			}
		}

		// Reached when synchronizer output is off, or when the stored inputs cannot be used.
		return recomputePreprocessor(tokenElement, codeScopeName, compilationCommand, metaIndex,
				includeLookup,
				includedTokensCache, basicTokenElementIndex);
	}

	/**
	 * Recomputes the inputs index from the original prepend text and path dependent templates. This is necessary if the data to generate the {@link
	 * CppCodeScopePreprocessorInputsIndex} is not available.
	 */
	public static IndexAwareCPreprocessor recomputePreprocessor(BasicTokenElementInfo tokenElement,
																CodeScopeName codeScopeName,
																@Nullable CompilationCommand compilationCommand,
																MetaIndex metaIndex,
																FileIncludeLookup includeLookup, ConcurrentMap<String, IncludedTokens> includedTokensCache,
																BasicTokenElementIndex basicTokenElementIndex) throws StorageException {
		// The builder turns prepend text into defines through this callback. The callback
		// preprocesses tokens with the shared include lookup and token cache, then returns every
		// define the preprocessor knows afterwards.
		InitialDefinesBuilder initialDefinesBuilder = new InitialDefinesBuilder(((uniformPath, includePath,
																				 tokens) -> preprocessForBuilder(uniformPath, includePath, tokens, includeLookup,
						includedTokensCache, basicTokenElementIndex)));

		// Prepend texts for the code scope are read from the analysis profile in the meta index.
		// Their user and platform parts are passed on separately.
		CppAnalysisProfileReader.ProfilePrependTexts texts =
				CppAnalysisProfileReader.loadProfilePrependTexts(metaIndex, codeScopeName);

		// System include paths are loaded for the same code scope and become part of the inputs
		// the builder derives.
		List<IncludeSearchPathEntry> systemIncludePaths =
				CppContentSynchronizationHelper.loadSystemIncludePaths(metaIndex, codeScopeName);
		CppCodeScopePreprocessorInputsIndex.CppCodeScopePreprocessorInputs codeScopeInputs =
				initialDefinesBuilder.buildCodeScopePreprocessorInputs(tokenElement.getLanguage(),
						texts.userDefinesText(), texts.platformDefinesText(), systemIncludePaths);

		List<MacroDefinition> pathDependentOverride = null;
		// When the prepend text depends on the path, the override is built right here. It uses
		// this file's path and include search paths resolved from the compilation command,
		// mirroring what the stored index would otherwise supply.
		if (codeScopeInputs.prependTextIsPathDependent()) {
			List<String> resolved =
					IncludeSearchPathUtils.resolveIncludeSearchPaths(
							codeScopeInputs.includeSearchPathEntries(compilationCommand));
			pathDependentOverride =
					initialDefinesBuilder.buildPathDependentProfileDefinesOverride(tokenElement.getLanguage(),
							tokenElement.getUniformPath(), resolved, texts.userDefinesText(),
							texts.platformDefinesText());
		}

		return assemblePreprocessor(codeScopeInputs, pathDependentOverride, compilationCommand,
				tokenElement.getLanguage(),
				includeLookup, includedTokensCache, basicTokenElementIndex);
	}

	/**
	 * Composes the final macro list and constructs the preprocessor.
	 *
	 * @param codeScopeInputs            the code-scope preprocessor inputs
	 * @param pathDependentOverride      the pre-resolved path-dependent override, or {@code null} if not needed
	 * @param compilationCommand         the compilation command, or {@code null}
	 * @param language                   the source language
	 * @param includeLookup              the file include lookup
	 * @param includedTokensCache        the shared include token cache
	 * @param basicTokenElementIndex     the basic token element index
	 */
	private static IndexAwareCPreprocessor assemblePreprocessor(
			CppCodeScopePreprocessorInputsIndex.CppCodeScopePreprocessorInputs codeScopeInputs,
			@Nullable List<MacroDefinition> pathDependentOverride,
			@Nullable CompilationCommand compilationCommand,
			ELanguage language,
			FileIncludeLookup includeLookup,
			ConcurrentMap<String, IncludedTokens> includedTokensCache,
			BasicTokenElementIndex basicTokenElementIndex) {
		// The initial macro list combines the code-scope inputs, the optional override and the
		// compilation command's macros. The include search paths are resolved from the same inputs
		// and command.
		List<MacroDefinition> initialMacros = CppContentSynchronizationHelper.composeInitialMacros(codeScopeInputs,
				pathDependentOverride, compilationCommand, language);
		List<String> resolvedIncludePaths = IncludeSearchPathUtils.resolveIncludeSearchPaths(
				codeScopeInputs.includeSearchPathEntries(compilationCommand));
		// Each preprocessor built here receives its own new empty set, while the include-token
		// cache and the token element index are shared.
		return CppContentSynchronizationHelper.buildPreprocessor(initialMacros, resolvedIncludePaths,
				includeLookup, new HashSet<>(), includedTokensCache, basicTokenElementIndex);
	}

	/** Callback for {@link InitialDefinesBuilder}: preprocesses the tokens and returns all resulting defines. */
	private static List<MacroDefinition> preprocessForBuilder(String uniformPath, List<String> includePath,
															  List<IToken> tokens, FileIncludeLookup includeLookup,
															  ConcurrentMap<String, IncludedTokens> includedTokensCache,
															  BasicTokenElementIndex basicTokenElementIndex) {
		// A throwaway preprocessor is used only to harvest defines. Its usage information and
		// replacements are ignored, and only the final define set is returned.
		IndexAwareCPreprocessor preprocessor =
				new IndexAwareCPreprocessor(new ParsedMacroProvider(), includePath, includeLookup,
						new HashSet<>(), includedTokensCache, basicTokenElementIndex, true, true);
		preprocessor.preprocess(uniformPath, tokens);
		return preprocessor.getCurrentDefines().getAllDefines();
	}

	/** Only uses the first entry of the loaded compilation commands. */
	private CompilationCommand loadCompilationCommand(UnresolvedCommitDescriptor commit,
													  BasicTokenElementInfo tokenElement) throws StorageException {
		// The lookup is made for a single path, so the first entry of the result belongs to this
		// element.
		CompilationCommand compilationCommand =
				this.<CompileCommandIndex>openProjectIndex(CompileCommandIndex.class,
						determineHistoryOption(commit)).getCommands(Collections.singletonList(tokenElement.getUniformPath()))
						.getFirst();
		// compilation tasks are optional. If no task is stored, there is no compile command for that file and we can still analyze the file
		if (compilationCommand == null || compilationCommand.getDefinitions() == null) {
			compilationCommand = CompilationCommand.getDefaultCompilationCommand(tokenElement);
		}
		return compilationCommand;
	}

	/**
	 * Determines the code to preprocess in case no custom code is given as parameter. Starting the given line in the
	 * given element's text, this extracts all lines that are connected by line continuations (ends in "\").
	 */
	private static String determinePreprocessorCodeInLine(int endline, BasicTokenElementInfo tokenElement) {
		// Line indexes count from zero, so the loop starts at list index endline. If endline is at
		// or beyond the line count, the loop never runs and an empty string results.
		List<String> lines = StringUtils.splitLinesAsList(tokenElement.getText());

		StringBuilder code = new StringBuilder();
		// Each line is copied with a trailing newline, and the loop stops after the first line
		// that does not end in a backslash. For example, "#define A \" followed by "  1" and then
		// "int x;" yields the first two lines only.
		for (int i = endline; i < lines.size(); i++) {
			code.append(lines.get(i));
			code.append("\n");
			if (!lines.get(i)
					.endsWith("\\")) {
				break;
			}
		}

		return code.toString();
	}

	/**
	 * Generates the output part of the debug representation, including errors, known macros and the expansion log.
	 */
	private static String generateOutputRepresentation(BasicTokenElementInfo tokenElement,
													   IndexAwareCPreprocessor preprocessor, int endline,
													   boolean showDefinedMacros, List<IToken> queryCode) {
		// This must run before the logger is attached, so the step log covers only the snippet's
		// expansion and not the file head. It also fills the preprocessor's current defines.
		CPreprocessor.PreprocessorUsageInformation usageInfoFromFileContent =
				loadDefinesIn(preprocessor, tokenElement, endline);

		StringWriter stringWriter = new StringWriter();
		// The logger writes into the StringWriter during the next call, and its text is read
		// afterwards.
		preprocessor.setExpansionStepsLogger(new MacroExpansionStepsLogger(stringWriter));

		// The snippet is processed under the element's own path, so path-dependent handling
		// matches the context file.
		List<PreprocessorTokenReplacement> replacements =
				preprocessor.computeReplacementsForTranslationUnit(tokenElement.getUniformPath(), queryCode);

		String expansionLog = stringWriter.toString();

		// Included and unresolved files come from the file-head usage. Macro tables come only from
		// the snippet's replacements.
		String representation = generateBasicRepresentation(queryCode, replacements, usageInfoFromFileContent);

		StringBuilder builder = new StringBuilder();
		// The error block comes right after the basic part and before the macro table.
		builder.append(generateErrorRepresentation(replacements));

		builder.append("\nall known macros:\n");
		// The table lists every define current after both passes: initial macros, the file head
		// and anything the snippet defined. It is copied into a set to fit appendMacrosTable.
		if (showDefinedMacros) {
			appendMacrosTable(new HashSet<>(preprocessor.getCurrentDefines()
					.getAllDefines()), builder);
		} else {
			builder.append("-- omitted -- use url parameter &showDefinedMacros=true " + "to show them");
		}

		representation += builder.toString();

		// The explanation text precedes the raw log so the indentation and degree-sign markers can
		// be read.
		representation +=
				"\n\n" + EXPANSION_STEPS_EXPLANATION + "\n\nExpansion steps:\n" + expansionLog;

		return representation;
	}

	private static String generateErrorRepresentation(List<PreprocessorTokenReplacement> replacements) {
		// Only replacements with a non-null error message contribute, each on its own line, in the
		// order the preprocessor returned them.
		StringBuilder errors = new StringBuilder();
		for (PreprocessorTokenReplacement replacement : replacements) {
			if (replacement.errorMessage != null) {
				errors.append(replacement.errorMessage);
				errors.append("\n");
			}
		}
		// An empty builder means no replacement reported an error, which produces the fixed
		// no-errors line.
		if (errors.isEmpty()) {
			return "\nNo errors encountered during preprocessing of the given code\n";
		} else {
			return "\nErrors encountered during preprocessing of the given code:\n" + errors + "\n";
		}
	}

	private static String generateInputRepresentation(String uniformPath, int endline, HistoryAccessOption historyOption,
													  List<IToken> code) {
		// The echo reports the context line exactly as received, before any clamping, and the
		// history option's string form as the commit.
		String representation = "";
		representation += "Input ------------------------\n";
		representation += "uniform path: " + uniformPath + "\n";
		representation += "contextLine: " + endline + "\n";
		representation += "commit: " + historyOption.toString() + "\n";

		// Token texts are joined with single spaces, so the original spacing and the leading
		// padding newlines are not reproduced here.
		String codeText = TokenStreamTextUtils.concatTokenTexts(code, " ");
		representation += "code: " + codeText + "\n";
		// A snippet whose joined text begins with a double quote was scanned as a string literal.
		// A note is appended, with no trailing newline, suggesting a URL-encoding problem.
		if (codeText.startsWith("\"")) {
			representation +=
					"\tAttention: your code starts with an \", and is scanned as a string. Maybe an URL encoding " +
							"error?";
		}

		return representation;
	}

	private static String generateBasicRepresentation(List<IToken> code,
													  List<PreprocessorTokenReplacement> replacements,
													  CPreprocessor.PreprocessorUsageInformation usageInfoFromFileContent) {
		StringBuilder sb = new StringBuilder();

		sb.append("\nOutput ------------------------\n");
		// The expansion line shows the snippet with all replacements applied and its tokens again
		// joined by spaces.
		sb.append("expansion: " +
				TokenStreamTextUtils.concatTokenTexts(CPreprocessingUtils.applyReplacements(replacements, code), " ") +
				"\n");

		// A new usage object merges two sources. Only include information is taken from the
		// file-head pass, while macro and include usage is added from every snippet replacement.
		CPreprocessor.PreprocessorUsageInformation preprocessorUsage =
				new CPreprocessor.PreprocessorUsageInformation();
		preprocessorUsage.addIncludeInfoFrom(usageInfoFromFileContent);
		for (PreprocessorTokenReplacement replacement : replacements) {
			preprocessorUsage.addFrom(replacement.preprocessorUsageInformation);
		}

		sb.append("\nused macros (isDefined):\n");
		// isDefined lists macros whose definedness mattered, such as in defined checks. Content
		// lists macros whose bodies were used.
		appendMacrosTable(preprocessorUsage.getDefinitionDependencyMacros(), sb);

		sb.append("\nused macros (content):\n");
		appendMacrosTable(preprocessorUsage.getContentDependencyMacros(), sb);

		sb.append("\nincluded files:\n");
		// Paths are sorted so the listing is stable between requests.
		for (String include : CollectionUtils.sort(preprocessorUsage.getIncludedUniformPaths())) {
			sb.append("\t" + include + "\n");
		}

		sb.append("\nunresolved includes:\n");
		for (String include : CollectionUtils.sort(preprocessorUsage.getUnresolvedIncludePaths())) {
			sb.append("\t" + include + "\n");
		}
		return sb.toString();
	}

	/**
	 * Appends a table where every line looks like
	 *
	 * <pre>
	 * FILE     NAME     Lfrom to "definition"
	 * </pre>
	 */
	private static void appendMacrosTable(Set<MacroDefinition> macros, StringBuilder sb) {
		// The name column is as wide as the longest macro name, or 0 for an empty set.
		int maxNameLength = macros.stream().map(macro -> macro.macroName.length()).max(Integer::compareTo).orElse(0);
		// The location column is at least as wide as the label printed for macros without a
		// declaration location, so that label always fits.
		int maxLocationLength = Math.max("default defines (analysis profile)".length(),
				macros.stream()
						.map(macro -> macro.macroDeclarationLocation)
						.filter(Objects::nonNull)
						.map(location -> location.toLocationString().length())
						.max(Integer::compareTo)
						.orElse(0));

		// Rows follow sortMacros order: macros without a location first, then by location.
		for (MacroDefinition macro : sortMacros(macros)) {
			// A macro with no declaration location is labelled as coming from the analysis
			// profile's default defines.
			if (macro.macroDeclarationLocation == null) {
				sb.append(fillWithSpaces("default defines (analysis profile)", maxLocationLength) + "  ");
			} else {
				sb.append(fillWithSpaces(macro.macroDeclarationLocation.toString(), maxLocationLength) + "  ");
			}
			// The padded name is followed by the macro's own string form, which gives the quoted
			// definition column.
			sb.append(fillWithSpaces(macro.macroName, maxNameLength) + "  " + macro + "\n");
		}
	}

	private static @NonNull List<MacroDefinition> sortMacros(Set<MacroDefinition> macros) {
		// A location whose uniform path equals the default-defines label gets key 0 and sorts
		// ahead of real file locations, which get key 1.
		Function<TextRegionLocation, Integer> mapDefaultToEmpty = loc -> {
			if (loc.getUniformPath()
					.equals("default defines (analysis profile)")) {
				return 0;
			}
			return 1;
		};
		Comparator<TextRegionLocation> locationComparator =
				Comparator.nullsFirst(Comparator.comparing(mapDefaultToEmpty)
						.thenComparing(ElementLocation::getUniformPath)
						.thenComparing(TextRegionLocation::getRawStartLine));
		return CollectionUtils.sort(macros,
				Comparator.comparing(macro -> macro.macroDeclarationLocation, locationComparator));
	}

	private static String fillWithSpaces(String string, int length) {
		// Pads the string with filler spaces up to the given column width so the table columns
		// line up.
		return string + CPreprocessingUtils.getFillerSpaces(string, length);
	}

	/**
	 * Extracts the macros defined in the file content for the given element, disregarding all lines starting from the
	 * given endline.
	 *
	 * @param preprocessor a preprocessor with the necessary default defines
	 * @return the preprocessor usage information collected while preprocessing the file content.
	 */
	private static CPreprocessor.PreprocessorUsageInformation loadDefinesIn(IndexAwareCPreprocessor preprocessor,
																			BasicTokenElementInfo basicTokenElementInfo, int endline) {

		// The text is cut to its head lines up to endline, then scanned and preprocessed, so the
		// #define and #include directives there update the preprocessor's current defines. The
		// replacements themselves are only mined for usage information.
		List<PreprocessorTokenReplacement> replacements = preprocessor.computeReplacementsForTranslationUnit(
				basicTokenElementInfo.getUniformPath(),
				ScannerUtils.getTokens(StringUtils.retainHeadLines(basicTokenElementInfo.getText(), endline),
						basicTokenElementInfo.getLanguage(), basicTokenElementInfo.getUniformPath()));

		// Usage from every replacement is merged into one object; the caller keeps only its
		// include details.
		CPreprocessor.PreprocessorUsageInformation preprocessorUsage = new CPreprocessor.PreprocessorUsageInformation();
		for (PreprocessorTokenReplacement replacement : replacements) {
			preprocessorUsage.addFrom(replacement.preprocessorUsageInformation);
		}

		return preprocessorUsage;
	}

	/** Loads given element or throws exception. */
	private static <T extends BasicTokenElementInfo> T loadElement(String uniformPath, FunctionWithException<String, T, StorageException> contentRetrievalFunction) throws StorageException {
		// The path is cleaned before lookup, and the error message reports the cleaned form.
		uniformPath = UniformPathUtils.cleanPath(uniformPath);

		T element = contentRetrievalFunction.apply(uniformPath);
		// A missing element becomes a NotFoundException, which JAX-RS answers with status 404.
		if (element == null) {
			throw new NotFoundException("No element of name " + uniformPath + " found!");
		}
		return element;
	}

}
