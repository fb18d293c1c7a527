package com.melnevo.index.issues.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** Represents the status of an issue. */
public class MelnevoIssueStatus {

	private static final String ID_PROPERTY = "id";
	private static final String SUBJECT_PROPERTY = "subject";
	private static final String STATUS_PROPERTY = "status";

	/** unique id of the issue */
	@JsonProperty(ID_PROPERTY)
	private final MelnevoIssueId id;

	/** subject of the issue */
	@JsonProperty(SUBJECT_PROPERTY)
	private String subject;

	/** status of the issue */
	@JsonProperty(STATUS_PROPERTY)
	private String status;

	/**
	 * Jackson creator for reading the status back from JSON.
	 */
	@JsonCreator
	public MelnevoIssueStatus(@JsonProperty(ID_PROPERTY) MelnevoIssueId id,
			@JsonProperty(SUBJECT_PROPERTY) String subject, @JsonProperty(STATUS_PROPERTY) String status) {
		this.id = id;
		this.subject = subject;
		this.status = status;
	}

	/** Converts a {@link MelnevoIssue} into an equivalent status object. */
	public MelnevoIssueStatus(MelnevoIssue issue) {
		this.id = issue.getId();
		this.subject = issue.getSubject();
		this.status = issue.getStatus();
	}

	/** Converts a list of {@link MelnevoIssue}s into a list of equivalent status objects. */
	public static List<MelnevoIssueStatus> of(List<MelnevoIssue> linkedIssues) {
		return CollectionUtils.map(linkedIssues, MelnevoIssueStatus::new);
	}

}
