package com.melnevo.core.tfs.wiql;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * A simplistic and by far not complete WIQL query builder that just builds from simple strings without much error
 * checking.
 */
public class SimpleWiqlBuilder {

	/** Fields to be selected. */
	private final Set<String> selectFields = new LinkedHashSet<>();

	/**
	 * The characters that are not allowed in field names, as they are closely tied to WIQL syntax like
	 * <ul>
	 * <li>{@code `} is used to escape parts of field names</li>
	 * <li>{@code ,} is used to separate fields in the <b>SELECT</b> part of the query</li>
	 * <li>{@code ;} is used to denote a query inside a query</li>
	 * <li>{@code '} is used to denote values of fields</li>
	 * <li>{@code :} is used to denote paths in Azure DevOps repositories</li>
	 * <li>{@code /} is used as division field or for denoting paths in Azure DevOps repositories</li>
	 * <li>{@code *} is sometimes accepted as SELECT field (seems possible for Azure but not for On-Premise Tfs instances)</li>
	 * <li>{@code ?} to not even enter the domain of wildcards</li>
	 * <li>{@code &amp;}, <code>|</code>, {@code !},  are logical operators</li>
	 * <li>{@code +} and {@code =} are normal arithmetics</li>
	 * <li>{@code $} starts project names in queries that are executed on Team Projects</li>
	 * <li>{@code "} is another way to denote fields but should not be a common occurrence here</li>
	 * <li>Braces {@code (}, {@code )}, {@code [}, {@code ]}, {@code {}, <code>}</code> can be used in various ways
	 * depending on the context</li>
	 * </ul>
	 */
	private static final char[] FORBIDDEN_FIELD_NAME_CHARACTERS = {',', ';', '\'', '`', ':', '~', '/', '\\', '*', '|',
			'?', '"', '&', '%', '$', '!', '+', '=', '(', ')', '[', ']', '{', '}', '<', '>'};

	/** Table to be selected from. */
	private String fromTable;

	/** Where clauses of the query. Only work items matching all of these clauses will be selected. */
	private final List<WiqlWhereClause> wheres = new ArrayList<>();

	/** Order-by instructions for the query. */
	private final List<Pair<Boolean, String>> orderBys = new ArrayList<>();

	/** Specifies the fields to be selected. */
	public SimpleWiqlBuilder select(String... fields) {
		// Duplicates are ignored and the first-insertion order is kept, so selecting the same
		// field twice emits it only once.
		selectFields.addAll(List.of(fields));
		return this;
	}

	/** Specifies the fields to be selected. */
	public SimpleWiqlBuilder select(Collection<String> fields) {
		selectFields.addAll(fields);
		return this;
	}

	/** Specifies from which table. */
	public SimpleWiqlBuilder from(String from) {
		fromTable = from;
		return this;
	}

	/**
	 * @see WiqlWhereClause#simple(String, IWiqlWhereOperator.EWiqlSimpleOperator, String)
	 * @see WiqlWhereClause#collection(String, IWiqlWhereOperator.EWiqlCollectionOperator, Collection)
	 * @see WiqlWhereClause#combine(EWiqlWhereClauseCombinator, Collection)
	 */
	public SimpleWiqlBuilder where(WiqlWhereClause... whereClause) {
		return where(List.of(whereClause));
	}

	/**
	 * @see WiqlWhereClause#simple(String, IWiqlWhereOperator.EWiqlSimpleOperator, String)
	 * @see WiqlWhereClause#collection(String, IWiqlWhereOperator.EWiqlCollectionOperator, Collection)
	 * @see WiqlWhereClause#combine(EWiqlWhereClauseCombinator, Collection)
	 */
	public SimpleWiqlBuilder where(Collection<WiqlWhereClause> whereClause) {
		wheres.addAll(whereClause);
		return this;
	}

	/** Adds an order by clause. */
	public SimpleWiqlBuilder orderBy(boolean ascending, String fieldName) {
		orderBys.add(new Pair<>(ascending, fieldName));
		return this;
	}

