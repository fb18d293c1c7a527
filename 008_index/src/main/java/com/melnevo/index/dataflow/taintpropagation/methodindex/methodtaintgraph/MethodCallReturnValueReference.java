package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents the value of a parameter, field or return value after a method call as vertex in a {@link
 * MethodTaintGraph}. Belongs to a {@link MethodCallReference} and represents the caller's perspective of the
 * parameter.
 */
@IndexValueClass
public class MethodCallReturnValueReference extends MethodCallValueReferenceBase {

	private static final long serialVersionUID = 1L;

	private static final String MCR_REFERENCE_NAME_PREFIX = "MCR_";

	private final EReturnParameterType returnValueType;

	public MethodCallReturnValueReference(MethodCallReference methodCall, EReturnParameterType returnValueType,
										  String parameterId, TextRegionLocation location,
										  String referenceContainerMethodId) {
		super(
				buildReferenceName(
						MCR_REFERENCE_NAME_PREFIX,
						methodCall,
						returnValueType.toString(),
						parameterId),
				location,
				methodCall,
				parameterId,
				referenceContainerMethodId);
		this.returnValueType = returnValueType;

		// An assignee receives the whole return value and has no parameter name, so its id must be
		// the empty string, giving a reference name ending in "_ASSIGNEE_".
		if (returnValueType == EReturnParameterType.ASSIGNEE) {
			CCSMAssert.isTrue(parameterId.equals(""), "Wrong parameter id");
		}
	}

	@Override
	public EReferenceType getType() {
		return EReferenceType.METHOD_CALL_RETURN;
	}

	@Override
	public String toString() {
		return super.getReferenceName();
	}

	@IndexValueClass
	public enum EReturnParameterType {
		ASSIGNEE,
		RECEIVING,
		IMPORTING,
		CHANGING,
		NAMED,
		UNNAMED,
		FIELD
	}

	/**
	 * Return values after a call are fixed vertices with SSA index "0"; creating a new SSA version
	 * of one is refused.
	 */
	@Override
	public TaintGraphReferenceBase cloneWithNewSSA(String newSSA, ElementLocation location) {
		throw new UnsupportedOperationException("Should not overwrite methodCallReturnValues (No SSA needed).");
	}

	/**
	 * Returns the {@link MethodCallValueReferenceBase#methodCall}
	 */
	public MethodCallReference getMethodCallReference() {
		return methodCall;
	}

	/**
	 * Gets the parameter before the called method in case of FIELD, NAMED, and UNNAMED parameters (IMPORTING and
	 * CHANGING are handled as NAMED). Returns an empty optional for ASSIGNEE and RECEIVING.
	 */
	public Optional<MethodCallInputValueReference> getCallerInputReferenceBeforeCall() {
		// IMPORTING, CHANGING and NAMED all look up the same named-parameter map of the call, so
		// they share one branch.
		switch (returnValueType) {
			case ASSIGNEE:
			case RECEIVING:
				return Optional.empty();
			case IMPORTING:
			case CHANGING:
			case NAMED:
				return getCallerInputForNamedParameter();
			case UNNAMED:
				return getCallerInputForUnnamedParameter();
			case FIELD:
				return getCallerInputForField();
			default:
				// Reaching this branch means an enum value was added without a case; the return
				// only satisfies the compiler if assertions do not throw.
				CCSMAssert.fail("There is some new enum value we have not covered: " + returnValueType);
				CCSMAssert.fail("One of the switch cases does not end in a return statement!");
				return Optional.empty();
		}
	}

	/**
	 * The id must be an integer index, and the after-call value stored at that index in the call's
	 * unnamed parameters must be this object, otherwise the call structure is inconsistent.
	 */
	private Optional<MethodCallInputValueReference> getCallerInputForUnnamedParameter() throws AssertionError {
		CCSMAssert.isTrue(
				StringUtils.isInteger(this.getParameterId()),
				"found non-numeric index in UNNAMED parameter in CallReference");
		int index = Integer.parseInt(this.getParameterId());
		// The index is also used to take the before-call value from the same pair list, so both
		// values of one positional argument share an index.
		CCSMAssert.isTrue(
				methodCall
						.getUnnamedParameters()
						.getSecond(index)
						.equals(this),
				"found violation of CallReference structure (UNNAMED " + getReferenceName() + ")");
		return Optional.of(methodCall
				.getUnnamedParameters()
				.getFirst(index));
	}

	private Optional<MethodCallInputValueReference> getCallerInputForField() throws AssertionError {
		var beforeAfterCallPair = methodCall
				.getFieldReferences()
				.get(getParameterId());

		// A field return value must be registered in the call's field map under its own id, and
		// the pair's after-call side must be this object.
		CCSMAssert.isNotNull(beforeAfterCallPair);
		CCSMAssert.isTrue(
				beforeAfterCallPair.getSecond().equals(this),
				"found violation of CallReference structure (FIELD " + getReferenceName() + ")");
		return Optional.of(beforeAfterCallPair.getFirst());
	}

	private Optional<MethodCallInputValueReference> getCallerInputForNamedParameter() throws AssertionError {
		Pair<MethodCallInputValueReference, MethodCallReturnValueReference> beforeAfterCallPair = methodCall
				.getNamedParameters()
				.get(getParameterId());

		// The named-parameter map is keyed by parameter id; a missing entry or a pair whose second
		// element is not this object breaks the call structure.
		CCSMAssert.isNotNull(beforeAfterCallPair);
		CCSMAssert.isTrue(
				beforeAfterCallPair.getSecond().equals(this),
				"found violation of CallReference structure (NAMED " + getReferenceName() + ")");
		return Optional.of(beforeAfterCallPair.getFirst());
	}

	/**
	 * Gets the parameters which could influence this return value if the called method is unknown.
	 * <p>
	 * For a FIELD return value only the corresponding field's input reference is returned. For all other return types
	 * all influencing parameters of the method call are returned.
	 */
	public Set<TaintGraphReferenceBase> getInfluencingParametersIfNoImplementingMethodKnown() {
		// For a field, the entry is found by identity of the after-call value rather than by
		// parameter id, and only that field's before-call value is treated as influencing it.
		if (returnValueType == EReturnParameterType.FIELD) {
			Optional<Map.Entry<String, Pair<MethodCallInputValueReference, MethodCallReturnValueReference>>>
					beforeAfterPair =
					methodCall
							.getFieldReferences()
							.entrySet()
							.stream()
							.filter(entry -> entry
									.getValue()
									.getSecond()
									.equals(this))
							.findAny();
			CCSMAssert.isTrue(
					beforeAfterPair.isPresent(),
					"found violation in CallReference structure (FIELD " + getReferenceName() + ")");
			return Collections.singleton(beforeAfterPair.get().getValue().getFirst());
		}
		// For any other return type, every influencing parameter of the call is assumed to flow
		// into this value, since the callee cannot narrow it down.
		return methodCall.getAllInfluencingParameters();
	}

	/**
	 * Returns the {@link MethodCallReturnValueReference.EReturnParameterType}
	 */
	public EReturnParameterType getReturnValueType() {
		return returnValueType;
	}

	@Override
	public String toFindingDescription() {
		// Only ASSIGNEE is described as a return value in the assignee; all other types, including
		// FIELD, use the parameter wording.
		if (returnValueType == EReturnParameterType.ASSIGNEE) {
			return "Possibly tainted return value in assignee `" + getReferenceName() + "`";
		}
		return "Possibly tainted return value in parameter `" + getReferenceName() + "`";
	}

}
