/*
 * Enumerates the requirements-management connectors, with the same display metadata as the
 * repository connectors but without a stored long description or beta flag; the getters fix those
 * to null and false. Constants pass either four or six arguments, and the shorter form makes the
 * tool account-based with PASSWORD. A static block builds an unmodifiable index by readable name,
 * which backs findByReadableName and getReadableNames.
 */
package com.melnevo.core.analysis.configuration.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum ERequirementsManagementTool implements IConnectorEnum<ERequirementsManagementTool> {

    /**
     * Four-argument form: account-based with PASSWORD.
     */
    POLARION("Polarion", "images/connectors/polarion.png",
            "https://polarion.plm.automation.siemens.com/", "Reads work items from Polarion " +
            "Application Lifecycle Management tool."),
    /**
     * Uses the six-argument form to choose PASSWORD_OR_ACCESS_TOKEN instead of the PASSWORD
     * default.
     */
    JIRA("Jira as Requirement Management Tool", "images/connectors/jira.svg", "https://www.atlassian.com/en/software/jira",
            "Loads issues from the Jira tracker.", true, EPasswordType.PASSWORD_OR_ACCESS_TOKEN),
    AZURE_DEVOPS("Azure DevOps Boards as Requirement Management Tool", "images/connectors/azure_devops.png",
            "https://docs.microsoft.com/en-us/azure/devops/boards/index?view=azure-devops",
            "Loads work items from Azure DevOps Boards (formerly known as TFS)."),
    RTC("IBM RTC/Jazz as Requirement Management Tool", "images/connectors/jazz.png", "http://www.jazz.net/",
            "Loads work items from an IBM RTC/Jazz server."),
    CODEBEAMER("codebeamer", "images/connectors/codebeamer.png", "https://codebeamer.com/",
            "Loads tracker items from codebeamer."),
    /**
     * Shares the constant name GITLAB with ERepositoryConnector but is a separate value, with its
     * own readable name and ACCESS_TOKEN as password type.
     */
    GITLAB("GitLab Issues as Requirement Management Tool", "images/connectors/gitlab.svg", "https://about.gitlab.com/",
            "Loads work items from a GitLab repository.", true, EPasswordType.ACCESS_TOKEN);

    @JsonProperty
    private final String readableName;
    @JsonProperty
    private final String logoUrl;
    @JsonProperty
    private final String websiteUrl;
    @JsonProperty
    private final String description;
    /**
     * True for every constant: the four-argument constructor forces it, and the constants that use
     * the explicit form pass true.
     */
    @JsonProperty
    private final boolean accountBased;
    @JsonProperty
    private final EPasswordType passwordType;

    /**
     * Readable name to constant. The static block wraps it unmodifiable, so later writes would
     * throw.
     */
    private static final Map<String, ERequirementsManagementTool> REQUIREMENTS_MANAGEMENT_TOOL_BY_READABLE_NAME;

    static {
        // Collectors.toMap throws IllegalStateException on a duplicate readable name, so adding a
        // constant with an existing name makes class initialization fail rather than overwriting a
        // constant.
        REQUIREMENTS_MANAGEMENT_TOOL_BY_READABLE_NAME = Collections.unmodifiableMap(
                Arrays.stream(values()).collect(Collectors.toMap(ERequirementsManagementTool::getReadableName, Function.identity())));
    }

    /**
     * Defaults accountBased to true and passwordType to PASSWORD, as for POLARION, AZURE_DEVOPS,
     * RTC and CODEBEAMER.
     */
    ERequirementsManagementTool(String readableName, String logoUrl, String websiteUrl, String description) {
        this(readableName, logoUrl, websiteUrl, description, true, EPasswordType.PASSWORD);
    }

    ERequirementsManagementTool(@JsonProperty String readableName, @JsonProperty String logoUrl, @JsonProperty String websiteUrl, @JsonProperty String description, @JsonProperty boolean accountBased, @JsonProperty EPasswordType passwordType) {
        this.readableName = readableName;
        this.logoUrl = logoUrl;
        this.websiteUrl = websiteUrl;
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

    @Override
    public String getWebsiteUrl() {
        return this.websiteUrl;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    /**
     * No long description is stored, so this returns null for every tool.
     */
    @Override
    public @Nullable String getLongDescription() {
        return null;
    }

    @Override
    public EPasswordType getPasswordType() {
        return passwordType;
    }

    /**
     * No tool is marked beta.
     */
    @Override
    public Boolean isBeta() {
        return false;
    }

    /**
     * Exact, case-sensitive match; an unknown name gives an empty Optional.
     */
    public static Optional<ERequirementsManagementTool> findByReadableName(String readableName) {
        return Optional.ofNullable(REQUIREMENTS_MANAGEMENT_TOOL_BY_READABLE_NAME.get(readableName));
    }

    /**
     * Returns all readable names of all tools.
     */
    public static UnmodifiableSet<String> getReadableNames() {
        // The key set of the unmodifiable map; its iteration order is unspecified.
        return CollectionUtils.asUnmodifiable(REQUIREMENTS_MANAGEMENT_TOOL_BY_READABLE_NAME.keySet());
    }

}
