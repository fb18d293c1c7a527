package eu.galriro.check.framework.shallowparser.framework;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;

import org.jspecify.annotations.Nullable;

/**
 * Base class for one parse of a token list by a hand-written shallow parser (see
 * {@link ShallowParserBase#parseEntities(List)}): it holds the tokens and the top-level entities
 * found so far and offers the helpers to look at tokens and to create entities.
 */
public abstract class ShallowParserRunBase {

	/** The token types that open brackets. */
	protected static final Set<ETokenType> OPENING_BRACKETS = EnumSet.of(ETokenType.LPAREN, ETokenType.LBRACK,
			ETokenType.LBRACE);

	/** The token types that close brackets. */
	protected static final Set<ETokenType> CLOSING_BRACKETS = EnumSet.of(ETokenType.RPAREN, ETokenType.RBRACK,
			ETokenType.RBRACE);

	/** The tokens (without comments). */
	protected final List<IToken> tokens;

	/** The top-level entities in order of appearance. */
	protected final List<ShallowEntity> topLevel = new ArrayList<>();

	/** Constructor. */
	protected ShallowParserRunBase(List<IToken> tokens) {
		this.tokens = tokens;
	}

	/**
	 * Parses all tokens as a series of top-level sequences, each parsed by the first operator, and
	 * returns the top-level entities. A sequence that stops before the end (at a token ending a
	 * block, e.g. a block keyword without its block) is followed by that token, parsed by the second
	 * operator. Both operators return the position after what they parsed.
	 */
	protected List<ShallowEntity> parseSequences(IntUnaryOperator parseSequence, IntUnaryOperator parseStray) {
		int position = 0;
		while (position < tokens.size()) {
			position = parseSequence.applyAsInt(position);
			if (position < tokens.size()) {
				position = parseStray.applyAsInt(position);
			}
		}
		return topLevel;
	}

	/** Returns the type of the token at the index or null outside of the tokens. */
	protected @Nullable ETokenType typeAt(int index) {
		if (index < 0 || index >= tokens.size()) {
			return null;
		}
		return tokens.get(index).getType();
	}

	/** Returns the text of the token at the index or the empty string outside of the tokens. */
	protected String textAt(int index) {
		if (index < 0 || index >= tokens.size()) {
			return "";
		}
		return tokens.get(index).getText();
	}

	/** Returns the upper-case text of the token at the index, or the empty string outside of the tokens. */
	protected String wordAt(int index) {
		return textAt(index).toUpperCase(Locale.ROOT);
	}

	/** Creates an entity starting at the given token index (registering top-level ones). */
	protected ShallowEntity create(@Nullable ShallowEntity parent, EShallowEntityType type, String subtype,
			@Nullable String name, int start) {
		ShallowEntity entity = ShallowParserBase.createEntity(parent, type, subtype, name, tokens, start);
		if (parent == null) {
			topLevel.add(entity);
		}
		return entity;
	}

	/**
	 * Creates an incomplete top-level "simple statement" for tokens that belong to no entity (e.g. a
	 * block keyword without its block) from the start to the end, and returns the end.
	 */
	protected int createStrayStatement(@Nullable String name, int start, int end) {
		ShallowEntity stray = create(null, EShallowEntityType.STATEMENT, "simple statement", name, start);
		return ShallowParserBase.endEntity(stray, end, false);
	}

