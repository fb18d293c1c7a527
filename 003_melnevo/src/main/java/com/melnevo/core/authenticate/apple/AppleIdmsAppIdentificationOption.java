/*
 * Holds a single server option with application credentials for two environments, PROD and UAT,
 * each made of an application ID string and an admin password. validate checks only the IDs, and
 * either may be left empty. getValuesForEnvironment picks the pair for one environment and throws
 * StorageException unless that pair has a nonzero ID and a non-empty password, so an incomplete
 * pair is reported only when it is first used.
 */
package com.melnevo.core.authenticate.apple;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.PasswordOption;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Apple IdMS option for identifying for an application.
 */
@ExportToTypeScript
@Option(id = AppleIdmsAppIdentificationOption.OPTION_ID, name = "Apple IdMS", type = EOptionType.SERVER, visibilityFeatureToggle = EFeatureToggle.ENABLE_APPLE_SPECIFIC_FEATURES, category = EOptionCategory.APPLE, orderingHint = 100)
@IndexValueClass(containedInBackup = true)
public class AppleIdmsAppIdentificationOption implements IOption {

	public static final String OPTION_ID = "apple.idms.application.identification";

	private static final long serialVersionUID = 1L;

	/**
	 * IDs are strings so empty input is allowed; they are parsed to long only when validated or
	 * read.
	 */
	@OptionFieldDescription(name = "Production App ID", description = "The application ID obtained during the registration.")
	@JsonProperty
	private String prodApplicationId;

	@OptionFieldDescription(name = "Production Password", description = "The application admin password set during the registration.")
	@JsonProperty
	@PasswordOption
	public String prodApplicationAdminPassword;

	@OptionFieldDescription(name = "UAT App ID", description = "The application ID obtained during the registration.")
	@JsonProperty
	private String uatApplicationId;

	@OptionFieldDescription(name = "UAT Password", description = "The application admin password set during the registration.")
	@JsonProperty
	@PasswordOption
	public String uatApplicationAdminPassword;

	public AppleIdmsAppIdentificationOption() {
	}

	@VisibleForTesting
	public AppleIdmsAppIdentificationOption(String uatApplicationId, String uatApplicationAdminPassword) {
		this.prodApplicationId = uatApplicationId;
		this.prodApplicationAdminPassword = uatApplicationAdminPassword;
	}

	/**
	 * Returns an error text or null: an empty or null ID passes, "0" gives "... may not be 0", and
	 * "12a" gives "... must be a valid number".
	 */
	private static @Nullable String validateApplicationId(String id, String readableName) {
		if (StringUtils.isEmpty(id)) {
			return null;
		}
		try {
			long appId = Long.parseLong(id);
			if (appId == 0) {
				return readableName + " may not be 0";
			}
			return null;
		} catch (NumberFormatException e) {
			return readableName + " must be a valid number";
		}
	}

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		// The PROD error, if any, is returned first, so a UAT error shows only once PROD is valid.
		String errorMessage = validateApplicationId(prodApplicationId, "Prod Application ID");
		if (errorMessage != null) {
			return errorMessage;
		}
		return validateApplicationId(uatApplicationId, "UAT Application ID");
	}

	public AppleIdmsAppIdentification getValuesForEnvironment(EAppleEnvironment environment) throws StorageException {
		String applicationIdString;
		String applicationAdminPassword;
		// The null case is listed explicitly; without it the switch would throw
		// NullPointerException, and here it becomes an IllegalStateException instead.
		switch (environment) {
			case null -> throw new IllegalStateException("Environment must not be null");
			case PROD -> {
				applicationIdString = this.prodApplicationId;
				applicationAdminPassword = this.prodApplicationAdminPassword;
			}
			case UAT -> {
				applicationIdString = this.uatApplicationId;
				applicationAdminPassword = this.uatApplicationAdminPassword;
			}
		}
		// An unset or empty ID string stays 0 and so fails the check below; a non-numeric string
		// throws NumberFormatException from parseLong instead.
		long applicationId = 0L;
		if (applicationIdString != null && !applicationIdString.isEmpty()) {
			applicationId = Long.parseLong(applicationIdString);
		}
		// For example, UAT with ID "42" but no password throws, while PROD with ID "42" and a
		// password returns an identification for 42.
		if (applicationId == 0 || StringUtils.isEmpty(applicationAdminPassword)) {
			throw new StorageException("Apple IdMS application identification is invalid. The server option is not set for " + environment + " environments");
		}
		return new AppleIdmsAppIdentification(applicationId, applicationAdminPassword);
	}
}
