package org.solmerio.engine.commons.findings.location;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/** The location of a finding that covers a whole issue (work item), identified by its issue id. */
public class MelnevoIssueLocation extends ElementLocation implements IMelnevoIssueFindingLocation {

	private static final long serialVersionUID = 1L;

	/** The name of the JSON property holding {@link #issueId}. */
	private static final String ISSUE_ID_PROPERTY = "issueId";

	/** The id of the issue. */
	@JsonProperty(ISSUE_ID_PROPERTY)
	private final String issueId;

	/** Constructor. */
	@JsonCreator
	public MelnevoIssueLocation(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(ISSUE_ID_PROPERTY) String issueId) {
		super(uniformPath);
		this.issueId = issueId;
	}

	/** {@inheritDoc} */
	@Override
	public String getIssueId() {
		return issueId;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return super.equals(other) && issueId.equals(((MelnevoIssueLocation) other).issueId);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), issueId);
	}
}
