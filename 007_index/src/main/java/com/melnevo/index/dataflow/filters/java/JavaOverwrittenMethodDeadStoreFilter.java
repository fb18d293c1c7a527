package com.melnevo.index.dataflow.filters.java;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.java.JavaDataFlowHeuristic;
import com.melnevo.index.dataflow.filters.OverwrittenMethodDeadStoreFilterBase;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * A filter that removes all dead-store findings in overwritten methods.
 */
public class JavaOverwrittenMethodDeadStoreFilter extends OverwrittenMethodDeadStoreFilterBase {

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isOverwrittenMethod(ControlFlowGraph controlFlowGraph) {
		// getLast below needs at least one entity.
		CCSMAssert.isFalse(controlFlowGraph.getEntities().isEmpty(), "control flow graph without entities"); //$NON-NLS-1$

		List<ShallowEntity> shallowEntities = controlFlowGraph.getEntities();
		ShallowEntity last = CollectionUtils.getLast(shallowEntities);
		// An override annotation, or a lambda as the innermost entity, both mean the signature is
		// fixed from outside, so unused parameters are not reported.
		if (hasOverrideAnnotation(shallowEntities)) {
			return true;
		}

		if ("lambda".equals(last.getSubtype())) {//$NON-NLS-1$
			return true;
		}

		return false;
	}

	/**
	 * We iterate from outside to inside and check whether any method annotation is
	 * the override annotation. If we reach the method entity first, we abort.
	 */
	private boolean hasOverrideAnnotation(List<ShallowEntity> shallowEntities) {
		// Relies on the entities being ordered from outside to inside, with annotations placed
		// before the method they belong to.
		for (ShallowEntity shallowEntity : shallowEntities) {
			if ("method".equals(shallowEntity.getSubtype())) {//$NON-NLS-1$
				return false;
			}

			if (JavaDataFlowHeuristic.OVERRIDE_ANNOTATION_MATCHER.matches(shallowEntity)) {
				return true;
			}
		}
		return false;
	}
}
