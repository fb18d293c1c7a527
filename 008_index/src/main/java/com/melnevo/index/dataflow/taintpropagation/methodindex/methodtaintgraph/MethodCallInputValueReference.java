package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents the value of a parameter or field at the call site before a method call as vertex in a {@link
 * MethodTaintGraph}. Belongs to a {@link MethodCallReference} and represents the caller's perspective of the
 * parameter.
 */
@IndexValueClass
public class MethodCallInputValueReference extends MethodCallValueReferenceBase {

	private static final long serialVersionUID = 1L;

	private static final String MCI_REFERENCE_NAME_PREFIX = "MCI_";

	private final EInputParameterType inputValueType;

	private boolean isCalleeUnknown;

	public MethodCallInputValueReference(MethodCallReference methodCall, EInputParameterType inputValueType,
										 String parameterId, TextRegionLocation location,
										 String referenceContainerMethodId) {
		super(
				buildReferenceName(
						MCI_REFERENCE_NAME_PREFIX,
						methodCall,
						inputValueType.toString(),
						parameterId),
				location,
				methodCall,
				parameterId,
				referenceContainerMethodId);
		this.inputValueType = inputValueType;

		// Positional parameters are later looked up by Integer.parseInt on the id, so a
		// non-numeric id for UNNAMED is rejected here rather than failing at lookup time.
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
		UNNAMED, // Positional input parameters, identified by index
		NAMED,
		FIELD    // Field of class which is used in method
	}

	@Override
	public String toString() {
		return super.getReferenceName();
	}

	/**
	 * Call-site input values are fixed vertices with SSA index "0" and are never re-versioned, so
	 * cloning with a new SSA index is refused.
	 */
	@Override
	public TaintGraphReferenceBase cloneWithNewSSA(String newSSA, TextRegionLocation location) {
		throw new UnsupportedOperationException("Should not overwrite methodCallInputValues (No SSA needed).");
	}

	/**
	 * Returns the {@link MethodCallValueReferenceBase#methodCall}
	 */
	public MethodCallReference getMethodCallReference() {
		return methodCall;
	}

	@Override
	public String toFindingDescription() {
		String description = "";
		// The default branch only asserts; if assertions do not throw, the description stays empty
		// and only the unresolved-callee suffix may be appended.
		switch (getInputValueType()) {
			case UNNAMED:
				description = "Possibly tainted parameter at index " + getParameterId() + " can be modified in method " +
						"call";
				break;
			case NAMED:
				description = "Possibly tainted parameter `" + getParameterId() + "` can be modified in method call";
				break;
			case FIELD:
				description = "Possibly tainted field `" + getParameterId() + "` can be modified in method call";
				break;
			default:
				CCSMAssert.fail("EInputParameterType " + getInputValueType() + " not handled in switch");
		}
		// The suffix is appended after the type-specific text, giving for example "Possibly
		// tainted parameter `X` can be modified in method call. Callee could not be resolved."
		if (isCalleeUnknown) {
			description = description + ". Callee could not be resolved.";
		}
		return description;
	}

	/**
	 * Returns the {@link EInputParameterType}
	 */
	public EInputParameterType getInputValueType() {
		return inputValueType;
	}

	/**
	 * Sets whether the called method could not be found
	 */
	public void setCalleeUnknown(boolean isUnknown) {
		isCalleeUnknown = isUnknown;
	}
}
