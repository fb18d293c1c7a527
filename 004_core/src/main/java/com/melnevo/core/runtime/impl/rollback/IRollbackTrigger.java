package com.melnevo.core.runtime.impl.rollback;

/**
 * Marker interface for the rollback triggers.
 */
public sealed interface IRollbackTrigger permits RollbackTrigger, ForceRollbackTrigger {
	// marker interface
}
