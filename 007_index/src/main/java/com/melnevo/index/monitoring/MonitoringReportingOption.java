/*
 * Server option that holds the schedule on which MonitoringDataUploader runs; the ScheduleOption
 * annotation on its single field binds that string to the uploader class. The option is visible
 * only while the monitoring-upload feature toggle is enabled. It is listed under usage-data
 * reporting and is included in backups.
 */
package com.melnevo.index.monitoring;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.ScheduleOption;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Option to configure monitoring reporting. When a schedule is set, an overview of the server state is uploaded to
 * the monitoring server on that schedule.
 */
@ExportToTypeScript
@Option(id = MonitoringReportingOption.OPTION_ID, name = MonitoringReportingOption.OPTION_NAME, type = EOptionType.SERVER, visibilityFeatureToggle = EFeatureToggle.ENABLE_MONITORING_UPLOAD, category = EOptionCategory.USAGE_DATA_REPORTING, orderingHint = 200)
@IndexValueClass(containedInBackup = true)
public class MonitoringReportingOption implements IOption {
	private static final long serialVersionUID = 1L;

	public static final String OPTION_ID = "monitoring-reporting";

	public static final String OPTION_NAME = "Monitoring Data Reporting";

	/**
	 * The default is an empty string, and the field description says that leaving it empty
	 * disables transmission.
	 */
	@JsonProperty("transmissionSchedule")
	@OptionFieldDescription(name = "How often to transmit monitoring data. Leave empty to disable.")
	@ScheduleOption(runnableClass = MonitoringDataUploader.class)
	public String transmissionSchedule = "";

	/**
	 * Returning null accepts every value, the empty string included, so the schedule text is not
	 * checked by this option.
	 */
	@Override
	public String validate(IStorageInfo globalStorageInfo, InstanceConfiguration config) {
		return null;
	}

}
