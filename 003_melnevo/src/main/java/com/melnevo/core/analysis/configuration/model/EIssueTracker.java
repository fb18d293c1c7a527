/*
 * Describes each supported issue tracker by display name, logo, website, UI description, whether
 * it is account based, and which password type is stored, and exposes these through the
 * IConnectorEnum getters. A static map keyed by readable name is built once from values() during
 * class initialization, and both name lookup and the name listing read from it. Two shorter
 * constructors fill in defaults, so that most constants do not have to pass every flag.
 */
package com.melnevo.core.analysis.configuration.model;

import static com.melnevo.core.analysis.configuration.model.EPasswordType.ACCESS_TOKEN;
import static com.melnevo.core.analysis.configuration.model.EPasswordType.PASSWORD;
import static com.melnevo.core.analysis.configuration.model.EPasswordType.PASSWORD_OR_ACCESS_TOKEN;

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

/**
 * Enum for issue trackers which Melnevo supports.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EIssueTracker implements IConnectorEnum<EIssueTracker> {
	/** https://www.atlassian.com/en/software/jira */
	JIRA("Jira", "images/connectors/jira.svg", "https://www.atlassian.com/en/software/jira",
			"Loads issues from the Jira tracker.", true, PASSWORD_OR_ACCESS_TOKEN),

	/**
	 * https://docs.microsoft.com/en-us/azure/devops/boards/index?view=azure-devops.
	 */
	TFS("Azure DevOps Boards", "images/connectors/azure_devops.png",
			"https://docs.microsoft.com/en-us/azure/devops/boards/index?view=azure-devops",
			"Loads work items from Azure DevOps Boards (formerly known as TFS).", true, ACCESS_TOKEN),

	/** https://github.com/ */
	GITHUB("Github", "images/connectors/github.svg", "https://github.com",
			"Loads issues from a Github repository.", true, PASSWORD_OR_ACCESS_TOKEN),

	/** https://github.com/ */
	GITHUB_APP_BASED("Github (app based)", "images/connectors/github.svg", "https://github.com",
			"Loads issues from a Github repository using an existing app installation.",
			false, PASSWORD_OR_ACCESS_TOKEN),

	/** http://www.jazz.net/ */
	RTC("IBM RTC/Jazz", "images/connectors/jazz.png", "http://www.jazz.net/",
			"Loads issues from an IBM RTC/Jazz server."),

	/** http://www.melnevo.com  */
	COMMIT_MESSAGE("Commit Message Issues", "images/melnevo-logo-without-text.svg", "http://www.melnevo.com",
			"Extracts issues from the commit messages.",
			false),

	/** https://about.gitlab.com/ */
	GITLAB("GitLab Issues", "images/connectors/gitlab.svg", "https://about.gitlab.com/",
			"Loads issues from a GitLab repository.", true, ACCESS_TOKEN),

	/** https://radar.apple.com/ */
	RADAR("Radar", "images/connectors/radar.png", "https://radar.apple.com/",
			"Loads issues from Radar.");

	/**
	 * Collectors.toMap throws IllegalStateException on a duplicate key, so every readableName must
	 * be unique or class initialization fails; GITHUB and GITHUB_APP_BASED stay distinct only
	 * through the " (app based)" suffix. Enum static fields are initialized after all constants,
	 * so values() is complete at this point.
	 */
	private static final Map<String, EIssueTracker> ISSUE_TRACKER_BY_READABLE_NAME = Collections.unmodifiableMap(Arrays.stream(EIssueTracker.values())
			.collect(Collectors.toMap(
					EIssueTracker::getReadableName, Function.identity()
			)));

	/** Human-readable name */
	@JsonProperty
	private final String readableName;

	/** URL of the logo to display */
	@JsonProperty
	private final String logoUrl;

	/**
	 * The URL on which information of the tracker may be obtained.
	 */
	@JsonProperty
	private final String websiteUrl;

	/**
	 * Description which will be shown in the UI.
	 */
	@JsonProperty
	private final String description;

	/** Indicates if this is an issue tracker that owns projects. */
	@JsonProperty
	private final boolean accountBased;

	/** The type of password that should be stored. */
	@JsonProperty
	private final EPasswordType passwordType;

	/**
	 * The other two constructors both delegate here, so this is the only place that assigns the
	 * fields.
	 */
	EIssueTracker(@JsonProperty String readableName,
			@JsonProperty String logoUrl,
			@JsonProperty String websiteUrl,
			@JsonProperty String description,
			@JsonProperty boolean accountBased,
			@JsonProperty EPasswordType passwordType) {
		this.readableName = readableName;
		this.logoUrl = logoUrl;
		this.websiteUrl = websiteUrl;
		this.description = description;
		this.accountBased = accountBased;
		this.passwordType = passwordType;
	}

	/**
	 * Uses PASSWORD as the stored credential type; COMMIT_MESSAGE takes this path with
	 * accountBased set to false.
	 */
	EIssueTracker(String readableName, String logoUrl, String websiteUrl, String description, boolean accountBased) {
		this(readableName, logoUrl, websiteUrl, description, accountBased, PASSWORD);
	}

	/**
	 * Makes the tracker account based and uses PASSWORD as its credential type; RTC and RADAR are
	 * built this way.
	 */
	EIssueTracker(String readableName, String logoUrl, String websiteUrl, String description) {
		this(readableName, logoUrl, websiteUrl, description, true, PASSWORD);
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

	@Override
	public @Nullable String getLongDescription() {
		// No constant supplies a long description, so this always yields null.
		return null;
	}

	@Override
	public EPasswordType getPasswordType() {
		return passwordType;
	}

	@Override
	public Boolean isBeta() {
		// No tracker is flagged as beta; the result is a boxed false.
		return false;
	}

	/**
	 * Finds an issue tracker by name.
	 */
	public static Optional<EIssueTracker> findByReadableName(String readableName) {
		// Matching is exact and case-sensitive, unlike EAnalysisTool.fromName, so "jira" finds
		// nothing and yields an empty Optional instead of JIRA.
		return Optional.ofNullable(ISSUE_TRACKER_BY_READABLE_NAME.get(readableName));
	}

	/**
	 * Returns all readable names of issue trackers provided by Melnevo.
	 */
	public static UnmodifiableSet<String> getReadableNames() {
		// Returns the map's key set, whose order is not guaranteed to follow declaration order.
		return CollectionUtils.asUnmodifiable(ISSUE_TRACKER_BY_READABLE_NAME.keySet());
	}
}
