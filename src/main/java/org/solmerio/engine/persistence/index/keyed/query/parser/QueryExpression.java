package org.solmerio.engine.persistence.index.keyed.query.parser;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;

/**
 * A parsed query, evaluated per object against an {@link IEvaluationContext} giving the object's field values.
 * <p>
 * Comparisons ignore case. Fields of list or map type match if any of their elements (for maps: the entry values)
 * matches; {@code !=} and {@code not in} match if none does. A missing value is treated as the empty string.
 * {@code <}, {@code <=}, {@code >}, {@code >=} compare numbers numerically, dates chronologically and other values
 * as text. {@code ~} matches a substring, or with {@code *} wildcards the whole value.
 */
public sealed interface QueryExpression {

	/** Gives the field values of the object an expression is evaluated on. */
	interface IEvaluationContext {

		/** Returns the value of the given field, {@code null} if it has none. */
		@Nullable
		String getValue(String field);

		/** Returns the type of the given field. */
		EKeyedObjectType getType(String field);

		/** Returns the ids of the objects matching the given sub query. */
		Set<String> getMatchingIds(QueryExpression subQuery);
	}

	/** Returns whether the object described by the context matches this expression. */
	boolean matches(IEvaluationContext context);

	/** Calls the consumer for this expression and all expressions nested in it, sub queries included. */
	void visit(Consumer<QueryExpression> consumer);

	/** Conjunction of two expressions. */
	record And(QueryExpression left, QueryExpression right) implements QueryExpression {

		@Override
		public boolean matches(IEvaluationContext context) {
			return left.matches(context) && right.matches(context);
		}

		@Override
		public void visit(Consumer<QueryExpression> consumer) {
			consumer.accept(this);
			left.visit(consumer);
			right.visit(consumer);
		}
	}

	/** Disjunction of two expressions. */
	record Or(QueryExpression left, QueryExpression right) implements QueryExpression {

		@Override
		public boolean matches(IEvaluationContext context) {
			return left.matches(context) || right.matches(context);
		}

		@Override
		public void visit(Consumer<QueryExpression> consumer) {
			consumer.accept(this);
			left.visit(consumer);
			right.visit(consumer);
		}
	}

	/** Negation of an expression. */
	record Not(QueryExpression operand) implements QueryExpression {

		@Override
		public boolean matches(IEvaluationContext context) {
			return !operand.matches(context);
		}

		@Override
		public void visit(Consumer<QueryExpression> consumer) {
			consumer.accept(this);
			operand.visit(consumer);
		}
	}

	/** Comparison of a field with a single value using one of the comparison operators. */
	record Comparison(QueryToken field, QueryToken operator, QueryToken value) implements QueryExpression {

		@Override
		public boolean matches(IEvaluationContext context) {
			EKeyedObjectType type = context.getType(field.getText());
			List<String> elements = elements(context.getValue(field.getText()), type);
			EQueryTokenType operatorType = operator.getType();
			if (operatorType == EQueryTokenType.NOT_EQUALS) {
				return elements.stream().noneMatch(element -> compare(element, type) == 0);
			}
			return elements.stream().anyMatch(element -> switch (operatorType) {
				case EQUALS -> compare(element, type) == 0;
				case LESS -> !element.isEmpty() && compare(element, type) < 0;
				case LESS_EQUALS -> !element.isEmpty() && compare(element, type) <= 0;
				case GREATER -> !element.isEmpty() && compare(element, type) > 0;
				case GREATER_EQUALS -> !element.isEmpty() && compare(element, type) >= 0;
				case MATCHES -> matchesPattern(element);
				default -> throw new IllegalStateException("Not a comparison operator: " + operatorType);
			});
		}

