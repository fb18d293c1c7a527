package com.melnevo.index.code_clones.constraint;

/**
 * The differences between the original (unnormalized) code of two clones of a clone class. All values lie between 0
 * (nothing in common) and 1 (the same):
 * <ul>
 * <li>similarity: the share of tokens that both clones have in common, in order,</li>
 * <li>equality: the share of units (e.g. statements) that are exactly the same in both clones, in order,</li>
 * <li>term equality: the share of distinct terms (identifiers and words) that both clones use.</li>
 * </ul>
 */
public class UnitListDelta {

	/** The share of common tokens. */
	private final double similarity;

	/** The share of equal units. */
	private final double equality;

	/** The share of common terms. */
	private final double termEquality;

	/** Constructor. */
	public UnitListDelta(double similarity, double equality, double termEquality) {
		this.similarity = similarity;
		this.equality = equality;
		this.termEquality = termEquality;
	}

	/** Returns the share of tokens that both clones have in common, in order. */
	public double getSimilarity() {
		return similarity;
	}

	/** Returns the share of units that are exactly the same in both clones, in order. */
	public double getEquality() {
		return equality;
	}

	/** Returns the share of distinct terms that both clones use. */
	public double getTermEquality() {
		return termEquality;
	}

	@Override
	public String toString() {
		return "similarity=" + similarity + ", equality=" + equality + ", termEquality=" + termEquality;
	}
}
