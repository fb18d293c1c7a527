package eu.galriro.check.framework.util.abap;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Recognizes ABAP statements that call a method, function module, form or constructor and
 * extracts the called name and the passed parameters: functional calls ("[x =] obj-&gt;m( ... ).",
 * "cls=&gt;m( ... )."), "CALL METHOD", "CALL FUNCTION", "PERFORM", "CREATE OBJECT" and "x = NEW
 * cls( ... )". Names and actual parameters are lower case; an actual parameter is the text of its
 * tokens separated by blanks (e.g. "data ( lv_x )" for an inline declaration).
 */
public class AbapMethodCallRecognizer {

	/** The keywords of the parameter sections of a call. */
	private static final Set<String> SECTION_WORDS = Set.of("exporting", "importing", "changing", "receiving",
			"tables", "exceptions");

	/** The token types connecting the parts of a call target. */
	private static final Set<ETokenType> TARGET_SEPARATORS = EnumSet.of(ETokenType.ARROW, ETokenType.EQGT);

	/** Constructor. */
	private AbapMethodCallRecognizer() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Parses the tokens of a statement as a call and returns the information about it, or an empty
	 * optional if the statement is no (recognized) call.
	 */
	public static Optional<MethodCallInfo> parse(List<IToken> statementTokens) {
		List<IToken> tokens = withoutPeriod(statementTokens);
		if (tokens.size() < 2) {
			return Optional.empty();
		}
		String first = lower(tokens.get(0));
		String second = lower(tokens.get(1));
		if (first.equals("perform")) {
			return Optional.of(parsePerform(tokens));
		}
		if (first.equals("call") && second.equals("function") && tokens.size() > 2) {
			return Optional.of(parseCallFunction(tokens));
		}
		if (first.equals("call") && second.equals("method") && tokens.size() > 2) {
			return parseCallMethod(tokens);
		}
		if (first.equals("create") && second.equals("object") && tokens.size() > 2) {
			return Optional.of(parseCreateObject(tokens));
		}
		return parseFunctionalCall(tokens);
	}

	/**
	 * Parses the tokens of the parameter list of a functional call of the named method (with or
	 * without the enclosing parentheses).
	 */
	public static Optional<MethodCallInfo> parseParameterList(List<IToken> parameterTokens, String methodName) {
		List<IToken> tokens = parameterTokens;
		if (tokens.size() >= 2 && tokens.getFirst().getType() == ETokenType.LPAREN
				&& tokens.getLast().getType() == ETokenType.RPAREN) {
			tokens = tokens.subList(1, tokens.size() - 1);
		}
		MethodCallInfo info = new MethodCallInfo(methodName.toLowerCase(Locale.ROOT), null, false);
		parseFunctionalParameters(info, tokens);
		return Optional.of(info);
	}

	/**
	 * Parses the call of a function module ("CALL FUNCTION 'NAME' ..."). The function name is the
	 * unquoted literal as written (or the text of the variable holding the name).
	 */
	public static Optional<FunctionCallInfo> parseFunctionCall(List<IToken> statementTokens) {
		List<IToken> tokens = withoutPeriod(statementTokens);
		if (tokens.size() < 3 || !lower(tokens.get(0)).equals("call") || !lower(tokens.get(1)).equals("function")) {
			return Optional.empty();
		}
		Map<String, Map<String, List<IToken>>> sections = parseSections(tokens, findSectionStart(tokens, 3));
		return Optional.of(new FunctionCallInfo(unquote(tokens.get(2).getText()),
				sections.getOrDefault("exporting", Map.of()), sections.getOrDefault("exceptions", Map.of())));
	}

	/** Returns the tokens without a final period. */
	private static List<IToken> withoutPeriod(List<IToken> tokens) {
		if (!tokens.isEmpty() && tokens.getLast().getType() == ETokenType.DOT) {
			return tokens.subList(0, tokens.size() - 1);
		}
		return tokens;
	}

	/** Parses "PERFORM form [TABLES ...] [USING ...] [CHANGING ...]": all actuals are positional. */
	private static MethodCallInfo parsePerform(List<IToken> tokens) {
		MethodCallInfo info = new MethodCallInfo(lower(tokens.get(1)), null, false);
		info.formCall = true;
		boolean inParameters = false;
		int i = 2;
		while (i < tokens.size()) {
			String word = lower(tokens.get(i));
			if (word.equals("tables") || word.equals("using") || word.equals("changing")) {
				inParameters = true;
				i++;
				continue;
			}
			int end = skipOperand(tokens, i);
			if (inParameters) {
				info.unnamedParameters.add(text(tokens.subList(i, end)));
			}
			i = end;
		}
		return info;
	}