		/** Compares the given element with this comparison's value according to the field type. */
		private int compare(String element, EKeyedObjectType type) {
			String expected = value.getText();
			if (element.isEmpty() || expected.isEmpty()) {
				return element.isEmpty() && expected.isEmpty() ? 0 : element.isEmpty() ? -1 : 1;
			}
			return switch (type) {
				case NUMBER, NUMBER_LIST, NUMBER_MAP -> parseNumber(element).compareTo(parseNumber(expected));
				case DATE -> Long.compare(parseDate(element), parseDate(expected));
				default -> element.toLowerCase(Locale.ROOT).compareTo(expected.toLowerCase(Locale.ROOT));
			};
		}

		private boolean matchesPattern(String element) {
			String pattern = value.getText().toLowerCase(Locale.ROOT);
			String text = element.toLowerCase(Locale.ROOT);
			if (!pattern.contains("*")) {
				return text.contains(pattern);
			}
			StringBuilder regex = new StringBuilder();
			for (String part : pattern.split("\\*", -1)) {
				if (!regex.isEmpty()) {
					regex.append(".*");
				}
				regex.append(Pattern.quote(part));
			}
			return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
		}

		@Override
		public void visit(Consumer<QueryExpression> consumer) {
			consumer.accept(this);
		}
	}

	/** Membership of a field's value in a list of values. */
	record InList(QueryToken field, List<QueryToken> values, boolean negated) implements QueryExpression {

		@Override
		public boolean matches(IEvaluationContext context) {
			List<String> elements = elements(context.getValue(field.getText()), context.getType(field.getText()));
			boolean found = elements.stream()
					.anyMatch(element -> values.stream().anyMatch(token -> token.getText().equalsIgnoreCase(element)));
			return found != negated;
		}

		@Override
		public void visit(Consumer<QueryExpression> consumer) {
			consumer.accept(this);
		}
	}

	/** Membership of a field's value in the ids of the objects matching a sub query. */
	record InSubQuery(QueryToken field, QueryExpression subQuery, boolean negated) implements QueryExpression {

		@Override
		public boolean matches(IEvaluationContext context) {
			Set<String> ids = context.getMatchingIds(subQuery);
			boolean found = elements(context.getValue(field.getText()), context.getType(field.getText())).stream()
					.anyMatch(ids::contains);
			return found != negated;
		}

		@Override
		public void visit(Consumer<QueryExpression> consumer) {
			consumer.accept(this);
			subQuery.visit(consumer);
		}
	}

	/**
	 * Splits a value into the elements compared by queries: the trimmed comma-separated elements of lists, the entry
	 * values of maps, otherwise the value itself; {@code null} and empty values give a single empty element.
	 */
	static List<String> elements(@Nullable String value, EKeyedObjectType type) {
		if (value == null || value.isEmpty() || !type.isMultiValued()) {
			return List.of(value == null ? "" : value);
		}
		List<String> elements = new ArrayList<>();
		for (String element : value.split(",")) {
			if (type == EKeyedObjectType.STRING_MAP || type == EKeyedObjectType.NUMBER_MAP) {
				element = element.substring(element.indexOf('=') + 1);
			}
			elements.add(element.trim());
		}
		return elements;
	}

	/** Parses a number, throwing {@link NumberFormatException} if the text is none. */
	public static BigDecimal parseNumber(String text) {
		return new BigDecimal(text.trim());
	}

	/**
	 * Parses a date given as milliseconds since the epoch, ISO date ({@code 2024-01-31}, start of day UTC) or ISO
	 * date-time with or without offset (UTC assumed). Throws {@link DateTimeParseException} for other texts.
	 */
	public static long parseDate(String text) {
		String trimmed = text.trim();
		if (trimmed.chars().allMatch(Character::isDigit)) {
			return Long.parseLong(trimmed);
		}
		try {
			return LocalDate.parse(trimmed).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
		} catch (DateTimeParseException e) {
			try {
				return OffsetDateTime.parse(trimmed).toInstant().toEpochMilli();
			} catch (DateTimeParseException e2) {
				try {
					return Instant.parse(trimmed).toEpochMilli();
				} catch (DateTimeParseException e3) {
					return LocalDateTime.parse(trimmed).toInstant(ZoneOffset.UTC).toEpochMilli();
				}
			}
		}
	}
}
