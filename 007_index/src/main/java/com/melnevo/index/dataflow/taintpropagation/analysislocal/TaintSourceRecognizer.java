package com.melnevo.index.dataflow.taintpropagation.analysislocal;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintAnalysisUtils;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphField;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase;
import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphSource;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.resource.text.filter.util.StringOffsetTransformer;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Can compute {@link TaintGraphSource} relations. These source relations
 * are then added to the method taint graph.
 */
public class TaintSourceRecognizer {

	public static PairList<TaintGraphSource, TaintGraphReferenceBase> getSourceRelations(ControlFlowNode node,
			MethodTaintGraphGenerationAnalysisState state,
			MethodTaintGraphGenerationAnalysis.SSAcreator ssaCreator,
			TokenElementInfo element,
			StringOffsetTransformer offsetTransformer,
			LineOffsetConverter rawLineOffsetConverter) {
		// Synthetic or token-less nodes never produce sources; otherwise only ABAP is handled.
		if(node.isSynthetic() || node.getTokens().isEmpty()) {
			return PairList.emptyPairList();
		}
		OffsetTransformationHelper offsetTransformationHelper = new OffsetTransformationHelper(offsetTransformer, rawLineOffsetConverter);
		return switch (element.getLanguage()) {
			case ABAP -> getAbapSourceRelations(node, state, ssaCreator, element, offsetTransformationHelper);
			default -> PairList.emptyPairList();
		};
	}

	/**
	 * Creates {@link TaintGraphSource}s for the following patterns:
	 * <ol>
	 *     <li>Pattern 1: The statement has more than two tokens and starts with "parameters" or "parameter".
	 *     The 2nd token is the parameter name, for which a source is added.</li>
	 *     <li>Pattern 2: The statement contains a sequence IDENTIFIER, ARROW, IDENTIFIER where the last
	 *     identifier is "get_form_field". The variable assigned before the last preceding EQ token
	 *     (directly, or before a closing parenthesis) gets a source.</li>
	 * </ol>
	 */
	private static PairList<TaintGraphSource, TaintGraphReferenceBase> getAbapSourceRelations(
			ControlFlowNode node,
			MethodTaintGraphGenerationAnalysisState state,
			MethodTaintGraphGenerationAnalysis.SSAcreator ssaCreator,
			TokenElementInfo element,
			OffsetTransformationHelper offsetTransformationHelper) {
		PairList<TaintGraphSource, TaintGraphReferenceBase> sourceRelations = new PairList<>();
		List<IToken> tokens = node.getTokens();
		// Two tokens or fewer cannot match either pattern, so both are skipped.
		if(tokens.size() <= 2) {
			return PairList.emptyPairList();
		}
		// Pattern 1
		if(tokens.get(0).getType() == ETokenType.PARAMETERS || tokens.get(0).getType() == ETokenType.PARAMETER) {
			// 2nd token determines variable name
			String parameterName = tokens.get(1).getText().toLowerCase();
			var offsetTransformer = offsetTransformationHelper.getOffsetTransformer();
			var rawLineOffsetConverter = offsetTransformationHelper.getRawLineOffsetConverter();
			TextRegionLocation location = TaintAnalysisUtils.createLocationForTokens(tokens,
					element, offsetTransformer, rawLineOffsetConverter);
			TaintGraphField parameterField = new TaintGraphField(
					element.getUniformPath(),
					parameterName,
					location,
					ssaCreator.getNextSSA(),
					state.getMethodIdentifier());
			// Registering the field in the state makes later reads of this name resolve to the
			// source reference.
			state.putReferenceFor(parameterName, parameterField);

			sourceRelations.add(new TaintGraphSource(tokens.get(1), parameterName,
					TaintAnalysisUtils.createLocationForTokens(tokens, element,
							offsetTransformer, rawLineOffsetConverter),
					state.getMethodIdentifier()), parameterField);
		}
		// Pattern 2 runs whether or not Pattern 1 matched, so one statement can yield sources from
		// both.
		addAbapGetFormFieldSourceRelations(sourceRelations, tokens, state, ssaCreator, element, offsetTransformationHelper);
		return sourceRelations;
	}

