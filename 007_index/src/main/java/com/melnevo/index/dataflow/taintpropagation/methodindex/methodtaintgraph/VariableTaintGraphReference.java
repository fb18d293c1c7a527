/*
 * A local variable or method return value in a method's taint graph. The type is fixed at
 * construction and restricted to those two kinds, and it picks the L_ or R_ prefix in the text
 * form. Cloning keeps the name, type and method id and changes only the SSA index and location,
 * which is how a new version of the variable is made.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import java.util.EnumSet;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents an access to a variable within a method's data-flow. This
 * represents a local variable or the return value of a method-call.
 * {@link #getType()} is either a {@link EReferenceType#LOCAL} or a
 * {@link EReferenceType#RETURN_VALUE}.
 */
@IndexValueClass
public class VariableTaintGraphReference extends TaintGraphReferenceBase {

	private static final long serialVersionUID = 1L;

	/**
	 * The only types the constructor accepts; others fail the assertion below.
	 */
	private static final EnumSet<EReferenceType> ALLOWED_SIMPLE_TYPES = EnumSet.of(EReferenceType.LOCAL,
			EReferenceType.RETURN_VALUE);

	private final EReferenceType type;

	public VariableTaintGraphReference(String referenceName, String ssaIndex, EReferenceType type,
			ElementLocation location, String referenceContainerMethodId) {
		super(referenceName, ssaIndex, location, referenceContainerMethodId);
		// Checked after the base constructor has run, so the base fields are already set when this
		// assertion fails.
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
		// The constructor limits the type to LOCAL or RETURN_VALUE, so these two cases give
		// "L_x^1" or "R_x^1" for name x and SSA index "1".
		switch (getType()) {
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
	public TaintGraphReferenceBase cloneWithNewSSA(String newSSAIndex, ElementLocation location) {
		// The type and the method id are carried over, so the clone differs from this reference
		// only in SSA index and location.
		return new VariableTaintGraphReference(this.getReferenceName(), newSSAIndex, this.getType(), location,
				referenceContainerMethodId);
	}

	@Override
	public String toFindingDescription() {
		return "Variable '" + getReferenceName() + "' may be tainted.";
	}
}
