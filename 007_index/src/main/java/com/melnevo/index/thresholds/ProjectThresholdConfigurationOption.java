/*
 * Project-level option storing the name of the threshold configuration a project uses, starting as
 * "Melnevo Default". The annotations register it under the thresholds category, export it to
 * TypeScript and include it in backups.
 */
package com.melnevo.index.thresholds;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.CustomTypeOption;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

@Option(
		id = ProjectThresholdConfigurationOption.OPTION_ID,
		name = ProjectThresholdConfigurationOption.OPTION_NAME,
		type = EOptionType.PROJECT,
		category = EOptionCategory.THRESHOLDS
)
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public class ProjectThresholdConfigurationOption implements IOption {

	private static final long serialVersionUID = 1L;

	public static final String OPTION_ID = "threshold.configuration";
	public static final String OPTION_NAME = "Threshold Configuration";

	/**
	 * The JSON name is fixed here, so renaming the field keeps stored values readable.
	 */
	@JsonProperty(value = "thresholdConfigurationName")
	@CustomTypeOption
	@OptionFieldDescription(name = "Threshold configuration")
	@VisibleForTesting
	public String thresholdConfigurationName = "Melnevo Default";

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// Returns an error message when the name is null or empty. Null means the value is valid.
		if (StringUtils.isEmpty(thresholdConfigurationName)) {
			return "Threshold configuration name is required";
		}
		return null;
	}
}
