package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import com.melnevo.index.configuration.ETaintAnalysisOptions;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.controlflowgraph.VariableReadWriteInfo;
import com.melnevo.index.dataflow.controlflowgraph.VariableWrite;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphField;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSink;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSource;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.VariableTaintGraphReference;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.abap.AbapMethodCallRecognizer;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Handles a single {@link ControlFlowNode} of the {@link ControlFlowGraph} of the method that is currently analyzed by
 * {@link MethodTaintGraphGenerationAnalysis} and performs the appropriate modifications on the
 * {@link MethodTaintGraphGenerationAnalysisState} based on the node's type.
 */
public class MethodTaintAnalysisNodeHandler {

	private static final Logger LOGGER = LogManager.getLogger();

	private final TaintInfluenceMap influenceMap;

	private EnumSet<ETaintAnalysisOptions> options;
	private final MethodTaintGraphGenerationAnalysisState infeasibleState;
	private TokenElementInfo element;
	private StringOffsetTransformer offsetTransformer;
	private LineOffsetConverter rawLineOffsetConverter;
	private MethodTaintGraphGenerationAnalysis.SSAcreator ssaCreatorForNode;
	private ControlFlowGraph currentCFG;

	/** Constructor. */
	public MethodTaintAnalysisNodeHandler(EnumSet<ETaintAnalysisOptions> options,
			MethodTaintGraphGenerationAnalysisState infeasibleState, TokenElementInfo element,
			StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter,
			MethodTaintGraphGenerationAnalysis.SSAcreator ssaCreatorForNode, ControlFlowGraph currentCFG,
			TaintInfluenceMap influenceMap) {
		this.options = options;
		this.infeasibleState = infeasibleState;
		this.element = element;
		this.offsetTransformer = offsetTransformer;
		this.rawLineOffsetConverter = rawLineOffsetConverter;
		this.ssaCreatorForNode = ssaCreatorForNode;
		this.currentCFG = currentCFG;

		/*
		 * NOTE: This map is an IN/OUT parameter of the node handler and may be modified! It is also passed on when
		 * analyzing method call statements.
		 */
		this.influenceMap = influenceMap;
	}

	MethodTaintGraphGenerationAnalysisState processNode(ControlFlowNode cfgNode,
			MethodTaintGraphGenerationAnalysisState inState) {

		// The input state is cloned so changes made for this node never alter the state other
		// paths still use.
		MethodTaintGraphGenerationAnalysisState outState = MethodTaintGraphGenerationAnalysisState.cloneFrom(inState,
				cfgNode);

		if (cfgNode.isAssumeNode()) {

			return outState; // Do nothing, we only need assume nodes to properly encode control flow at this stage
		}

		if (cfgNode.isSynthetic() || cfgNode.getTokens().isEmpty()) {

			// Ignore the synthetic nodes
			return outState;
		}

		// Returning the shared infeasible state on a loop back edge stops the fixpoint iteration
		// from looping, at the cost of missing influences from later iterations.
		if (cfgNode.continuesWithLoopReturnEdge()) {

			// Another loop iteration would only generate more summary edges (tainting variables that are not
			// necessarily tainted). To stop possible recursion we stop here (return an infeasible state)
			return infeasibleState;
		}

		// -- Look for sources
		PairList<TaintGraphSource, TaintGraphReferenceBase> sourceRelationsInNode = TaintSourceRecognizer
				.getSourceRelations(cfgNode, outState, ssaCreatorForNode, getElement(), offsetTransformer,
						rawLineOffsetConverter);
		// A source replaces nothing; it is added to the influences of the reference it taints.
		sourceRelationsInNode.forEach((source, influencedRef) -> {
			this.influenceMap.addInfluenceOn(influencedRef, CollectionUtils.asHashSet(source));
		});

		// Look for sinks
		PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelationsInNode = TaintSinkRecognizer.getSinkRelations(
				cfgNode, outState, getElement(), offsetTransformer,
				rawLineOffsetConverter);
		sinkRelationsInNode.forEach((influenceRef, sink) -> {
			// The recursive lookup follows the chain through earlier SSA versions, so the sink is
			// linked directly to the original sources.
			Set<TaintGraphReferenceBase> influences = influenceMap.getInfluencesRecursiveOn(influenceRef);
			influenceMap.addInfluenceOn(sink, influences);
		});

		// -- Look for a procedure/method call

		// see if we are inside PERFORM/CALL/CREATE
		// or if the line is simple method call e.g. lo_object->fill_parameter_table
		Optional<AbapMethodCallRecognizer.MethodCallInfo> methodInvocationDetails = AbapMethodCallRecognizer
				.parse(cfgNode.getTokens());

		// Only process calls and other statements if no source and no sink was detected
		if (sourceRelationsInNode.isEmpty() && sinkRelationsInNode.isEmpty()) {// no source and no sink detected

			if (methodInvocationDetails.isPresent()) {

				// With this option the call's effect is replaced by clearing its assignee, so
				// taint does not flow through library calls.
				if (options.contains(ETaintAnalysisOptions.IGNORE_CALLS_TO_SAP_LIBRARY)
						&& isCallToSapLibrary(methodInvocationDetails.get())) {

					clearTaintOnAssignee(methodInvocationDetails.get(), outState);

				} else {

					new MethodTaintAnalysisCallHandler(methodInvocationDetails.get(), outState, cfgNode, currentCFG,
							element, offsetTransformer, rawLineOffsetConverter, ssaCreatorForNode, influenceMap)
									.processMethodCall();
				}

			} else if (cfgNode.getTokens().get(0).getType() == ETokenType.DATA) { // -- Look for a DATA initialization

				processVariableInitialization(cfgNode, outState);

			} else if (cfgNode.getTokens().get(0).getType() == ETokenType.CLEAR) { // -- Look for a CLEAR statement

				processVariableCleaning(cfgNode, outState);

			} else {

				// -- For all other statements (which are neither sources nor sinks)
				// --> go over all referenced variables and all changed variables, and copy influences from read
				// to written.
				processOtherStatement(cfgNode, outState);
			}
		}

		return outState;
	}

