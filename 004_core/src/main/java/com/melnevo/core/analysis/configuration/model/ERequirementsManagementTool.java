/*
 * Enumerates the requirements management tools that can be connected, with per-constant display
 * metadata, constructor defaults and a readable-name index shaped like the issue tracker enum's.
 * The constants are constructed first. The static map is then filled from values() and serves
 * findByReadableName and getReadableNames.
 */
package com.melnevo.core.analysis.configuration.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * All supported requirements management tools.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum ERequirementsManagementTool implements IConnectorEnum<ERequirementsManagementTool> {

    /**
     * POLARION, AZURE_DEVOPS, RTC and CODEBEAMER use the four-argument constructor, so each is
     * account-based with a plain PASSWORD field. The Azure DevOps issue tracker, by contrast,
     * takes an access token.
     */
    POLARION("Polarion", "images/connectors/polarion.png",
            "https://polarion.plm.automation.siemens.com/",
            "Reads work items from Polarion Application Lifecycle Management tool."),
    /**
     * Jira and GitLab go through the full constructor and are both account-based. Jira accepts a
     * password or an access token, while GitLab takes only an access token.
     */
    JIRA("Jira as Requirement Management Tool", "images/connectors/jira.svg",
            "https://www.atlassian.com/en/software/jira", "Loads issues from the Jira tracker.", true,
            EPasswordType.PASSWORD_OR_ACCESS_TOKEN),
    AZURE_DEVOPS("Azure DevOps Boards as Requirement Management Tool",
            "images/connectors/azure_devops.png",
            "https://docs.microsoft.com/en-us/azure/devops/boards/index?view=azure-devops",
            "Loads work items from Azure DevOps Boards (formerly known as TFS)."),
    RTC("IBM RTC/Jazz as Requirement Management Tool", "images/connectors/jazz.png", "http://www.jazz.net/",
            "Loads work items from an IBM RTC/Jazz server."),
    CODEBEAMER("codebeamer", "images/connectors/codebeamer.png", "https://codebeamer.com/",
            "Loads tracker items from codebeamer."),
    GITLAB("GitLab Issues as Requirement Management Tool", "images/connectors/gitlab.svg",
            "https://about.gitlab.com/",
            "Loads work items from a GitLab repository.",
            true,
            EPasswordType.ACCESS_TOKEN);

    /**
     * Built after all constants exist. A duplicate readable name makes Collectors.toMap throw
     * IllegalStateException and class initialization fail, so each new constant needs its own
     * display string.
     */
    private static final Map<String, ERequirementsManagementTool> REQUIREMENTS_MANAGEMENT_TOOL_BY_READABLE_NAME = Collections
            .unmodifiableMap(Arrays.stream(values())
                    .collect(Collectors.toMap(ERequirementsManagementTool::getReadableName, Function.identity())));

    // Java Bean property names used for JSON serialization.
    private static final String READABLE_NAME_PROPERTY_NAME = "readableName";
    private static final String LOGO_URL_PROPERTY_NAME = "logoUrl";
    private static final String WEBSITE_URL_PROPERTY_NAME = "websiteUrl";
    private static final String DESCRIPTION_PROPERTY_NAME = "description";
    private static final String ACCOUNT_BASED_PROPERTY_NAME = "accountBased";
    private static final String PASSWORD_TYPE_PROPERTY_NAME = "passwordType";

    /** A user-readable version of the name */
    @JsonProperty(READABLE_NAME_PROPERTY_NAME)
    private final String readableName;

    @JsonProperty(LOGO_URL_PROPERTY_NAME)
    private final String logoUrl;

    @JsonProperty(WEBSITE_URL_PROPERTY_NAME)
    private final String websiteUrl;

    @JsonProperty(DESCRIPTION_PROPERTY_NAME)
    private final String description;

    /**
     * No shown getter returns this field. The four-argument constructor sets it to true.
     */
    @JsonProperty(ACCOUNT_BASED_PROPERTY_NAME)
    private final boolean accountBased;

    @JsonProperty(PASSWORD_TYPE_PROPERTY_NAME)
    private final EPasswordType passwordType;

    /**
     * Short form used by four of the six constants: account-based with a PASSWORD field.
     */
    ERequirementsManagementTool(String readableName, String logoUrl, String websiteUrl, String description) {
        this(readableName, logoUrl, websiteUrl, description, true, EPasswordType.PASSWORD);
    }

    /**
     * Every constant reaches this constructor, either directly or through the four-argument one.
     */
    ERequirementsManagementTool(@JsonProperty(READABLE_NAME_PROPERTY_NAME) String readableName,
                                @JsonProperty(LOGO_URL_PROPERTY_NAME) String logoUrl,
                                @JsonProperty(WEBSITE_URL_PROPERTY_NAME) String websiteUrl,
                                @JsonProperty(DESCRIPTION_PROPERTY_NAME) String description,
                                @JsonProperty(ACCOUNT_BASED_PROPERTY_NAME) boolean accountBased,
                                @JsonProperty(PASSWORD_TYPE_PROPERTY_NAME) EPasswordType passwordType) {
        this.readableName = readableName;
        this.logoUrl = logoUrl;
        this.websiteUrl = websiteUrl;
        this.description = description;
        this.accountBased = accountBased;
        this.passwordType = passwordType;
    }

    @Override
    public String getReadableName() {
        return readableName;
    }

    @Override
    public String getLogoUrl() {
        return logoUrl;
    }

    @Override
    public String getWebsiteUrl() {
        return websiteUrl;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * No tool provides a long description, so this is null for each constant.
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

    @Override
    public Boolean isAutoGenerated() {
        return false;
    }

    /** Returns the tool for the readable name if any. */
    public static Optional<ERequirementsManagementTool> findByReadableName(String readableName) {
        // Case-sensitive lookup by display string. "codebeamer" finds CODEBEAMER, but "Codebeamer"
        // or "CODEBEAMER" yields an empty Optional.
        return Optional.ofNullable(REQUIREMENTS_MANAGEMENT_TOOL_BY_READABLE_NAME.get(readableName));
    }

    /** Returns all readable names of requirements management tools. */
    public static UnmodifiableSet<String> getReadableNames() {
        // Returns one name per constant, six in total, taken from the map's key set.
        // Collectors.toMap does not tie that order to declaration order.
        return CollectionUtils.asUnmodifiable(REQUIREMENTS_MANAGEMENT_TOOL_BY_READABLE_NAME.keySet());
    }

}
