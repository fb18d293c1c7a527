package com.melnevo.core.authenticate;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Types of authenticators that can act as Single Sign On (SSO). */
@ExportToTypeScript
public enum ESsoAuthenticatorType {
    /**
     * Each constant points to the id of the server option that configures it.
     */
    GITHUB(OptionIds.GITHUB_APPLICATION_OPTION_ID),
    SAML(OptionIds.SAML_AUTHENTICATOR_OPTION_ID),
    OPENID_CONNECT(OptionIds.OPEN_ID_AUTHENTICATOR_OPTION_ID);

    private final String optionName;

    ESsoAuthenticatorType(String optionName) {
        this.optionName = optionName;
    }

    /** Returns the name of the corresponding option required by the server plugin for this Single Sign On type. */
    public String getOptionId() {
        return optionName;
    }

    public static class OptionIds {
        public static final String GITHUB_APPLICATION_OPTION_ID = "auth.github.application";
        public static final String SAML_AUTHENTICATOR_OPTION_ID = "auth.saml";
        public static final String OPEN_ID_AUTHENTICATOR_OPTION_ID = "auth.openid";
        /**
         * Matches the id used on BearerTokenAuthenticationOption; no authenticator type refers to
         * it.
         */
        public static final String BEARER_TOKEN_ID = "auth.bearer_token";
    }
}
