/*
 * Maps one repository entry of a JSON response, with owner, names, URLs, privacy, default branch
 * and issue-tracker flag, all exposed through read-only getters.
 */
package com.melnevo.core.authenticate.github.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.checkerframework.checker.nullness.qual.Nullable;

public class InstallationRepository {

	@JsonProperty("owner")
	private Account owner;
	@JsonProperty("full_name")
	private String fullName;
	@JsonProperty("name")
	private String name;
	@JsonProperty("clone_url")
	private String cloneUrl;
	/**
	 * The JSON key "private" is a Java keyword, so the field is called isPrivate and the getter
	 * isPrivateRepository.
	 */
	@JsonProperty("private")
	private boolean isPrivate;
	@JsonProperty("description")
	private @Nullable
	String description;
	@JsonProperty("default_branch")
	private String defaultBranch;
	@JsonProperty("html_url")
	private String htmlUrl;
	@JsonProperty("has_issues")
	private boolean hasIssues;

	public String getName() {
		return name;
	}

	public String getFullName() {
		return fullName;
	}

	public boolean isPrivateRepository() {
		return isPrivate;
	}

	public @Nullable
	String getDescription() {
		return description;
	}

	public String getCloneUrl() {
		return cloneUrl;
	}

	/**
	 * Returns only the owner account's login, so owner must have been present in the JSON.
	 */
	public String getOwner() {
		return owner.login;
	}

	public String getDefaultBranch() {
		return defaultBranch;
	}

	public String getHtmlUrl() {
		return htmlUrl;
	}

	public boolean hasIssueTrackerEnabled() {
		return hasIssues;
	}
}
