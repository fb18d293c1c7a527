package org.solmerio.engine.persistence.index.keyed.query.autocomplete;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectIndex;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryLexer;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Suggests completions for a query typed up to its end, using the fields and values known to an index: field names
 * where a condition starts, operators after a field, values after an operator or in a value list, {@code and} and
 * {@code or} after a complete condition, and for arguments of keywords such as {@code query(...)} the texts of the
 * given suppliers (keyed by keyword type and zero-based argument index). Suggestions start with the partially typed
 * token (ignoring case); values needing quotes are quoted.
 */
public class IndexAutocompleter {

	/** Operators suggested after a field name. */
	private static final List<String> OPERATORS = List.of("=", "!=", "<", "<=", ">", ">=", "~", "in", "not in");

	/** The index providing fields and values. */
	private final IKeyedObjectIndex<?> index;

	/** Additional value suggestions by field name. */
	private final Map<String, List<String>> additionalValueSuggestions;

	/** Suggestions for arguments of keyword functions by keyword type and argument index. */
	private final Map<Pair<EQueryTokenType, Integer>, SupplierWithException<List<String>, ?>> functionArgumentSuggestions;

	/** Maximum number of suggestions returned. */
	private final int maxSuggestions;

	/** Constructor. */
	public IndexAutocompleter(IKeyedObjectIndex<?> index, Map<String, List<String>> additionalValueSuggestions,
			Map<Pair<EQueryTokenType, Integer>, SupplierWithException<List<String>, ?>> functionArgumentSuggestions,
			int maxSuggestions) {
		this.index = index;
		this.additionalValueSuggestions = additionalValueSuggestions;
		this.functionArgumentSuggestions = functionArgumentSuggestions;
		this.maxSuggestions = maxSuggestions;
	}

	/** Returns the completions for the end of the given query. */
	public AutocompletionResult getSuggestions(String query) throws StorageException {
		List<QueryToken> tokens = new ArrayList<>(QueryLexer.tokenize(query));
		String prefix = "";
		int replacementStart = query.length();
		if (!tokens.isEmpty() && !query.isEmpty() && !Character.isWhitespace(query.charAt(query.length() - 1))) {
			QueryToken last = tokens.getLast();
			if (last.getType() == EQueryTokenType.LITERAL || last.getType().isKeyword()) {
				prefix = query.substring(last.getPosition());
				if (prefix.startsWith("\"")) {
					prefix = prefix.substring(1);
				}
				replacementStart = last.getPosition();
				tokens.removeLast();
			}
		}
		List<String> candidates = getCandidates(tokens);
		String lowerPrefix = prefix.toLowerCase(Locale.ROOT);
		Set<String> suggestions = new LinkedHashSet<>();
		for (String candidate : candidates) {
			if (suggestions.size() >= maxSuggestions) {
				break;
			}
			if (candidate != null && candidate.toLowerCase(Locale.ROOT).startsWith(lowerPrefix)) {
				suggestions.add(quoteIfNeeded(candidate));
			}
		}
		return new AutocompletionResult(new ArrayList<>(suggestions), replacementStart);
	}

	/** Returns the candidates for the token following the given tokens. */
	private List<String> getCandidates(List<QueryToken> tokens) throws StorageException {
		Pair<EQueryTokenType, Integer> functionArgument = findFunctionArgument(tokens);
		if (functionArgument != null) {
			SupplierWithException<List<String>, ?> supplier = functionArgumentSuggestions.get(functionArgument);
			return supplier == null ? List.of() : supply(supplier);
		}
		if (startsCondition(tokens, tokens.size() - 1)) {
			return new ArrayList<>(index.getKnownColumns().getFirstList());
		}
		EQueryTokenType previous = tokens.getLast().getType();
		String field = findField(tokens);
		if (previous == EQueryTokenType.LITERAL && field == null && startsCondition(tokens, tokens.size() - 2)) {
			return OPERATORS;
		}
		if (field != null && (previous.isComparisonOperator() || previous == EQueryTokenType.BRACKET_OPEN
				|| previous == EQueryTokenType.COMMA)) {
			List<String> values = new ArrayList<>(additionalValueSuggestions.getOrDefault(field, List.of()));
			values.addAll(index.getKnownValues(field));
			return values;
		}
		if (previous == EQueryTokenType.IN) {
			return List.of("[", "query(");
		}
		return List.of("and", "or");
	}

	/** Returns whether a condition starts after the token at the given index (-1 for the start of the query). */
	private static boolean startsCondition(List<QueryToken> tokens, int index) {
		if (index < 0) {
			return true;
		}
		EQueryTokenType type = tokens.get(index).getType();
		return type == EQueryTokenType.AND || type == EQueryTokenType.OR || type == EQueryTokenType.NOT
				|| type == EQueryTokenType.PAREN_OPEN;
	}

	/**
	 * Returns the field of the condition the next token belongs to, if that token is a value (after a comparison
	 * operator or inside an open value list), or {@code null}.
	 */
	private static @Nullable String findField(List<QueryToken> tokens) {
		int i = tokens.size() - 1;
		if (i >= 1 && tokens.get(i).getType().isComparisonOperator()
				&& tokens.get(i - 1).getType() == EQueryTokenType.LITERAL) {
			return tokens.get(i - 1).getText();
		}
		while (i >= 0 && (tokens.get(i).getType() == EQueryTokenType.LITERAL
				|| tokens.get(i).getType() == EQueryTokenType.COMMA)) {
			i--;
		}
		if (i >= 2 && tokens.get(i).getType() == EQueryTokenType.BRACKET_OPEN
				&& EQueryTokenType.isInOperator(tokens.get(i - 1).getType())) {
			int fieldIndex = tokens.get(i - 2).getType() == EQueryTokenType.NOT ? i - 3 : i - 2;
			if (fieldIndex >= 0 && tokens.get(fieldIndex).getType() == EQueryTokenType.LITERAL) {
				return tokens.get(fieldIndex).getText();
			}
		}
		return null;
	}

	/**
	 * Returns the keyword type and argument index if the next token is an argument of an open keyword call such as
	 * {@code query(}, or {@code null}.
	 */
	private static @Nullable Pair<EQueryTokenType, Integer> findFunctionArgument(List<QueryToken> tokens) {
		int argumentIndex = 0;
		for (int i = tokens.size() - 1; i >= 0; i--) {
			EQueryTokenType type = tokens.get(i).getType();
			if (type == EQueryTokenType.COMMA) {
				argumentIndex++;
			} else if (type == EQueryTokenType.PAREN_OPEN) {
				if (i == 0 || !tokens.get(i - 1).getType().isKeyword()) {
					return null;
				}
				return new Pair<>(tokens.get(i - 1).getType(), argumentIndex);
			} else if (type != EQueryTokenType.LITERAL) {
				return null;
			}
		}
		return null;
	}

	private static List<String> supply(SupplierWithException<List<String>, ?> supplier) throws StorageException {
		try {
			return supplier.get();
		} catch (Exception e) {
			if (e instanceof StorageException storageException) {
				throw storageException;
			}
			throw new StorageException("Could not compute autocompletion suggestions", e);
		}
	}

	/** Quotes texts that the lexer would not read back as a single literal. */
	private static String quoteIfNeeded(String text) {
		List<QueryToken> tokens = QueryLexer.tokenize(text);
		if (tokens.size() == 1 && tokens.getFirst().getType() == EQueryTokenType.LITERAL
				&& tokens.getFirst().getText().equals(text) || OPERATORS.contains(text) || text.equals("[")
				|| text.equals("query(") || text.equals("and") || text.equals("or")) {
			return text;
		}
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
