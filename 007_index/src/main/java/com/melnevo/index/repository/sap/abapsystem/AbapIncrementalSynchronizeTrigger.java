package com.melnevo.index.repository.sap.abapsystem;

/**
 * Trigger implementation that incrementally synchronizes the SAP Git repositories.
 */
public class AbapIncrementalSynchronizeTrigger extends AbapSynchronizeTriggerBase {

	/**
	 * Increment mode makes each run synchronize only the changes in the SAP repositories.
	 */
	@Override
	protected EUpdateMode getTriggerMode() {
		return EUpdateMode.INCREMENT;
	}

	@Override
	protected String getSynchronizerName() {
		return AbapIncrementalSynchronizeTrigger.class.getSimpleName();
	}

}
