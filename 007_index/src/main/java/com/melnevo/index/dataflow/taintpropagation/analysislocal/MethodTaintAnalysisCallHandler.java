/*
 * Translates one ABAP method call statement, found at a control-flow node, into a
 * MethodCallReference in the method taint graph. A handler is built for each call. Its constructor
 * snapshots the incoming analysis state, and processMethodCall then reads every actual argument
 * from that snapshot while writing fresh SSA versions into the live state. Each non-constant
 * argument gets an input reference, which inherits the argument's earlier influences, and a return
 * reference that the argument's new SSA version depends on, so taint can flow into the callee and
 * back out. Fields not used as explicit arguments are then added as implicit in/out pairs when the
 * call may change fields.
 */
package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallInputValueReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodCallReturnValueReference;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphField;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.util.abap.AbapMethodCallRecognizer;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Logic to handle all possible ABAP method call resolution possibilities
 */
public class MethodTaintAnalysisCallHandler {

	private ControlFlowNode cfgNode;
	private AbapMethodCallRecognizer.MethodCallInfo methodInvocationDetails;
	/**
	 * Live state after the call; processing replaces the references of written variables here with
	 * new SSA versions.
	 */
	private MethodTaintGraphGenerationAnalysisState outState;
	private ControlFlowGraph currentCFG;
	private TokenElementInfo element;
	private TaintInfluenceMap influenceMap;
	/**
	 * Hands out the SSA numbers used for every new version created for this node.
	 */
	private MethodTaintGraphGenerationAnalysis.SSAcreator ssaCreatorForNode;

	/**
	 * {@link MethodTaintGraphGenerationAnalysisState} before this method call statement. Relevant, as we must not count
	 * fields as modified if they were used as changing parameters in this call
	 */
	private MethodTaintGraphGenerationAnalysisState outStateBeforeCall;

	/** Mappings for CFG region creation */
	private StringOffsetTransformer offsetTransformer;
	private LineOffsetConverter rawLineOffsetConverter;

	/** Constructor. */
	MethodTaintAnalysisCallHandler(AbapMethodCallRecognizer.MethodCallInfo methodInvocationDetails,
			MethodTaintGraphGenerationAnalysisState outState, ControlFlowNode cfgNode, ControlFlowGraph currentCFG,
			TokenElementInfo element, StringOffsetTransformer offsetTransformer,
			LineOffsetConverter rawLineOffsetConverter, MethodTaintGraphGenerationAnalysis.SSAcreator ssaCreatorForNode,
			TaintInfluenceMap influenceMap) {
		this.methodInvocationDetails = methodInvocationDetails;
		this.outState = outState;
		this.cfgNode = cfgNode;
		this.currentCFG = currentCFG;
		this.element = element;
		this.ssaCreatorForNode = ssaCreatorForNode;
		// The snapshot is taken here, before any processing, so argument lookups in
		// processMethodCall see pre-call values even after outState has been updated.
		this.outStateBeforeCall = MethodTaintGraphGenerationAnalysisState.cloneFrom(outState);
		this.offsetTransformer = offsetTransformer;
		this.rawLineOffsetConverter = rawLineOffsetConverter;
		this.influenceMap = influenceMap;
	}

	void processMethodCall() {

		// One location, built from all tokens of the node, is shared by every reference created
		// for this call.
		TextRegionLocation location = TaintAnalysisUtils.createLocationForTokens(cfgNode.getTokens(), element,
				offsetTransformer, rawLineOffsetConverter);
		MethodCallReference callReference = createCallReference();

		// Explicit parameters must be handled first: they put new SSA versions into outState, and
		// the implicit-field step intersects against that updated state.
		handleExplicitParameters(location, callReference);

		// Fields are only treated as implicit parameters for non-function calls outside of function groups
		if (mayFieldsBeChangedInCall(methodInvocationDetails)) {
			handleImplicitlyModifiableFields(location, callReference);
		}
	}

