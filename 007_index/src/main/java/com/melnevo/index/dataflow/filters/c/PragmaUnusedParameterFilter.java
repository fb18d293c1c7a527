package com.melnevo.index.dataflow.filters.c;

import com.melnevo.index.dataflow.FilterUnpreprocessedTokenUtils;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Removes findings on parameters that are mentioned in a pragma unused directive within the method.
 */
public class PragmaUnusedParameterFilter implements IFalsePositiveFilter {

    private static final String PRAGMA_UNUSED_LPAREN = "#pragma unused(";

    @Override
    public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph cfg,
                              List<ShallowEntity> fileEntities, TokenElementInfo element)
            throws SolmeRioException {
        if (cfg.getEntities().isEmpty()) {
            return false;
        }
        ShallowEntity preprocessedMethodEntity = cfg.getEntities().get(0);

        UnmodifiableList<IToken> unpreprocessedTokens = element.getTokens();
        List<IToken> methodTokensUnpreprocessed =
                FilterUnpreprocessedTokenUtils.getUnpreprocessedMethodTokens(preprocessedMethodEntity,
                        unpreprocessedTokens);
        for (IToken token : methodTokensUnpreprocessed) {
            if (token.getType() == ETokenType.PRAGMA_DIRECTIVE && token.getText().startsWith(PRAGMA_UNUSED_LPAREN)) {
                Set<String> unusedParametersDeclared = extractUnusedVariablesFromPragma(token.getText());
                if (unusedParametersDeclared.contains(variable)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Set<String> extractUnusedVariablesFromPragma(String pragmaTokenText){
        String unusedParametersDeclaredSeparated =
                pragmaTokenText.substring(PRAGMA_UNUSED_LPAREN.length(), pragmaTokenText.length() - 1).replace(" ",
                        "");
        return Set.of(unusedParametersDeclaredSeparated.split(","));
    }

}
