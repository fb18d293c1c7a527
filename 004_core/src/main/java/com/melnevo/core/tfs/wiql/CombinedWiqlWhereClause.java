/*
 * Groups where clauses under one AND/OR combinator: it is valid only if every sub-clause is valid,
 * empty only if every sub-clause is empty, renders only non-empty sub-clauses, and negates by De
 * Morgan's rule.
 */
package com.melnevo.core.tfs.wiql;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** A WHERE clause combining a list of other {@link WiqlWhereClause}s. */
final class CombinedWiqlWhereClause extends WiqlWhereClause {

	/** The sub-clauses of this clause. */
	private final List<WiqlWhereClause> clauses;

	/** The combinator with which to combine the {@link #clauses}. */
	private final EWiqlWhereClauseCombinator combinator;

	public CombinedWiqlWhereClause(Collection<? extends WiqlWhereClause> clauses,
			EWiqlWhereClauseCombinator combinator) {
		// Copies the given clauses, so later changes to the caller's collection do not affect this
		// clause.
		this.clauses = new ArrayList<>(Objects.requireNonNull(clauses, "clauses"));
		this.combinator = Objects.requireNonNull(combinator, "combinator");
	}

	@Override
	protected boolean isValid() {
		return clauses.stream().allMatch(WiqlWhereClause::isValid);
	}

	@Override
	protected boolean isEmpty() {
		return clauses.stream().allMatch(WiqlWhereClause::isEmpty);
	}

	@Override
	protected String toWiqlString() {
		var clauses = this.clauses.stream()
				.filter(Predicate.not(WiqlWhereClause::isEmpty))
				.map(WiqlWhereClause::toWiqlString)
				.toList();
		// A single remaining sub-clause is returned without parentheses, e.g. AND over [a] = '1'
		// and an empty clause renders just "[a] = '1'".
		if (clauses.size() == 1) {
			return clauses.get(0);
		} else {
			return clauses.stream().collect(Collectors.joining(" " + combinator.wiqlValue() + " ", "(", ")"));
		}
	}

	@Override
	public CombinedWiqlWhereClause negated() {
		// Negating every sub-clause and flipping the combinator turns (a AND b) into (NOT a OR NOT
		// b).
		return new CombinedWiqlWhereClause(this.clauses.stream().map(WiqlWhereClause::negated).toList(),
				combinator.negated());
	}

}
