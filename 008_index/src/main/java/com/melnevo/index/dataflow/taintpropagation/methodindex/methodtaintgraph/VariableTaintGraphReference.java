/*
 * Represents a local variable or a method return value at one SSA index as a node in a taint
 * graph. The constructor rejects any other reference type and a null name. New SSA versions of the
 * same variable are made as fresh objects through cloneWithNewSSA.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import java.util.EnumSet;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A variable node in a taint graph.
 */
@IndexValueClass
public class VariableTaintGraphReference extends TaintGraphReferenceBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Lists the only reference types this class accepts; the constructor and toString both rely on
	 * it.
	 */
	private static final EnumSet<EReferenceType> ALLOWED_SIMPLE_TYPES = EnumSet
			.of(EReferenceType.LOCAL, EReferenceType.RETURN_VALUE);

	private final EReferenceType type;

	/**
	 * Creates a reference to a local variable or a return value with the given SSA index.
	 */
	public VariableTaintGraphReference(String referenceName, String ssaIndex, EReferenceType type,
			TextRegionLocation location, String referenceContainerMethodId) {
		super(referenceName, ssaIndex, location, referenceContainerMethodId);
		// Checked before the type is stored, so an instance is never built with a sink or source
		// type.
		CCSMAssert.isTrue(ALLOWED_SIMPLE_TYPES.contains(type),
				"Can't construct a TaintGraphReferenceSimple of type " + type);
		CCSMAssert.isNotNull(referenceName);

		this.type = type;
	}

	@Override
	public EReferenceType getType() {
		return type;
	}

	@Override
	public String toString() {
		// The label combines a type prefix, the name and the SSA index; for example, local "x" at
		// SSA "2" gives "L_x^2".
		switch (this.getType()) {
		case LOCAL:
			return "L_" + getReferenceName() + "^" + getSsaIndex();
		case RETURN_VALUE:
			return "R_" + getReferenceName() + "^" + getSsaIndex();
		default:
			CCSMAssert.fail("Type " + getType() + " not allowed in TaintGraphReferenceSimple.");
			return "";
		}
	}

	@Override
	public TaintGraphReferenceBase cloneWithNewSSA(String newSSAIndex, TextRegionLocation location) {
		// Builds a new reference with the same name, type and container method but with the given
		// SSA index and location; this object is left untouched.
		return new VariableTaintGraphReference(getReferenceName(), newSSAIndex, getType(), location,
				referenceContainerMethodId);
	}

	@Override
	public String toFindingDescription() {
		return "Variable '" + getReferenceName() + "' may be tainted.";
	}
}
