/*
 * Models the value of an argument or field after a called method has run, so the taint analysis
 * can show that a call may modify a possibly tainted input. Its reference name is built from the
 * "MCI_" prefix, the call, the input type and the parameter id, and the base class keeps the call,
 * location and parameter id. cloneWithNewSSA always throws, and the only state that can change is
 * the callee-unknown flag, which adds a note to the finding description.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A reference providing information about the value of method call values after they were passed
 * to the called method.
 */
@IndexValueClass
public class MethodCallInputValueReference extends MethodCallValueReferenceBase {

	private static final long serialVersionUID = 1L;
	private static final String MCI_REFERENCE_NAME_PREFIX = "MCI_";
	/** Differentiates between different input types/categories. */
	private final EInputParameterType inputValueType;
	/**
	 * False unless setCalleeUnknown is called after construction; when true, toFindingDescription
	 * appends a note that the callee was not resolved.
	 */
	private boolean isCalleeUnknown;

	/** Constructor */
	public MethodCallInputValueReference(
			MethodCallReference methodCall, EInputParameterType inputValueType,
			String parameterId, TextRegionLocation location, String referenceContainerMethodId) {
		super(
				buildReferenceName(
						MCI_REFERENCE_NAME_PREFIX, methodCall,
						inputValueType.toString(), parameterId
				), location, methodCall, parameterId, referenceContainerMethodId
		);
		this.inputValueType = inputValueType;
		// Unnamed parameters are identified by position, so their id must be an integer string
		// such as "2"; NAMED and FIELD ids can be any text.
		if (inputValueType == EInputParameterType.UNNAMED) {
			CCSMAssert.isTrue(StringUtils.isInteger(parameterId), "expected integer as index for unnamed parameter");
		}
	}

	@Override
	public EReferenceType getType() {
		return EReferenceType.METHOD_CALL_INPUT;
	}

	@IndexValueClass
	public enum EInputParameterType {
		UNNAMED, NAMED, FIELD,
	}

	@Override
	public String toString() {
		return super.getReferenceName();
	}

	@Override
	public TaintGraphReferenceBase cloneWithNewSSA(String newSSA, ElementLocation location) {
		// Always throws, so callers must not try to create SSA versions of this reference kind.
		throw new UnsupportedOperationException("Should not overwrite methodCallInputValues (No SSA needed).");
	}

	/** Returns the method call reference of the reference. */
	public MethodCallReference getMethodCallReference() {
		return methodCall;
	}

	@Override
	public String toFindingDescription() {
		String description = "";
		// For example, an UNNAMED input with id "1" whose callee is unknown gives "Possibly
		// tainted parameter at index 1 can be modified in method call. Callee could not be
		// resolved.".
		switch (getInputValueType()) {
			case UNNAMED:
				description = "Possibly tainted parameter at index " + getParameterId() + " can be modified in method call";
				break;
			case NAMED:
				description = "Possibly tainted parameter `" + getParameterId() + "` can be modified in method call";
				break;
			case FIELD:
				description = "Possibly tainted field `" + getParameterId() + "` can be modified in method call";
				break;
			default:
				// The three constants are all handled above, so this branch only fires if a
				// constant is added without a matching case.
				CCSMAssert.fail("EInputParameterType " + getInputValueType() + " not handled in switch");
				break;
		}
		if (isCalleeUnknown) {
			description += ". Callee could not be resolved.";
		}
		return description;
	}

	public EInputParameterType getInputValueType() {
		return inputValueType;
	}

	/** Sets whether callee is unknown */
	public void setCalleeUnknown(boolean isUnknown) {
		isCalleeUnknown = isUnknown;
	}
}