	private void processVariableCleaning(ControlFlowNode cfgNode, MethodTaintGraphGenerationAnalysisState outState) {

		List<IToken> tokens = cfgNode.getTokens();

		CCSMAssert.isTrue(tokens.get(0).getType() == ETokenType.CLEAR,
				"Only call this function with statements starting with 'CLEAR'.");

		// The following is a very simplified approach.
		if (tokens.size() < 2) {
			// without further Tokens the structure is not known
			return;
		}

		// Only the first operand is cleared; CLEAR with several operands leaves the rest tainted.
		String variableName = tokens.get(1).getText();

		if (outState.containsReferenceFor(variableName)) {
			// clear the influence on the current reference (and its previous SSA versions)
			clearTaintOnReference(outState, variableName, outState.getReferenceFor(variableName));
		}

		// actually just 'clears' a local variable or field, data may also be cleared differently
		// clear the influence 'of this statement' on the latest(!) reference
		String methodIdentifier = TaintAnalysisUtils.buildMethodIdentifier(getElement().getUniformPath(),
				currentCFG.getMethodName());
		// A fresh reference with a new SSA and no location is stored with empty influences, so
		// reads after the CLEAR see no taint.
		clearTaintOnReference(outState, variableName, new VariableTaintGraphReference(variableName,
				ssaCreatorForNode.getNextSSA(), TaintGraphReferenceBase.EReferenceType.LOCAL, null, methodIdentifier));

	}

	public TokenElementInfo getElement() {
		return element;
	}

	private static boolean isCallToSapLibrary(AbapMethodCallRecognizer.MethodCallInfo methodCallInfo) {
		String containerTypeName = null;

		// Only static calls (class=>method) give a container name; instance calls are never
		// treated as library calls.
		if (methodCallInfo.isStaticCall()) {
			// that is: class=>method
			containerTypeName = methodCallInfo.getMethodContainerName();
		}

		if (containerTypeName == null || containerTypeName.isEmpty()) {
			// if the container type name is still empty, we have no constraint we could base a decision on
			return false;
		}

		// A container name starting with A to X, case insensitive, counts as library code; names
		// starting with Y, Z or any non letter do not.
		char firstLetter = containerTypeName.toUpperCase().charAt(0);

		// In this implementation we assume that if the target class starts with one of the letters A-X,
		// that the call is to the SAP libraries.
		return 'A' <= firstLetter && firstLetter <= 'X';
	}

	private void clearTaintOnAssignee(AbapMethodCallRecognizer.MethodCallInfo methodCallInfo,
			MethodTaintGraphGenerationAnalysisState outState) {
		String assignee = methodCallInfo.getAssignee();
		if (assignee == null || assignee.isEmpty()) {
			return; // Nothing to do
		}

		TaintGraphReferenceBase assigneeReference = MethodTaintGraphGenerationAnalysis.getReference(assignee, outState,
				ssaCreatorForNode);

		clearTaintOnReference(outState, assignee, assigneeReference);
	}

	private void clearTaintOnReference(MethodTaintGraphGenerationAnalysisState outState, String variableName,
			TaintGraphReferenceBase variableReference) {

		// An already known variable gets a new SSA version without any influences
		boolean needToClone = outState.containsReferenceFor(variableName);
		// A variable not yet known keeps the given reference as it is; only a known one gets a new
		// SSA version so older versions keep their influences.
		if (needToClone) {
			variableReference = variableReference.cloneWithNewSSA(ssaCreatorForNode.getNextSSA(), null);
		}
		outState.putReferenceFor(variableName, variableReference);

		// The empty set marks the new version as untainted rather than unknown.
		influenceMap.addInfluenceOn(variableReference, new HashSet<TaintGraphReferenceBase>());
	}

