package com.melnevo.index.usage_data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.ScheduleOption;

import org.solmerio.lib.commons.test.IndexValueClass;

/** Option for usage data collection. */
@Option(id = UsageDataReportingOption.OPTION_ID, name = UsageDataReportingOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.USAGE_DATA_REPORTING, orderingHint = 100)
@IndexValueClass(containedInBackup = true)
public class UsageDataReportingOption implements IOption {

	/**
	 * Bump when the serialized shape of this option changes, since the option is stored in the
	 * index and included in backups.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Referenced by the Option annotation; changing it detaches this class from previously stored
	 * option values.
	 */
	public static final String OPTION_ID = "usage-data-reporting";

	public static final String OPTION_NAME = "Usage Data Reporting";

	/** Whether usage data is sent to developers. */
	@JsonProperty("sendUsageInfo")
	@OptionFieldDescription(name = "Regularly transmit usage data to our developers to help us improve the product", description = "This requires an outbound connection to " + UsageDataUploadTrigger.TARGET_URL)
	public boolean sendUsageInfo = false;

	/** Whether info about number of users is reported */
	@JsonProperty("includeUsers")
	@OptionFieldDescription(name = "Include information about number of users.")
	public boolean includeUsers = true;

	/** Whether info about project configurations is reported */
	@JsonProperty("includeProjects")
	@OptionFieldDescription(name = "Include information about project configurations, such as programming languages and repository connectors used.")
	public boolean includeProjects = true;

	/** Whether info about usages of major features are reported */
	@JsonProperty("includeFeatures")
	@OptionFieldDescription(name = "Include information about usage of specific features, such as architectures and issue metrics.")
	public boolean includeFeatures = true;

	/** Whether info about system (e.g., JVM version, OS) is reported */
	@JsonProperty("includeSystem")
	@OptionFieldDescription(name = "Include information about the system, such as Java and OS versions.")
	public boolean includeSystem = true;

	/** Whether info about user agents is reported */
	@JsonProperty("includeUserAgents")
	@OptionFieldDescription(name = "Include information about the browsers and clients used to access Melnevo.")
	public boolean includeUserAgents = true;

	/** Whether info about SAP versions is reported */
	@JsonProperty("includeSapVersions")
	@OptionFieldDescription(name = "Include information about versions of SAP systems connected to Melnevo.")
	public boolean includeSapVersions = true;

	/** Whether info about number of errors is reported */
	@JsonProperty("includeErrors")
	@OptionFieldDescription(name = "Include information about number of errors in the logs.")
	public boolean includeErrors = true;

	/** The transmission schedule (if report transmission is enabled). */
	@JsonProperty("transmissionSchedule")
	@OptionFieldDescription(name = "How often to transmit updates if the option above is enabled.")
	@ScheduleOption(triggerClass = UsageDataUploadTrigger.class)
	public String transmissionSchedule = "@midnight";

	/**
	 * Accepts every combination of settings, including an empty or malformed schedule string.
	 */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// Null signals that there is no validation error.
		return null;
	}
}
