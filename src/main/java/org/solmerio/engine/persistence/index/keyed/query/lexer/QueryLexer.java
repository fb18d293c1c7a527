package org.solmerio.engine.persistence.index.keyed.query.lexer;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a query string into {@link QueryToken}s. The lexer never fails: every character ends up in some token, and
 * malformed input is reported by the parser at the position of the offending token.
 * <p>
 * Plain literals are runs of characters other than white space, quotes and the symbols {@code ( ) [ ] , = < > ~}; a
 * {@code !} starts a literal unless followed by {@code =}. Double-quoted literals may contain any character, with
 * {@code \"} and {@code \\} as escapes; an unterminated quote extends to the end of the query. A plain literal
 * directly followed by {@code ()} keeps the parentheses as part of its text (e.g. {@code currentUser()}). Plain
 * literals equal to a keyword (ignoring case) become keyword tokens.
 */
public class QueryLexer {

	/** Characters that end a plain literal. */
	private static final String SYMBOL_CHARACTERS = "()[],=<>~\"";

	/** The query string. */
	private final String query;

	/** Current read position. */
	private int position;

	/** The tokens found so far. */
	private final List<QueryToken> tokens = new ArrayList<>();

	private QueryLexer(String query) {
		this.query = query;
	}

	/** Splits the given query into tokens. */
	public static List<QueryToken> tokenize(String query) {
		QueryLexer lexer = new QueryLexer(query);
		lexer.run();
		return lexer.tokens;
	}

	private void run() {
		while (position < query.length()) {
			char c = query.charAt(position);
			if (Character.isWhitespace(c)) {
				position++;
			} else if (c == '"') {
				readQuotedLiteral();
			} else if (!readSymbol(c)) {
				readPlainLiteral();
			}
		}
	}

	/** Reads a symbol token starting with the given character, returns false if there is none. */
	private boolean readSymbol(char c) {
		char next = position + 1 < query.length() ? query.charAt(position + 1) : 0;
		EQueryTokenType type;
		switch (c) {
			case '(' -> type = EQueryTokenType.PAREN_OPEN;
			case ')' -> type = EQueryTokenType.PAREN_CLOSE;
			case '[' -> type = EQueryTokenType.BRACKET_OPEN;
			case ']' -> type = EQueryTokenType.BRACKET_CLOSE;
			case ',' -> type = EQueryTokenType.COMMA;
			case '=' -> type = EQueryTokenType.EQUALS;
			case '~' -> type = EQueryTokenType.MATCHES;
			case '<' -> type = next == '=' ? EQueryTokenType.LESS_EQUALS : EQueryTokenType.LESS;
			case '>' -> type = next == '=' ? EQueryTokenType.GREATER_EQUALS : EQueryTokenType.GREATER;
			case '!' -> {
				if (next != '=') {
					return false;
				}
				type = EQueryTokenType.NOT_EQUALS;
			}
			default -> {
				return false;
			}
		}
		tokens.add(new QueryToken(type, type.getText(), position));
		position += type.getText().length();
		return true;
	}

	private void readQuotedLiteral() {
		int start = position;
		StringBuilder text = new StringBuilder();
		position++;
		while (position < query.length()) {
			char c = query.charAt(position++);
			if (c == '"') {
				break;
			}
			if (c == '\\' && position < query.length()) {
				c = query.charAt(position++);
			}
			text.append(c);
		}
		tokens.add(new QueryToken(EQueryTokenType.LITERAL, text.toString(), start));
	}

	private void readPlainLiteral() {
		int start = position;
		// The first character is always consumed, so a lone "!" forms a literal of its own.
		position++;
		while (position < query.length() && !endsPlainLiteral(position)) {
			position++;
		}
		if (query.startsWith("()", position)) {
			position += 2;
		}
		String text = query.substring(start, position);
		tokens.add(new QueryToken(keywordType(text), text, start));
	}

	private boolean endsPlainLiteral(int index) {
		char c = query.charAt(index);
		return Character.isWhitespace(c) || SYMBOL_CHARACTERS.indexOf(c) >= 0 || query.startsWith("!=", index);
	}

	/** Returns the keyword type matching the given text, or {@link EQueryTokenType#LITERAL}. */
	private static EQueryTokenType keywordType(String text) {
		for (EQueryTokenType type : EQueryTokenType.values()) {
			if (type.isKeyword() && type.getText().equalsIgnoreCase(text)) {
				return type;
			}
		}
		return EQueryTokenType.LITERAL;
	}
}
