package com.melnevo.core.tfs.wiql;

/** A combinator for combining multiple {@link WiqlWhereClause}s. */
public enum EWiqlWhereClauseCombinator {
	/** The basic logical and. */
	AND,

	/** The basic logical or. */
	OR;

	/** Returns the text representation to be used when writing into a WIQL query. */
	/* package */ String wiqlValue() {
		// The constant names AND and OR are used directly as WIQL keywords, so renaming a constant
		// changes the query text.
		return name();
	}

	/**
	 * Returns the combinator combining a negated clauses to the same result as if all the system of clauses was
	 * negated.
	 * <p>
	 * Example: (a AND b) being {@code negate(AND)} is equivalent to (!a OR !b).
	 */
	/* package */ EWiqlWhereClauseCombinator negated() {
		// This swap must stay an involution, so that negating twice gives back the original
		// combinator.
		return switch (this) {
		case AND -> OR;
		case OR -> AND;
		};
	}
}