	/**
	 * Processes a variable initialization.
	 */
	private void processVariableInitialization(ControlFlowNode cfgNode,
			MethodTaintGraphGenerationAnalysisState outState) {

		// Represents a data declaration e.g., data(SCREENV) = BUREKRS.
		VariableReadWriteInfo rwInfo = cfgNode.getReadWriteInfo();

		// Reads are resolved before any write below, so a statement reading and declaring the same
		// name uses the previous version's influences.
		Set<TaintGraphReferenceBase> readReferences = influenceMap
				.getInfluencesRecursiveOn(MethodTaintGraphGenerationAnalysis.getReferences(rwInfo.getReads(), outState,
						ssaCreatorForNode));

		Set<String> writtenVariables = rwInfo.getAllWrites().stream().map(VariableWrite::getChangedVariable)
				.collect(Collectors.toSet());

		for (String declaredVariableName : writtenVariables) {
			if (outState.containsReferenceFor(declaredVariableName)) {
				// Sometimes our entity creation creates multiple subsequent methods, but we can only store the latest
				// taint information so a closer inspection would be necessary  TODO see how often this happens
				LOGGER.warn("duplicate variable declaration? " + declaredVariableName + " in "
						+ currentCFG.getMethodName());
			}

			TaintGraphReferenceBase variableReference;

			// Declarations in START-OF-SELECTION become fields keyed by file path, so other events
			// in the same file can see them.
			if (currentCFG.getMethodName().endsWith("START-OF-SELECTION")) { // This might be a DATA() which is declared
																				// on the field level

				TextRegionLocation location = TaintAnalysisUtils.createLocationForTokens(cfgNode.getTokens(),
						getElement(), offsetTransformer, rawLineOffsetConverter);

				variableReference = new TaintGraphField(getElement().getUniformPath(), declaredVariableName, location,
						ssaCreatorForNode.getNextSSA(), outState.getMethodIdentifier());

			} else {

				variableReference = new VariableTaintGraphReference(declaredVariableName,
						ssaCreatorForNode.getNextSSA(), TaintGraphReferenceBase.EReferenceType.LOCAL, null,
						outState.getMethodIdentifier());
			}

			// Register the variable, so that other code with the same name referrers to this variable
			outState.putReferenceFor(declaredVariableName, variableReference);
			influenceMap.addInfluenceOn(variableReference, readReferences);

			/*
			 * NOTE: variableReference should actually store the influence on the actual declaration which
			 * might create interesting findings, but the problem is that we will have a chain of declarations
			 * that affect the influence on the last variable (can also be a sink then => dangerous taint).
			 * For example, imagine you have a source and two subsequent declarations of the same variable, like
			 *
			 * DATA(source) = bkpf-belnr. " <- source
			 * DATA(influence) = source. " <- intermediate statement (influenced on source)
			 * DATA(target) = influence. " <- target
			 *
			 * Ideally, the influence on influence should be source -> influence, but now we have
			 * influence - influence -> target (due to SSA), so source -taints-> target.
			 * Unfortunately, offsetting this requires lots of work since we do not keep reference to intermediate
			 * statements.
			 *
			 * TODO print the unsafe influence relation somewhere else, so that this information is not lost
			 */
		}
	}

	/**
	 * Handles a generic statement (declarations and procedure calls exempt).
	 */
	private void processOtherStatement(ControlFlowNode cfgNode, MethodTaintGraphGenerationAnalysisState outState) {

		VariableReadWriteInfo rwInfo = cfgNode.getReadWriteInfo();

		TextRegionLocation location = TaintAnalysisUtils.createLocationForTokens(cfgNode.getTokens(), element,
				offsetTransformer, rawLineOffsetConverter);

		// Collect the references of all variables written in this statement
		Set<TaintGraphReferenceBase> writtenReferences = MethodTaintGraphGenerationAnalysis
				.getReferences(rwInfo.getAllWrites().stream().map(assignment -> assignment.getChangedVariable())
						.filter(variable -> variable != null).collect(Collectors.toSet()), outState, ssaCreatorForNode);

		// Read influences are collected once before the loop, so every written variable receives
		// the same influence set.
		Set<TaintGraphReferenceBase> readReferences = influenceMap
				.getInfluencesRecursiveOn(MethodTaintGraphGenerationAnalysis.getReferences(rwInfo.getReads(), outState,
						ssaCreatorForNode));

		// Every written variable gets a new SSA version, even when nothing read is tainted, which
		// replaces any earlier taint on it.
		for (TaintGraphReferenceBase reference : writtenReferences) {
			// Clone with the new SSA (based on a counter)
			TaintGraphReferenceBase newSSA = reference.cloneWithNewSSA(ssaCreatorForNode.getNextSSA(), location);

			// Fields are stored under their simple name, matching the key used when fields are
			// initialized, so later lookups find the new version.
			if (reference.getType() == TaintGraphReferenceBase.EReferenceType.FIELD) {
				outState.putReferenceFor(((TaintGraphField) reference).getSimpleFieldName(), newSSA); // We use simple
																										// field names to
																										// be able to
																										// recognize
																										// fields also
																										// in other
																										// than form
																										// and at
																										// events such
																										// as at
																										// selection-screen
			} else {
				outState.putReferenceFor(reference.getReferenceName(), newSSA);
			}

			// Replace the old references with the new references (it will be tainted,
			// so it will also keep track of that)
			this.influenceMap.addInfluenceOn(newSSA, readReferences);
		}
	}
}
