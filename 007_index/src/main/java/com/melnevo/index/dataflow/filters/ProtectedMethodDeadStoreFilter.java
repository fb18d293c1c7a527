package com.melnevo.index.dataflow.filters;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Filters protected methods in the overwritten case.
 * <p>
 * In these cases the declaration line also produces a "dead store", making it appear as though it would be possible to
 * remove the declaration, due to the required signature of the overwritten method, you cannot remove the parameter
 * reducing the signature, so you cannot remove the declaration.
 */
public class ProtectedMethodDeadStoreFilter extends OverwrittenMethodDeadStoreFilterBase {

	/** If the method declaration is {@code protected}, assume it is an overwrite method. */
	@Override
	protected boolean isOverwrittenMethod(ControlFlowGraph controlFlowGraph) {
		// The last entity of the graph is taken as the method itself; its start tokens hold the
		// modifiers.
		ShallowEntity methodEntity = CollectionUtils.getLast(controlFlowGraph.getEntities());
		List<IToken> tokens = methodEntity.ownStartTokens();
		// A protected modifier is only a heuristic for an override; any protected method with an
		// unused parameter is filtered.
		return TokenStreamUtils.contains(tokens, ETokenType.PROTECTED);
	}

}