	/**
	 * Returns the index of the first token from the start (inclusive) to the end (exclusive) that
	 * has one of the given types and is outside of the brackets opened in that range, or -1.
	 */
	protected int findOutsideBrackets(int start, int end, Set<ETokenType> types) {
		int depth = 0;
		for (int i = start; i < end; i++) {
			ETokenType type = tokens.get(i).getType();
			if (OPENING_BRACKETS.contains(type)) {
				depth++;
			} else if (CLOSING_BRACKETS.contains(type)) {
				depth = Math.max(0, depth - 1);
			} else if (depth == 0 && types.contains(type)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the index of the first token from the start that is outside of the brackets opened
	 * from the start and meets the stop condition (tested before the token counts as a bracket), or
	 * of the first unmatched closing bracket, or the end.
	 */
	protected int findUnnested(int start, IntPredicate stop) {
		int depth = 0;
		for (int i = start; i < tokens.size(); i++) {
			if (depth == 0 && stop.test(i)) {
				return i;
			}
			ETokenType type = typeAt(i);
			if (OPENING_BRACKETS.contains(type)) {
				depth++;
			} else if (CLOSING_BRACKETS.contains(type)) {
				if (depth == 0) {
					return i;
				}
				depth--;
			}
		}
		return tokens.size();
	}

	/**
	 * Returns the index of the first token from the start that has one of the given types and is
	 * outside of the parentheses and square brackets opened from the start (braces are not counted),
	 * or the end.
	 */
	protected int findOutsideParentheses(int start, Set<ETokenType> types) {
		int i = start;
		int depth = 0;
		for (; i < tokens.size(); i++) {
			ETokenType type = typeAt(i);
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK) {
				depth++;
			} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK) {
				depth--;
			} else if (depth == 0 && types.contains(type)) {
				return i;
			}
		}
		return i;
	}

	/** Returns the index of the token closing the group opened at the given index, or the end. */
	protected int findClosing(int openIndex) {
		int depth = 0;
		for (int i = openIndex; i < tokens.size(); i++) {
			ETokenType type = typeAt(i);
			if (OPENING_BRACKETS.contains(type)) {
				depth++;
			} else if (CLOSING_BRACKETS.contains(type)) {
				depth--;
				if (depth == 0) {
					return i;
				}
			}
		}
		return tokens.size();
	}

	/** Returns the index of the token opening the group closed at the given index, or -1. */
	protected int findOpening(int closeIndex) {
		int depth = 0;
		for (int i = closeIndex; i >= 0; i--) {
			ETokenType type = typeAt(i);
			if (CLOSING_BRACKETS.contains(type)) {
				depth++;
			} else if (OPENING_BRACKETS.contains(type)) {
				depth--;
				if (depth == 0) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Ends the entity after the closing bracket at the given index, or incomplete at the end of the
	 * tokens if the index is the end (the bracket is missing). Returns the position after the entity.
	 */
	protected int endAfterClosing(ShallowEntity entity, int closeIndex) {
		if (closeIndex < tokens.size()) {
			return ShallowParserBase.endEntity(entity, closeIndex + 1, true);
		}
		return ShallowParserBase.endEntity(entity, closeIndex, false);
	}

	/**
	 * Ends the entity after the semicolon at the given index or, if there is none there, incomplete
	 * before the index. Returns the position after the entity.
	 */
	protected int endAfterSemicolon(ShallowEntity entity, int index) {
		if (typeAt(index) == ETokenType.SEMICOLON) {
			return ShallowParserBase.endEntity(entity, index + 1, true);
		}
		return ShallowParserBase.endEntity(entity, index, false);
	}

	/** Returns the first index a new child of the entity may start at (after its last child). */
	protected int minimumChildStart(ShallowEntity entity) {
		if (entity.hasChildren()) {
			return entity.getChildren().getLast().getEndTokenIndex();
		}
		return entity.getStartTokenIndex();
	}

	/** Returns the children of the parent, or the top-level entities if the parent is null. */
	protected List<ShallowEntity> siblings(@Nullable ShallowEntity parent) {
		if (parent == null) {
			return topLevel;
		}
		return parent.getChildren();
	}

	/**
	 * Returns the end index for an entity ending before the given position, excluding line ends
	 * right before that position (so the entity does not extend to the next line).
	 */
	protected int trimLineEnds(ShallowEntity entity, int position) {
		int end = position;
		while (end > entity.getStartTokenIndex() + 1 && typeAt(end - 1) == ETokenType.EOL) {
			end--;
		}
		return end;
	}
}
