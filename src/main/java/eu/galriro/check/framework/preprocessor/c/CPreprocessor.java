package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.preprocessor.PreprocessorConditional;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * A preprocessor for C and its relatives working on the scanned tokens, where each directive is
 * one token. It interprets "#define" and "#undef" (object- and function-like macros with the '#'
 * and '##' operators and variadic arguments), expands macro calls, evaluates conditional
 * compilation ("#if", "#ifdef", "#ifndef", "#elif", "#else", "#endif") and processes included
 * files (resolved by {@link #resolveIncludedTokens(String, IncludeDirective)}, which subclasses
 * implement) for their macro definitions.
 * <p>
 * The result is computed as a list of {@link PreprocessorTokenReplacement}s on the unpreprocessed
 * tokens: macro calls are replaced by their expansion ({@link MacroToken}s at the position of the
 * call), the tokens of inactive branches by nothing, and include directives stay but record the
 * included file. All other directives are kept. Macros defined while preprocessing stay defined
 * in the macro provider of this preprocessor.
 */
public class CPreprocessor implements IPreprocessor {

	/** Tests whether a token was created by a macro expansion. */
	public static final Predicate<IToken> IS_MACRO_TOKEN = token -> token instanceof MacroToken;

	/** The maximal nesting depth of includes (as common compilers do). */
	private static final int MAX_INCLUDE_DEPTH = 200;

	/** The types of directive tokens. */
	private static final EnumSet<ETokenType> DIRECTIVE_TYPES = EnumSet.of(ETokenType.PREPROCESSOR_DIRECTIVE,
			ETokenType.PREPROCESSOR_INCLUDE, ETokenType.PRAGMA_DIRECTIVE);

	/** Matches identifiers (which may be macro names). */
	private static final Pattern IDENTIFIER_PATTERN = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*");

	/** The macros currently defined. */
	private final ParsedMacroProvider macroProvider;

	/** Whether only the directives of included files are processed (their code is ignored). */
	protected final boolean dropSourceCodeFromIncludedFiles;

	/** Whether a file is included at most once per compilation unit. */
	private final boolean disallowRepeatedIncludes;

	/** The uniform paths of the files included in the current compilation unit. */
	private final Set<String> includedFiles = new HashSet<>();

	/** The logger for expansion steps, or null. */
	private @Nullable MacroExpansionStepsLogger expansionStepsLogger;

	/**
	 * Constructor.
	 *
	 * @param macroProvider
	 *            the initially defined macros; this provider is changed by preprocessing.
	 * @param dropSourceCodeFromIncludedFiles
	 *            whether only the directives of included files are processed.
	 * @param disallowRepeatedIncludes
	 *            whether each file is included at most once per compilation unit.
	 */
	public CPreprocessor(ParsedMacroProvider macroProvider, boolean dropSourceCodeFromIncludedFiles,
			boolean disallowRepeatedIncludes) {
		this.macroProvider = macroProvider;
		this.dropSourceCodeFromIncludedFiles = dropSourceCodeFromIncludedFiles;
		this.disallowRepeatedIncludes = disallowRepeatedIncludes;
	}

	/** Returns whether the given token is an include directive ("#include", "#include_next", "#import"). */
	public static boolean isIncludeDirectiveToken(IToken token) {
		return DIRECTIVE_TYPES.contains(token.getType()) && new IncludeDirectiveMatcher(token).match();
	}

	/** Returns the currently defined macros. */
	public ParsedMacroProvider getCurrentDefines() {
		return macroProvider;
	}

	/** Sets the logger for the steps of subsequent macro expansions (null for no logging). */
	public void setExpansionStepsLogger(@Nullable MacroExpansionStepsLogger expansionStepsLogger) {
		this.expansionStepsLogger = expansionStepsLogger;
	}

	/** {@inheritDoc} */
	@Override
	public List<IToken> preprocess(String uniformPath, List<IToken> tokens) {
		return CPreprocessingUtils.applyReplacements(computeReplacementsForCompilationUnit(uniformPath, tokens), tokens);
	}

	/**
	 * Computes the replacements for the given tokens of the file with the given uniform path as a
	 * new compilation unit, i.e. files included before may be included again.
	 */
	public List<PreprocessorTokenReplacement> computeReplacementsForCompilationUnit(String uniformPath,
			List<IToken> tokens) {
		includedFiles.clear();
		return computeReplacementsForTranslationUnit(uniformPath, tokens);
	}

	/**
	 * Computes the replacements for the given tokens of the file with the given uniform path,
	 * continuing the current compilation unit (the macros and included files so far).
	 */
	public List<PreprocessorTokenReplacement> computeReplacementsForTranslationUnit(String uniformPath,
			List<IToken> tokens) {
		includedFiles.add(uniformPath);
		return new FileProcessor(uniformPath, tokens, 0).process();
	}

	/**
	 * Resolves the given include directive in the file with the given uniform path to the uniform
	 * path of the included file. This implementation resolves nothing.
	 */
	protected Optional<String> resolveInclude(String uniformPathOfIncludingFile, IncludeDirective includeDirective) {
		return Optional.empty();
	}

	/**
	 * Returns the tokens of the file included by the given directive in the file with the given
	 * uniform path, or {@link IncludedTokens#empty()} (or null) if it cannot be resolved. This
	 * implementation resolves nothing.
	 */
	protected @Nullable IncludedTokens resolveIncludedTokens(String uniformPathOfIncludingFile,
			IncludeDirective includeDirective) {
		return IncludedTokens.empty();
	}

	/** Returns whether the given token may be a macro name. */
	private static boolean isIdentifierLike(IToken token) {
		ETokenType.ETokenClass tokenClass = token.getType().getTokenClass();
		return (tokenClass == ETokenType.ETokenClass.IDENTIFIER || tokenClass == ETokenType.ETokenClass.KEYWORD
				|| token.getType() == ETokenType.BOOLEAN_LITERAL || token.getType() == ETokenType.NULL_LITERAL)
				&& IDENTIFIER_PATTERN.matcher(token.getText()).matches();
	}

	/** Returns whether the tokens at the given index and after are the '##' operator. */
	private static boolean isPasteOperator(List<IToken> tokens, int index) {
		return index >= 0 && index + 1 < tokens.size() && "#".equals(tokens.get(index).getText())
				&& "#".equals(tokens.get(index + 1).getText())
				&& tokens.get(index + 1).getOffset() == tokens.get(index).getOffset() + 1;
	}

	/** Returns the union of the given hide set and name. */
	private static Set<String> with(Set<String> hideSet, String name) {
		Set<String> result = new LinkedHashSet<>(hideSet);
		result.add(name);
		return result;
	}

	/** A token during expansion with the names of the macros not to be expanded for it (hide set). */
	private record ExpansionToken(IToken token, Set<String> hideSet, int originalIndex) {

		/** Returns whether this token is in the original token list. */
		private boolean isOriginal() {
			return originalIndex >= 0;
		}

		/** Returns a copy with the given names added to the hide set (no longer original). */
		private ExpansionToken hiding(Set<String> names) {
			Set<String> union = new LinkedHashSet<>(hideSet);
			union.addAll(names);
			return new ExpansionToken(token, union, -1);
		}
	}

	/** Returns the texts of the given tokens for the expansion log, no_expand tokens marked. */
	private String describe(Collection<ExpansionToken> tokens) {
		StringBuilder builder = new StringBuilder();
		for (ExpansionToken token : tokens) {
			if (!builder.isEmpty()) {
				builder.append(' ');
			}
			builder.append(token.token().getText());
			String text = token.token().getText();
			if (token.hideSet().contains(text) && macroProvider.isDefined(text)) {
				builder.append(MacroExpansionStepsLogger.NO_EXPAND_MARKER);
			}
		}
		return builder.toString();
	}

	/**
	 * Expands the macro call starting with the given token, if it is one, and pushes the result
	 * in front of the remaining tokens (so it is rescanned). Returns the tokens consumed from the
	 * remaining tokens (the argument list) or null if the token is no macro call.
	 */
	private @Nullable List<ExpansionToken> expandMacroCall(ExpansionToken nameToken, Deque<ExpansionToken> rest,
			PreprocessorUsageInformation usage, int depth) {
		String name = nameToken.token().getText();
		if (!isIdentifierLike(nameToken.token()) || nameToken.hideSet().contains(name)) {
			return null;
		}
		MacroDefinition macro = macroProvider.getMacro(name);
		if (macro == null) {
			return null;
		}
		List<ExpansionToken> consumed = new ArrayList<>();
		List<List<ExpansionToken>> arguments = new ArrayList<>();
		if (macro.isFunctionMacro) {
			int maxArguments = macro.isVariadic ? macro.parameters.size() : Integer.MAX_VALUE;
			if (!collectArguments(rest, consumed, arguments, maxArguments)) {
				return null;
			}
			if (macro.parameters.isEmpty() && arguments.size() == 1 && arguments.get(0).isEmpty()) {
				arguments.clear();
			}
			if (macro.isVariadic && arguments.size() == macro.parameters.size() - 1) {
				arguments.add(new ArrayList<>());
			}
			if (arguments.size() != macro.parameters.size()) {
				pushBack(consumed, rest);
				return null;
			}
		}
		usage.contentDependencyMacros.add(macro);
		Set<String> hideSet = with(nameToken.hideSet(), name);
		if (expansionStepsLogger != null) {
			expansionStepsLogger.logExpansionStart(depth, macro, hideSet);
			for (int i = 0; i < arguments.size(); i++) {
				expansionStepsLogger.logStep(depth, "argument " + macro.parameters.get(i), describe(arguments.get(i)));
			}
		}
		List<ExpansionToken> result = substitute(macro, arguments, hideSet, usage, depth);
		if (expansionStepsLogger != null) {
			expansionStepsLogger.logStep(depth, "result of " + name, describe(result));
		}
		for (int i = result.size() - 1; i >= 0; i--) {
			rest.addFirst(result.get(i));
		}
		return consumed;
	}

	/**
	 * Collects the arguments of a function-like macro call from the remaining tokens, which must
	 * start with '('. Arguments are split at top-level commas, but at most the given number of
	 * arguments is created (the last takes the rest, for variadic macros). Returns false (and
	 * consumes nothing) if there is no complete argument list.
	 */
	private static boolean collectArguments(Deque<ExpansionToken> rest, List<ExpansionToken> consumed,
			List<List<ExpansionToken>> arguments, int maxArguments) {
		if (rest.isEmpty() || rest.peekFirst().token().getType() != ETokenType.LPAREN) {
			return false;
		}
		consumed.add(rest.removeFirst());
		int nesting = 1;
		List<ExpansionToken> current = new ArrayList<>();
		while (!rest.isEmpty()) {
			ExpansionToken token = rest.removeFirst();
			consumed.add(token);
			ETokenType type = token.token().getType();
			if (type == ETokenType.LPAREN) {
				nesting++;
			} else if (type == ETokenType.RPAREN) {
				nesting--;
				if (nesting == 0) {
					arguments.add(current);
					return true;
				}
			} else if (type == ETokenType.COMMA && nesting == 1 && arguments.size() < maxArguments - 1) {
				arguments.add(current);
				current = new ArrayList<>();
				continue;
			}
			current.add(token);
		}
		pushBack(consumed, rest);
		consumed.clear();
		arguments.clear();
		return false;
	}

	/** Pushes the given consumed tokens back in front of the remaining tokens. */
	private static void pushBack(List<ExpansionToken> consumed, Deque<ExpansionToken> rest) {
		for (int i = consumed.size() - 1; i >= 0; i--) {
			rest.addFirst(consumed.get(i));
		}
	}

	/**
	 * Substitutes the arguments into the replacement list of the given macro (handling '#' and
	 * '##') and adds the given hide set to the result.
	 */
	private List<ExpansionToken> substitute(MacroDefinition macro, List<List<ExpansionToken>> arguments,
			Set<String> hideSet, PreprocessorUsageInformation usage, int depth) {
		List<IToken> body = macro.replacementList;
		List<ExpansionToken> result = new ArrayList<>();
		for (int i = 0; i < body.size(); i++) {
			IToken token = body.get(i);
			if (macro.isFunctionMacro && "#".equals(token.getText()) && !isPasteOperator(body, i) && i + 1 < body.size()
					&& macro.getParameterIndex(body.get(i + 1).getText()) >= 0) {
				result.add(new ExpansionToken(stringify(arguments.get(macro.getParameterIndex(body.get(i + 1).getText())), token),
						Set.of(), -1));
				i++;
			} else if (isPasteOperator(body, i) && i + 2 < body.size()) {
				i += 2;
				paste(result, operand(macro, body.get(i), arguments), macro.isVariadic
						&& macro.getParameterIndex(body.get(i).getText()) == macro.parameters.size() - 1);
			} else if (macro.getParameterIndex(token.getText()) >= 0) {
				List<ExpansionToken> argument = arguments.get(macro.getParameterIndex(token.getText()));
				if (isPasteOperator(body, i + 1)) {
					result.addAll(argument);
				} else {
					result.addAll(expandFully(argument, usage, depth + 1));
				}
			} else {
				result.add(new ExpansionToken(token, Set.of(), -1));
			}
		}
		List<ExpansionToken> hidden = new ArrayList<>(result.size());
		for (ExpansionToken token : result) {
			hidden.add(token.hiding(hideSet));
		}
		return hidden;
	}

	/** Returns the unexpanded tokens of an operand of '##': the argument for a parameter, else the token. */
	private static List<ExpansionToken> operand(MacroDefinition macro, IToken token, List<List<ExpansionToken>> arguments) {
		int parameterIndex = macro.getParameterIndex(token.getText());
		if (parameterIndex >= 0) {
			return arguments.get(parameterIndex);
		}
		return List.of(new ExpansionToken(token, Set.of(), -1));
	}

	/**
	 * Pastes the right operand to the last token of the result. For a variadic argument after ",
	 * ##", the comma is kept without pasting, or removed if the argument is empty (as GNU
	 * compilers do).
	 */
	private static void paste(List<ExpansionToken> result, List<ExpansionToken> right, boolean rightIsVariadic) {
		boolean afterComma = !result.isEmpty() && result.get(result.size() - 1).token().getType() == ETokenType.COMMA;
		if (right.isEmpty()) {
			if (rightIsVariadic && afterComma) {
				result.remove(result.size() - 1);
			}
			return;
		}
		if (result.isEmpty() || rightIsVariadic && afterComma) {
			result.addAll(right);
			return;
		}
		ExpansionToken left = result.remove(result.size() - 1);
		IToken leftToken = left.token();
		String text = leftToken.getText() + right.get(0).token().getText();
		List<IToken> scanned = ScannerUtils.getTokens(text, leftToken.getLanguage(), leftToken.getOriginId());
		ETokenType type = ETokenType.IDENTIFIER;
		if (scanned.size() == 1) {
			type = scanned.get(0).getType();
		}
		result.add(new ExpansionToken(
				leftToken.newToken(type, leftToken.getOffset(), leftToken.getLineNumber(), text, leftToken.getOriginId()),
				left.hideSet(), -1));
		result.addAll(right.subList(1, right.size()));
	}

	/** Creates the string literal for the '#' operator applied to the given argument. */
	private static IToken stringify(List<ExpansionToken> argument, IToken hashToken) {
		StringBuilder text = new StringBuilder("\"");
		IToken previous = null;
		for (ExpansionToken expansionToken : argument) {
			IToken token = expansionToken.token();
			if (previous != null && token.getOffset() != previous.getEndOffset() + 1) {
				text.append(' ');
			}
			ETokenType.ETokenClass tokenClass = token.getType().getTokenClass();
			if (tokenClass == ETokenType.ETokenClass.LITERAL && (token.getText().contains("\"") || token.getText().contains("'"))) {
				text.append(token.getText().replace("\\", "\\\\").replace("\"", "\\\""));
			} else {
				text.append(token.getText());
			}
			previous = token;
		}
		text.append('"');
		return hashToken.newToken(ETokenType.STRING_LITERAL, hashToken.getOffset(), hashToken.getLineNumber(),
				text.toString(), hashToken.getOriginId());
	}

	/** Fully expands the given tokens on their own (as for macro arguments). */
	private List<ExpansionToken> expandFully(List<ExpansionToken> tokens, PreprocessorUsageInformation usage, int depth) {
		Deque<ExpansionToken> rest = new ArrayDeque<>(tokens);
		List<ExpansionToken> result = new ArrayList<>();
		while (!rest.isEmpty()) {
			ExpansionToken token = rest.removeFirst();
			if (expandMacroCall(token, rest, usage, depth) == null) {
				result.add(token);
			}
		}
		return result;
	}

	/** Preprocesses the tokens of one file (the compilation unit or an included file). */
	private final class FileProcessor {

		/** The uniform path of the file. */
		private final String uniformPath;

		/** The tokens of the file. */
		private final List<IToken> tokens;

		/** The include depth of the file (0 for the compilation unit). */
		private final int includeDepth;

		/** The replacements found. */
		private final List<PreprocessorTokenReplacement> replacements = new ArrayList<>();

		/** The open conditional blocks, innermost first. */
		private final Deque<PreprocessorConditional> conditionals = new ArrayDeque<>();

		/** The start index of the current inactive region, or -1. */
		private int inactiveStart = -1;

		/** Constructor. */
		private FileProcessor(String uniformPath, List<IToken> tokens, int includeDepth) {
			this.uniformPath = uniformPath;
			this.tokens = tokens;
			this.includeDepth = includeDepth;
		}

		/** Returns whether the code at the current position is active. */
		private boolean isActive() {
			return conditionals.isEmpty() || conditionals.peekFirst().isActive();
		}

		/** Processes all tokens and returns the replacements. */
		private List<PreprocessorTokenReplacement> process() {
			int index = 0;
			while (index < tokens.size()) {
				IToken token = tokens.get(index);
				if (DIRECTIVE_TYPES.contains(token.getType())) {
					processDirective(index);
					index++;
				} else if (!isActive()) {
					startInactiveRegion(index);
					index++;
				} else {
					int end = index;
					while (end < tokens.size() && !DIRECTIVE_TYPES.contains(tokens.get(end).getType())) {
						end++;
					}
					expandCode(index, end);
					index = end;
				}
			}
			endInactiveRegion(tokens.size());
			return replacements;
		}

		/** Marks the token at the given index as inactive. */
		private void startInactiveRegion(int index) {
			if (inactiveStart < 0) {
				inactiveStart = index;
			}
		}

		/** Ends the current inactive region (if any) before the given index, replacing it by nothing. */
		private void endInactiveRegion(int index) {
			if (inactiveStart >= 0 && inactiveStart < index) {
				replacements.add(new PreprocessorTokenReplacement(inactiveStart, index, List.of(), null,
						new PreprocessorUsageInformation()));
			}
			inactiveStart = -1;
		}

		/** Adds a replacement keeping the directive at the given index, with the given error and usage. */
		private void keepDirective(int index, @Nullable String errorMessage, PreprocessorUsageInformation usage) {
			replacements.add(new PreprocessorTokenReplacement(index, index + 1, List.of(tokens.get(index)), errorMessage,
					usage));
		}

		/** Processes the directive at the given index. */
		private void processDirective(int index) {
			IToken directive = tokens.get(index);
			List<IToken> content = CPreprocessingUtils.scanDirectiveContent(directive);
			String keyword = "";
			if (!content.isEmpty()) {
				keyword = content.get(0).getText();
			}
			List<IToken> arguments = content.subList(Math.min(1, content.size()), content.size());
			switch (keyword) {
			case "if", "ifdef", "ifndef" -> processIf(index, keyword, arguments);
			case "elif", "elifdef", "elifndef", "else", "endif" -> processBranch(index, keyword, arguments);
			default -> {
				if (!isActive()) {
					startInactiveRegion(index);
				} else {
					processActiveDirective(index, keyword, arguments);
				}
			}
			}
		}

		/** Processes an "#if", "#ifdef" or "#ifndef" directive. */
		private void processIf(int index, String keyword, List<IToken> arguments) {
			boolean parentActive = isActive();
			if (!parentActive) {
				startInactiveRegion(index);
				conditionals.push(new PreprocessorConditional(false, false));
				return;
			}
			endInactiveRegion(index);
			PreprocessorUsageInformation usage = new PreprocessorUsageInformation();
			String[] error = new String[1];
			boolean value = evaluateCondition(keyword, arguments, usage, error);
			conditionals.push(new PreprocessorConditional(true, value));
			keepDirective(index, error[0], usage);
		}

		/** Processes an "#elif", "#elifdef", "#elifndef", "#else" or "#endif" directive. */
		private void processBranch(int index, String keyword, List<IToken> arguments) {
			PreprocessorConditional conditional = conditionals.peekFirst();
			if (conditional == null) {
				if (isActive()) {
					keepDirective(index, "#" + keyword + " without #if", new PreprocessorUsageInformation());
				}
				return;
			}
			if (!conditional.isParentActive()) {
				if ("endif".equals(keyword)) {
					conditionals.pop();
				}
				startInactiveRegion(index);
				return;
			}
			endInactiveRegion(index);
			PreprocessorUsageInformation usage = new PreprocessorUsageInformation();
			String[] error = new String[1];
			switch (keyword) {
			case "endif" -> conditionals.pop();
			case "else" -> conditional.enterElse();
			default -> conditional.enterElseIf(
					() -> evaluateCondition(keyword.replace("elif", "if"), arguments, usage, error));
			}
			keepDirective(index, error[0], usage);
		}

		/**
		 * Evaluates the condition of an "#if"-like directive with the given keyword ("if", "ifdef"
		 * or "ifndef"), recording used macros. An error is stored in the given array and makes the
		 * condition false.
		 */
		private boolean evaluateCondition(String keyword, List<IToken> arguments, PreprocessorUsageInformation usage,
				String[] error) {
			if (!"if".equals(keyword)) {
				if (arguments.isEmpty()) {
					error[0] = "Missing macro name in #" + keyword;
					return false;
				}
				boolean defined = isDefinedRecordingUsage(arguments.get(0).getText(), usage);
				return defined == "ifdef".equals(keyword);
			}
			try {
				return ConditionEvaluator.evaluate(prepareCondition(arguments, usage)) != 0;
			} catch (IllegalArgumentException e) {
				error[0] = "Could not evaluate condition '" + concatenate(arguments) + "' in " + uniformPath + ": "
						+ e.getMessage();
				return false;
			}
		}

		/** Returns whether the given macro is defined, recording the dependency on its definition. */
		private boolean isDefinedRecordingUsage(String macroName, PreprocessorUsageInformation usage) {
			MacroDefinition macro = macroProvider.getMacro(macroName);
			if (macro != null) {
				usage.definitionDependencyMacros.add(macro);
			}
			return macro != null;
		}

		/**
		 * Prepares the condition of an "#if": replaces "defined" and "__has_include" operators by
		 * numbers, expands macros and replaces remaining identifiers by 0 ("true" by 1).
		 */
		private List<IToken> prepareCondition(List<IToken> arguments, PreprocessorUsageInformation usage) {
			List<ExpansionToken> replaced = new ArrayList<>();
			for (int i = 0; i < arguments.size(); i++) {
				IToken token = arguments.get(i);
				String text = token.getText();
				if ("defined".equals(text)) {
					boolean parenthesized = i + 1 < arguments.size() && arguments.get(i + 1).getType() == ETokenType.LPAREN;
					int nameIndex = parenthesized ? i + 2 : i + 1;
					if (nameIndex >= arguments.size()) {
						throw new IllegalArgumentException("Missing macro name after 'defined'");
					}
					boolean defined = isDefinedRecordingUsage(arguments.get(nameIndex).getText(), usage);
					replaced.add(new ExpansionToken(number(token, defined), Set.of(), -1));
					i = parenthesized ? nameIndex + 1 : nameIndex;
				} else if ("__has_include".equals(text) || "__has_include_next".equals(text)) {
					int end = i + 1;
					while (end < arguments.size() && arguments.get(end).getType() != ETokenType.RPAREN) {
						end++;
					}
					String specification = concatenate(arguments.subList(Math.min(i + 2, end), end)).replace(" ", "");
					Optional<IncludeDirective> directive = IncludeDirective.fromFileSpecification(specification, false);
					boolean found = directive.isPresent() && resolveInclude(uniformPath, directive.get()).isPresent();
					replaced.add(new ExpansionToken(number(token, found), Set.of(), -1));
					i = end;
				} else {
					replaced.add(new ExpansionToken(token, Set.of(), -1));
				}
			}
			List<IToken> result = new ArrayList<>();
			for (ExpansionToken expanded : expandFully(replaced, usage, 0)) {
				IToken token = expanded.token();
				if (isIdentifierLike(token)) {
					result.add(number(token, "true".equals(token.getText())));
				} else {
					result.add(token);
				}
			}
			return result;
		}

		/** Returns a number token 1 or 0 at the position of the given token. */
		private static IToken number(IToken token, boolean value) {
			String text = value ? "1" : "0";
			return token.newToken(ETokenType.INTEGER_LITERAL, token.getOffset(), token.getLineNumber(), text,
					token.getOriginId());
		}

		/** Processes a directive other than a conditional in an active region. */
		private void processActiveDirective(int index, String keyword, List<IToken> arguments) {
			switch (keyword) {
			case "define" -> {
				try {
					macroProvider.define(MacroDefinition.fromToken(tokens.get(index)));
				} catch (IllegalArgumentException e) {
					keepDirective(index, "Invalid macro definition in " + uniformPath + ": " + e.getMessage(),
							new PreprocessorUsageInformation());
				}
			}
			case "undef" -> {
				if (arguments.isEmpty()) {
					keepDirective(index, "Missing macro name in #undef", new PreprocessorUsageInformation());
				} else {
					macroProvider.undefine(arguments.get(0).getText());
				}
			}
			case "include", "include_next", "import" -> processInclude(index, arguments);
			case "error" -> keepDirective(index, "#error " + concatenate(arguments), new PreprocessorUsageInformation());
			default -> {
				// other directives (e.g. #pragma, #line, #warning) are kept as they are
			}
			}
		}

		/** Processes an include directive. */
		private void processInclude(int index, List<IToken> arguments) {
			IToken token = tokens.get(index);
			PreprocessorUsageInformation usage = new PreprocessorUsageInformation();
			IncludeDirectiveMatcher matcher = new IncludeDirectiveMatcher(token);
			Optional<IncludeDirective> directive = Optional.empty();
			if (matcher.match()) {
				directive = IncludeDirective.createIncludeDirectiveFromIncludeDirectiveMatcher(matcher, token, false);
				if (directive.isEmpty()) {
					List<ExpansionToken> expanded = expandFully(asExpansionTokens(arguments), usage, 0);
					directive = IncludeDirective.fromFileSpecification(concatenateExpanded(expanded),
							matcher.isIncludeNext());
				}
			}
			if (directive.isEmpty()) {
				keepDirective(index, "Could not determine the included file of " + token.getText(), usage);
				return;
			}
			IncludedTokens included = resolveIncludedTokens(uniformPath, directive.get());
			if (included == null || !included.isResolved()) {
				usage.unresolvedIncludePaths.add(directive.get().getIncludedFilePath());
				keepDirective(index, "Could not resolve include " + directive.get().getIncludedFilePath() + " in "
						+ uniformPath, usage);
				return;
			}
			String includedPath = included.getUniformPath();
			usage.includedUniformPaths.add(includedPath);
			List<IToken> replacementTokens = new ArrayList<>();
			replacementTokens.add(token);
			boolean repeated = disallowRepeatedIncludes && includedFiles.contains(includedPath);
			if (!repeated && includeDepth < MAX_INCLUDE_DEPTH) {
				includedFiles.add(includedPath);
				List<IToken> includedTokens = included.getTokens();
				if (dropSourceCodeFromIncludedFiles) {
					includedTokens = includedTokens.stream().filter(t -> DIRECTIVE_TYPES.contains(t.getType())).toList();
				}
				List<PreprocessorTokenReplacement> nested = new FileProcessor(includedPath, includedTokens,
						includeDepth + 1).process();
				for (PreprocessorTokenReplacement replacement : nested) {
					usage.addIncludeInfoFrom(replacement.preprocessorUsageInformation);
				}
				if (!dropSourceCodeFromIncludedFiles) {
					replacementTokens.addAll(CPreprocessingUtils.applyReplacements(nested, includedTokens));
				}
			}
			replacements.add(new PreprocessorIncludeTokenReplacement(index, index + 1, replacementTokens, usage,
					includedPath, included.isVisible()));
		}

		/**
		 * Expands the macro calls in the code tokens from the start index (inclusive) to the end
		 * index (exclusive), adding a replacement for each outermost call.
		 */
		private void expandCode(int start, int end) {
			Deque<ExpansionToken> rest = new ArrayDeque<>(end - start);
			for (int i = start; i < end; i++) {
				rest.addLast(new ExpansionToken(tokens.get(i), Set.of(), i));
			}
			OpenExpansion expansion = null;
			while (!rest.isEmpty()) {
				if (expansion != null && rest.peekFirst().isOriginal()) {
					replacements.add(expansion.toReplacement());
					expansion = null;
				}
				ExpansionToken token = rest.removeFirst();
				PreprocessorUsageInformation usage = expansion == null ? new PreprocessorUsageInformation() : expansion.usage;
				MacroDefinition macro = macroProvider.getMacro(token.token().getText());
				List<ExpansionToken> consumed = expandMacroCall(token, rest, usage, 0);
				if (consumed != null) {
					if (expansion == null) {
						expansion = new OpenExpansion(token.originalIndex(), usage, macro);
					}
					for (ExpansionToken consumedToken : consumed) {
						expansion.end = Math.max(expansion.end, consumedToken.originalIndex() + 1);
					}
				} else if (expansion != null) {
					expansion.result.add(MacroToken.atCall(token.token(), tokens.get(expansion.start)));
				}
			}
			if (expansion != null) {
				replacements.add(expansion.toReplacement());
			}
		}

		/** An outermost macro call being expanded. */
		private final class OpenExpansion {

			/** The index of the macro name token of the call. */
			private final int start;

			/** The index after the last token of the call. */
			private int end;

			/** The usage information. */
			private final PreprocessorUsageInformation usage;

			/** The expanded macro. */
			private final MacroDefinition macro;

			/** The resulting tokens. */
			private final List<IToken> result = new ArrayList<>();

			/** Constructor. */
			private OpenExpansion(int start, PreprocessorUsageInformation usage, MacroDefinition macro) {
				this.start = start;
				this.macro = macro;
				this.end = start + 1;
				this.usage = usage;
			}

			/** Creates the replacement for the call. */
			private PreprocessorTokenReplacement toReplacement() {
				String definitionPath = "";
				int definitionLine = 0;
				if (macro.macroDeclarationLocation != null) {
					definitionPath = macro.macroDeclarationLocation.getUniformPath();
					definitionLine = macro.macroDeclarationLocation.getRawStartLine();
				}
				return new PreprocessorMacroExpansionTokenReplacement(start, end, result, usage, definitionPath,
						definitionLine);
			}
		}
	}

	/** Returns the given tokens as expansion tokens without hide set. */
	private static List<ExpansionToken> asExpansionTokens(List<IToken> tokens) {
		List<ExpansionToken> result = new ArrayList<>();
		for (IToken token : tokens) {
			result.add(new ExpansionToken(token, Set.of(), -1));
		}
		return result;
	}

	/** Returns the texts of the given tokens separated by spaces. */
	private static String concatenate(List<IToken> tokens) {
		StringBuilder builder = new StringBuilder();
		for (IToken token : tokens) {
			if (!builder.isEmpty()) {
				builder.append(' ');
			}
			builder.append(token.getText());
		}
		return builder.toString();
	}

	/** Returns the texts of the given expansion tokens, concatenated without separator. */
	private static String concatenateExpanded(List<ExpansionToken> tokens) {
		StringBuilder builder = new StringBuilder();
		for (ExpansionToken token : tokens) {
			builder.append(token.token().getText());
		}
		return builder.toString();
	}

	/**
	 * Information on what preprocessing used: the macros whose definedness was checked
	 * (definition dependencies), the macros that were expanded (content dependencies), the files
	 * included and the includes that could not be resolved.
	 */
	public static class PreprocessorUsageInformation implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The macros whose definedness was checked. */
		private final LinkedHashSet<MacroDefinition> definitionDependencyMacros = new LinkedHashSet<>();

		/** The macros that were expanded. */
		private final LinkedHashSet<MacroDefinition> contentDependencyMacros = new LinkedHashSet<>();

		/** The uniform paths of the included files. */
		private final LinkedHashSet<String> includedUniformPaths = new LinkedHashSet<>();

		/** The paths of includes that could not be resolved. */
		private final LinkedHashSet<String> unresolvedIncludePaths = new LinkedHashSet<>();

		/** Adds all information of the given usage information to this one. */
		public void addFrom(PreprocessorUsageInformation other) {
			definitionDependencyMacros.addAll(other.definitionDependencyMacros);
			contentDependencyMacros.addAll(other.contentDependencyMacros);
			addIncludeInfoFrom(other);
		}

		/** Adds the information on included and unresolved files of the given usage information. */
		public void addIncludeInfoFrom(PreprocessorUsageInformation other) {
			includedUniformPaths.addAll(other.includedUniformPaths);
			unresolvedIncludePaths.addAll(other.unresolvedIncludePaths);
		}

		/** Returns the macros whose definedness was checked. */
		public Set<MacroDefinition> getDefinitionDependencyMacros() {
			return definitionDependencyMacros;
		}

		/** Returns the macros that were expanded. */
		public Set<MacroDefinition> getContentDependencyMacros() {
			return contentDependencyMacros;
		}

		/** Returns the uniform paths of the included files. */
		public Set<String> getIncludedUniformPaths() {
			return includedUniformPaths;
		}

		/** Returns the paths of includes that could not be resolved. */
		public Set<String> getUnresolvedIncludePaths() {
			return unresolvedIncludePaths;
		}
	}
}
