package com.melnevo.core.tfs.wiql;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import com.melnevo.core.tfs.wiql.IWiqlWhereOperator.EWiqlCollectionOperator;

/** A WHERE clause comparing a field to a fixed set of values (e.g. field 'a' in {@code (1,2,3)}). */
final class CollectionWiqlWhereClause extends FieldBasedWiqlWhereClause<EWiqlCollectionOperator> {

	/** The values to compare the field to. */
	private final Set<String> values;

	/** Creates a new where clause. */
	public CollectionWiqlWhereClause(String field, EWiqlCollectionOperator operator, Collection<String> values) {
		super(field, operator);
		// The values are copied into an insertion-ordered set, so duplicates collapse, the output
		// keeps the caller's order, and later changes to the caller's collection have no effect.
		this.values = new LinkedHashSet<>(Objects.requireNonNull(values, "values"));
	}

	@Override
	protected boolean isValueValid() {
		return values.stream().allMatch(SimpleWiqlBuilder::isValueValidForQuery);
	}

	@Override
	protected String wiqlValue() {
		// Example: values a, b, a give ('a', 'b'); an empty set gives "()", but an empty clause is
		// filtered out before rendering.
		return values.stream().map(SimpleWiqlBuilder::escapeValue).collect(Collectors.joining(", ", "(", ")"));
	}

	@Override
	protected boolean isEmpty() {
		return values.isEmpty();
	}

	@Override
	public CollectionWiqlWhereClause negated() {
		// The already deduplicated values are passed on, so the negated clause lists the same
		// values in the same order.
		return new CollectionWiqlWhereClause(field, operator.negated(), values);
	}
}
