/*
 * Global settings shared by all SAP system connections, stored as a server option: the SNC library
 * path, the schedule and wait limit used for polling asynchronous exports, and the logon timeout.
 * validate checks only the SNC library, and only when a path is set.
 */
package com.melnevo.index.repository.sap.abapsystem;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.ScheduleOption;
import com.melnevo.index.repository.sap.abapsystem.snc.SncUtils;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Holds global settings for all SAP system connections. */
@ExportToTypeScript
@Option(id = GlobalSapSystemConnectionOption.OPTION_ID, name = GlobalSapSystemConnectionOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.SAP, orderingHint = 90)
@IndexValueClass(containedInBackup = true)
public class GlobalSapSystemConnectionOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** Unique ID of the option. */
	public static final String OPTION_ID = "sap.abap.global";

	/** Name of this option. */
	public static final String OPTION_NAME = "SAP ABAP System Connections - Global Settings";

	/**
	 * Empty by default, which makes validate skip the library check.
	 */
	@JsonProperty("jcoSncLibrary")
	@OptionFieldDescription(name = "Full path to the OS library which provides the SNC service (optional)", description = "If environment variable, SNC_LIB, is set, you may skip this option.")
	public String jcoSncLibrary = "";

	/**
	 * The ScheduleOption annotation ties this schedule to AsynchronousAbapUpdateTrigger; the
	 * default cron expression runs every ten minutes.
	 */
	@JsonProperty("asynchronousExportResultRequestSchedule")
	@OptionFieldDescription(name = "Schedule for requesting results of asynchronous ABAP exports"
			+ " (for example '*/10 * * * *' to check every 10 minutes if background job in SAP system has finished)")
	@ScheduleOption(triggerClass = AsynchronousAbapUpdateTrigger.class)
	public String asynchronousExportResultRequestSchedule = "*/10 * * * *";

	/**
	 * AsynchronousAbapUpdateTrigger multiplies this by 3600 and drops exports whose wait in
	 * seconds exceeds the product.
	 */
	@JsonProperty("maxAsynchronousWaitHours")
	@OptionFieldDescription(name = "Maximum wait time in hours for results of asynchronous ABAP export jobs."
			+ " Scheduled jobs will not be polled anymore for results after this time-out.")
	public int maxAsynchronousWaitHours = 24;

	/** Default value of {@link #abapSystemLogonTimeout}. */
	private static final int DEFAULT_ABAP_SYSTEM_LOGON_TIMEOUT = 5;

	/**
	 * Defaults to 5 seconds; the 1 to 3600 range is checked by isLogonConnectionTimeoutValid, not
	 * by validate.
	 */
	@JsonProperty("abapSystemLogonTimeout")
	@OptionFieldDescription(name = "Timeout in seconds for logon connections to an ABAP system."
			+ " Value range is 1 - 3600."
			+ " This does not apply to connections during validation after SAP settings are saved.")
	public int abapSystemLogonTimeout = DEFAULT_ABAP_SYSTEM_LOGON_TIMEOUT;

	/** Returns whether the logon timeout lies in its documented range of 1 to 3600 seconds. */
	public static boolean isLogonConnectionTimeoutValid(int timeout) {
		// Both bounds are inclusive: 1 and 3600 pass, 0 and 3601 fail.
		return timeout >= 1 && timeout <= 3600;
	}

	/**
	 * A null result means no problem was found; a value present from SncUtils is returned as the
	 * error text.
	 */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		if (StringUtils.isEmpty(jcoSncLibrary)) {
			// If SNC library is not set, the SNC_LIB environment variable is used.
			return null;
		}

		// Checks that the configured SNC service library can be used.
		return SncUtils.validateServiceLibrary(jcoSncLibrary).orElse(null);

	}
}
