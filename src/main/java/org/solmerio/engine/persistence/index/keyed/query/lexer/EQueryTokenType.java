package org.solmerio.engine.persistence.index.keyed.query.lexer;

import java.util.EnumSet;
import java.util.Set;

/**
 * Types of the tokens of the keyed object query language. Keyword types carry the keyword text that the lexer
 * recognizes for them (case-insensitive); symbol types carry their symbol.
 */
public enum EQueryTokenType {

	/** A field name or value, either a plain word or a double-quoted string. */
	LITERAL(null),

	/** Opening parenthesis. */
	PAREN_OPEN("("),

	/** Closing parenthesis. */
	PAREN_CLOSE(")"),

	/** Opening bracket of a value list. */
	BRACKET_OPEN("["),

	/** Closing bracket of a value list. */
	BRACKET_CLOSE("]"),

	/** Separator of list elements and function arguments. */
	COMMA(","),

	/** Equality comparison (case-insensitive). */
	EQUALS("="),

	/** Inequality comparison (case-insensitive). */
	NOT_EQUALS("!="),

	/** Less-than comparison. */
	LESS("<"),

	/** Less-than-or-equal comparison. */
	LESS_EQUALS("<="),

	/** Greater-than comparison. */
	GREATER(">"),

	/** Greater-than-or-equal comparison. */
	GREATER_EQUALS(">="),

	/** Substring match (case-insensitive), the value may contain {@code *} wildcards. */
	MATCHES("~"),

	/** Membership in a value list or sub query. */
	IN("in"),

	/** Logical conjunction. */
	AND("and"),

	/** Logical disjunction. */
	OR("or"),

	/** Logical negation, also used as "not in". */
	NOT("not"),

	/** Reference to a stored query: {@code query(name)}. */
	QUERY("query"),

	/** Reference to the values of a field of issues of a stored issue query: {@code issue_query(name, field)}. */
	ISSUE_QUERY("issue_query");

	/** Operators comparing a field with a single value. */
	private static final Set<EQueryTokenType> COMPARISON_OPERATORS = EnumSet.of(EQUALS, NOT_EQUALS, LESS, LESS_EQUALS,
			GREATER, GREATER_EQUALS, MATCHES);

	/** The keyword or symbol text, {@code null} for literals. */
	private final String text;

	EQueryTokenType(String text) {
		this.text = text;
	}

	/** Returns the keyword or symbol text of this type, {@code null} for {@link #LITERAL}. */
	public String getText() {
		return text;
	}

	/** Returns whether this type is a keyword (a word the lexer does not treat as literal). */
	public boolean isKeyword() {
		return text != null && Character.isLetter(text.charAt(0));
	}

	/** Returns whether this type compares a field with a single value. */
	public boolean isComparisonOperator() {
		return COMPARISON_OPERATORS.contains(this);
	}

	/**
	 * Returns whether the given type is an operator testing membership in a list or sub query, i.e. the token before
	 * a list or {@code query(...)} operand.
	 */
	public static boolean isInOperator(EQueryTokenType type) {
		return type == IN;
	}
}