	/**
	 * Validates the WIQL. Only basic validations are performed.
	 */
	public boolean validate() {
		// The WHERE clauses are checked, but the select fields and order-by fields are not; select
		// fields are only wrapped in brackets and never escaped.
		return !selectFields.isEmpty() && fromTable != null && !fromTable.isEmpty()
				&& isFieldNameValidForQuery(fromTable)
				&& wheres.stream().allMatch(WiqlWhereClause::isValid);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Select ");
		builder.append(concatSelectFields(selectFields));
		builder.append(" from ");
		// fromTable is appended without escaping; only validate checks it for forbidden
		// characters.
		builder.append(fromTable);
		String whereClauses = concatWhereClauses(wheres);
		// If every clause is empty, the WHERE keyword is omitted entirely.
		if (!whereClauses.isEmpty()) {
			builder.append(" Where ");
			builder.append(whereClauses);
		}
		if (!orderBys.isEmpty()) {
			builder.append(" ORDER BY ");
			builder.append(concatOrderBys(orderBys));
		}
		return builder.toString();
	}

	private static String concatSelectFields(Collection<String> selectFields) {
		// Unlike escapeFieldName, this keeps forbidden characters, so field "a]b" renders as
		// "[a]b]".
		return selectFields.stream().map(field -> "[" + field + "]").collect(Collectors.joining(", "));
	}

	private static String concatOrderBys(List<Pair<Boolean, String>> orderBys) {
		return orderBys.stream().map(
				pair -> escapeFieldName(pair.getSecond()) + " " + orderByToString(pair.getFirst()))
				.collect(Collectors.joining(", "));
	}

	private static String orderByToString(boolean ascending) {
		return ascending ? "Asc" : "Desc";
	}

	private static String concatWhereClauses(Collection<WiqlWhereClause> whereClauses) {
		// Top-level clauses are joined with AND and without parentheses; combined clauses with two
		// or more parts add their own parentheses.
		return whereClauses.stream().filter(Predicate.not(WiqlWhereClause::isEmpty)).map(WiqlWhereClause::toWiqlString)
				.collect(Collectors.joining(" AND "));
	}

	/**
	 * Checks whether the given field name does not contain any characters not supported in field names in Azure DevOps
	 * (probably also Team Foundation, but the conservative approach is taken here).
	 * <p>
	 * Specifically, it applies a blacklist to avoid "Unrecognized WIQL syntax"-errors.
	 *
	 * @see #FORBIDDEN_FIELD_NAME_CHARACTERS
	 */
	public static boolean isFieldNameValidForQuery(String fieldName) {
		// Per StringUtils.containsNone, a null name returns true.
		return StringUtils.containsNone(fieldName, FORBIDDEN_FIELD_NAME_CHARACTERS);
	}

	/**
	 * Checks whether the given value can be inserted directly into any query without having to escape. That's why,
	 * spaces are fine, but quotation marks are NOT valid.
	 */
	public static boolean isValueValidForQuery(String value) {
		// Per StringUtils.containsNone, a null value returns true, so a null value passes this
		// check.
		return StringUtils.containsNone(value, "'\"");
	}

	/** Escapes values for queries by removing quotation marks and quoting the result. */
	/* package */ static String escapeValue(String value) {
		// Quotes are removed rather than escaped: the value "O'Neil" becomes 'ONeil', which
		// changes the compared value.
		value = StringUtils.remove(value, "'");
		value = StringUtils.remove(value, "\"");
		return "'" + value + "'";
	}

	/** Escapes field name by removing forbidden characters. */
	/* package */ static String escapeFieldName(String fieldName) {
		// Example: "a/b" becomes "[ab]"; brackets are forbidden too, so the name cannot break out
		// of the surrounding [ ].
		for (char forbiddenCharacter : FORBIDDEN_FIELD_NAME_CHARACTERS) {
			fieldName = StringUtils.remove(fieldName, forbiddenCharacter);
		}

		return "[" + fieldName + "]";
	}

}
