/*
 * Holds the two remote findings tracking toggles and the shared secret as JSON-serialised option
 * fields, and validates them together. validate accepts any secret while both toggles are off.
 * Once either toggle is on, it demands a non-empty secret and then runs the strength checks,
 * returning the first failing message or null.
 */
package com.melnevo.core.findings;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.PasswordOption;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.regex.Patterns;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Configures both directions of remote findings tracking for a Melnevo instance: whether this instance may call out
 * to remote Melnevo instances (client direction), and whether remote calls authenticated with the shared secret
 * bearer token are accepted on the local findings lookup endpoint (server direction). The two directions use the same
 * secret, but each direction has its own toggle.
 */
@ExportToTypeScript
@Option(id = RemoteFindingsTrackingServerOption.OPTION_ID, name = RemoteFindingsTrackingServerOption.OPTION_NAME, type = EOptionType.SERVER, category = EOptionCategory.SERVER)
@IndexValueClass(containedInBackup = true)
public class RemoteFindingsTrackingServerOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** ID of the option */
	public static final String OPTION_ID = "findings.remote-tracking";

	/** Display name of the option. */
	protected static final String OPTION_NAME = "Remote Findings Tracking";

	/** UI name of option field {@link #sharedSecret}. */
	private static final String FINDINGS_LOOKUP_SHARED_SECRET_OPTION_NAME = "Shared secret for remote findings tracking.";

	/**
	 * Turning this on by itself is enough to make validate require a strong shared secret.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Enable remote findings tracking.", description = "If enabled, findings tracking results from remote Melnevo instances will be incorporated.", dependentOptions = "sharedSecret")
	public boolean enabled = false;

	/**
	 * This is independent of enabled: if either toggle is true, validate checks the secret.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Allow shared-secret authentication for the findings lookup endpoint", description = "The findings lookup endpoint is always available to clients with the VIEW project permission. If enabled, a client can additionally authenticate to it by presenting the shared secret as a bearer token. Disabling this only turns off shared-secret authentication; it does not hide the endpoint from regular authenticated users.", dependentOptions = "sharedSecret")
	public boolean enableLocalLookupEndpoint = false;

	/**
	 * The secret is not checked while both toggles are false, so a weak or empty value can be
	 * stored in that state.
	 */
	@JsonProperty
	@OptionFieldDescription(name = FINDINGS_LOOKUP_SHARED_SECRET_OPTION_NAME, description = "Bearer token used in both directions: presented when calling remote lookup endpoints and required for incoming requests to the local lookup endpoint. Paired Melnevo instances must configure the same value. Must be at least 12 characters long and contain at least one uppercase letter, one lowercase letter, one digit, and one special character.")
	@PasswordOption
	public String sharedSecret = null;

	/**
	 * Length is checked before the character classes, so a too-short secret such as "Ab1!" (4
	 * characters) reports only the length error.
	 */
	private static final int MINIMUM_SECRET_LENGTH = 12;

	/**
	 * Returns null when the settings are accepted and a user-facing error message otherwise; the
	 * storage and instance arguments are not read.
	 */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// With both directions off, the secret is skipped entirely, whatever it holds.
		if (!enabled && !enableLocalLookupEndpoint) {
			return null;
		}
		if (StringUtils.isEmpty(sharedSecret)) {
			return "Shared secret for remote findings tracking must be set.";
		}
		return validateSecretStrength(sharedSecret);
	}

	/**
	 * Runs the checks in a fixed order and stops at the first failure, so the message names a
	 * single missing requirement even when several are missing.
	 */
	private static String validateSecretStrength(String secret) {
		if (secret.length() < MINIMUM_SECRET_LENGTH) {
			return "Secret must be at least " + MINIMUM_SECRET_LENGTH + " characters long.";
		}
		// find() succeeds on a match anywhere in the secret, so one qualifying character at any
		// position is enough.
		if (!Patterns.SINGLE_UPPERCASE_LETTER.matcher(secret).find()) {
			return "Secret must contain at least one uppercase letter.";
		}
		if (!Patterns.SINGLE_LOWERCASE_LETTER.matcher(secret).find()) {
			return "Secret must contain at least one lowercase letter.";
		}
		if (!Patterns.SINGLE_DIGIT.matcher(secret).find()) {
			return "Secret must contain at least one digit.";
		}
		if (!Patterns.SINGLE_SPECIAL_CHARACTER.matcher(secret).find()) {
			return "Secret must contain at least one special character.";
		}
		// Null means that every requirement held.
		return null;
	}
}
