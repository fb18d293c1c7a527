package com.melnevo.index.repository.sap.abapsystem.importer;

/**
 * A trigger running an incremental ABAP repository synchronization
 * that can be triggered manually by a Melnevo user
 */
public class AbapIncrementalSynchronizeTrigger extends AbapSynchronizeTriggerBase {

	@Override
	protected EUpdateMode getTriggerMode() {
		// INCREMENT fetches only changes. If it fails, the importer retries with a RECOVERY
		// export.
		return EUpdateMode.INCREMENT;
	}
}
