package com.melnevo.core.tfs.wiql;

import java.util.Objects;

/**
 * A WIQL where clause specifying a field whose value is checked against another value (see {@link #isValueValid()} and
 * {@link #wiqlValue()} how that works).
 *
 * @param <T> the type of operator supported by this WHERE clause.
 */
sealed abstract class FieldBasedWiqlWhereClause<T extends IWiqlWhereOperator> extends WiqlWhereClause permits SimpleWiqlWhereClause, CollectionWiqlWhereClause {

	/** The name of the field this where clause is based on. */
	protected final String field;

	/** The operator comparing the FIELD to the specific value. */
	protected final T operator;

	/** Creates a new field-based WHERE clause. */
	public FieldBasedWiqlWhereClause(String field, T operator) {
		// Null is rejected here, but the field is not checked for forbidden characters; isValid
		// performs that check.
		this.field = Objects.requireNonNull(field, "field");
		this.operator = Objects.requireNonNull(operator, "operator");
	}

	@Override
	protected boolean isValid() {
		// An empty clause counts as valid even when its field name contains forbidden characters,
		// because it is never rendered.
		return isEmpty() || (SimpleWiqlBuilder.isFieldNameValidForQuery(field) && isValueValid());
	}

	/** Whether {@link #wiqlValue()} is valid, e.g. not containing prohibited characters. */
	protected abstract boolean isValueValid();

	@Override
	protected String toWiqlString() {
		// The field name is rendered with its forbidden characters stripped, so invalid names are
		// changed silently instead of failing; call validate to detect them.
		return SimpleWiqlBuilder.escapeFieldName(field) + " " + operator.wiqlValue() + " " + wiqlValue();
	}

	/** Returns the textual WIQL representation of this part. Is a single value for non-collections operators. */
	protected abstract String wiqlValue();
}