	/** Parses "CALL FUNCTION name [DESTINATION ...] EXPORTING ... IMPORTING ...". */
	private static MethodCallInfo parseCallFunction(List<IToken> tokens) {
		MethodCallInfo info = new MethodCallInfo(unquote(tokens.get(2).getText()).toLowerCase(Locale.ROOT), null,
				false);
		info.functionCall = true;
		addSections(info, parseSections(tokens, findSectionStart(tokens, 3)));
		return info;
	}

	/** Returns the index of the first parameter section keyword from the index on (or the size). */
	private static int findSectionStart(List<IToken> tokens, int start) {
		for (int i = start; i < tokens.size(); i++) {
			if (SECTION_WORDS.contains(lower(tokens.get(i)))) {
				return i;
			}
		}
		return tokens.size();
	}

	/** Parses "CALL METHOD target [( ... )] [EXPORTING ...]". */
	private static Optional<MethodCallInfo> parseCallMethod(List<IToken> tokens) {
		int targetEnd = 2;
		while (targetEnd < tokens.size() && tokens.get(targetEnd).getType() != ETokenType.LPAREN
				&& !SECTION_WORDS.contains(lower(tokens.get(targetEnd)))) {
			targetEnd++;
		}
		MethodCallInfo info = createForTarget(tokens.subList(2, targetEnd));
		if (targetEnd < tokens.size() && tokens.get(targetEnd).getType() == ETokenType.LPAREN) {
			parseFunctionalParameters(info, tokens.subList(targetEnd + 1, closingIndex(tokens, targetEnd)));
		} else {
			addSections(info, parseSections(tokens, targetEnd));
		}
		return Optional.of(info);
	}

	/** Parses "CREATE OBJECT ref [TYPE class] [EXPORTING ...]" as constructor call. */
	private static MethodCallInfo parseCreateObject(List<IToken> tokens) {
		String className = "";
		if (tokens.size() > 4 && lower(tokens.get(3)).equals("type")) {
			className = lower(tokens.get(4));
		}
		MethodCallInfo info = new MethodCallInfo("constructor", className, true);
		info.assignee = lower(tokens.get(2));
		addSections(info, parseSections(tokens, findSectionStart(tokens, 3)));
		return info;
	}

	/**
	 * Parses "[target =] chain( ... )" and "target = NEW class( ... )", where the call must end the
	 * statement.
	 */
	private static Optional<MethodCallInfo> parseFunctionalCall(List<IToken> tokens) {
		if (tokens.getLast().getType() != ETokenType.RPAREN) {
			return Optional.empty();
		}
		int callStart = 0;
		String assignee = null;
		int assignment = findTopLevelAssignment(tokens);
		if (assignment > 0) {
			assignee = getAssigneeName(tokens.subList(0, assignment));
			callStart = assignment + 1;
		}
		int open = TokenStreamUtils.findMatchingOpeningToken(tokens, tokens.size() - 2, ETokenType.LPAREN,
				ETokenType.RPAREN);
		if (open <= callStart || !isAttached(tokens.get(open - 1), tokens.get(open))) {
			return Optional.empty();
		}
		MethodCallInfo info;
		if (open - 2 == callStart && lower(tokens.get(callStart)).equals("new")) {
			info = new MethodCallInfo("constructor", lower(tokens.get(open - 1)), true);
		} else if (isCallChain(tokens.subList(callStart, open))) {
			info = createForTarget(tokens.subList(callStart, open));
		} else {
			return Optional.empty();
		}
		info.assignee = assignee;
		parseFunctionalParameters(info, tokens.subList(open + 1, tokens.size() - 1));
		return Optional.of(info);
	}

	/** Returns the index of a top-level "=" or "?=" assignment or -1. */
	private static int findTopLevelAssignment(List<IToken> tokens) {
		int depth = 0;
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LPAREN) {
				depth++;
			} else if (type == ETokenType.RPAREN) {
				depth--;
			} else if (depth == 0 && (type == ETokenType.EQ || tokens.get(i).getText().equals("?="))) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the name of the assigned variable, also of an inline declaration "DATA(x)". */
	private static String getAssigneeName(List<IToken> tokens) {
		if (tokens.size() == 4 && tokens.get(1).getType() == ETokenType.LPAREN) {
			return lower(tokens.get(2));
		}
		return text(tokens);
	}