	private static void addAbapGetFormFieldSourceRelations(
			PairList<TaintGraphSource, TaintGraphReferenceBase> sourceRelations,
			List<IToken> tokens,
			MethodTaintGraphGenerationAnalysisState state,
			MethodTaintGraphGenerationAnalysis.SSAcreator ssaCreator,
			TokenElementInfo element,
			OffsetTransformationHelper offsetTransformationHelper) {
		// Pattern 2
		List<Integer> sequenceIndices = TokenStreamUtils.allStartingIndicesOfTypeSequence(tokens, 0, tokens.size(),
				new ETokenType[]{ETokenType.IDENTIFIER, ETokenType.ARROW, ETokenType.IDENTIFIER});
		for(int sequenceIndex : sequenceIndices) {
			if (sequenceIndex == -1) {
				continue;
			}
			// Only the called method name is decisive here
			String sourceCandidate = tokens.get(sequenceIndex + 2).getText();

			if(!sourceCandidate.equalsIgnoreCase("get_form_field")) {
				continue;
			}
			// Find what is the result of the GET_FORM_FIELD call
			// We assume that the return value is stored in some IDENTIFIER, so we need to find an EQUALS before it.
			int eqTokenIndex = TokenStreamUtils.lastTokenMatching(tokens, 0, sequenceIndex, ETokenType.EQ);
			// An EQ at index 0 has no token before it to take as the assigned variable.
			if(eqTokenIndex < 1) {
				continue;
			}
			int assignedVariableIndex;
			// either simply the token before the equal token
			// or the identifier before an RPAREN that directly precedes the equal token
			assignedVariableIndex = eqTokenIndex - 1;
			if(tokens.get(assignedVariableIndex).getType() != ETokenType.IDENTIFIER) {
				// Accepts a form like "var ) =" by stepping back over the closing parenthesis; any
				// other token before EQ gives no source.
				if(tokens.get(assignedVariableIndex).getType() == ETokenType.RPAREN
						&& eqTokenIndex >= 2
						&& tokens.get(eqTokenIndex - 2).getType() == ETokenType.IDENTIFIER) {
					assignedVariableIndex = eqTokenIndex - 2;
				} else {
					continue;
				}
			}
			addSingleAbapSourceRelation(sourceRelations, tokens, assignedVariableIndex, state, ssaCreator, element, offsetTransformationHelper);
		}
	}

	private static void addSingleAbapSourceRelation(
			PairList<TaintGraphSource, TaintGraphReferenceBase> sourceRelations,
			List<IToken> tokens,
			int tokenIndex,
			MethodTaintGraphGenerationAnalysisState state,
			MethodTaintGraphGenerationAnalysis.SSAcreator ssaCreator,
			TokenElementInfo element,
			OffsetTransformationHelper offsetTransformationHelper) {
		var offsetTransformer = offsetTransformationHelper.getOffsetTransformer();
		var rawLineOffsetConverter = offsetTransformationHelper.getRawLineOffsetConverter();
		// Lower-cased to match the names used by sink lookups.
		String parameterName = tokens.get(tokenIndex).getText().toLowerCase();
		// The location spans the whole statement, not just the assigned variable token.
		TextRegionLocation location = TaintAnalysisUtils.createLocationForTokens(tokens,
				element, offsetTransformer, rawLineOffsetConverter);
		// A new SSA per source, so several sources in one statement get distinct references, and
		// the last put for a name wins in the state.
		TaintGraphField parameterField = new TaintGraphField(
				element.getUniformPath(),
				parameterName,
				location,
				ssaCreator.getNextSSA(),
				state.getMethodIdentifier());
		state.putReferenceFor(parameterName, parameterField);

		sourceRelations.add(new TaintGraphSource(tokens.get(tokenIndex), parameterName,
				TaintAnalysisUtils.createLocationForTokens(tokens, element,
						offsetTransformer, rawLineOffsetConverter),
				state.getMethodIdentifier()), parameterField);
	}

	private static class OffsetTransformationHelper {
		private final StringOffsetTransformer offsetTransformer;
		private final LineOffsetConverter rawLineOffsetConverter;

		private OffsetTransformationHelper(StringOffsetTransformer offsetTransformer, LineOffsetConverter rawLineOffsetConverter) {
			this.offsetTransformer = offsetTransformer;
			this.rawLineOffsetConverter = rawLineOffsetConverter;
		}

		private StringOffsetTransformer getOffsetTransformer() {
			return offsetTransformer;
		}

		private LineOffsetConverter getRawLineOffsetConverter() {
			return rawLineOffsetConverter;
		}
	}

}
