package com.melnevo.index.dataflow.filters.cs;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.filters.OverwrittenMethodDeadStoreFilterBase;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Uses the method's modifiers (override, new) or its lambda subtype to find out if the method might be called by an
 * external caller.
 */
public class CsOverwrittenMethodDeadStoreFilter extends OverwrittenMethodDeadStoreFilterBase {

	@Override
	protected boolean isOverwrittenMethod(ControlFlowGraph controlFlowGraph) {
		// The graph must have at least one entity; the first one is the method.
		CCSMAssert.isFalse(controlFlowGraph.getEntities().isEmpty(), "control flow graph without entities");
		ShallowEntity methodEntity = controlFlowGraph.getEntities().get(0);

		// Override and new methods keep their signature fixed by the base type, so unused
		// parameters are expected there.
		if (TokenStreamUtils.containsAny(methodEntity.ownStartTokens(),
				new ETokenType[] { ETokenType.OVERRIDE, ETokenType.NEW })) {
			return true;
		}

		// Lambdas are treated like overridden methods because their signature is fixed by the
		// delegate they implement.
		if ("lambda".equals(methodEntity.getSubtype())) {
			return true;
		}

		return false;
	}
}
