package com.melnevo.index.external;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Option for the maximum age of open external upload sessions.
 */
@ExportToTypeScript
@Option(id = ExternalUploadSessionRetentionOption.OPTION_ID, name = ExternalUploadSessionRetentionOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.LIMITS)
@IndexValueClass(containedInBackup = true)
public class ExternalUploadSessionRetentionOption implements IOption {

	/** Unique serial version id. */
	private static final long serialVersionUID = 1L;

	/** The unique id of the option. */
	public static final String OPTION_ID = "external.session.retention";

	/** The name to display for the option in the UI. */
	public static final String OPTION_NAME = "External Upload Open Session Retention";

	/**
	 * The default of 30 days also applies when the option was never stored.
	 */
	private static final int DEFAULT_MAX_AGE_DAYS = 30;

	/**
	 * Zero means disabled, not "delete immediately". Callers must check isDisabled before using
	 * getMaxAgeDays as an age limit.
	 */
	private static final int DISABLED_VALUE = 0;

	/** Number of days open external upload sessions are valid. Older sessions are deleted */
	@JsonProperty("maxAge")
	@OptionFieldDescription(name = "Open upload session age limit", description = "Age threshold in days. "
			+ "Open external upload sessions older than this are automatically removed. "
			+ "Set to 0 to disable completely.")
	public int maxAgeDays = DEFAULT_MAX_AGE_DAYS;

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		if (maxAgeDays < 0) {
			return "Maximum open session age must not be negative.";
		}
		return null;
	}

	/**
	 * Get the maximum age of upload sessions (open state) in days.
	 */
	public static int getMaxAgeDays(ServerOptionIndex serverOptionIndex) throws StorageException {
		ExternalUploadSessionRetentionOption uploadSessionRetentionOption = (ExternalUploadSessionRetentionOption) ServerOptionRegistry
				.getInstance().getServerOption(ExternalUploadSessionRetentionOption.OPTION_ID,
						ExternalUploadSessionRetentionOption.class, serverOptionIndex);
		if (uploadSessionRetentionOption == null) {
			return DEFAULT_MAX_AGE_DAYS;
		}
		return uploadSessionRetentionOption.maxAgeDays;
	}

	/**
	 * This method reads the option again. A missing option counts as enabled, with the default
	 * age.
	 */
	public static boolean isDisabled(ServerOptionIndex optionIndex) throws StorageException {
		int configuredMaxAge = ExternalUploadSessionRetentionOption.getMaxAgeDays(optionIndex);
		return configuredMaxAge == DISABLED_VALUE;
	}
}