	/**
	 * Add implicit parameters representing unchanged fields
	 */
	private void handleImplicitlyModifiableFields(TextRegionLocation location,
			MethodCallReference callReference) {
		// Remove fields used as explicit parameters, as the method might (theoretically) alter them
		Set<TaintGraphField> fieldsBeforeCall = outStateBeforeCall.getFieldReferences();
		// The removed references come from the pre-call snapshot, so they match the field
		// references as they were before any new SSA versions.
		fieldsBeforeCall.removeAll(getFieldsUsedAsParameters());

		// Add all unchanged fields
		Set<TaintGraphField> fieldsAfterCall = outState.getFieldReferences();
		// Only field references found in both the snapshot and the updated state remain, and each
		// gets an implicit in/out pair below.
		Set<TaintGraphField> unchangedFields = CollectionUtils.intersectionSet(fieldsBeforeCall, fieldsAfterCall);

		for (TaintGraphField field : unchangedFields) {
			String actualFieldName = field.getSimpleFieldName();
			// The field's reference name serves as formal name and map key, while its simple name
			// is the actual that is looked up. This call therefore also gives that simple name a
			// new SSA version in outState.
			Pair<MethodCallInputValueReference, MethodCallReturnValueReference> beforeAfterPair = createBeforeAfterParameterPair(
					callReference, field.getReferenceName(),
					actualFieldName, MethodCallInputValueReference.EInputParameterType.FIELD,
					MethodCallReturnValueReference.EReturnParameterType.FIELD, location);
			callReference.getFieldReferences().put(field.getReferenceName(), beforeAfterPair);
		}
	}

	/**
	 * Handle all parameters listed in {@link AbapMethodCallRecognizer.MethodCallInfo}, i.e., explicit parameters added
	 * at the call site.
	 */
	private void handleExplicitParameters(TextRegionLocation location, MethodCallReference callReference) {

		// Static calls and calls without a container name record no receiver object; otherwise the
		// receiver is resolved against the pre-call snapshot.
		if (!methodInvocationDetails.isStaticCall() && methodInvocationDetails.getMethodContainerName() != null) {
			callReference.setMethodContainerObjectReference(MethodTaintGraphGenerationAnalysis.getReference(
					methodInvocationDetails.getMethodContainerName(), outStateBeforeCall, ssaCreatorForNode));
		}

		// Changing, named and importing arguments share one map keyed by formal name, so a formal
		// name repeated across these lists keeps only the pair from the last loop that sees it.
		for (Map.Entry<String, String> parameter : methodInvocationDetails.getChangingParameters().entrySet()) {
			callReference.getNamedParameters().put(parameter.getKey(), createBeforeAfterParameterPair(
					callReference,
					parameter.getKey(), parameter.getValue(),
					MethodCallInputValueReference.EInputParameterType.NAMED,
					MethodCallReturnValueReference.EReturnParameterType.CHANGING, location));
		}
		for (Map.Entry<String, String> parameter : methodInvocationDetails.getNamedParameters().entrySet()) {
			callReference.getNamedParameters().put(parameter.getKey(), createBeforeAfterParameterPair(
					callReference,
					parameter.getKey(), parameter.getValue(),
					MethodCallInputValueReference.EInputParameterType.NAMED,
					MethodCallReturnValueReference.EReturnParameterType.NAMED, location));
		}
		for (Map.Entry<String, String> parameter : methodInvocationDetails.getImportingParameters().entrySet()) {
			callReference.getNamedParameters().put(parameter.getKey(), createBeforeAfterParameterPair(
					callReference,
					parameter.getKey(), parameter.getValue(),
					MethodCallInputValueReference.EInputParameterType.NAMED,
					MethodCallReturnValueReference.EReturnParameterType.IMPORTING, location));
		}
		// Unnamed arguments use their position as formal name, e.g. the third becomes "2", and are
		// added in call order.
		for (int index = 0; index < methodInvocationDetails.getUnnamedParameters().size(); index++) {
			String actualName = methodInvocationDetails.getUnnamedParameters().get(index);
			Pair<MethodCallInputValueReference, MethodCallReturnValueReference> beforeAfterPair = createBeforeAfterParameterPair(
					callReference,
					String.valueOf(index), actualName, MethodCallInputValueReference.EInputParameterType.UNNAMED,
					MethodCallReturnValueReference.EReturnParameterType.UNNAMED, location);
			callReference.getUnnamedParameters().add(beforeAfterPair.getFirst(), beforeAfterPair.getSecond());
		}

		// The named return parameter holds the formal name first and the actual variable second;
		// it only gets an output side, since no value flows into the callee through it.
		if (methodInvocationDetails.getNamedReturnParameter() != null) {
			String actualName = methodInvocationDetails.getNamedReturnParameter().getSecond();
			String formalName = methodInvocationDetails.getNamedReturnParameter().getFirst();
			MethodCallReturnValueReference returnValueReference =
					createReturnValueReference(MethodCallReturnValueReference.EReturnParameterType.RECEIVING,
							location, callReference, actualName, formalName);

			callReference.setNamedReturnParameter(new Pair<>(formalName, returnValueReference));
		}

		// An assignee has no formal name, so its return reference is created with the empty string
		// as formal name.
		if (methodInvocationDetails.getAssignee() != null) {
			String actualName = methodInvocationDetails.getAssignee();
			MethodCallReturnValueReference returnValueReference =
					createReturnValueReference(MethodCallReturnValueReference.EReturnParameterType.ASSIGNEE,
							location, callReference, actualName, "");
			callReference.setUnnamedAssignee(returnValueReference);
		}
	}

