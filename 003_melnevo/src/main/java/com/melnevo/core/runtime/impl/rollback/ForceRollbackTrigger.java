/*
 * Turns the RollbackRequest stored in a scheduled job into a RequestRollback post-trigger action,
 * so this trigger only requests the rollback and does not perform it. It reports itself as cheap
 * and as priority fully isolated.
 */
package com.melnevo.core.runtime.impl.rollback;

import com.melnevo.core.analysis.configuration.TriggerId;
import com.melnevo.core.analysis.trigger.IPostTriggerAction;
import com.melnevo.core.analysis.trigger.PrivilegedTriggerBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;
import com.melnevo.core.runtime.api.rollback.RollbackRequest;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Trigger that forces an immediate {@link RollbackRequest} without performing the rollback itself.
 */
public final class ForceRollbackTrigger extends PrivilegedTriggerBase implements IRollbackTrigger {

	/** The statically bound {@link TriggerId} of this trigger. */
	public static final TriggerId<ForceRollbackTrigger> TRIGGER_ID = TriggerId.ofPrivilegedTrigger(
			ForceRollbackTrigger.class);

	@Override
	public void execute() throws JsonSerializationException {
		// The job must carry a scheduling commit; if it is null the assertion fails before any
		// action is queued.
		CCSMAssert.isNotNull(jobDescriptor.getSchedulingCommit(), "Should never be scheduled without commit!");

		// Reads the request from the job's parameter object, which is where this trigger expects
		// the RollbackRequest to be.
		RollbackRequest rollbackRequest = jobDescriptor.getParameterObject(RollbackRequest.class);
		addPostTriggerAction(new IPostTriggerAction.RequestRollback(rollbackRequest));
	}

	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.CHEAP;
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.PRIORITY_FULLY_ISOLATED;
	}
}
