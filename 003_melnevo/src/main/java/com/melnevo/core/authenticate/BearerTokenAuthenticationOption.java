/*
 * Holds the server option for bearer token authentication: a public key in JWK form, the claim
 * that names the user, and extra headers that may carry the token. validate checks the claim
 * first, then that a key is present, then that the key parses as a JWK. It returns the first
 * failure message, or null when all checks pass. The getters expose the fields, with the header
 * text split into a list of lines.
 */
package com.melnevo.core.authenticate;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.nimbusds.jose.jwk.JWK;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.MultilineOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;

import java.text.ParseException;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Settings for the bearer token authentication.
 */
@ExportToTypeScript
@Option(name = "Bearer Token", type = EOptionType.SERVER, multiOption = true, category = EOptionCategory.AUTH, id = "auth.bearer_token", orderingHint = 3_000)
@IndexValueClass(containedInBackup = true)
public class BearerTokenAuthenticationOption implements IOption {

    private static final long serialVersionUID = 1L;

    @JsonProperty
    @OptionFieldDescription(name = "Public Key", description = "Public Key for verifying the integrity of the Bearer Token. "
            + "JSON object string representation of an ECKey, a RSAKey, or an OctetSequenceKey.")
    @MultilineOption
    public String publicKey;

    /**
     * Defaults to "username", so the claim check in validate passes unless this is cleared.
     */
    @JsonProperty
    @OptionFieldDescription(name = "Claim for username", description = "Defines which of the provided claims of the Bearer Token contains the username")
    public String usernameClaim = "username";

    @JsonProperty
    @OptionFieldDescription(name = "Additional Headers", description = "Headers, that might contain the bearer token. "
            + "If empty, only 'Authorization' is checked.")
    @MultilineOption
    public String additionalHeaders;

    @Override
    public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
        // Checks stop at the first failure, so an empty claim is reported even when the key is
        // also missing.
        if (StringUtils.isEmpty(usernameClaim)) {
            return "Provide claim for retrieving the username from the Bearer Token";
        }
        if (StringUtils.isEmpty(publicKey)) {
            return "Provide a public key";
        }
		try {
			// Parsed only to reject malformed key text; the resulting JWK is discarded, and its
			// algorithm or key type is not checked here.
			JWK.parse(publicKey);
		} catch (ParseException e) {
			return "Public key cannot be parsed: " + e.getMessage();
		}
		// A null message means the option is valid.
		return null;
	}

	public List<String> getAdditionalHeaders() {
		// Each line of the multiline field is taken as one header name.
		return StringUtils.splitLinesAsList(additionalHeaders);
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getUsernameClaim() {
        return usernameClaim;
    }
}
