package org.solmerio.engine.persistence.index.keyed.query.parser;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.keyed.query.error.ExpectedTypeNotFoundException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryLexer;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Parses queries into {@link QueryExpression}s. Grammar ({@code or} binds weaker than {@code and}, which binds weaker
 * than {@code not}; keywords ignore case):
 *
 * <pre>
 * query      := and ( OR and )*
 * and        := unary ( AND unary )*
 * unary      := NOT unary | "(" query ")" | field operator
 * operator   := ( "=" | "!=" | "&lt;" | "&lt;=" | "&gt;" | "&gt;=" | "~" ) LITERAL
 *             | NOT? IN ( "[" ( LITERAL ","? )* "]" | QUERY "(" query ")" )
 * field      := LITERAL
 * </pre>
 *
 * Errors are reported with the offending token; a query that ends too early is reported at its end.
 */
public class QueryParser {

	/** The tokens to parse. */
	private final List<QueryToken> tokens;

	/** Index of the next token. */
	private int index;

	private QueryParser(List<QueryToken> tokens) {
		this.tokens = tokens;
	}

	/** Tokenizes the given query, applies the preprocessors in order and parses the result. */
	public static QueryExpression parse(String query, List<IQueryPreprocessor> preprocessors)
			throws QueryParsingException, StorageException {
		List<QueryToken> tokens = QueryLexer.tokenize(query);
		for (IQueryPreprocessor preprocessor : preprocessors) {
			tokens = preprocessor.preprocessQuery(tokens);
		}
		return parse(tokens);
	}

	/** Parses the given tokens. */
	public static QueryExpression parse(List<QueryToken> tokens) throws QueryParsingException {
		if (tokens.isEmpty()) {
			throw new QueryParsingException("The query is empty.");
		}
		QueryParser parser = new QueryParser(tokens);
		QueryExpression expression = parser.parseOr();
		if (parser.index < tokens.size()) {
			QueryToken token = tokens.get(parser.index);
			throw new QueryParsingException("Unexpected \"" + token.getText() + "\" at position "
					+ token.getPosition() + ".", token);
		}
		return expression;
	}

	private QueryExpression parseOr() throws QueryParsingException {
		QueryExpression expression = parseAnd();
		while (accept(EQueryTokenType.OR)) {
			expression = new QueryExpression.Or(expression, parseAnd());
		}
		return expression;
	}

	private QueryExpression parseAnd() throws QueryParsingException {
		QueryExpression expression = parseUnary();
		while (accept(EQueryTokenType.AND)) {
			expression = new QueryExpression.And(expression, parseUnary());
		}
		return expression;
	}

	private QueryExpression parseUnary() throws QueryParsingException {
		if (accept(EQueryTokenType.NOT)) {
			return new QueryExpression.Not(parseUnary());
		}
		if (accept(EQueryTokenType.PAREN_OPEN)) {
			QueryExpression expression = parseOr();
			expect(EQueryTokenType.PAREN_CLOSE);
			return expression;
		}
		QueryToken field = next("a field name");
		if (field.getType() != EQueryTokenType.LITERAL) {
			throw new QueryParsingException("Expected a field name at position " + field.getPosition()
					+ " but found \"" + field.getText() + "\".", field);
		}
		return parseOperator(field);
	}

	private QueryExpression parseOperator(QueryToken field) throws QueryParsingException {
		QueryToken operator = next("an operator");
		if (operator.getType().isComparisonOperator()) {
			return new QueryExpression.Comparison(field, operator, expect(EQueryTokenType.LITERAL));
		}
		boolean negated = operator.getType() == EQueryTokenType.NOT;
		if (negated) {
			operator = expect(EQueryTokenType.IN);
		}
		if (!EQueryTokenType.isInOperator(operator.getType())) {
			throw new QueryParsingException("Expected an operator after \"" + field.getText() + "\" at position "
					+ operator.getPosition() + " but found \"" + operator.getText() + "\".", operator);
		}
		if (accept(EQueryTokenType.QUERY)) {
			expect(EQueryTokenType.PAREN_OPEN);
			QueryExpression subQuery = parseOr();
			expect(EQueryTokenType.PAREN_CLOSE);
			return new QueryExpression.InSubQuery(field, subQuery, negated);
		}
		expect(EQueryTokenType.BRACKET_OPEN);
		List<QueryToken> values = new ArrayList<>();
		while (!accept(EQueryTokenType.BRACKET_CLOSE)) {
			values.add(expect(EQueryTokenType.LITERAL));
			accept(EQueryTokenType.COMMA);
		}
		return new QueryExpression.InList(field, values, negated);
	}

	/** Consumes the next token if it has the given type. */
	private boolean accept(EQueryTokenType type) {
		if (index < tokens.size() && tokens.get(index).getType() == type) {
			index++;
			return true;
		}
		return false;
	}

	/** Consumes and returns the next token, which must have the given type. */
	private QueryToken expect(EQueryTokenType type) throws QueryParsingException {
		QueryToken token = next(type.toString());
		if (token.getType() != type) {
			throw new ExpectedTypeNotFoundException(type, token);
		}
		return token;
	}

	/** Consumes and returns the next token, failing at the end of the query with the given expectation. */
	private QueryToken next(String expectation) throws QueryParsingException {
		if (index >= tokens.size()) {
			QueryToken last = tokens.getLast();
			QueryToken end = new QueryToken(EQueryTokenType.LITERAL, "",
					last.getPosition() + last.getText().length());
			throw new QueryParsingException("Unexpected end of query, expected " + expectation + ".", end);
		}
		return tokens.get(index++);
	}
}
