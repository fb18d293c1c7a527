package com.melnevo.core.tfs.wiql;

/** Operators usable for WIQL where clauses. */
public sealed interface IWiqlWhereOperator permits IWiqlWhereOperator.EWiqlSimpleOperator, IWiqlWhereOperator.EWiqlCollectionOperator {

	/** Returns the text representation to be used when writing into a WIQL query. */
	String wiqlValue();

	/**
	 * Returns the operator to use when the overall clause is negated, such that a clause {@code a = 'b'} gets negated
	 * to {@code a <> 'b'}.
	 * <p>
	 * For example, {@link EWiqlSimpleOperator#GT} returns {@link EWiqlSimpleOperator#LE}.
	 */
	IWiqlWhereOperator negated();

	/** Operators for WHERE clauses on simple fields (non-collections). */
	enum EWiqlSimpleOperator implements IWiqlWhereOperator {
		/** Equality. */
		EQ("="),

		/** Non-equality. */
		NEQ("<>"),

		/** Greater than. */
		GT(">"),

		/** Greater than or equal. */
		GE(">="),

		/** Lesser than. */
		LT("<"),

		/** Lesser than or equal. */
		LE("<="),

		/** For hierarchical fields like iteration path to check whether some value belongs to some parent component. */
		UNDER("under"),

		/** The opposite of {@link #UNDER}. */
		NOT_UNDER("not under"),

		/** The "contains" operator, where the field is supposed to contain the value. */
		CONTAINS("contains"),

		/** The opposite of {@link #CONTAINS}. */
		NOT_CONTAINS("not contains"),
		;

		// the text representation to be used when writing into a WIQL query
		private final String value;

		/**
		 * The value is the exact WIQL keyword text; toString returns it, so string concatenation
		 * produces query text.
		 */
		private EWiqlSimpleOperator(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return wiqlValue();
		}

		@Override
		public String wiqlValue() {
			return value;
		}

		@Override
		public EWiqlSimpleOperator negated() {
			// Each pair maps to its logical complement, for example GT to LE rather than LT, so
			// that negating twice gives back the original operator.
			return switch (this) {
			case EQ -> NEQ;
			case NEQ -> EQ;
			case GT -> LE;
			case GE -> LT;
			case LT -> GE;
			case LE -> GT;
			case UNDER -> NOT_UNDER;
			case NOT_UNDER -> UNDER;
			case CONTAINS -> NOT_CONTAINS;
			case NOT_CONTAINS -> CONTAINS;
			};
		}
	}

	/** Operators for WHERE clauses taking in collections as input. */
	enum EWiqlCollectionOperator implements IWiqlWhereOperator {
		/** Whether a field is contained in a set of other values. */
		IN("in"),

		/** The opposite of {@link #IN}. */
		NOT_IN("not in"),
		;

		// the text representation to be used when writing into a WIQL query
		private final String value;

		private EWiqlCollectionOperator(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return wiqlValue();
		}

		@Override
		public String wiqlValue() {
			return value;
		}

		@Override
		public EWiqlCollectionOperator negated() {
			// Negation swaps IN and NOT_IN, and the value set stays the same.
			return switch (this) {
			case IN -> NOT_IN;
			case NOT_IN -> IN;
			};
		}
	}
}
