/*
 * Holds a server option, stored as JSON through its annotated public fields, that supplies a
 * public key, the claim that names the username, and extra header names for bearer-token login.
 * validate checks the settings in a fixed order and returns a message for the first problem found,
 * or null once the key text parses as a JWK. The getters hand the stored strings to callers, with
 * the header text split into one entry per line.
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

/** Server option that configures the authentication given bearer tokens. */
@ExportToTypeScript
@Option(id = "auth.bearer_token", name = "Bearer Token", multiOption = true, type = EOptionType.SERVER, category = EOptionCategory.AUTH, orderingHint = 3000)
@IndexValueClass(containedInBackup = true)
public class BearerTokenAuthenticationOption implements IOption {

    private static final long serialVersionUID = 1L;
    @JsonProperty("publicKey")
    @OptionFieldDescription(name = "Public Key", description = "Public Key for verifying the integrity of the Bearer Token. JSON object string representation of an ECKey, a RSAKey, or an OctetSequenceKey.")
    @MultilineOption
    public String publicKey;

    /**
     * This default stays in place when the stored JSON has no usernameClaim entry, because Jackson
     * leaves absent fields as initialized.
     */
    @JsonProperty("usernameClaim")
    @OptionFieldDescription(name = "Claim for username", description = "Defines which of the provided claims of the Bearer Token contains the username")
    public String usernameClaim = "username";

    @JsonProperty("additionalHeaders")
    @OptionFieldDescription(name = "Additional Headers", description = "Headers, that might contain the bearer token. If empty, only 'Authorization' is checked.")
    @MultilineOption
    public String additionalHeaders;

    @Override
    public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
        // The claim is checked before the key, so a configuration missing both reports only the
        // claim.
        if (StringUtils.isEmpty(usernameClaim)) {
            return "Provide claim for retrieving the username from the Bearer Token";
        }
        if (StringUtils.isEmpty(publicKey)) {
            return "Provide a public key";
        }
        try {
            // Only the format is checked here; the parsed key is thrown away.
            JWK.parse(publicKey);
        } catch (ParseException e) {
            // The parser's message is passed on so the user can see why the key text was rejected.
            return "Public key cannot be parsed: " + e.getMessage();
        }
        // A null result means the option is accepted.
        return null;
    }

    /** Returns the list of headers provided in the configuration */
    public List<String> getAdditionalHeaders() {
        // Each line of the multiline value becomes one header name.
        return StringUtils.splitLinesAsList(additionalHeaders);
    }

    /** Returns the public key */
    public String getPublicKey() {
        return publicKey;
    }

    /** Returns the username claim */
    public String getUsernameClaim() {
        return usernameClaim;
    }
}
