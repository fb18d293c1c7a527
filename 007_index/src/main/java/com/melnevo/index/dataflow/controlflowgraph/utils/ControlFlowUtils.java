package com.melnevo.index.dataflow.controlflowgraph.utils;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utilities for working with {@link ControlFlowNode}s and other Control Flow Graph related tasks. */
public final class ControlFlowUtils {

	/**
	 * Finds the entity enclosing the control flow node with the type.
	 *
	 * @return Optional empty if no parent could be found.
	 */
	public static Optional<ShallowEntity> getEntityOfStatement(ControlFlowGraph cfg, ControlFlowNode statement, String subtype) {
		// Yields empty when the node has no tokens or no entity covers the line after its first
		// token.
		Optional<ShallowEntity> enclosingEntity = getEnclosingEntity(statement, cfg.getEntities());
		if (enclosingEntity.isEmpty()) {
			return Optional.empty();
		}

		// The enclosing entity itself is returned when it already has the requested subtype; only
		// otherwise are its parents searched.
		if (enclosingEntity.get().getSubtype().equals(subtype)) {
			return enclosingEntity;
		}

		return ShallowEntityTraversalUtils.findParentEntityWithSubType(enclosingEntity.get(), subtype);
	}

	private static Optional<ShallowEntity> getEnclosingEntity(ControlFlowNode node, List<ShallowEntity> entities) {
		List<IToken> tokens = node.getTokens();
		if (tokens.isEmpty()) {
			return Optional.empty();
		}

		// Looks up the line after the first token's line, so a node whose first token is on line
		// 10 is matched against line 11.
		int checkLineNumber = tokens.getFirst().getLineNumber() + 1;

		return ShallowEntityTraversalUtils.findEntityForLine(checkLineNumber, entities);
	}

	private ControlFlowUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
