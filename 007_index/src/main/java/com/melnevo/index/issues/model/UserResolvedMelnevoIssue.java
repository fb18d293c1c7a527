package com.melnevo.index.issues.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.wia.MelnevoIssue;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Contains the {@link MelnevoIssue} along with the Melnevo {@link  IssueUserResolution} for the given issue.
 * @param issue The Melnevo issue.
 * @param issueUserResolution The user resolution of the issue assignee and author within Melnevo.
 */
public record UserResolvedMelnevoIssue(@JsonProperty("issue") MelnevoIssue issue,
										 @JsonProperty("issueUserResolution") IssueUserResolution issueUserResolution) {

	@JsonCreator
	public UserResolvedMelnevoIssue {

	}

	/**
	 * Pairs the issues and resolutions by index, so both lists must have the same size and order,
	 * e.g. issue 2 gets resolution 2. A size mismatch fails the assertion.
	 */
	public static List<UserResolvedMelnevoIssue> of(List<? extends MelnevoIssue> issues, List<IssueUserResolution> issueUserResolutions) {
		CCSMAssert.isTrue(issues.size() == issueUserResolutions.size(), "list of issues and user resolutions need to be of the same size");
		List<UserResolvedMelnevoIssue> resolvedIssues = new ArrayList<>();
		for (int i = 0; i < issues.size(); i++) {
			resolvedIssues.add(new UserResolvedMelnevoIssue(issues.get(i), issueUserResolutions.get(i)));
		}
		return resolvedIssues;
	}

	/**
	 * Explicit accessors pin the JSON property names used for serialization.
	 */
	@Override
	@JsonProperty("issue")
	public MelnevoIssue issue() {
		return issue;
	}

	@Override
	@JsonProperty("issueUserResolution")
	public IssueUserResolution issueUserResolution() {
		return issueUserResolution;
	}
}
