package eu.galriro.check.framework.preprocessor.rust.macro;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * One rule {@code (matcher) => { transcriber }} of a {@code macro_rules!} definition. Matching
 * binds the metavariables of the matcher ({@code $name:fragment}, possibly inside repetitions
 * {@code $(...) sep op}) to token sequences of the call arguments; transcription substitutes them
 * into the transcriber. Repetitions and fragments match greedily (like the Rust compiler, which
 * rejects matchers needing backtracking). Fragments that are parsed by the Rust parser (such as
 * {@code expr} or {@code ty}) extend up to the first token at bracket nesting level 0 that may
 * follow the fragment according to the follow-set rules of Rust.
 */
/* package */ final class RustMacroRule {

	/** The types of opening brackets. */
	/* package */ static final List<ETokenType> OPENING_TYPES = List.of(ETokenType.LPAREN, ETokenType.LBRACK,
			ETokenType.LBRACE);

	/** The types of closing brackets. */
	/* package */ static final List<ETokenType> CLOSING_TYPES = List.of(ETokenType.RPAREN, ETokenType.RBRACK,
			ETokenType.RBRACE);

	/** Pattern of identifiers and keywords. */
	private static final Pattern WORD_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

	/** The tokens that may follow {@code expr}, {@code stmt} and the other expression-like fragments. */
	private static final Set<String> EXPRESSION_STOPS = Set.of(",", ";", "=>");

	/** The tokens that may follow {@code ty} and {@code path} fragments. */
	private static final Set<String> TYPE_STOPS = Set.of(",", ";", "=>", "=", "|", "{", "[", ":", ">", ">>", "as",
			"where");

	/** The tokens that may follow {@code pat} fragments. */
	private static final Set<String> PATTERN_STOPS = Set.of(",", "=>", "=", "if", "in");

	/** The tokens that may follow {@code pat_param} fragments. */
	private static final Set<String> PATTERN_PARAMETER_STOPS = Set.of(",", "=>", "=", "if", "in", "|");

	/** The parsed matcher. */
	private final List<Element> matcher;

	/** The parsed transcriber. */
	private final List<Element> transcriber;

	/**
	 * Constructor with the (comment-free) tokens inside the delimiters of the matcher and the
	 * transcriber.
	 */
	/* package */ RustMacroRule(List<IToken> matcherTokens, List<IToken> transcriberTokens) {
		this.matcher = parseElements(matcherTokens, true);
		this.transcriber = parseElements(transcriberTokens, false);
	}

	/**
	 * Matches the given (comment-free) argument tokens of a call completely and returns the
	 * bindings of the metavariables, or null if the rule does not match.
	 */
	/* package */ @Nullable Map<String, Binding> match(List<IToken> arguments) {
		Map<String, Binding> bindings = new HashMap<>();
		if (matchSequence(matcher, arguments, 0, arguments.size(), bindings) != arguments.size()) {
			return null;
		}
		return bindings;
	}

	/**
	 * Returns the transcription for the given bindings. All tokens get the position of the given
	 * call token. {@code $crate} becomes the given crate name, or {@code crate} if it is null.
	 */
	/* package */ List<IToken> transcribe(Map<String, Binding> bindings, IToken callToken, @Nullable String crateName) {
		List<IToken> result = new ArrayList<>();
		transcribeElements(transcriber, bindings, callToken, crateName, result);
		return result;
	}

	/** Returns the index of the bracket closing the opening bracket at the given index, or -1. */
	/* package */ static int findClosingBracket(List<IToken> tokens, int openingIndex) {
		return TokenStreamUtils.findMatchingClosingToken(tokens, openingIndex + 1, OPENING_TYPES, CLOSING_TYPES);
	}

	/** Returns whether the token is an opening bracket. */
	/* package */ static boolean isOpeningBracket(IToken token) {
		return OPENING_TYPES.contains(token.getType());
	}

	/** Returns whether the token is an identifier or a keyword. */
	/* package */ static boolean isWord(IToken token) {
		return WORD_PATTERN.matcher(token.getText()).matches();
	}

	/** Parses the tokens of a matcher (with fragment specifiers) or a transcriber into elements. */
	private static List<Element> parseElements(List<IToken> tokens, boolean isMatcher) {
		List<Element> elements = new ArrayList<>();
		int i = 0;
		while (i < tokens.size()) {
			IToken token = tokens.get(i);
			if ("$".equals(token.getText()) && i + 1 < tokens.size()) {
				IToken next = tokens.get(i + 1);
				if (next.getType() == ETokenType.LPAREN) {
					int close = findClosingBracket(tokens, i + 1);
					if (close >= 0) {
						i = parseRepetition(tokens, i + 1, close, isMatcher, elements);
						continue;
					}
				} else if (isWord(next)) {
					if (isMatcher && i + 3 < tokens.size() && ":".equals(tokens.get(i + 2).getText())
							&& isWord(tokens.get(i + 3))) {
						elements.add(new Variable(next.getText(), tokens.get(i + 3).getText(), token, next));
						i += 4;
					} else {
						elements.add(new Variable(next.getText(), null, token, next));
						i += 2;
					}
					continue;
				}
			}
			if (isOpeningBracket(token)) {
				int close = findClosingBracket(tokens, i);
				if (close >= 0) {
					elements.add(new Group(token, parseElements(tokens.subList(i + 1, close), isMatcher),
							tokens.get(close)));
					i = close + 1;
					continue;
				}
			}
			elements.add(new Literal(token));
			i++;
		}
		return elements;
	}

	/**
	 * Parses the repetition whose parentheses are at the given indices, adds it to the elements
	 * and returns the index after its operator.
	 */
	private static int parseRepetition(List<IToken> tokens, int open, int close, boolean isMatcher,
			List<Element> elements) {
		List<Element> children = parseElements(tokens.subList(open + 1, close), isMatcher);
		int next = close + 1;
		IToken separator = null;
		String operator = "*";
		if (next < tokens.size() && isRepetitionOperator(tokens.get(next))) {
			operator = tokens.get(next).getText();
			next++;
		} else if (next + 1 < tokens.size() && isRepetitionOperator(tokens.get(next + 1))) {
			separator = tokens.get(next);
			operator = tokens.get(next + 1).getText();
			next += 2;
		}
		elements.add(new Repetition(children, separator, operator));
		return next;
	}

	/** Returns whether the token is a repetition operator. */
	private static boolean isRepetitionOperator(IToken token) {
		String text = token.getText();
		return "*".equals(text) || "+".equals(text) || "?".equals(text);
	}

	/**
	 * Matches the elements greedily against a prefix of the input from start to end and returns
	 * the index after the match, or -1 if the elements do not match.
	 */
	private static int matchSequence(List<Element> elements, List<IToken> input, int start, int end,
			Map<String, Binding> bindings) {
		int position = start;
		for (Element element : elements) {
			position = switch (element) {
			case Literal literal -> position < end && literal.token().getText().equals(input.get(position).getText())
					? position + 1
					: -1;
			case Group group -> matchGroup(group, input, position, end, bindings);
			case Variable variable -> matchVariable(variable, input, position, end, bindings);
			case Repetition repetition -> matchRepetition(repetition, input, position, end, bindings);
			};
			if (position < 0) {
				return -1;
			}
		}
		return position;
	}

	/** Matches a delimited group at the given position; returns the index after it or -1. */
	private static int matchGroup(Group group, List<IToken> input, int position, int end,
			Map<String, Binding> bindings) {
		if (position >= end || !group.open().getText().equals(input.get(position).getText())) {
			return -1;
		}
		int close = findClosingBracket(input, position);
		if (close < 0 || close >= end
				|| matchSequence(group.children(), input, position + 1, close, bindings) != close) {
			return -1;
		}
		return close + 1;
	}

	/** Matches a metavariable at the given position and binds it; returns the index after it or -1. */
	private static int matchVariable(Variable variable, List<IToken> input, int position, int end,
			Map<String, Binding> bindings) {
		int fragmentEnd = matchFragment(String.valueOf(variable.fragment()), input, position, end);
		if (fragmentEnd >= 0) {
			bindings.put(variable.name(), Binding.leaf(new ArrayList<>(input.subList(position, fragmentEnd))));
		}
		return fragmentEnd;
	}

	/**
	 * Matches a repetition greedily at the given position. A separator is only consumed if another
	 * iteration follows it. Binds every metavariable of the repetition to the sequence of its
	 * bindings per iteration. Returns the index after the match or -1.
	 */
	private static int matchRepetition(Repetition repetition, List<IToken> input, int start, int end,
			Map<String, Binding> bindings) {
		List<Map<String, Binding>> iterations = new ArrayList<>();
		int position = start;
		while (!"?".equals(repetition.operator()) || iterations.isEmpty()) {
			int iterationStart = position;
			if (!iterations.isEmpty() && repetition.separator() != null) {
				if (position >= end || !repetition.separator().getText().equals(input.get(position).getText())) {
					break;
				}
				iterationStart++;
			}
			Map<String, Binding> iterationBindings = new HashMap<>();
			int iterationEnd = matchSequence(repetition.children(), input, iterationStart, end, iterationBindings);
			if (iterationEnd <= position) {
				break;
			}
			iterations.add(iterationBindings);
			position = iterationEnd;
		}
		if ("+".equals(repetition.operator()) && iterations.isEmpty()) {
			return -1;
		}
		for (String name : collectVariableNames(repetition.children())) {
			List<Binding> sequence = new ArrayList<>();
			for (Map<String, Binding> iteration : iterations) {
				sequence.add(iteration.getOrDefault(name, Binding.sequence(List.of())));
			}
			bindings.put(name, Binding.sequence(sequence));
		}
		return position;
	}

	/**
	 * Matches a fragment of the given kind (e.g. "expr", "ident", "tt") at the given position and
	 * returns the index after it, or -1 if it does not match.
	 */
	private static int matchFragment(String fragment, List<IToken> input, int position, int end) {
		boolean atEnd = position >= end;
		return switch (fragment) {
		case "tt" -> atEnd ? -1 : skipTokenTree(input, position);
		case "ident" -> !atEnd && isWord(input.get(position)) && !"_".equals(input.get(position).getText())
				? position + 1
				: -1;
		case "lifetime" -> !atEnd && input.get(position).getText().startsWith("'")
				&& !input.get(position).getText().endsWith("'") ? position + 1 : -1;
		case "literal" -> matchLiteral(input, position, end);
		case "block" -> !atEnd && "{".equals(input.get(position).getText()) ? skipTokenTree(input, position) : -1;
		case "vis" -> matchVisibility(input, position, end);
		case "item" -> matchItem(input, position, end);
		case "ty", "path" -> matchUpToStop(input, position, end, TYPE_STOPS, true);
		case "pat" -> matchUpToStop(input, position, end, PATTERN_STOPS, false);
		case "pat_param" -> matchUpToStop(input, position, end, PATTERN_PARAMETER_STOPS, false);
		default -> matchUpToStop(input, position, end, EXPRESSION_STOPS, false);
		};
	}

	/** Matches an optionally negated literal; returns the index after it or -1. */
	private static int matchLiteral(List<IToken> input, int position, int end) {
		int i = position;
		if (i < end && "-".equals(input.get(i).getText())) {
			i++;
		}
		if (i >= end) {
			return -1;
		}
		IToken token = input.get(i);
		if (token.getType().getTokenClass() == ETokenType.ETokenClass.LITERAL || "true".equals(token.getText())
				|| "false".equals(token.getText())) {
			return i + 1;
		}
		return -1;
	}

	/** Matches a (possibly empty) visibility such as {@code pub} or {@code pub(crate)}. */
	private static int matchVisibility(List<IToken> input, int position, int end) {
		if (position >= end || !"pub".equals(input.get(position).getText())) {
			return position;
		}
		int next = position + 1;
		if (next < end && "(".equals(input.get(next).getText())) {
			return skipTokenTree(input, next);
		}
		return next;
	}

	/** Matches an item, which ends with a ';' or a braced block; returns the index after it or -1. */
	private static int matchItem(List<IToken> input, int position, int end) {
		int i = position;
		while (i < end) {
			String text = input.get(i).getText();
			if (";".equals(text)) {
				return i + 1;
			}
			if ("{".equals(text)) {
				return skipTokenTree(input, i);
			}
			i = skipTokenTree(input, i);
		}
		return i > position ? Math.min(i, end) : -1;
	}

	/**
	 * Matches token trees up to (excluding) the first stop token outside brackets (and, if angle
	 * brackets count, outside angle brackets). Opening brackets only stop after the first token.
	 * Returns the index of the stop token (or the end), or -1 if nothing was matched.
	 */
	private static int matchUpToStop(List<IToken> input, int position, int end, Set<String> stops,
			boolean countAngleBrackets) {
		int i = position;
		int angleDepth = 0;
		while (i < end) {
			IToken token = input.get(i);
			String text = token.getText();
			if (angleDepth == 0 && stops.contains(text) && (i > position || !isOpeningBracket(token))) {
				break;
			}
			if (countAngleBrackets) {
				if ("<".equals(text)) {
					angleDepth++;
				} else if (">".equals(text)) {
					angleDepth = Math.max(0, angleDepth - 1);
				} else if (">>".equals(text)) {
					angleDepth = Math.max(0, angleDepth - 2);
				}
			}
			i = skipTokenTree(input, i);
		}
		if (i == position) {
			return -1;
		}
		return Math.min(i, end);
	}

	/** Returns the index after the token tree (a single token or a bracketed group) at the given index. */
	private static int skipTokenTree(List<IToken> input, int index) {
		if (isOpeningBracket(input.get(index))) {
			int close = findClosingBracket(input, index);
			if (close >= 0) {
				return close + 1;
			}
		}
		return index + 1;
	}

	/** Returns the names of the metavariables in the given elements (including nested ones). */
	private static Set<String> collectVariableNames(List<Element> elements) {
		Set<String> names = new LinkedHashSet<>();
		for (Element element : elements) {
			switch (element) {
			case Variable variable -> names.add(variable.name());
			case Group group -> names.addAll(collectVariableNames(group.children()));
			case Repetition repetition -> names.addAll(collectVariableNames(repetition.children()));
			case Literal literal -> {
				// literals bind nothing
			}
			}
		}
		return names;
	}

	/** Transcribes the elements with the given bindings into the result. */
	private static void transcribeElements(List<Element> elements, Map<String, Binding> bindings, IToken callToken,
			@Nullable String crateName, List<IToken> result) {
		for (Element element : elements) {
			switch (element) {
			case Literal literal -> result.add(atCall(literal.token(), callToken));
			case Group group -> {
				result.add(atCall(group.open(), callToken));
				transcribeElements(group.children(), bindings, callToken, crateName, result);
				result.add(atCall(group.close(), callToken));
			}
			case Variable variable -> transcribeVariable(variable, bindings, callToken, crateName, result);
			case Repetition repetition -> transcribeRepetition(repetition, bindings, callToken, crateName, result);
			}
		}
	}

	/**
	 * Transcribes a metavariable: its bound tokens, the crate for {@code $crate}, or the
	 * metavariable itself if it is not bound to tokens.
	 */
	private static void transcribeVariable(Variable variable, Map<String, Binding> bindings, IToken callToken,
			@Nullable String crateName, List<IToken> result) {
		Binding binding = bindings.get(variable.name());
		if (binding != null && binding.tokens() != null) {
			for (IToken token : binding.tokens()) {
				result.add(atCall(token, callToken));
			}
		} else if (binding == null && "crate".equals(variable.name())) {
			IToken crateToken = variable.nameToken();
			if (crateName == null) {
				result.add(atCall(crateToken, callToken));
			} else {
				result.add(crateToken.newToken(ETokenType.IDENTIFIER, callToken.getOffset(), callToken.getLineNumber(),
						crateName, callToken.getOriginId()));
			}
		} else {
			result.add(atCall(variable.dollarToken(), callToken));
			result.add(atCall(variable.nameToken(), callToken));
		}
	}

	/**
	 * Transcribes a repetition once per iteration of the repeated metavariables it uses (the
	 * smallest number of iterations if they differ), with the separator between iterations.
	 */
	private static void transcribeRepetition(Repetition repetition, Map<String, Binding> bindings, IToken callToken,
			@Nullable String crateName, List<IToken> result) {
		List<String> repeatedNames = new ArrayList<>();
		int count = Integer.MAX_VALUE;
		for (String name : collectVariableNames(repetition.children())) {
			Binding binding = bindings.get(name);
			if (binding != null && binding.tokens() == null) {
				repeatedNames.add(name);
				count = Math.min(count, binding.iterations().size());
			}
		}
		if (repeatedNames.isEmpty()) {
			return;
		}
		for (int i = 0; i < count; i++) {
			if (i > 0 && repetition.separator() != null) {
				result.add(atCall(repetition.separator(), callToken));
			}
			Map<String, Binding> iterationBindings = new HashMap<>(bindings);
			for (String name : repeatedNames) {
				iterationBindings.put(name, bindings.get(name).iterations().get(i));
			}
			transcribeElements(repetition.children(), iterationBindings, callToken, crateName, result);
		}
	}

	/** Returns a copy of the token at the position of the call token. */
	private static IToken atCall(IToken token, IToken callToken) {
		return token.newToken(token.getType(), callToken.getOffset(), callToken.getLineNumber(), token.getText(),
				callToken.getOriginId());
	}

	/** An element of a matcher or transcriber. */
	private sealed interface Element permits Literal, Group, Variable, Repetition {
		// marker
	}

	/** A token matched or transcribed literally. */
	private record Literal(IToken token) implements Element {
	}

	/** A delimited group. */
	private record Group(IToken open, List<Element> children, IToken close) implements Element {
	}

	/**
	 * A metavariable {@code $name} (in matchers with fragment specifier, otherwise with null
	 * fragment).
	 */
	private record Variable(String name, @Nullable String fragment, IToken dollarToken, IToken nameToken)
			implements Element {
	}

	/** A repetition {@code $(...) separator operator}. */
	private record Repetition(List<Element> children, @Nullable IToken separator, String operator)
			implements Element {
	}

	/**
	 * The binding of a metavariable: the matched tokens, or (for metavariables in repetitions, with
	 * null tokens) the bindings per iteration.
	 */
	/* package */ record Binding(@Nullable List<IToken> tokens, List<Binding> iterations) {

		/** Creates a binding to the given tokens. */
		private static Binding leaf(List<IToken> tokens) {
			return new Binding(tokens, List.of());
		}

		/** Creates a binding of a repeated metavariable. */
		private static Binding sequence(List<Binding> iterations) {
			return new Binding(null, iterations);
		}
	}
}
