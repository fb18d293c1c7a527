package com.melnevo.index.repository.sap.abapsystem;

/**
 * Trigger implementation that fully synchronizes the SAP Git repositories.
 */
public class AbapFullSynchronizeTrigger extends AbapSynchronizeTriggerBase {

	/**
	 * Full mode makes every run synchronize the SAP repositories completely.
	 */
	@Override
	protected EUpdateMode getTriggerMode() {
		return EUpdateMode.FULL;
	}

	@Override
	protected String getSynchronizerName() {
		return AbapFullSynchronizeTrigger.class.getSimpleName();
	}

}
