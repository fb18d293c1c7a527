package com.melnevo.index.repository.sap.abapsystem.importer;

/**
 * A trigger which triggers the synchronization of a given ABAP system with full update context.
 */
public class AbapFullSynchronizeTrigger extends AbapSynchronizeTriggerBase {

	/**
	 * Full mode makes the base trigger request a complete export rather than a delta.
	 */
	@Override
	protected EUpdateMode getTriggerMode() {
		return EUpdateMode.FULL;
	}

	@Override
	protected String getSynchronizerName() {
		// The simple class name identifies this synchronizer.
		return AbapFullSynchronizeTrigger.class.getSimpleName();
	}
}
