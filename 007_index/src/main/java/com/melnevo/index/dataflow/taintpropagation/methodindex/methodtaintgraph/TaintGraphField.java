package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import java.util.Objects;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents a field access within a method's data-flow. The fieldname is
 * unique by composition of object-name and field-name.
 */
@IndexValueClass
public class TaintGraphField extends TaintGraphReferenceBase {

	/**
	 * The serial version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Separates the container path from the field name in the reference name; getSimpleFieldName
	 * splits on its last occurrence, so a field name containing "##" would come back truncated.
	 */
	private static final String DELIMITER = "##";

	/**
	 * Constructs a reference for the given field in the given class
	 * ({@code uniformPathToContainer}). This reference is converted to a unique
	 * name by concatenation.
	 */
	public TaintGraphField(String uniformPathToContainer, String fieldName, TextRegionLocation location, String ssaIndex,
			String referenceContainerMethodId) {
		// Example: container "src/A.abap" and field "x" give the reference name "src/A.abap##x".
		super(uniformPathToContainer + DELIMITER + fieldName, ssaIndex, location, referenceContainerMethodId);
		CCSMAssert.isNotNull(getReferenceName());
	}

	/**
	 * Takes an already composed reference name, so clones keep the name unchanged instead of
	 * prefixing the container a second time.
	 */
	private TaintGraphField(String referenceName, String ssaIndex, ElementLocation location,
			String referenceContainerMethodId) {
		super(referenceName, ssaIndex, location, referenceContainerMethodId);
	}

	@Override
	public EReferenceType getType() {
		return EReferenceType.FIELD;
	}

	@Override
	public String toString() {
		return "F_" + getReferenceName() + "^" + getSsaIndex();
	}

	@Override
	public TaintGraphReferenceBase cloneWithNewSSA(String ssaIndex, ElementLocation newLocation) {
		// The reference name is reused as is; only the SSA index and location change.
		return new TaintGraphField(this.getReferenceName(), ssaIndex, newLocation, referenceContainerMethodId);
	}

	/**
	 * Returns only the field-name (not containing the class-name).
	 */
	public String getSimpleFieldName() {
		// Everything after the last "##"; for "src/A.abap##x" this yields "x".
		return StringUtils.getLastPart(this.getReferenceName(), DELIMITER);
	}

	@Override
	public String toFindingDescription() {
		return "Field `" + getSimpleFieldName() + "` may contain tainted data";
	}

	/**
	 * Since the location is contained in the {@link TaintGraphReferenceBase}, we
	 * need to override it here. The location is compared by its string
	 * representation.
	 * 
	 * @see #hashCode()
	 */
	@Override
	public boolean equals(Object obj) {
		// Only reached with an object of the exact same class, because the base check compares
		// getClass, so the cast is sound.
		if (super.equals(obj)) {
			if (getLocation() == null) {
				return ((TaintGraphField) obj).getLocation() == null;
			} else {
				// Locations are compared through their string form, so two distinct location
				// objects with equal text count as equal.
				return ((TaintGraphField) obj).getLocation().toString().equals(this.getLocation().toString());
			}
		}
		return false;
	}

	/**
	 * Since the location is contained in the {@link TaintGraphReferenceBase}, we
	 * need to override it here. The computed hash code is cached.
	 * 
	 * @see #equals(Object)
	 */
	@Override
	public int hashCode() {
		if (hashCodeCache == null) {
			if (getLocation() == null) {
				hashCodeCache = super.hashCode();
			} else {
				// Mixes in the location string that equals compares, keeping equal fields on equal
				// hashes.
				hashCodeCache = Objects.hash(super.hashCode(), getLocation().toString());
			}
		}
		return hashCodeCache;
	}

}
