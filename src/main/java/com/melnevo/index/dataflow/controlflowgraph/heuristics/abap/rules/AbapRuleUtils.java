package com.melnevo.index.dataflow.controlflowgraph.heuristics.abap.rules;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for the ABAP control flow rules. */
public final class AbapRuleUtils {

	private AbapRuleUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the entity has the given sub type, ignoring case (ABAP keywords are case-insensitive). */
	public static boolean hasSubtype(ShallowEntity entity, String subtype) {
		return entity.getSubtype() != null && entity.getSubtype().equalsIgnoreCase(subtype);
	}
}
