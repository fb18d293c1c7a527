/*
 * Stands for a class field as a graph vertex: the container's uniform path and the field name are
 * joined into one reference name. Equality extends the base rule by also comparing locations by
 * their string form. cloneWithNewSSA keeps the composed name and swaps only the SSA index and
 * location.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import java.util.Objects;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents a field in {@link MethodTaintGraph}.
 */
@IndexValueClass
public class TaintGraphField extends TaintGraphReferenceBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Joins the container path to the field name, and getSimpleFieldName uses it to cut the field
	 * name back out.
	 */
	private static final String DELIMITER = "##";

	public TaintGraphField(String uniformPathToContainer, String fieldName, TextRegionLocation location,
						   String ssaIndex, String referenceContainerMethodId) {
		// For example, container "/src/a.abap" and field "GV_X" give the name "/src/a.abap##GV_X".
		super(uniformPathToContainer + DELIMITER + fieldName, ssaIndex, location, referenceContainerMethodId);
		CCSMAssert.isNotNull(getReferenceName());
	}

	/**
	 * Takes an already composed name, so cloning does not add the delimiter a second time.
	 */
	private TaintGraphField(String referenceName, String ssaIndex, TextRegionLocation location,
							String referenceContainerMethodId) {
		super(referenceName, ssaIndex, location, referenceContainerMethodId);
	}

	@Override
	public EReferenceType getType() {
		return EReferenceType.FIELD;
	}

	@Override
	public String toString() {
		// For example, "F_/src/a.abap##GV_X^3" for SSA index 3.
		return "F_" + getReferenceName() + "^" + getSsaIndex();
	}

	@Override
	public TaintGraphReferenceBase cloneWithNewSSA(String ssaIndex, TextRegionLocation newLocation) {
		return new TaintGraphField(getReferenceName(), ssaIndex, newLocation, referenceContainerMethodId);
	}

	/**
	 * Returns the short {@link #getReferenceName()} without the class the field is contained in.
	 */
	public String getSimpleFieldName() {
		return StringUtils.getLastPart(getReferenceName(), DELIMITER);
	}

	@Override
	public String toFindingDescription() {
		return "Field `" + getSimpleFieldName() + "` may contain tainted data";
	}

	@Override
	public boolean equals(Object obj) {
		// super.equals is true only for the same runtime class, so the casts below cannot fail.
		if (super.equals(obj)) {
			// A null location equals only another null location.
			if (getLocation() == null) {
				return ((TaintGraphField) obj).getLocation() == null;
			}
			return ((TaintGraphField) obj).getLocation().toString().equals(getLocation().toString());
		}
		return false;
	}

	@Override
	public int hashCode() {
		// The cached hash mixes in the location string, matching equals; the field is transient,
		// so it is built again after deserialization.
		if (hashCodeCache == null) {
			if (getLocation() == null) {
				hashCodeCache = super.hashCode();
			} else {
				hashCodeCache = Objects.hash(
						super.hashCode(),
						getLocation().toString());
			}
		}
		return hashCodeCache;
	}

}
