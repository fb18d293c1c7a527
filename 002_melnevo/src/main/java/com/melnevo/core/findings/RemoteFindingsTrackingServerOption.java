package com.melnevo.core.findings;

import java.io.Serial;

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

/** Server option to enable remote findings tracking lookups. */
@ExportToTypeScript
@Option(
        id = RemoteFindingsTrackingServerOption.OPTION_ID,
        name = RemoteFindingsTrackingServerOption.OPTION_NAME,
        type = EOptionType.SERVER,
        category = EOptionCategory.SERVER)
@IndexValueClass(containedInBackup = true)
public class RemoteFindingsTrackingServerOption implements IOption {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The ID of this option: {@value} */
	public static final String OPTION_ID = "findings.remote-tracking";

	/** The name of this option. */
	protected static final String OPTION_NAME = "Remote Findings Tracking";

	/** The name of the field for the findings lookup shared secret. */
	private static final String FINDINGS_LOOKUP_SHARED_SECRET_OPTION_NAME = "Shared secret for remote findings tracking.";

	/** Defines whether remote findings tracking is enabled. */
	@JsonProperty("enabled")
	@OptionFieldDescription(name = "Enable remote findings tracking.", description = "If enabled, findings tracking "
			+ "results from remote Melnevo instances will be incorporated.", dependentOptions = {
					"sharedSecret"
			})
	public boolean enabled = false;

	/**
	 * Whether the local findings lookup endpoint accepts the shared secret as a bearer token. The endpoint itself is always available to clients with
	 * the VIEW permission for the project.
	 */
	@JsonProperty("enableLocalLookupEndpoint")
	@OptionFieldDescription(name = "Allow shared-secret authentication for the findings lookup endpoint",
			description = "The findings lookup endpoint is always available to clients with the VIEW project permission. "
					+ "If enabled, a client can additionally authenticate to it by presenting the shared secret as a bearer token. "
					+ "Disabling this only turns off shared-secret authentication; it does not hide the endpoint from regular authenticated users.",
			dependentOptions = {
					"sharedSecret"
			})
	public boolean enableLocalLookupEndpoint = false;

	/**
	 * The shared secret used as a bearer token in both directions: presented when calling remote lookup endpoints and required for incoming
	 * requests to the local lookup endpoint. Paired Melnevo instances must share the same value.
	 */
	@JsonProperty("sharedSecret")
	@OptionFieldDescription(name = FINDINGS_LOOKUP_SHARED_SECRET_OPTION_NAME,
			description = "Bearer token used in both directions: presented when calling remote lookup endpoints "
					+ "and required for incoming requests to the local lookup endpoint. "
					+ "Paired Melnevo instances must configure the same value. "
					+ "Must be at least 12 characters long and contain at least one uppercase letter, "
					+ "one lowercase letter, one digit, and one special character.")
	@PasswordOption
	public String sharedSecret = null;

	/**
	 * Returns null when the option is valid, otherwise a message describing the first problem
	 * found.
	 */
	@Override
	public String validate(IStorageInfo storage, InstanceConfiguration instanceConfiguration) {
		// The shared secret is needed only when either direction uses it, so with both switches
		// off any value, even null, passes.
		if (!enabled && !enableLocalLookupEndpoint) {
			return null;
		}

		// Both switches share one secret, so enabling either one alone requires it; an empty
		// string counts as unset.
		if (StringUtils.isEmpty(sharedSecret)) {
			return "Shared secret for remote findings tracking must be set.";
		}

		// A null result means valid; any non-null string is the message shown to the user.
		return validateSecretStrength(sharedSecret);
	}

	private static final int MINIMUM_SECRET_LENGTH = 12;

	/**
	 * Checks run in a fixed order and only the first failing rule is reported, so a secret with
	 * several faults reveals them one at a time. Returns null when all rules pass.
	 */
	private static String validateSecretStrength(String secret) {
		// Length counts UTF-16 chars, so "Abcdefgh12!x" (12 chars) passes this check.
		if (secret.length() < MINIMUM_SECRET_LENGTH) {
			return "Secret must be at least " + MINIMUM_SECRET_LENGTH + " characters long.";
		}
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
		return null;
	}

}