	/**
	 * Records the call's identity: the CFG node id from the live state, the calling method from
	 * the current CFG, and the target's name, container and static flag.
	 */
	private MethodCallReference createCallReference() {
		MethodCallReference callReference = new MethodCallReference();
		callReference.setCfgNodeId(outState.getCFGNodeId());
		callReference.setCallsiteMethodName(currentCFG.getMethodName());
		callReference.setMethodName(methodInvocationDetails.getMethodName());
		callReference.setMethodContainerName(methodInvocationDetails.getMethodContainerName());
		callReference.setStaticCall(methodInvocationDetails.isStaticCall());
		return callReference;
	}

	/**
	 * Collects every actual argument name, including the receiving variable and the assignee. It
	 * keeps the names that the pre-call snapshot maps to a field-like reference and returns those
	 * references.
	 */
	private Set<TaintGraphReferenceBase> getFieldsUsedAsParameters() {
		Set<String> actualParameterNames = CollectionUtils.unionSet(
				methodInvocationDetails.getChangingParameters().values(),
				methodInvocationDetails.getNamedParameters().values(),
				methodInvocationDetails.getImportingParameters().values(),
				methodInvocationDetails.getUnnamedParameters());
		if (methodInvocationDetails.getNamedReturnParameter() != null) {
			actualParameterNames.add(methodInvocationDetails.getNamedReturnParameter().getSecond());
		}
		if (methodInvocationDetails.getAssignee() != null) {
			actualParameterNames.add(methodInvocationDetails.getAssignee());
		}

		return actualParameterNames.stream()
				.filter(actualName -> mapsToFieldLikeReferenceInState(actualName,
						outStateBeforeCall))
				.map(actualName -> outStateBeforeCall.getReferenceFor(actualName)).collect(Collectors.toSet());
	}

	private MethodCallReturnValueReference createReturnValueReference(
			MethodCallReturnValueReference.EReturnParameterType returnReferenceType,
			TextRegionLocation location, MethodCallReference callReference, String actualName,
			String formalName) {
		// Resolved in the pre-call snapshot, like all explicit arguments, so a variable used both
		// as an argument and as the receiver starts from the same earlier version.
		TaintGraphReferenceBase actual = MethodTaintGraphGenerationAnalysis
				.getReference(actualName, outStateBeforeCall, ssaCreatorForNode);
		MethodCallReturnValueReference returnValueReference = new MethodCallReturnValueReference(
				callReference,
				returnReferenceType, formalName, location, currentCFG.getMethodName());

		// The actual variable gets a new SSA version that depends only on the call's return
		// reference, so later reads of it see the callee's output.
		TaintGraphReferenceBase newSSA = actual.cloneWithNewSSA(ssaCreatorForNode.getNextSSA(), location);
		outState.putReferenceFor(actualName, newSSA);
		HashSet<TaintGraphReferenceBase> newSSAInfluenceSet = new HashSet<>(1);
		newSSAInfluenceSet.add(returnValueReference);
		influenceMap.addInfluenceOn(newSSA, newSSAInfluenceSet);
		return returnValueReference;
	}

