/*
 * Suppresses any finding, whatever its variable or statement, when some entity of the graph
 * contains an identifier token whose text is in the configured set. isFiltered walks the graph's
 * entities and passes each one to containsFilteringIdentifier for the token scan. The first hit
 * ends both loops.
 */
package com.melnevo.index.dataflow.filters;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Set;

/**
 * This filter removes findings in entities that contain any of the configured identifiers.
 */
public class IdentifierBasedFalsePositiveFilter implements IFalsePositiveFilter {

	/**
	 * Identifier texts matched against whole token texts; the reference is kept as given. With an
	 * empty set nothing is filtered.
	 */
	private final Set<String> identifiers;

	public IdentifierBasedFalsePositiveFilter(Set<String> identifiers) {
		this.identifiers = identifiers;
	}

	@Override
	public boolean isFiltered(String variable, ControlFlowNode statement, ControlFlowGraph cfg,
			List<ShallowEntity> fileEntities, TokenElementInfo node) {
		for (ShallowEntity entity : cfg.getEntities()) {
			if (containsFilteringIdentifier(entity)) {
				return true;
			}
		}
		return false;
	}

	private boolean containsFilteringIdentifier(ShallowEntity entity) {
		// Only identifier-class tokens are compared, so a keyword or literal with the same text
		// does not count.
		for (IToken token : entity.includedTokens()) {
			if (token.getType().getTokenClass() == ETokenType.ETokenClass.IDENTIFIER
					&& identifiers.contains(token.getText())) {
				return true;
			}
		}
		return false;
	}
}
