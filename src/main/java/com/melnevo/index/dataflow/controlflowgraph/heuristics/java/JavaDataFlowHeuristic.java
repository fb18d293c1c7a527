/*
 * Supplies the Java control flow rules, which here are just the default C-like ones. It also
 * provides two annotation matchers, for @SuppressWarnings and @Override, which share one name
 * check that accepts both simple and qualified names.
 */
package com.melnevo.index.dataflow.controlflowgraph.heuristics.java;

import com.melnevo.index.dataflow.controlflowgraph.heuristics.clike.CLikeDataFlowHeuristicBase;
import com.melnevo.index.dataflow.controlflowgraph.heuristics.rules.IControlFlowRule;
import com.melnevo.index.dataflow.controlflowgraph.utils.matcher.IShallowEntityMatcher;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.lib.commons.collections.PairList;

/** The data flow heuristic of Java. */
public class JavaDataFlowHeuristic extends CLikeDataFlowHeuristicBase {

	/** Matches <code>@SuppressWarnings</code> annotations. */
	public static final IShallowEntityMatcher SUPPRESS_WARNINGS_ANNOTATION_MATCHER = entity -> isAnnotation(entity,
			"SuppressWarnings");

	/** Matches <code>@Override</code> annotations. */
	public static final IShallowEntityMatcher OVERRIDE_ANNOTATION_MATCHER = entity -> isAnnotation(entity,
			"Override");

	@Override
	protected PairList<IShallowEntityMatcher, IControlFlowRule> getRules() {
		PairList<IShallowEntityMatcher, IControlFlowRule> rules = new PairList<>();
		addDefaultRules(rules);
		return rules;
	}

	/** Returns whether the entity is an annotation of the given (simple or qualified) name. */
	private static boolean isAnnotation(ShallowEntity entity, String name) {
		// The dot suffix lets a qualified name such as java.lang.Override match, while MyOverride
		// does not. The null check makes unnamed entities yield false instead of throwing.
		return entity.getType() == EShallowEntityType.META && "annotation".equals(entity.getSubtype())
				&& entity.getName() != null
				&& (entity.getName().equals(name) || entity.getName().endsWith("." + name));
	}
}
