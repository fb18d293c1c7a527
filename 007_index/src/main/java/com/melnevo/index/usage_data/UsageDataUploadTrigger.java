/*
 * Scheduled job that collects usage data as JSON and posts it to the fixed target URL. It does
 * this only when the usage data option enables sending and shadow mode is off.
 */
package com.melnevo.index.usage_data;

import com.melnevo.core.analysis.trigger.OptionScheduledTriggerBase;
import com.melnevo.core.options.ShadowModeOption;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** Uploads usage data to the developer team. */
public class UsageDataUploadTrigger extends OptionScheduledTriggerBase {

	/** Target for info collection. */
	public static final String TARGET_URL = "https://usage.example/";

	@Override
	public void execute() throws StorageException {
		UsageDataReportingOption option = getTriggeringOption(UsageDataReportingOption.class);
		GlobalStorageSystem storageSystem = indexLayer.openGlobalStorageSystem();
		// Returns without sending when no option triggered the run, when sending is disabled, or
		// when shadow mode is enabled.
		if (option == null || !option.sendUsageInfo || ShadowModeOption.isShadowModeEnabled(storageSystem)) {
			return;
		}

		String usageInfoJson = new UsageDataCollector(indexLayer).collect(option);
		InstanceInformationCollectionUtils.sendJsonData(usageInfoJson, "usage info", TARGET_URL);
	}
}
