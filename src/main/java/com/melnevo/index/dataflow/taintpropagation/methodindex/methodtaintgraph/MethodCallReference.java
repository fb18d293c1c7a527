package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A method call in a {@link MethodTaintGraph}: the called method, the call site, and for each value passed to or
 * returned from the call the pair of references before the call ({@link MethodCallInputValueReference}) and after it
 * ({@link MethodCallReturnValueReference}). Calls are compared by identity; the references of one call all point to
 * the same instance.
 */
@IndexValueClass
public class MethodCallReference implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The id of the control flow node that holds the call. */
	private int cfgNodeId;

	/** The name of the method that contains the call. */
	private String callsiteMethodName;

	/** The name of the called method. */
	private String methodName;

	/** The name of the class, object or function group the method is called on, if any. */
	private @Nullable String methodContainerName;

	/** Whether the call is static. */
	private boolean staticCall;

	/** The reference of the object an instance method is called on, if any. */
	private @Nullable TaintGraphReferenceBase methodContainerObjectReference;

	/** The named parameters (by formal name) with their values before and after the call. */
	private final Map<String, Pair<MethodCallInputValueReference, MethodCallReturnValueReference>> namedParameters = new LinkedHashMap<>();

	/** The fields (by reference name) the call may change, with their values before and after the call. */
	private final Map<String, Pair<MethodCallInputValueReference, MethodCallReturnValueReference>> fieldReferences = new LinkedHashMap<>();

	/** The positional parameters in call order, with their values before and after the call. */
	private final PairList<MethodCallInputValueReference, MethodCallReturnValueReference> unnamedParameters = new PairList<>();

	/** The formal name and value of the named return (receiving) parameter, if any. */
	private @Nullable Pair<String, MethodCallReturnValueReference> namedReturnParameter;

	/** The return value assigned to a variable, if any. */
	private @Nullable MethodCallReturnValueReference unnamedAssignee;

	/** Returns the id of the control flow node that holds the call. */
	public int getCfgNodeId() {
		return cfgNodeId;
	}

	/** Sets the id of the control flow node that holds the call. */
	public void setCfgNodeId(int cfgNodeId) {
		this.cfgNodeId = cfgNodeId;
	}

	/** Returns the name of the method that contains the call. */
	public String getCallsiteMethodName() {
		return callsiteMethodName;
	}

	/** Sets the name of the method that contains the call. */
	public void setCallsiteMethodName(String callsiteMethodName) {
		this.callsiteMethodName = callsiteMethodName;
	}

	/** Returns the name of the called method. */
	public String getMethodName() {
		return methodName;
	}

	/** Sets the name of the called method. */
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	/** Returns the name of the class, object or function group the method is called on, if any. */
	public @Nullable String getMethodContainerName() {
		return methodContainerName;
	}

	/** Sets the name of the class, object or function group the method is called on. */
	public void setMethodContainerName(@Nullable String methodContainerName) {
		this.methodContainerName = methodContainerName;
	}

	/** Returns whether the call is static. */
	public boolean isStaticCall() {
		return staticCall;
	}

	/** Sets whether the call is static. */
	public void setStaticCall(boolean staticCall) {
		this.staticCall = staticCall;
	}

	/** Returns the reference of the object an instance method is called on, if any. */
	public @Nullable TaintGraphReferenceBase getMethodContainerObjectReference() {
		return methodContainerObjectReference;
	}

	/** Sets the reference of the object an instance method is called on. */
	public void setMethodContainerObjectReference(TaintGraphReferenceBase methodContainerObjectReference) {
		this.methodContainerObjectReference = methodContainerObjectReference;
	}

	/** Returns the (mutable) map of named parameters by formal name. */
	public Map<String, Pair<MethodCallInputValueReference, MethodCallReturnValueReference>> getNamedParameters() {
		return namedParameters;
	}

	/** Returns the (mutable) map of the fields the call may change, by reference name. */
	public Map<String, Pair<MethodCallInputValueReference, MethodCallReturnValueReference>> getFieldReferences() {
		return fieldReferences;
	}

	/** Returns the (mutable) list of positional parameters in call order. */
	public PairList<MethodCallInputValueReference, MethodCallReturnValueReference> getUnnamedParameters() {
		return unnamedParameters;
	}

	/** Returns the formal name and value of the named return parameter, if any. */
	public @Nullable Pair<String, MethodCallReturnValueReference> getNamedReturnParameter() {
		return namedReturnParameter;
	}

	/** Sets the formal name and value of the named return parameter. */
	public void setNamedReturnParameter(Pair<String, MethodCallReturnValueReference> namedReturnParameter) {
		this.namedReturnParameter = namedReturnParameter;
	}

	/** Returns the return value assigned to a variable, if any. */
	public @Nullable MethodCallReturnValueReference getUnnamedAssignee() {
		return unnamedAssignee;
	}

	/** Sets the return value assigned to a variable. */
	public void setUnnamedAssignee(MethodCallReturnValueReference unnamedAssignee) {
		this.unnamedAssignee = unnamedAssignee;
	}

	/**
	 * Returns the identifier of the called method: the container name and the method name, separated by a dot, or the
	 * method name alone if there is no container.
	 */
	public String getCalledMethodIdentifier() {
		if (methodContainerName == null || methodContainerName.isEmpty()) {
			return methodName;
		}
		return methodContainerName + "." + methodName;
	}

	/**
	 * Returns all references that may influence the values after the call: the values of all parameters and fields
	 * before the call and the object the method is called on.
	 */
	public Set<TaintGraphReferenceBase> getAllInfluencingParameters() {
		Set<TaintGraphReferenceBase> influences = new LinkedHashSet<>();
		for (Pair<MethodCallInputValueReference, MethodCallReturnValueReference> parameter : namedParameters
				.values()) {
			influences.add(parameter.getFirst());
		}
		influences.addAll(unnamedParameters.getFirstList());
		for (Pair<MethodCallInputValueReference, MethodCallReturnValueReference> field : fieldReferences.values()) {
			influences.add(field.getFirst());
		}
		if (methodContainerObjectReference != null) {
			influences.add(methodContainerObjectReference);
		}
		return influences;
	}

	/**
	 * Returns the caller side values before the call that correspond to the given callee side references: a callee
	 * parameter corresponds to the named parameter of its formal name or else to the positional parameter of its
	 * index, a callee field to the field of the same name. References without counterpart are skipped.
	 */
	public List<TaintGraphReferenceBase> getCallerInputParametersFor(List<TaintGraphReferenceBase> calleeReferences) {
		List<TaintGraphReferenceBase> callerInputs = new ArrayList<>();
		for (TaintGraphReferenceBase calleeReference : calleeReferences) {
			if (calleeReference instanceof TaintGraphParameter parameter) {
				Pair<MethodCallInputValueReference, MethodCallReturnValueReference> named = namedParameters
						.get(parameter.getReferenceName());
				if (named != null) {
					callerInputs.add(named.getFirst());
				} else if (parameter.getParameterIndex() >= 0
						&& parameter.getParameterIndex() < unnamedParameters.size()) {
					callerInputs.add(unnamedParameters.getFirst(parameter.getParameterIndex()));
				}
			} else if (calleeReference instanceof TaintGraphField field) {
				Pair<MethodCallInputValueReference, MethodCallReturnValueReference> callerField = fieldReferences
						.get(field.getReferenceName());
				if (callerField == null) {
					callerField = findFieldBySimpleName(field.getSimpleFieldName());
				}
				if (callerField != null) {
					callerInputs.add(callerField.getFirst());
				}
			}
		}
		return callerInputs;
	}

	/** Returns the field pair whose reference name ends with the given simple field name, if any. */
	private @Nullable Pair<MethodCallInputValueReference, MethodCallReturnValueReference> findFieldBySimpleName(
			String simpleFieldName) {
		for (Map.Entry<String, Pair<MethodCallInputValueReference, MethodCallReturnValueReference>> entry : fieldReferences
				.entrySet()) {
			if (entry.getKey().endsWith("##" + simpleFieldName)) {
				return entry.getValue();
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return callsiteMethodName + " -> " + getCalledMethodIdentifier() + "^" + cfgNodeId;
	}
}
