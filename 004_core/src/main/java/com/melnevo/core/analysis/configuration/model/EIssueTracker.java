/*
 * Enumerates the issue trackers that can be connected, and gives each constant display metadata
 * and credential settings that the IConnectorEnum getters return. Each constant is built through
 * one of three constructors, and the two shorter ones fill in defaults for accountBased and the
 * password type. Once all constants exist, the static initializer indexes them by readable name.
 * findByReadableName and getReadableNames both answer from that one shared, read-only map.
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
 * All supported issue (defect/work item) trackers.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EIssueTracker implements IConnectorEnum<EIssueTracker> {

    /**
     * Jira and Github accept either a password or an access token, while Azure DevOps Boards and
     * GitLab take only an access token. GITHUB_APP_BASED is marked not account-based but keeps the
     * password-or-token type.
     */
    JIRA("Jira", "images/connectors/jira.svg", "https://www.atlassian.com/en/software/jira",
            "Loads issues from the Jira tracker.", true,
            EPasswordType.PASSWORD_OR_ACCESS_TOKEN),
    TFS("Azure DevOps Boards", "images/connectors/azure_devops.png",
            "https://docs.microsoft.com/en-us/azure/devops/boards/index?view=azure-devops",
            "Loads work items from Azure DevOps Boards (formerly known as TFS).", true,
            EPasswordType.ACCESS_TOKEN),
    GITHUB("Github", "images/connectors/github.svg", "https://github.com",
            "Loads issues from a Github repository.", true,
            EPasswordType.PASSWORD_OR_ACCESS_TOKEN),
    GITHUB_APP_BASED("Github (app based)", "images/connectors/github.svg", "https://github.com",
            "Loads issues from a Github repository using an existing app installation.", false,
            EPasswordType.PASSWORD_OR_ACCESS_TOKEN),
    /**
     * RTC and RADAR use the four-argument constructor, so they become account-based with a plain
     * PASSWORD field. COMMIT_MESSAGE uses the five-argument one with false, so it is not
     * account-based but still reports PASSWORD.
     */
    RTC("IBM RTC/Jazz", "images/connectors/jazz.png", "http://www.jazz.net/",
            "Loads issues from an IBM RTC/Jazz server."),
    COMMIT_MESSAGE("Commit Message Issues", "images/melnevo-logo-without-text.svg", "http://www.product.example",
            "Extracts issues from the commit messages.", false),
    GITLAB("GitLab Issues", "images/connectors/gitlab.svg", "https://about.gitlab.com/",
            "Loads issues from a GitLab repository.", true, EPasswordType.ACCESS_TOKEN),
    RADAR("Radar", "images/connectors/radar.png", "https://radar.apple.com/",
            "Loads issues from Radar.");

    /**
     * Collectors.toMap throws IllegalStateException on a duplicate key, so two constants sharing a
     * readable name would make class initialization fail. The key is the display string, e.g.
     * "Azure DevOps Boards" for TFS, not the constant name.
     */
    private static final Map<String, EIssueTracker> ISSUE_TRACKER_BY_READABLE_NAME = Collections.unmodifiableMap(
            Arrays.stream(values())
                    .collect(Collectors.toMap(EIssueTracker::getReadableName, Function.identity())));

    // Java Bean property names used for JSON serialization.
    private static final String PASSWORD_TYPE_PROPERTY_NAME = "passwordType";
    private static final String ACCOUNT_BASED_PROPERTY_NAME = "accountBased";
    private static final String READABLE_NAME_PROPERTY_NAME = "readableName";
    private static final String LOGO_URL_PROPERTY_NAME = "logoUrl";
    private static final String WEBSITE_URL_PROPERTY_NAME = "websiteUrl";
    private static final String DESCRIPTION_PROPERTY_NAME = "description";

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
     * No shown getter returns this field. Every constructor path sets it, and the four-argument
     * form sets it to true.
     */
    @JsonProperty(ACCOUNT_BASED_PROPERTY_NAME)
    private final boolean accountBased;

    @JsonProperty(PASSWORD_TYPE_PROPERTY_NAME)
    private final EPasswordType passwordType;

    /**
     * Full constructor that both shorter forms delegate to. The parameter annotations use the same
     * property names as the fields.
     */
    EIssueTracker(@JsonProperty(READABLE_NAME_PROPERTY_NAME) String readableName,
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

    /**
     * Lets the caller choose accountBased but fixes passwordType to PASSWORD.
     */
    EIssueTracker(String readableName, String logoUrl, String websiteUrl, String description, boolean accountBased) {
        this(readableName, logoUrl, websiteUrl, description, accountBased, EPasswordType.PASSWORD);
    }

    /**
     * Fixes accountBased to true and passwordType to PASSWORD.
     */
    EIssueTracker(String readableName, String logoUrl, String websiteUrl, String description) {
        this(readableName, logoUrl, websiteUrl, description, true, EPasswordType.PASSWORD);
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
     * No constant has a long description, so every tracker reports null here.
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
     * Every issue tracker reports false here, whatever the constant.
     */
    @Override
    public Boolean isBeta() {
        return false;
    }

    @Override
    public Boolean isAutoGenerated() {
        return false;
    }

    /** Returns the tracker for the readable name if any. */
    public static Optional<EIssueTracker> findByReadableName(String readableName) {
        // Exact, case-sensitive lookup on the display string. "Jira" yields JIRA, while "JIRA" or
        // an unknown name gives an empty Optional.
        return Optional.ofNullable(ISSUE_TRACKER_BY_READABLE_NAME.get(readableName));
    }

    /** Returns all readable names of issue trackers. */
    public static UnmodifiableSet<String> getReadableNames() {
        // Holds one name per constant, since each name is a key of the index map. Collectors.toMap
        // promises no iteration order, so callers should not rely on declaration order.
        return CollectionUtils.asUnmodifiable(ISSUE_TRACKER_BY_READABLE_NAME.keySet());
    }


}