	/**
	 * The substring test looks at the whole uniform path of the element, not just its name.
	 */
	private boolean mayFieldsBeChangedInCall(AbapMethodCallRecognizer.MethodCallInfo callDetails) {
		return !callDetails.isFunctionCall()
				&& !element.getUniformPath().contains("FUGR");
	}

	private static boolean mapsToFieldLikeReferenceInState(String variableName,
			MethodTaintGraphGenerationAnalysisState state) {

		if (state.containsReferenceFor(variableName)) {
			TaintGraphReferenceBase actualParameter = state.getReferenceFor(variableName);
			// Field-like means either a plain field or the FIELD output of an earlier call's
			// implicit field pair. The cast relies on METHOD_CALL_RETURN references being
			// MethodCallReturnValueReference instances.
			if (actualParameter.getType() == TaintGraphReferenceBase.EReferenceType.FIELD
					|| (actualParameter.getType() == TaintGraphReferenceBase.EReferenceType.METHOD_CALL_RETURN
					&& ((MethodCallReturnValueReference) actualParameter).getReturnValueType() ==
					MethodCallReturnValueReference.EReturnParameterType.FIELD)) {
				return true;
			}
		}
		return false;
	}

	private Pair<MethodCallInputValueReference, MethodCallReturnValueReference> createBeforeAfterParameterPair(
			MethodCallReference callReference,
			String formalParameterName, String actualParameterName,
			MethodCallInputValueReference.EInputParameterType inputParameterType,
			MethodCallReturnValueReference.EReturnParameterType returnParameterType,
			TextRegionLocation location) {

		// Both references carry the formal name and the analysed method's identifier. They are
		// created even for constant arguments, which then get no influences.
		MethodCallInputValueReference actualInput =
				new MethodCallInputValueReference(
						callReference, inputParameterType, formalParameterName, location, outState
						.getMethodIdentifier());
		MethodCallReturnValueReference returnValueReference = new MethodCallReturnValueReference(
				callReference, returnParameterType, formalParameterName,
				location, outState.getMethodIdentifier());
		Pair<MethodCallInputValueReference, MethodCallReturnValueReference> beforeAfterPair =
				new Pair<>(actualInput, returnValueReference);

		// Constants are not variables, so they neither receive a new SSA version nor link to
		// earlier influences.
		if (!isConstantValue(actualParameterName)) {
			TaintGraphReferenceBase actual = MethodTaintGraphGenerationAnalysis
					.getReference(actualParameterName, outStateBeforeCall, ssaCreatorForNode);

			TaintGraphReferenceBase newActualSSA =
					actual.cloneWithNewSSA(ssaCreatorForNode.getNextSSA(), location);
			// The input reference inherits everything that transitively influenced the argument
			// before the call; this is how taint enters the callee.
			influenceMap.addInfluenceOn(actualInput, influenceMap.getInfluencesRecursiveOn(actual));
			// Written into the live state, not the snapshot, so later arguments of the same call
			// still resolve to the pre-call version.
			outState.putReferenceFor(actualParameterName, newActualSSA);

			HashSet<TaintGraphReferenceBase> newSSAInfluenceSet = new HashSet<>(1);
			newSSAInfluenceSet.add(returnValueReference);
			// The new version is influenced only by the return reference, which models the callee
			// possibly overwriting the argument.
			influenceMap.addInfluenceOn(newActualSSA, newSSAInfluenceSet);
		}
		return beforeAfterPair;
	}

	/**
	 * For example 'abc' and 42 count as constants, while lv_text does not. A lone quote character
	 * also matches, since it both starts and ends with a quote.
	 */
	private static boolean isConstantValue(String potentialConstant) {
		// Only quoted literals and integers are recognized as constants; constant structs are not
		return (potentialConstant.startsWith("'") && potentialConstant.endsWith("'"))
				|| StringUtils.isInteger(potentialConstant);
	}
}
