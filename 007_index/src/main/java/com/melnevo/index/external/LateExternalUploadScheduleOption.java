/*
 * Server option that stores an index-wide upload schedule string and an age threshold in minutes
 * for treating an upload as late. Two static getters fetch the stored option from the server
 * option registry for a given option index and read one field each. When no option is stored, the
 * schedule getter returns null and the threshold getter falls back to 60 minutes.
 */
package com.melnevo.index.external;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.ScheduleOption;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Contains the cron for the index-wide schedule defining when to perform uploads containing old data which can cause
 * expensive rollback operations. If empty the external uploads are processed immediately.
 */
@ExportToTypeScript
@Option(id = LateExternalUploadScheduleOption.OPTION_ID, name = LateExternalUploadScheduleOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.LIMITS)
@IndexValueClass(containedInBackup = true)
public class LateExternalUploadScheduleOption implements IOption {

	private static final long serialVersionUID = 1L;

	public static final String OPTION_ID = "late.upload.schedule";

	/** Name of this option. */
	public static final String OPTION_NAME = "Late External Upload Processing";

	/**
	 * Serves as the field default and as the value getAgeThreshold returns when no option is
	 * stored, so both cases give 60 minutes.
	 */
	private static final int DEFAULT_AGE_THRESHOLD = 60;

	/**
	 * The ScheduleOption annotation ties this cron string to
	 * DelayedExternalUploadIntegrationTrigger; a stored option without a schedule holds the empty
	 * string, not null.
	 */
	@OptionFieldDescription(name = "Upload schedule defining when to process uploads for old timestamps causing potentially expensive rollback operations. Leave empty for 'normal' upload processing.")
	@ScheduleOption(triggerClass = DelayedExternalUploadIntegrationTrigger.class)
	@JsonProperty("uploadSchedule")
	public String uploadSchedule = "";

	/**
	 * Nothing checks this value, so zero or negative minutes are kept exactly as given.
	 */
	@OptionFieldDescription(name = "Age threshold in minutes defining when an upload is considered 'late'")
	@JsonProperty("uploadAgeThreshold")
	public int uploadAgeThreshold = DEFAULT_AGE_THRESHOLD;

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// No field is checked here, so any schedule string and any threshold are accepted.
		return null;
	}

	/** Returns the index-wide cron for the deferred upload processing trigger. */
	public static String getUploadSchedule(ServerOptionIndex serverOptionIndex) throws StorageException {
		LateExternalUploadScheduleOption lateUploadOption = ServerOptionRegistry.getInstance()
				.getServerOption(OPTION_ID, LateExternalUploadScheduleOption.class, serverOptionIndex);
		if (lateUploadOption == null) {
			// An absent option yields null, which differs from the empty string of a stored
			// option, so callers see two distinct "no schedule" values.
			return null;
		}
		return lateUploadOption.uploadSchedule;
	}

	/** Returns the age threshold in minutes for considering uploads as "late". */
	public static int getAgeThreshold(ServerOptionIndex serverOptionIndex) throws StorageException {
		LateExternalUploadScheduleOption lateUploadOption = ServerOptionRegistry.getInstance()
				.getServerOption(OPTION_ID, LateExternalUploadScheduleOption.class, serverOptionIndex);
		if (lateUploadOption == null) {
			// Unlike getUploadSchedule, an absent option yields the default rather than null.
			return DEFAULT_AGE_THRESHOLD;
		}
		return lateUploadOption.uploadAgeThreshold;
	}
}
