/*
 * Ranks finding enablements by a fixed integer priority from a static table and compares two
 * values by subtracting their ranks, so sorting puts UNDECIDED first and RED last.
 */
package com.melnevo.index.migration.finding;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/** Orders {@link EFindingEnablement}s from "least" (undecided) to "most" (red) active */
public class EnablementPriorityComparator implements Comparator<EFindingEnablement> {

	/** Singleton */
	public static final EnablementPriorityComparator INSTANCE = new EnablementPriorityComparator();

	/**
	 * Filled once by the static block below; an enablement missing from this map makes get return
	 * null, and compare then throws when unboxing it.
	 */
	static private final Map<EFindingEnablement, Integer> PRIORITIES = new HashMap<>();

	static {
		PRIORITIES.put(EFindingEnablement.UNDECIDED, 0);
		PRIORITIES.put(EFindingEnablement.OFF, 1);
		PRIORITIES.put(EFindingEnablement.AUTO, 2);
		PRIORITIES.put(EFindingEnablement.YELLOW, 3);
		PRIORITIES.put(EFindingEnablement.RED, 4);
	}

	@Override
	public int compare(EFindingEnablement e1, EFindingEnablement e2) {
		// Ranks span 0 to 4, so the difference cannot overflow; e.g. comparing OFF with RED gives
		// 1 - 4 = -3, which orders OFF before RED.
		return PRIORITIES.get(e1) - PRIORITIES.get(e2);
	}
}
