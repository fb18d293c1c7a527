/*
 * Holds the project-level maximum upload age in days as a string, checks it in validate and
 * exposes it as an Optional number through getMaxUploadDays. validate returns null when the value
 * is acceptable and an error message otherwise.
 */
package com.melnevo.service.external.input;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;

import java.util.Optional;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * {@link IOption} for setting the maximum age of uploads that are accepted.
 */
@ExportToTypeScript
@Option(
		id = RejectOldUploadsOption.OPTION_ID,
		name = RejectOldUploadsOption.OPTION_NAME,
		type = EOptionType.PROJECT,
		category = EOptionCategory.EXTERNAL_UPLOADS)
@IndexValueClass(containedInBackup = true)
public class RejectOldUploadsOption implements IOption {

	private static final long serialVersionUID = 1L;

	public static final String OPTION_ID = "upload.max-age";
	public static final String OPTION_NAME =
			"The maximum upload age to accept. "
					+ "This option can prevent huge rollbacks by refusing uploads with timestamps too far in the past. "
					+ "A value of 0 will reject all uploads.";

	/**
	 * Kept as a string so the empty default can mean no limit. The JSON name is maxUploadDays.
	 */
	@JsonProperty("maxUploadDays")
	@OptionFieldDescription(
			name = "The maximum number of days an upload may be made back in time, which in turn may cause rollbacks. "
					+ "Leave empty to allow all uploads.")
	public String maxUploadDays = "";

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		if (StringUtils.isEmpty(maxUploadDays)) {
			return null;
		}
		try {
			int result = Integer.parseInt(maxUploadDays);
			// Zero passes, so "0" is accepted, while "-3" parses but gets the error message.
			if (result >= 0) {
				return null;
			} else {
				return "Max number of days must be positive.";
			}
		} catch (NumberFormatException e) {
			// Reached for text such as "30.5" or "abc", or for a number too large for int such as
			// "3000000000".
			return "Invalid number. Please insert a number of days, e.g. '30'";
		}
	}

	public Optional<Integer> getMaxUploadDays() {
		if (StringUtils.isEmpty(maxUploadDays)) {
			return Optional.empty();
		}
		// Parses without a guard, so a value that validate would reject as non-numeric throws
		// NumberFormatException here. "30" yields Optional.of(30), and the empty string has
		// already returned Optional.empty().
		return Optional.of(Integer.parseInt(maxUploadDays));
	}
}
