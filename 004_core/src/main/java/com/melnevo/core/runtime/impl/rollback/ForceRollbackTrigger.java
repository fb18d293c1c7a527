package com.melnevo.core.runtime.impl.rollback;

import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Trigger for a forced rollback of the commits specified on job schedule. It
 * runs fully isolated with priority.
 */
public final class ForceRollbackTrigger extends PrivilegedTriggerBase implements IRollbackTrigger {

	/** {@inheritDoc} */
	@Override
	public void execute() {
		// The trigger only checks that a scheduling commit is present; the scheduling commit names
		// the commits to roll back, so a job without one fails here.
		CCSMAssert.isNotNull(jobDescriptor.getSchedulingCommit(), "Should never be scheduled without commit!");

	}

	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.CHEAP;
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		// Priority and full isolation mean no other trigger runs alongside this one.
		return ETriggerConcurrency.PRIORITY_FULLY_ISOLATED;
	}

}
