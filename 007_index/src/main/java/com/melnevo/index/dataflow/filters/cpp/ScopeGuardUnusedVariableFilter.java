/*
 * Marks a C++ variable finding as a false positive when its statement declares an object of one of
 * a fixed set of guard type names, which act through their lifetime rather than through reads.
 * Only the statement's tokens are inspected; the other arguments are ignored.
 */
package com.melnevo.index.dataflow.filters.cpp;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternBase;

import java.util.List;

/**
 * Filters if it helps the user in using the RAII (Resource Acquisition Is Initialization) idiom.
 */
public class ScopeGuardUnusedVariableFilter implements IFalsePositiveFilter {

    /**
     * Matched by token text alone, so a qualified name such as std::lock_guard matches through its
     * last token.
     */
    private static final TokenPatternBase[] SCOPE_GUARD_TYPES = new TokenPatternBase[]{
            TokenPattern.text("lock_guard"),
            TokenPattern.text("scoped_lock"),
            TokenPattern.text("unique_lock"),
            TokenPattern.text("shared_lock"),
            TokenPattern.text("ScopedTrace")
    };

    /**
     * For example, "std::lock_guard<std::mutex> lk(m);" matches as guard name, skipped
     * angle-bracket arguments, identifier lk, then everything up to the semicolon.
     */
    private static final TokenPattern SCOPE_GUARD_PATTERN = new TokenPattern()
            .alternative((Object[]) SCOPE_GUARD_TYPES)
            .skipNested(ETokenType.LT, ETokenType.GT, true)
            .sequence(ETokenType.IDENTIFIER) // matches the variable name
            .skipTo(ETokenType.SEMICOLON);

    @Override
    public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph controlFlowGraph, List<ShallowEntity> entities, TokenElementInfo element) {
        // The matched identifier is never compared with the variable argument, so any guard
        // declaration in the statement filters the finding.
        return SCOPE_GUARD_PATTERN.matchesAnywhere(statement.getTokens());
    }
}
