/*
 * Produces the taint sinks for one control flow node as pairs of the tracked reference and the
 * sink it reaches. The public entry skips nodes without source tokens, then picks a recognizer by
 * the element's language; only ABAP has one, the ABAP sink recognizer. The package-level helpers
 * do the shared work: look up a variable name in the node's analysis state, fill the description
 * template and build a sink located over the statement's tokens. A name the state does not track
 * yields no sink.
 */
package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.ETaintSinkType;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSink;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Computes {@link TaintGraphSink} relations for CFG nodes.
 */
public class TaintSinkRecognizer {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Marker in sink description templates, replaced by the variable name; e.g. the template
	 * "%variableName% reaches sink" with the name lv_a gives "lv_a reaches sink".
	 */
	static final String VARIABLE_NAME_PLACEHOLDER = "%variableName%";

	private TaintSinkRecognizer() {}

	/**
	 * Takes the given node, and generates all {@link TaintGraphSink}s for all read references
	 */
	public static PairList<TaintGraphReferenceBase, TaintGraphSink> getSinkRelations(ControlFlowNode node,
																					MethodTaintGraphGenerationAnalysisState state,
																					TokenElementInfo element,
																					StringOffsetTransformer offsetTransformer,
																					LineOffsetConverter rawLineOffsetConverter) {
		// A sink needs tokens for its anchor token and location, so synthetic or token-less nodes
		// yield an empty list rather than reaching the helpers, which reject empty token lists.
		if(node.isSynthetic() || node.getTokens().isEmpty()) {
			return PairList.emptyPairList();
		}
		// Every language other than ABAP yields no sink relations.
		return switch (element.getLanguage()) {
			case ABAP -> new AbapTaintSinkRecognizer().getAbapSinkRelations(node, state, element, offsetTransformer, rawLineOffsetConverter);
			default -> PairList.emptyPairList();
		};
	}

	static Optional<Pair<TaintGraphReferenceBase, TaintGraphSink>> getSinkIfKnownVariable(String potentialVariableName,
																						  String sinkDescriptionTemplate,
																						  MethodTaintGraphGenerationAnalysisState state,
																						  List<IToken> sinkStatementTokens,
																						  ETaintSinkType type,
																						  TokenElementInfo element,
																						  StringOffsetTransformer offsetTransformer,
																						  LineOffsetConverter rawLineOffsetConverter) {
		// This check comes before the empty-token check, so an untracked name returns empty even
		// when the token list is empty.
		if(!state.containsReferenceFor(potentialVariableName)) {
			return Optional.empty();
		}
		if(sinkStatementTokens.isEmpty()) {
			throw new IllegalArgumentException("Cannot create sink for empty tokens");
		}
		TaintGraphReferenceBase reference = state.getReferenceFor(potentialVariableName);
		// The map can hold a key whose value is null; such a name is logged with the element's
		// path and skipped instead of producing a sink without a reference.
		if(reference == null) {
			LOGGER.warn("Did not find reference for read variable "+potentialVariableName
					+ "("+element.getUniformPath()+")");
			return Optional.empty();
		}
		String description = sinkDescriptionTemplate.replace(VARIABLE_NAME_PLACEHOLDER, potentialVariableName);
		// The sink is anchored at the statement's first token, while its location covers every
		// token of the statement.
		TaintGraphSink sink = new TaintGraphSink(sinkStatementTokens.get(0),
				TaintAnalysisUtils.createLocationForTokens(sinkStatementTokens,
						element, offsetTransformer, rawLineOffsetConverter),
				potentialVariableName, description, type, state.getMethodIdentifier());
		return Optional.of(new Pair<>(reference, sink));
	}

	static Optional<Pair<TaintGraphReferenceBase, TaintGraphSink>> getSinkIfKnownVariableAt(int indexOfPotentialVariableToken,
																							List<IToken> tokens,
																							ETaintSinkType type,
																							String sinkDescriptionTemplate,
																							TokenElementInfo element,
																							MethodTaintGraphGenerationAnalysisState state,
																							StringOffsetTransformer offsetTransformer,
																							LineOffsetConverter rawLineOffsetConverter) {
		// The token text is lowercased to match state keys, which the source recognizer also
		// stores in lowercase; the index must lie within the token list. The whole token list, not
		// just the variable token, becomes the sink's statement.
		return getSinkIfKnownVariable(tokens.get(indexOfPotentialVariableToken).getText().toLowerCase(), sinkDescriptionTemplate,
				state, tokens, type, element, offsetTransformer, rawLineOffsetConverter);
	}

	/**
	 * Finds all read variables for the node and checks if the variable has a known reference in the current state. If so, it adds a sink for the given tokens
	 */
	static PairList<TaintGraphReferenceBase, TaintGraphSink> getSinksForAllReadKnownVariables(ControlFlowNode node,
				String sinkDescriptionTemplate,
				MethodTaintGraphGenerationAnalysisState state,
				TokenElementInfo element,
				List<IToken> tokens,
				ETaintSinkType type,
				StringOffsetTransformer offsetTransformer,
				LineOffsetConverter rawLineOffsetConverter) {
		PairList<TaintGraphReferenceBase, TaintGraphSink> sinkRelations = new PairList<>();
		// Each read variable of the node is tried on its own; untracked ones are dropped, and all
		// resulting sinks share the same tokens, type and template.
		for(String read : node.getReadWriteInfo().getReads()) {
			var optionalSinkRelation = getSinkIfKnownVariable(read,
					sinkDescriptionTemplate, state, tokens, type, element, offsetTransformer, rawLineOffsetConverter);
			if(optionalSinkRelation.isPresent()) {
				var sinkRelation = optionalSinkRelation.get();
				sinkRelations.add(sinkRelation.getFirst(), sinkRelation.getSecond());
			}
		}
		return sinkRelations;
	}

}
