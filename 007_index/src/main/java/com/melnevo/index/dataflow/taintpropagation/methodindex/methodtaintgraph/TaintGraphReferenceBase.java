/*
 * Abstract base for the nodes of a method's taint graph: each reference holds a name, an SSA index
 * string, an optional location and the id of the method that contains it. Subclasses supply the
 * reference type, a finding text and a way to clone with a new SSA index. Equality and hashing
 * here use only name, SSA index and method id, and subclasses extend both. The hash is computed
 * once and cached in a field that subclasses share, and compareTo orders by that hash before
 * falling back to field comparisons.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass
public abstract class TaintGraphReferenceBase implements Serializable, Comparable<TaintGraphReferenceBase> {

	/**
	 * The serial version UID
	 */
	private static final long serialVersionUID = 1L;

	@IndexValueClass
	public enum EReferenceType {

		FIELD,
		LOCAL,
		PARAMETER,
		RETURN_VALUE,

		/**
		 * Taint-Specific
		 */
		SOURCE,
		SINK,
		METHOD_CALL_INPUT,
		METHOD_CALL_RETURN,

		/**
		 * Remote-Function-Call source
		 */
		RFC_SOURCE;

		/**
		 * Groups SOURCE and RFC_SOURCE, the types returned by TaintGraphSource and
		 * TaintGraphRemoteFunctionCallSource, so callers can test for any source kind with one
		 * membership check.
		 */
		public static final Set<EReferenceType> SOURCE_REFERENCE_TYPES = EnumSet.of(SOURCE, RFC_SOURCE);

	}

	private final String referenceName;

	/**
	 * Kept as a string and compared lexicographically in compareTo, so with equal hashes and names
	 * "10" sorts before "9".
	 */
	private final String ssaIndex;

	/**
	 * Protected so subclasses can pass it unchanged to the instance built in cloneWithNewSSA.
	 */
	protected final String referenceContainerMethodId;

	/**
	 * May be null; it takes no part in equality or hashing here.
	 */
	private final ElementLocation location;

	public String getSsaIndex() {
		return ssaIndex;
	}

	public @Nullable ElementLocation getLocation() {
		return location;
	}

	/**
	 * Yields null when no location is set instead of dereferencing it.
	 */
	public @Nullable String getUniformPath() {
		if (location == null) {
			return null;
		}
		return location.getUniformPath();
	}

	/**
	 * Safe to cache because every field used in hashing is final; transient, so a deserialized
	 * object starts with null and recomputes the value. Subclass hashCode overrides fill this same
	 * field with their own formula.
	 */
	protected transient Integer hashCodeCache = null;

	protected TaintGraphReferenceBase(String referenceName, String ssaIndex, ElementLocation location,
			String referenceContainerMethodId) {
		this.ssaIndex = ssaIndex;
		this.referenceName = referenceName;
		// equals and compareTo call methods on the name, so a null name would fail there.
		CCSMAssert.isNotNull(referenceName);
		this.location = location;
		this.referenceContainerMethodId = referenceContainerMethodId;
	}

	public String getReferenceName() {
		return referenceName;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requires the exact same runtime class, so a source and a sink with identical name, SSA
		// index and method id are never equal, and subclasses can cast obj once super.equals
		// returns true.
		if (obj.getClass().equals(this.getClass())) {
			// SSA index and method id are dereferenced here, so both are expected to be non-null.
			return ((TaintGraphReferenceBase) obj).getReferenceName().equals(this.getReferenceName())
					&& ((TaintGraphReferenceBase) obj).getSsaIndex().equals(this.getSsaIndex())
					&& ((TaintGraphReferenceBase) obj).referenceContainerMethodId.equals(this.referenceContainerMethodId);
		}
		return false;
	}

	@Override
	public int hashCode() {
		if (hashCodeCache == null) {
			hashCodeCache = Objects.hash(getSsaIndex(), getReferenceName(), referenceContainerMethodId);
		}
		return hashCodeCache;
	}

	/**
	 * Creates a clone of this reference, that has a different ssaIndex
	 */
	public abstract TaintGraphReferenceBase cloneWithNewSSA(String ssaIndex, ElementLocation location);

	/**
	 * The type of this reference
	 */
	public abstract EReferenceType getType();

	/**
	 * A description of this reference that is used to produce findings
	 */
	public abstract String toFindingDescription();

	@Override
	public int compareTo(TaintGraphReferenceBase other) {

		// Hash order comes first: hashes 5 and 12 give -1 whatever the names are; only equal
		// hashes reach the steps below.
		if (hashCode() != other.hashCode()) {
			if (hashCode() > other.hashCode()) {
				return 1;
			} else {
				return -1;
			}
		}

		// Equal hashes with unequal objects fall through to compare name, then SSA index, then
		// method id.
		if (this.equals(other)) {
			return 0;
		}

		int referenceNameComparison = getReferenceName().compareTo(other.getReferenceName());

		if (referenceNameComparison != 0) {
			return referenceNameComparison;
		}

		int ssaComparison = getSsaIndex().compareTo(other.getSsaIndex());

		if (ssaComparison != 0) {
			return ssaComparison;
		}

		int methodIdComparison = referenceContainerMethodId.compareTo(other.referenceContainerMethodId);

		if (methodIdComparison != 0) {
			return methodIdComparison;
		}

		// Reached when all three fields match yet equals was false, as happens when subclass
		// equality also checks a field's location or a parameter's index and modifiers.
		CCSMAssert.fail("Mismatch between compareTo and equals method in TaintGraphReferenceBase.");
		return 0;
	}

}
