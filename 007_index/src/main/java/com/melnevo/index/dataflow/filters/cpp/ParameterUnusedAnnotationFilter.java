/*
 * Suppresses findings on a variable whose declaration in the first entity of the control flow
 * graph carries a [[maybe_unused]] or [[gnu::unused]] attribute. Token type sequences locate each
 * attribute shape, the identifier text is then checked, and the tokens around the attribute are
 * searched for the variable name. The search on each side stops at the nearest comma, semicolon or
 * parenthesis, which bound a single declaration.
 */
package com.melnevo.index.dataflow.filters.cpp;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.EnumSet;
import java.util.List;

/**
 * Creates a finding filter for variables that are annotated with gnu::unused or with maybe_unused.
 */
public class ParameterUnusedAnnotationFilter implements IFalsePositiveFilter {

	private static final String MAYBE_UNUSED_ANNOTATION = "maybe_unused";
	private static final String GNU_UNUSED_ANNOTATION = "gnu::unused";
	/**
	 * Commas and parentheses delimit one parameter in a parameter list, and semicolons delimit a
	 * local declaration.
	 */
	private static final EnumSet<ETokenType> PARAMETER_SEPARATORS =
			EnumSet.of(ETokenType.COMMA, ETokenType.SEMICOLON, ETokenType.LPAREN, ETokenType.RPAREN);

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
							  List<ShallowEntity> fileEntities, TokenElementInfo element) {
		List<ShallowEntity> allEntities = controlFlowGraph.getEntities();
		if (allEntities.isEmpty()) {
			return false;
		}

		// Only the first entity's tokens are searched; an empty graph is never filtered.
		List<IToken> entityTokens = allEntities.get(0).includedTokens();

		// Each index points to the first bracket, so the identifier sits two tokens later.
		List<Integer> maybeUnusedAnnotationIndices = TokenStreamUtils.firstTokenOfTypeSequences(entityTokens, 0,
				new ETokenType[] {ETokenType.LBRACK, ETokenType.LBRACK, ETokenType.IDENTIFIER,
						ETokenType.RBRACK, ETokenType.RBRACK});
		for (int unusedAnnotationStartIndex : maybeUnusedAnnotationIndices) {
			if (isMaybeUnusedAnnotation(unusedAnnotationStartIndex + 2, entityTokens)
					&& isEqualUnusedVariable(variable, unusedAnnotationStartIndex, entityTokens)) {
				return true;
			}
		}

		// In this shape the tokens at offsets two, three and four are the namespace, the scope
		// operator and the attribute name.
		List<Integer> gnuUnusedAnnotationIndices = TokenStreamUtils.firstTokenOfTypeSequences(entityTokens, 0,
				new ETokenType[] {ETokenType.LBRACK, ETokenType.LBRACK, ETokenType.IDENTIFIER,
						ETokenType.SCOPE, ETokenType.IDENTIFIER, ETokenType.RBRACK, ETokenType.RBRACK});
		for (int unusedAnnotationStartIndex : gnuUnusedAnnotationIndices) {
			if( isGnuUnusedAnnotation(unusedAnnotationStartIndex + 2, entityTokens)
					&& isEqualUnusedVariable(variable, unusedAnnotationStartIndex, entityTokens)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isEqualUnusedVariable(String variable, int unusedAnnotationStartIndex,
												 List<IToken> entityTokens) {
		// Offset five is directly after the short attribute; for the long form it lands on the
		// first closing bracket, which is neither a separator nor a likely name. For
		// "f([[maybe_unused]] int x)" the scan passes "int", matches "x" and would stop at the
		// ")".
		for (int i = unusedAnnotationStartIndex + 5; i < entityTokens.size(); i++) {
			IToken currentToken = entityTokens.get(i);
			if (PARAMETER_SEPARATORS.contains(currentToken.getType())) {
				break;
			}
			if(currentToken.getText().equals(variable)){
				return true;
			}
		}
		// Walks backwards to cover an attribute written after the name, as in "int x
		// [[maybe_unused]]".
		for (int i = unusedAnnotationStartIndex - 1; i >= 0; i--) {
			IToken currentToken = entityTokens.get(i);
			if (PARAMETER_SEPARATORS.contains(currentToken.getType())) {
				break;
			}
			if(currentToken.getText().equals(variable)){
				return true;
			}
		}
		return false;
	}

	private boolean isMaybeUnusedAnnotation(int index, List<IToken> entityTokens) {
		return entityTokens.get(index).getText().equals(MAYBE_UNUSED_ANNOTATION);
	}

	private boolean isGnuUnusedAnnotation(int index, List<IToken> entityTokens) {
		// The three tokens are present because the matched type sequence guarantees them; "gnu",
		// "::" and "unused" concatenate to the constant.
		String identifiersText =
				entityTokens.get(index).getText() + entityTokens.get(index + 1).getText() + entityTokens.get(index + 2).getText();
		return GNU_UNUSED_ANNOTATION.equals(identifiersText);
	}

}
