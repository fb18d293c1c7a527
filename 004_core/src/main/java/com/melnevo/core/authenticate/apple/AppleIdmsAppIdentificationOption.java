/*
 * Holds, as a single server option, the registered application ID and admin password for each of
 * the two environments, PROD and UAT, with both passwords marked as password fields. The validate
 * method checks only that both IDs parse to non-zero longs; it never checks the passwords. When
 * the values are actually used, getValuesForEnvironment picks the ID and password for the
 * requested environment, checks them again, and packs them into an AppleIdmsAppIdentification
 * record.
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

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/** Contains the application ID and password validating as the registered Melnevo Apple application. */
@ExportToTypeScript
@Option(id = AppleIdmsAppIdentificationOption.OPTION_ID, name = "Apple IdMS", type = EOptionType.SERVER, visibilityFeatureToggle = EFeatureToggle.ENABLE_APPLE_SPECIFIC_FEATURES, category = EOptionCategory.APPLE, orderingHint = 100)
@IndexValueClass(containedInBackup = true)
public class AppleIdmsAppIdentificationOption implements IOption {

	public static final String OPTION_ID = "apple.idms.application.identification";
	private static final long serialVersionUID = 1L;

	@JsonProperty("prodApplicationAdminPassword")
	@PasswordOption
	@OptionFieldDescription(name = "Production Password", description = "The application admin password set during the registration.")
	public String prodApplicationAdminPassword;

	@JsonProperty("uatApplicationAdminPassword")
	@PasswordOption
	@OptionFieldDescription(name = "UAT Password", description = "The application admin password set during the registration.")
	public String uatApplicationAdminPassword;

	@JsonProperty("prodApplicationId")
	@OptionFieldDescription(name = "Production App ID", description = "The application ID obtained during the registration.")
	private String prodApplicationId;

	@JsonProperty("uatApplicationId")
	@OptionFieldDescription(name = "UAT App ID", description = "The application ID obtained during the registration.")
	private String uatApplicationId;

	/** Constructor */
	public AppleIdmsAppIdentificationOption() {
		/* Required for Jackson */
	}

	/** Constructor */
	@VisibleForTesting
	public AppleIdmsAppIdentificationOption(String uatApplicationId, String uatApplicationAdminPassword) {
		this.prodApplicationId = uatApplicationId;
		this.prodApplicationAdminPassword = uatApplicationAdminPassword;
	}

	/**
	 * Returns null when the ID is usable, otherwise a message built from the readable name. For
	 * example, "0" gives "UAT Application ID may not be 0", while "12x" or null gives "… must be a
	 * valid number".
	 */
	private static @Nullable String validateApplicationId(String id, String readableName) {
		try {
			long appId = Long.parseLong(id);
			if (appId != 0) {
				return null;
			}
			return readableName + " may not be 0";
		} catch (NumberFormatException e) {
			return readableName + " must be a valid number";
		}
	}

	@Override
	public @Nullable String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) throws StorageException {
		// The PROD ID is checked first and its error is returned on its own, so the UAT ID is
		// checked only once PROD passes.
		String errorMessage = validateApplicationId(prodApplicationId, "Prod Application ID");
		if (errorMessage != null) {
			return errorMessage;
		}
		return validateApplicationId(uatApplicationId, "UAT Application ID");
	}

	/** Returns the IdMS identification information for the given environment. */
	public AppleIdmsAppIdentification getValuesForEnvironment(EAppleEnvironment environment) throws StorageException {
		String applicationIdString;
		String applicationAdminPassword;

		// Every branch assigns both locals, which lets the compiler treat them as definitely
		// assigned after the switch.
		switch (environment) {
			case PROD -> {
				applicationIdString = prodApplicationId;
				applicationAdminPassword = prodApplicationAdminPassword;
			}
			case UAT -> {
				applicationIdString = uatApplicationId;
				applicationAdminPassword = uatApplicationAdminPassword;
			}
			// Without this case, a null environment would make the switch throw a
			// NullPointerException. This way the caller gets an IllegalStateException with a
			// message instead.
			case null -> throw new IllegalStateException("Environment must not be null");
		}

		// A non-numeric ID throws NumberFormatException here rather than StorageException. The
		// validate method rejects such IDs.
		long applicationId = Long.parseLong(applicationIdString);
		// A zero ID or an empty password (for example, a UAT password that was never entered)
		// raises a StorageException naming the environment, such as "… not set for UAT
		// environments".
		if (applicationId == 0 || StringUtils.isEmpty(applicationAdminPassword)) {
			throw new StorageException("Apple IdMS application identification is invalid. The server option is not set " +
					"for " + environment + " environments");
		}

		return new AppleIdmsAppIdentification(applicationId, applicationAdminPassword);
	}
}
