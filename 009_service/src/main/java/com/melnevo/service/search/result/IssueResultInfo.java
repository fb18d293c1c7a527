/*
 * Carries one issue as the info of an issue search result, serialized by Jackson under the "issue"
 * property.
 */
package com.melnevo.service.search.result;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.wia.MelnevoIssue;

import java.util.Objects;

public class IssueResultInfo implements IResultInfo{

	/**
	 * The issue as wia {@link com.melnevo.wia.MelnevoIssue}.
	 */
	private static final String ISSUE_PROPERTY = "issue";

	@JsonProperty(ISSUE_PROPERTY)
	private final MelnevoIssue issue;

	@JsonCreator
	public IssueResultInfo(@JsonProperty(ISSUE_PROPERTY) MelnevoIssue issue) {
		this.issue = issue;
	}

	public MelnevoIssue getIssue() {
		return issue;
	}

	/**
	 * Equality and hashCode both rest only on the wrapped issue, so infos for equal issues
	 * collapse in hashed collections.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		IssueResultInfo that = (IssueResultInfo) o;
		return Objects.equals(issue, that.issue);
	}

	@Override
	public int hashCode() {
		return Objects.hash(issue);
	}
}
