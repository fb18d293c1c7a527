/*
 * Stores a file's issues together with the connector id that the base class keeps. It returns the
 * issues in read-only form and wraps them, with that id, in an issues analysis result.
 */
package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.result.ExternalAnalysisResultIssues;
import com.melnevo.wia.MelnevoIssue;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Stores issues as files of the index.
 */
@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisImportInfoIssues
		extends ExternalAnalysisImportInfoIssuesBase<MelnevoIssue> {

	private static final long serialVersionUID = 1L;

	private static final String ISSUES_PROPERTY = "issues";

	@JsonProperty(ISSUES_PROPERTY)
	private final List<MelnevoIssue> issues;

	/**
	 * The connector id is read from the public property name declared in the base class, so
	 * serialized issues and the base field stay in step.
	 */
	@JsonCreator
	public ExternalAnalysisImportInfoIssues(@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(ISSUES_PROPERTY) List<MelnevoIssue> issues,
			@JsonProperty(CONNECTOR_ID_PROPERTY) String connectorId) {
		super(uniformPath, connectorId);
		// The given list is stored as the same reference, not copied.
		this.issues = issues;
	}

	@Override
	public List<MelnevoIssue> getData() {
		// Callers read the list through asUnmodifiable. The backing list itself is shared with
		// whoever built this object.
		return CollectionUtils.asUnmodifiable(issues);
	}

	@Override
	public ExternalAnalysisResultIssues createAnalysisResult() {
		// The connector id travels with the issues into the result.
		return new ExternalAnalysisResultIssues(issues, connectorId);
	}

}
