package com.melnevo.core.tfs.wiql;

import java.util.Collection;

import org.checkerframework.checker.nullness.qual.Nullable;

import com.melnevo.core.tfs.wiql.IWiqlWhereOperator.EWiqlCollectionOperator;
import com.melnevo.core.tfs.wiql.IWiqlWhereOperator.EWiqlSimpleOperator;

/** A single part of the WHERE clause in a query. */
public sealed abstract class WiqlWhereClause permits FieldBasedWiqlWhereClause, CombinedWiqlWhereClause {

	/**
	 * Whether this clause is valid, e.g. does not contain illegal characters or is empty if this is allowed.
	 */
	protected abstract boolean isValid();

	/**
	 * Whether this clause is empty meaning that if it's removed, the remaining system of clauses means the same.
	 * <p>
	 * Implemented by checking whether the compared value is missing or empty.
	 */
	protected abstract boolean isEmpty();

	/** Returns the textual WIQL representation of this part. */
	protected abstract String toWiqlString();

	/**
	 * Returns a negated version of this where clause.
	 * <p>
	 * Example: negating "a = b and b = c" yields "a <> b or b <> c".
	 * <p>
	 * Operators are negated via {@link IWiqlWhereOperator#negated()}, e.g. {@link EWiqlSimpleOperator#LE} becomes
	 * {@link EWiqlSimpleOperator#GT}.
	 *
	 * @return a negated clause.
	 */
	public abstract WiqlWhereClause negated();

	@Override
	public String toString() {
		// This emits the clause even when it is empty, unlike the query builders, which filter
		// empty clauses out.
		return toWiqlString();
	}

	/** Creates a simple field-based where clause. */
	public static WiqlWhereClause simple(String field, EWiqlSimpleOperator operator, @Nullable String value) {
		return new SimpleWiqlWhereClause(field, operator, value);
	}

	/** Creates a field-based where clause for collection types. */
	public static WiqlWhereClause collection(String field, EWiqlCollectionOperator operator, Collection<String> values) {
		return new CollectionWiqlWhereClause(field, operator, values);
	}

	/** Combines the given clauses to one. */
	public static WiqlWhereClause combine(EWiqlWhereClauseCombinator combinator,
										  Collection<? extends WiqlWhereClause> clauses) {
		// A single clause is returned as is, without wrapping, so no combinator applies and
		// negation uses that clause's own rules.
		if (clauses.size() == 1) {
			return clauses.iterator().next();
		} else {
			// An empty collection gives a combined clause that is empty and valid, so it is
			// omitted from the query.
			return new CombinedWiqlWhereClause(clauses, combinator);
		}
	}
}