	/**
	 * Returns whether the tokens form the target of a call: names connected by "-&gt;" or "=&gt;",
	 * possibly containing the parameter lists of previous calls of a chain.
	 */
	private static boolean isCallChain(List<IToken> tokens) {
		boolean expectName = true;
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (expectName) {
				if (!token.getText().matches("[A-Za-z_/][\\w/~]*")) {
					return false;
				}
				expectName = false;
			} else if (token.getType() == ETokenType.LPAREN) {
				i = closingIndex(tokens, i);
			} else if (TARGET_SEPARATORS.contains(token.getType()) || token.getType() == ETokenType.MINUS) {
				expectName = true;
			} else {
				return false;
			}
		}
		return !expectName;
	}

	/**
	 * Creates the call information for the target tokens ("m", "obj-&gt;m", "cls=&gt;m"). The
	 * container is the part before the last "-&gt;" or "=&gt;".
	 */
	private static MethodCallInfo createForTarget(List<IToken> target) {
		for (int i = target.size() - 1; i > 0; i--) {
			if (TARGET_SEPARATORS.contains(target.get(i).getType())) {
				boolean isStatic = target.get(i).getType() == ETokenType.EQGT;
				String methodName = text(target.subList(i + 1, target.size()));
				return new MethodCallInfo(methodName, text(target.subList(0, i)), isStatic);
			}
		}
		return new MethodCallInfo(text(target), null, false);
	}

	/**
	 * Parses the parameters within the parentheses of a functional call: parameter sections, named
	 * parameters ("a = x b = y", passed like EXPORTING) or a single unnamed parameter.
	 */
	private static void parseFunctionalParameters(MethodCallInfo info, List<IToken> tokens) {
		if (tokens.isEmpty()) {
			return;
		}
		if (SECTION_WORDS.contains(lower(tokens.getFirst()))) {
			addSections(info, parseSections(tokens, 0));
		} else if (tokens.size() > 1 && tokens.get(1).getType() == ETokenType.EQ) {
			info.namedParameters.putAll(toTexts(parseNamedParameters(tokens)));
		} else {
			info.unnamedParameters.add(text(tokens));
		}
	}

	/** Adds the parsed sections to the call information. */
	private static void addSections(MethodCallInfo info, Map<String, Map<String, List<IToken>>> sections) {
		info.namedParameters.putAll(toTexts(sections.getOrDefault("exporting", Map.of())));
		info.importingParameters.putAll(toTexts(sections.getOrDefault("importing", Map.of())));
		info.changingParameters.putAll(toTexts(sections.getOrDefault("changing", Map.of())));
		info.changingParameters.putAll(toTexts(sections.getOrDefault("tables", Map.of())));
		Map<String, String> receiving = toTexts(sections.getOrDefault("receiving", Map.of()));
		if (!receiving.isEmpty()) {
			Map.Entry<String, String> entry = receiving.entrySet().iterator().next();
			info.namedReturnParameter = new Pair<>(entry.getKey(), entry.getValue());
		}
	}

	/** Returns the parameters with the texts of their actual parameters. */
	private static Map<String, String> toTexts(Map<String, List<IToken>> parameters) {
		Map<String, String> texts = new LinkedHashMap<>();
		parameters.forEach((formal, actual) -> texts.put(formal, text(actual)));
		return texts;
	}

	/**
	 * Parses the parameter sections starting at the index, up to the end of the tokens: maps each
	 * lower-case section keyword to the formal parameters (lower case) and the tokens of their
	 * actual parameters.
	 */
	private static Map<String, Map<String, List<IToken>>> parseSections(List<IToken> tokens, int start) {
		Map<String, Map<String, List<IToken>>> sections = new LinkedHashMap<>();
		int i = start;
		while (i < tokens.size()) {
			String word = lower(tokens.get(i));
			if (!SECTION_WORDS.contains(word)) {
				i++;
				continue;
			}
			int end = i + 1;
			while (end < tokens.size() && !(SECTION_WORDS.contains(lower(tokens.get(end)))
					&& !(end + 1 < tokens.size() && tokens.get(end + 1).getType() == ETokenType.EQ))) {
				end++;
			}
			sections.computeIfAbsent(word, key -> new LinkedHashMap<>())
					.putAll(parseNamedParameters(tokens.subList(i + 1, end)));
			i = end;
		}
		return sections;
	}

	/** Parses "formal = actual" pairs; an actual ends before the next top-level "name =". */
	private static Map<String, List<IToken>> parseNamedParameters(List<IToken> tokens) {
		Map<String, List<IToken>> parameters = new LinkedHashMap<>();
		int i = 0;
		while (i + 1 < tokens.size()) {
			if (tokens.get(i + 1).getType() != ETokenType.EQ) {
				i++;
				continue;
			}
			String formal = lower(tokens.get(i)).replace("!", "");
			int end = i + 2;
			int depth = 0;
			while (end < tokens.size()) {
				ETokenType type = tokens.get(end).getType();
				if (type == ETokenType.LPAREN) {
					depth++;
				} else if (type == ETokenType.RPAREN) {
					depth--;
				} else if (depth == 0 && end + 1 < tokens.size() && tokens.get(end + 1).getType() == ETokenType.EQ
						&& end > i + 2) {
					break;
				}
				end++;
			}
			parameters.put(formal, tokens.subList(i + 2, end));
			i = end;
		}
		return parameters;
	}

	/** Returns the index after the operand at the index including directly attached tokens. */
	private static int skipOperand(List<IToken> tokens, int start) {
		int i = start + 1;
		while (i < tokens.size() && isAttached(tokens.get(i - 1), tokens.get(i))) {
			i++;
		}
		return i;
	}

	/** Returns whether the second token directly follows the first one without whitespace. */
	private static boolean isAttached(IToken first, IToken second) {
		return second.getOffset() == first.getEndOffset() + 1;
	}

	/** Returns the index of the parenthesis closing the one at the index (or the last index). */
	private static int closingIndex(List<IToken> tokens, int openIndex) {
		int close = TokenStreamUtils.findMatchingClosingToken(tokens, openIndex + 1, ETokenType.LPAREN,
				ETokenType.RPAREN);
		if (close < 0) {
			return tokens.size() - 1;
		}
		return close;
	}

	/** Returns the texts of the tokens separated by blanks, in lower case except for literals. */
	private static String text(List<IToken> tokens) {
		StringBuilder text = new StringBuilder();
		for (IToken token : tokens) {
			if (!text.isEmpty()) {
				text.append(' ');
			}
			if (token.getType().isLiteral()) {
				text.append(token.getText());
			} else {
				text.append(token.getText().toLowerCase(Locale.ROOT));
			}
		}
		return text.toString();
	}

	/** Returns the lower-case text of the token. */
	private static String lower(IToken token) {
		return token.getText().toLowerCase(Locale.ROOT);
	}

	/** Returns the text without enclosing quotes (of a character or string literal). */
	private static String unquote(String text) {
		if (text.length() >= 2 && (text.startsWith("'") || text.startsWith("`"))) {
			return text.substring(1, text.length() - 1);
		}
		return text;
	}

	/** The information about a recognized call. */
	public static class MethodCallInfo {

		/** The lower-case name of the called method, function module or form. */
		private final String methodName;

		/** The object or class the method is called on, or null if none is written. */
		private final @Nullable String methodContainerName;

		/** Whether the method is called on a class ("cls=&gt;m") or is a constructor. */
		private final boolean staticCall;

		/** Whether a function module is called. */
		private boolean functionCall;

		/** Whether a form is called. */
		private boolean formCall;

		/** The variable the result is assigned to, or null. */
		private @Nullable String assignee;

		/** The EXPORTING (or unsectioned named) parameters: formal to actual. */
		private final Map<String, String> namedParameters = new LinkedHashMap<>();

		/** The IMPORTING parameters: formal to actual. */
		private final Map<String, String> importingParameters = new LinkedHashMap<>();

		/** The CHANGING and TABLES parameters: formal to actual. */
		private final Map<String, String> changingParameters = new LinkedHashMap<>();

		/** The positional parameters in order. */
		private final List<String> unnamedParameters = new ArrayList<>();

		/** The RECEIVING parameter (formal, actual) or null. */
		private @Nullable Pair<String, String> namedReturnParameter;

		/** Constructor. */
		private MethodCallInfo(String methodName, @Nullable String methodContainerName, boolean staticCall) {
			this.methodName = methodName;
			this.methodContainerName = methodContainerName;
			this.staticCall = staticCall;
		}

		/** Returns the lower-case name of the called method, function module or form. */
		public String getMethodName() {
			return methodName;
		}

		/**
		 * Returns the object or class the method is called on ("" for a constructor call whose
		 * class is not written), or null for calls without one.
		 */
		public @Nullable String getMethodContainerName() {
			return methodContainerName;
		}

		/** Returns whether the method is called on a class ("cls=&gt;m") or is a constructor. */
		public boolean isStaticCall() {
			return staticCall;
		}

		/** Returns whether a function module is called ("CALL FUNCTION"). */
		public boolean isFunctionCall() {
			return functionCall;
		}

		/** Returns whether a form is called ("PERFORM"). */
		public boolean isFormCall() {
			return formCall;
		}

		/** Returns the variable the result is assigned to, or null. */
		public @Nullable String getAssignee() {
			return assignee;
		}

		/** Returns the EXPORTING (or unsectioned named) parameters, mapping formal to actual. */
		public Map<String, String> getNamedParameters() {
			return namedParameters;
		}

		/** Returns the IMPORTING parameters, mapping formal to actual. */
		public Map<String, String> getImportingParameters() {
			return importingParameters;
		}

		/** Returns the CHANGING and TABLES parameters, mapping formal to actual. */
		public Map<String, String> getChangingParameters() {
			return changingParameters;
		}

		/** Returns the positional parameters (of forms or single-parameter calls) in order. */
		public List<String> getUnnamedParameters() {
			return unnamedParameters;
		}

		/** Returns the RECEIVING parameter as (formal, actual), or null. */
		public @Nullable Pair<String, String> getNamedReturnParameter() {
			return namedReturnParameter;
		}
	}
}
