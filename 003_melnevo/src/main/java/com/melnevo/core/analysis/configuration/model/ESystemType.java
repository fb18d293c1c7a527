/*
 * Defines a connector kind with the single constant MULTIPLE_SYSTEMS, which its description says
 * lets one external account be reused for several external systems. It implements the same
 * connector interface as the other enums, but stores no website and fixes the long description and
 * beta flag in its getters.
 */
package com.melnevo.core.analysis.configuration.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum ESystemType implements IConnectorEnum<ESystemType> {

    /**
     * Account-based with PASSWORD_OR_ACCESS_TOKEN, so the shared account can hold either kind of
     * credential.
     */
    MULTIPLE_SYSTEMS("Multiple Systems", "images/connectors/multiple.png", "Used for reusing an external account " +
            "for multiple external systems.", true, EPasswordType.PASSWORD_OR_ACCESS_TOKEN);

    @JsonProperty
    private final String readableName;
    @JsonProperty
    private final String logoUrl;
    @JsonProperty
    private final String description;
    @JsonProperty
    private final boolean accountBased;
    @JsonProperty
    private final EPasswordType passwordType;

    /**
     * There is no websiteUrl parameter or field; getWebsiteUrl supplies a constant instead.
     */
    ESystemType(@JsonProperty String readableName, @JsonProperty String logoUrl, @JsonProperty String description, @JsonProperty boolean accountBased, @JsonProperty EPasswordType passwordType) {
        this.readableName = readableName;
        this.logoUrl = logoUrl;
        this.description = description;
        this.accountBased = accountBased;
        this.passwordType = passwordType;
    }

    @Override
    public String getReadableName() {
        return this.readableName;
    }

    @Override
    public String getLogoUrl() {
        return this.logoUrl;
    }

    /**
     * Returns a constant empty string rather than null, because no website is stored.
     */
    @Override
    public String getWebsiteUrl() {
        return "";
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public @Nullable String getLongDescription() {
        // Always null, since no long description is stored.
        return null;
    }

    @Override
    public EPasswordType getPasswordType() {
        return passwordType;
    }

    /**
     * Never beta.
     */
    @Override
    public Boolean isBeta() {
        return false;
    }
}
