package com.melnevo.index.repository.sap.abapsystem.importer;

/**
 * A trigger running a full ABAP repository synchronization
 * that can be triggered manually by a Melnevo user
 */
public class AbapFullSynchronizeTrigger extends AbapSynchronizeTriggerBase {

	@Override
	protected EUpdateMode getTriggerMode() {
		// A FULL update asks the SAP system for a complete export.
		return EUpdateMode.FULL;
	}
}
