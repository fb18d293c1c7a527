package com.melnevo.core.analysis.configuration.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum ESoftwareCompositionAnalysisTool implements IConnectorEnum<ESoftwareCompositionAnalysisTool> {

    /**
     * Uses a token without a username, unlike the PASSWORD_OR_ACCESS_TOKEN connectors.
     */
    JFROG_XRAY(
            "JFrog Xray",
            "images/connectors/jfrog-xray.png",
            "https://jfrog.com/xray/",
            "Imports Xray build versions, vulnerabilities and violations from JFrog Cloud " +
                    "instances (`https://<company>.jfrog.io`).",
            true, EPasswordType.ACCESS_TOKEN_WITHOUT_USERNAME);

    @JsonProperty
    private final String readableName;
    @JsonProperty
    private final String logoUrl;
    @JsonProperty
    private final String websiteUrl;
    @JsonProperty
    private final String description;
    @JsonProperty
    private final boolean accountBased;
    @JsonProperty
    private final EPasswordType passwordType;

    /**
     * Single constructor; every value must be given explicitly.
     */
    ESoftwareCompositionAnalysisTool(@JsonProperty String readableName, @JsonProperty String logoUrl, @JsonProperty String websiteUrl, @JsonProperty String description, @JsonProperty boolean accountBased, @JsonProperty EPasswordType passwordType) {
        this.readableName = readableName;
        this.logoUrl = logoUrl;
        this.websiteUrl = websiteUrl;
        this.description = description;
        this.accountBased = accountBased;
        this.passwordType = passwordType;
    }

    /**
     * Builds a new set on every call, unlike the cached maps in the other connector enums; a
     * duplicate readable name would be collapsed silently.
     */
    public static Set<String> getReadableNames() {
        return Arrays.stream(values()).map(ESoftwareCompositionAnalysisTool::getReadableName).collect(Collectors.toSet());
    }

    @Override
    public String getReadableName() {
        return this.readableName;
    }

    @Override
    public String getLogoUrl() {
        return logoUrl;
    }

    @Override
    public String getWebsiteUrl() {
        return this.websiteUrl;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Neither a long description nor beta status is configured for this enum.
     */
    @Override
    public @Nullable String getLongDescription() {
        return null;
    }

    @Override
    public EPasswordType getPasswordType() {
        return passwordType;
    }

    @Override
    public Boolean isBeta() {
        return false;
    }
}
