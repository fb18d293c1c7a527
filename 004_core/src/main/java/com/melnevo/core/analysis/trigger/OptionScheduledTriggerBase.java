/*
 * Periodic maintenance trigger whose job parameter holds the name of the server option that
 * scheduled it. getOptionName reads and asserts that name, and getTriggeringOption uses it to load
 * the option from the index layer.
 */
package com.melnevo.core.analysis.trigger;

import com.melnevo.core.option.IOption;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A base for triggers that are periodically scheduled by a particular option.
 */
public abstract class OptionScheduledTriggerBase extends MaintenanceTriggerBase {

	protected final <T extends IOption> T getTriggeringOption(Class<T> optionClass) throws StorageException {
		String optionName = getOptionName();
		// If no option of that name exists, this fails through CCSMAssert instead of returning an
		// empty result.
		return IOption.getServerOptionForName(optionClass, optionName, indexLayer).orElseGet(
				() -> CCSMAssert.fail("Triggering option not found!"));
	}

	protected final String getOptionName() {
		String optionName = jobDescriptor.getParameter();
		CCSMAssert.isTrue(optionName != null, "Trigger was not scheduled by an option!");
		return optionName;
	}

	@Override
	public boolean isPeriodic() {
		return true;
	}
}
