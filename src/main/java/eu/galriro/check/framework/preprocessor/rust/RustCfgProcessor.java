package eu.galriro.check.framework.preprocessor.rust;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.preprocessor.rust.macro.RustMacroDefinition;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Evaluates the conditional compilation attributes of Rust code against a
 * {@link RustPreprocessorConfig}: an item (or statement, field, variant, ...) with a
 * {@code #[cfg(predicate)]} whose predicate is false is replaced by nothing together with its
 * attributes; a {@code #[cfg_attr(predicate, attr1, attr2)]} is replaced by {@code #[attr1] #[attr2]}
 * if the predicate holds and by nothing otherwise. Predicates are names ({@code unix}), key-value
 * pairs ({@code feature = "std"}) and their combinations by {@code all(...)}, {@code any(...)} and
 * {@code not(...)}. Malformed predicates leave the code unchanged. Bodies of {@code macro_rules!}
 * definitions are not evaluated, as their attributes apply to the expansions.
 */
/* package */ final class RustCfgProcessor {

	/** Keywords that make a comma no longer end the item (e.g. in generics or where clauses). */
	private static final Set<String> ITEM_KEYWORDS = Set.of("fn", "struct", "enum", "union", "impl", "trait", "mod",
			"where", "macro_rules", "extern", "type", "static", "const", "use", "let");

	/** Keywords starting items or statements that end with ';' even if they contain braces. */
	private static final Set<String> SEMICOLON_ITEM_KEYWORDS = Set.of("let", "use", "static", "type", "const");

	/** Keywords after {@code const} that make it a function qualifier. */
	private static final Set<String> FUNCTION_QUALIFIERS = Set.of("fn", "unsafe", "async", "extern");

	/** The tokens. */
	private final List<IToken> tokens;

	/** The configuration to evaluate against. */
	private final RustPreprocessorConfig config;

	/** The computed replacements in order of their start. */
	private final List<PreprocessorTokenReplacement> replacements = new ArrayList<>();

	/** Constructor. */
	private RustCfgProcessor(List<IToken> tokens, RustPreprocessorConfig config) {
		this.tokens = tokens;
		this.config = config;
	}

	/** Returns the replacements resulting from the cfg attributes in the given tokens, in order of their start. */
	/* package */ static List<PreprocessorTokenReplacement> computeReplacements(List<IToken> tokens,
			RustPreprocessorConfig config) {
		RustCfgProcessor processor = new RustCfgProcessor(tokens, config);
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (token.getType() == ETokenType.MACRO_RULES) {
				i = RustMacroDefinition.findDefinitionEnd(tokens, i) - 1;
			} else if ("#".equals(token.getText()) && RustAttributeUtils.parseAttribute(tokens, i) != null) {
				i = processor.processAttributes(i) - 1;
			}
		}
		return processor.replacements;
	}

	/**
	 * Evaluates the given comment-free predicate tokens (e.g. of {@code cfg!(...)}); returns null if
	 * they are no well-formed predicate.
	 */
	/* package */ static @Nullable Boolean evaluatePredicate(List<IToken> predicate, RustPreprocessorConfig config) {
		PredicateParser parser = new PredicateParser(predicate, config);
		Boolean value = parser.parsePredicate();
		if (parser.position != predicate.size()) {
			return null;
		}
		return value;
	}

	/**
	 * Processes the chain of outer attributes starting at the given '#' and returns the index to
	 * continue after: after the removed item, or after the attributes if the item is active.
	 */
	private int processAttributes(int start) {
		List<RustAttributeUtils.AttributeRange> chain = new ArrayList<>();
		int next = start;
		while (true) {
			RustAttributeUtils.AttributeRange range = RustAttributeUtils.parseAttribute(tokens,
					RustAttributeUtils.skipComments(tokens, next));
			if (range == null) {
				break;
			}
			chain.add(range);
			next = range.end();
		}
		boolean active = true;
		List<PreprocessorTokenReplacement> attributeReplacements = new ArrayList<>();
		for (RustAttributeUtils.AttributeRange range : chain) {
			List<IToken> content = withoutComments(tokens.subList(range.contentStart(), range.contentEnd()));
			List<List<IToken>> arguments = splitArguments(content);
			if (arguments == null) {
				continue;
			}
			String name = content.get(0).getText();
			if ("cfg".equals(name) && !isActive(arguments)) {
				active = false;
			} else if ("cfg_attr".equals(name) && !arguments.isEmpty()) {
				List<IToken> replacementTokens = new ArrayList<>();
				if (Boolean.FALSE.equals(evaluatePredicate(arguments.get(0), config))) {
					attributeReplacements.add(replacement(range.hashIndex(), range.end(), replacementTokens));
					continue;
				}
				for (List<IToken> attribute : arguments.subList(1, arguments.size())) {
					List<List<IToken>> attributeArguments = splitArguments(attribute);
					if ("cfg".equals(attribute.get(0).getText()) && attributeArguments != null
							&& !isActive(attributeArguments)) {
						active = false;
					}
					replacementTokens.add(tokens.get(range.hashIndex()));
					replacementTokens.add(tokens.get(range.contentStart() - 1));
					replacementTokens.addAll(attribute);
					replacementTokens.add(tokens.get(range.contentEnd()));
				}
				attributeReplacements.add(replacement(range.hashIndex(), range.end(), replacementTokens));
			}
		}
		if (!active) {
			int end = findItemEnd(RustAttributeUtils.skipComments(tokens, next));
			replacements.add(replacement(start, end, List.of()));
			return end;
		}
		replacements.addAll(attributeReplacements);
		return next;
	}

	/** Returns whether the single predicate argument of a {@code cfg} attribute does not evaluate to false. */
	private boolean isActive(List<List<IToken>> cfgArguments) {
		return cfgArguments.size() != 1 || !Boolean.FALSE.equals(evaluatePredicate(cfgArguments.get(0), config));
	}

	/**
	 * Returns the index after the item, statement, field or variant starting at the given index:
	 * after the ';' ending it, after the ',' ending it (unless inside generics or after an item
	 * keyword), after its closing brace (with a following ';' or ','), or the index of the bracket
	 * closing the enclosing group.
	 */
	private int findItemEnd(int start) {
		boolean semicolonItem = isSemicolonItem(start);
		boolean itemKeywordSeen = false;
		int depth = 0;
		int angleDepth = 0;
		for (int i = start; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			String text = token.getText();
			if (RustAttributeUtils.isComment(token)) {
				continue;
			}
			if (isOpeningBracket(token)) {
				depth++;
			} else if (isClosingBracket(token)) {
				if (depth == 0) {
					return i;
				}
				depth--;
				if (depth == 0 && "}".equals(text) && !semicolonItem) {
					return skipOptionalTerminator(i + 1);
				}
			} else if (depth == 0) {
				if (";".equals(text) || ",".equals(text) && angleDepth == 0 && !itemKeywordSeen) {
					return i + 1;
				}
				itemKeywordSeen |= ITEM_KEYWORDS.contains(text);
				if ("<".equals(text)) {
					angleDepth++;
				} else if (">".equals(text)) {
					angleDepth = Math.max(0, angleDepth - 1);
				} else if (">>".equals(text)) {
					angleDepth = Math.max(0, angleDepth - 2);
				}
			}
		}
		return tokens.size();
	}

	/**
	 * Returns whether the item at the given index ends with ';' even if it contains braces (e.g.
	 * {@code let}, {@code use} or {@code const} items).
	 */
	private boolean isSemicolonItem(int start) {
		int i = RustAttributeUtils.skipComments(tokens, start);
		if (i < tokens.size() && tokens.get(i).getType() == ETokenType.PUB) {
			i = RustAttributeUtils.skipComments(tokens, i + 1);
			if (i < tokens.size() && tokens.get(i).getType() == ETokenType.LPAREN) {
				i = RustAttributeUtils.skipComments(tokens, findClosingBracket(tokens, i) + 1);
			}
		}
		if (i >= tokens.size() || !SEMICOLON_ITEM_KEYWORDS.contains(tokens.get(i).getText())) {
			return false;
		}
		if (!"const".equals(tokens.get(i).getText())) {
			return true;
		}
		int next = RustAttributeUtils.skipComments(tokens, i + 1);
		return next >= tokens.size() || !FUNCTION_QUALIFIERS.contains(tokens.get(next).getText());
	}

	/** Returns the index after a ';' or ',' following the given index, or the given index if there is none. */
	private int skipOptionalTerminator(int index) {
		int next = RustAttributeUtils.skipComments(tokens, index);
		if (next < tokens.size() && (";".equals(tokens.get(next).getText()) || ",".equals(tokens.get(next).getText()))) {
			return next + 1;
		}
		return index;
	}

	/**
	 * Splits the comment-free attribute content {@code name(arg1, arg2, ...)} into its arguments
	 * (separated by commas outside nested brackets). Returns null if the content is no name with
	 * parenthesized arguments.
	 */
	private static @Nullable List<List<IToken>> splitArguments(List<IToken> content) {
		if (content.size() < 3 || content.get(1).getType() != ETokenType.LPAREN
				|| findClosingBracket(content, 1) != content.size() - 1) {
			return null;
		}
		List<List<IToken>> arguments = new ArrayList<>();
		List<IToken> current = new ArrayList<>();
		int depth = 0;
		for (IToken token : content.subList(2, content.size() - 1)) {
			if (depth == 0 && token.getType() == ETokenType.COMMA) {
				arguments.add(current);
				current = new ArrayList<>();
				continue;
			}
			if (isOpeningBracket(token)) {
				depth++;
			} else if (isClosingBracket(token)) {
				depth--;
			}
			current.add(token);
		}
		if (!current.isEmpty()) {
			arguments.add(current);
		}
		arguments.removeIf(List::isEmpty);
		return arguments;
	}

	/** Returns the index of the bracket closing the opening bracket at the given index, or -1. */
	private static int findClosingBracket(List<IToken> tokens, int openingIndex) {
		int depth = 0;
		for (int i = openingIndex; i < tokens.size(); i++) {
			if (isOpeningBracket(tokens.get(i))) {
				depth++;
			} else if (isClosingBracket(tokens.get(i))) {
				depth--;
				if (depth == 0) {
					return i;
				}
			}
		}
		return -1;
	}

	/** Returns whether the token is an opening bracket. */
	private static boolean isOpeningBracket(IToken token) {
		ETokenType type = token.getType();
		return type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE;
	}

	/** Returns whether the token is a closing bracket. */
	private static boolean isClosingBracket(IToken token) {
		ETokenType type = token.getType();
		return type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.RBRACE;
	}

	/** Returns the non-comment tokens of the given tokens. */
	/* package */ static List<IToken> withoutComments(List<IToken> tokens) {
		List<IToken> result = new ArrayList<>(tokens.size());
		for (IToken token : tokens) {
			if (!RustAttributeUtils.isComment(token)) {
				result.add(token);
			}
		}
		return result;
	}

	/** Creates a replacement of the token range by the given tokens. */
	private static PreprocessorTokenReplacement replacement(int start, int end, List<IToken> replacementTokens) {
		return new PreprocessorTokenReplacement(start, end, replacementTokens, null,
				new CPreprocessor.PreprocessorUsageInformation());
	}

	/** Recursive descent parser evaluating a cfg predicate. */
	private static final class PredicateParser {

		/** The comment-free tokens of the predicate. */
		private final List<IToken> tokens;

		/** The configuration to evaluate against. */
		private final RustPreprocessorConfig config;

		/** The index of the next token. */
		private int position;

		/** Constructor. */
		private PredicateParser(List<IToken> tokens, RustPreprocessorConfig config) {
			this.tokens = tokens;
			this.config = config;
		}

		/** Parses and evaluates the predicate at the current position; returns null if it is malformed. */
		private @Nullable Boolean parsePredicate() {
			if (position >= tokens.size()) {
				return null;
			}
			String name = tokens.get(position++).getText();
			if ("true".equals(name) || "false".equals(name)) {
				return Boolean.valueOf(name);
			}
			if (nextIs("(")) {
				return parseCombination(name);
			}
			if (nextIs("=")) {
				position++;
				if (position >= tokens.size() || tokens.get(position).getType() != ETokenType.STRING_LITERAL) {
					return null;
				}
				String value = tokens.get(position++).getText();
				return config.hasKeyValue(name, value.substring(1, value.length() - 1));
			}
			return config.isFlagSet(name);
		}

		/** Parses and evaluates the argument list of all, any or not after the given name. */
		private @Nullable Boolean parseCombination(String name) {
			position++;
			List<Boolean> values = new ArrayList<>();
			while (position < tokens.size() && !nextIs(")")) {
				Boolean value = parsePredicate();
				if (value == null) {
					return null;
				}
				values.add(value);
				if (nextIs(",")) {
					position++;
				}
			}
			if (!nextIs(")")) {
				return null;
			}
			position++;
			return switch (name) {
			case "all" -> !values.contains(Boolean.FALSE);
			case "any" -> values.contains(Boolean.TRUE);
			case "not" -> values.size() == 1 ? !values.get(0) : null;
			default -> null;
			};
		}

		/** Returns whether the next token has the given text. */
		private boolean nextIs(String text) {
			return position < tokens.size() && text.equals(tokens.get(position).getText());
		}
	}
}
