package com.melnevo.index.repository.sap.abapsystem.importer;

/**
 * A trigger which triggers the synchronization of a given ABAP system with incremental update context.
 */
public class AbapIncrementalSynchronizeTrigger extends AbapSynchronizeTriggerBase {

	/**
	 * Incremental mode asks for a delta export. A failed increment is retried with a recovery
	 * export.
	 */
	@Override
	protected EUpdateMode getTriggerMode() {
		return EUpdateMode.INCREMENT;
	}

	@Override
	protected String getSynchronizerName() {
		// The simple class name identifies this synchronizer.
		return AbapIncrementalSynchronizeTrigger.class.getSimpleName();
	}
}
