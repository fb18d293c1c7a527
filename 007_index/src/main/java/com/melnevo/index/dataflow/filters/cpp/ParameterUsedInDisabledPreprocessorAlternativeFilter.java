/*
 * Suppresses dead-store findings on parameters that are referenced in code removed by
 * preprocessing, such as an inactive conditional branch. Each entity of the control flow graph is
 * mapped back to the unpreprocessed tokens, unqualified references to the variable are collected,
 * and each reference is looked up among the entity's preprocessed tokens. A reference missing
 * after preprocessing that is not directly assigned counts as a possible read in another build
 * configuration.
 */
package com.melnevo.index.dataflow.filters.cpp;

import com.melnevo.index.dataflow.FilterUnpreprocessedTokenUtils;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.deadstore.DeadStoreAnalysisFindingsCreator;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Removes potential false-positive dead stores on parameters, if they occur in a branch that is removed during pre-processing because of e.g. conditional compilation.
 */
public class ParameterUsedInDisabledPreprocessorAlternativeFilter implements IFalsePositiveFilter {

    @Override
    public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph,
                              List<ShallowEntity> fileEntities, TokenElementInfo element)
            throws SolmeRioException {
        // Findings that are not on a parameter are never filtered here.
        if (!DeadStoreAnalysisFindingsCreator.isFindingOnParameter(statement, element.getLanguage())) {
            return false;
        }

        UnmodifiableList<IToken> unpreprocessedTokens = element.getTokens();

        for (ShallowEntity preprocessedMethodEntity : controlFlowGraph.getEntities()) {
            List<IToken> methodTokensUnpreprocessed =
                    FilterUnpreprocessedTokenUtils.getUnpreprocessedMethodTokens(preprocessedMethodEntity,
                            unpreprocessedTokens);
            List<Integer> parameterReferenceIndices = getReferenceTokens(variable, methodTokensUnpreprocessed);
            for (int referenceIndex : parameterReferenceIndices) {
                IToken referenceToken = methodTokensUnpreprocessed.get(referenceIndex);

                // Tokens from the two streams are compared by type, offset and text, so only the
                // same source position counts as present; a same-named reference elsewhere in the
                // active code does not.
                boolean isRemovedByPreprocessing = !CollectionUtils.anyMatch(preprocessedMethodEntity.includedTokens(),
                        token -> token.getType() == referenceToken.getType() &&
                                token.getOffset() == referenceToken.getOffset() &&
                                token.getText().equals(referenceToken.getText()));
                // The bounds check covers a reference that is the last token; a disabled "x = 0;"
                // is a write, not a use, and does not suppress the finding.
                boolean isFollowedByAssignment =
                        referenceIndex + 1 < methodTokensUnpreprocessed.size() &&
                                methodTokensUnpreprocessed.get(referenceIndex + 1).getType() == ETokenType.EQ;

                // A single qualifying reference in any entity is enough to filter.
                if (isRemovedByPreprocessing && !isFollowedByAssignment) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns indices of identifier tokens equal to the variable, skipping those preceded by a
     * scope operator so that a qualified name such as "A::x" is not taken for parameter x; the
     * index zero check keeps the lookback in range.
     */
    private static List<Integer> getReferenceTokens(String variable, List<IToken> methodTokensUnpreprocessed) {
        List<Integer> referenceIndices = new ArrayList<>();
        for (int i = 0; i < methodTokensUnpreprocessed.size(); i++) {
            IToken currentToken = methodTokensUnpreprocessed.get(i);
            if (currentToken.getType() == ETokenType.IDENTIFIER && currentToken.getText().equals(variable) &&
                    (i == 0 || methodTokensUnpreprocessed.get(i - 1).getType() != ETokenType.SCOPE)) {
                referenceIndices.add(i);
            }
        }
        return referenceIndices;
    }

}
