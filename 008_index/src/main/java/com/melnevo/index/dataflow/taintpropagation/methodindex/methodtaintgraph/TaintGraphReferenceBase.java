package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * This is the base class for the references (vertices) in the {@link MethodTaintGraph}.
 */
@IndexValueClass
public abstract class TaintGraphReferenceBase implements Serializable, Comparable<TaintGraphReferenceBase> {

	private static final long serialVersionUID = 1L;

	/**
	 * Different types of references.
	 */
	@IndexValueClass
	public enum EReferenceType {
		FIELD,
		LOCAL,
		PARAMETER,
		RETURN_VALUE,
		SOURCE,
		SINK,
		METHOD_CALL_INPUT,
		METHOD_CALL_RETURN,
		RFC_SOURCE;

		/**
		 * RFC_SOURCE counts as a source as well, so checks for source vertices should use this set
		 * rather than comparing with SOURCE alone.
		 */
		public static final Set<EReferenceType> SOURCE_REFERENCE_TYPES;

		static {
			SOURCE_REFERENCE_TYPES = EnumSet.of(
					SOURCE,
					RFC_SOURCE
			);
		}
	}

	private final String referenceName;

	/**
	 * The SSA index distinguishes different states of references with an equal {@link #getReferenceName()}.
	 */
	private final String ssaIndex;

	protected final String referenceContainerMethodId;

	private final TextRegionLocation location;

	public String getSsaIndex() {
		return ssaIndex;
	}

	public @Nullable TextRegionLocation getLocation() {
		return location;
	}

	/**
	 * @return Uniform Path of {@link #location} or <code>null</code> if no location is present.
	 */
	public @Nullable String getUniformPath() {
		if (location == null) {
			return null;
		}
		return location.getUniformPath();
	}

	/**
	 * Transient, so it is rebuilt lazily after deserialization; this is valid only because the
	 * fields that feed the hash are final.
	 */
	protected transient Integer hashCodeCache = null;

	/**
	 * @param referenceName The name of the reference.
	 * @param ssaIndex      The SSA index distinguishes different states of the reference.
	 * @param location      A {@link TextRegionLocation} describing the reference's position in the source code.
	 */
	protected TaintGraphReferenceBase(String referenceName, String ssaIndex, TextRegionLocation location, String referenceContainerMethodId) {
		this.ssaIndex = ssaIndex;
		this.referenceName = referenceName;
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
		// Only objects of the exact same runtime class can be equal, so a field and a local with
		// the same name and SSA index differ.
		if (obj.getClass().equals(this.getClass())) {
			// The method id is compared with equals, so it must not be null for any reference that
			// is compared.
			return ((TaintGraphReferenceBase) obj).getReferenceName().equals(getReferenceName()) &&
					((TaintGraphReferenceBase) obj).getSsaIndex().equals(getSsaIndex()) &&
					((TaintGraphReferenceBase) obj).referenceContainerMethodId.equals(referenceContainerMethodId);
		}
		return false;
	}

	@Override
	public int hashCode() {
		if (hashCodeCache == null) {
			hashCodeCache = Objects.hash(
					getSsaIndex(),
					getReferenceName(),
					referenceContainerMethodId);
		}
		return hashCodeCache;
	}

	/**
	 * Creates a copy of this reference with the given SSA index and location.
	 */
	public abstract TaintGraphReferenceBase cloneWithNewSSA(String newSSA, TextRegionLocation location);

	/**
	 * Returns the {@link TaintGraphReferenceBase}'s {@link EReferenceType}.
	 */
	public abstract EReferenceType getType();

	/**
	 * Creates a {@link String} describing this reference for the details of a finding.
	 */
	public abstract String toFindingDescription();

	@Override
	public int compareTo(TaintGraphReferenceBase other) {
		// Hash codes are compared first, for speed, so the resulting order is only stable within
		// one run and carries no meaning; names, SSA indexes and method ids only break ties
		// between equal hashes.
		if (hashCode() != other.hashCode()) {
			if (hashCode() > other.hashCode()) {
				return 1;
			}
			return -1;
		}
		if (equals(other)) {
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
		// Reached when subclass equals looks at more than the base fields, for example a field's
		// location or a parameter's index, while the base fields themselves are equal.
		CCSMAssert.fail("Mismatch between compareTo and equals method in TaintGraphReferenceBase.");
		return 0;
	}
}
