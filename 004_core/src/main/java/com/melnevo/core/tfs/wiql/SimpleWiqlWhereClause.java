package com.melnevo.core.tfs.wiql;

import org.checkerframework.checker.nullness.qual.Nullable;

import com.melnevo.core.tfs.wiql.IWiqlWhereOperator.EWiqlSimpleOperator;

/**
 * A simple WHERE clause checking a simple field to some value. Hence, not good for collection-types (for those,
 * use {@link CollectionWiqlWhereClause}).
 */
final class SimpleWiqlWhereClause extends FieldBasedWiqlWhereClause<EWiqlSimpleOperator> {

	/** The value to compare the field to. */
	private final @Nullable String value;

	/** Creates a new where clause. */
	public SimpleWiqlWhereClause(String field, EWiqlSimpleOperator operator, @Nullable String value) {
		super(field, operator);
		this.value = value;
	}

	@Override
	protected boolean isValueValid() {
		// this class is only able to escape values and may only use them for simple fields
		// but not for collections (like "x IN (1,2,3,5)")
		return SimpleWiqlBuilder.isValueValidForQuery(value);
	}

	@Override
	protected boolean isEmpty() {
		// a missing or empty value causes the clause to be skipped
		return value == null || value.isEmpty();
	}

	@Override
	protected String wiqlValue() {
		// This is only reached for non-empty values, because empty clauses are filtered out before
		// rendering.
		return SimpleWiqlBuilder.escapeValue(value);
	}

	@Override
	public SimpleWiqlWhereClause negated() {
		// Negating an empty clause keeps it empty, so it is still skipped.
		return new SimpleWiqlWhereClause(field, operator.negated(), value);
	}
}
