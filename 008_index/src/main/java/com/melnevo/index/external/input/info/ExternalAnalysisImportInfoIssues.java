/*
 * Holds the issues imported for one uniform path together with the connector that produced them,
 * and turns both into an ExternalAnalysisResultIssues without any content or line adjustment.
 * Neither this class nor its issues base implements IContentAdjustable or ILineAdjustable.
 */
package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.result.ExternalAnalysisResultIssues;
import com.melnevo.wia.MelnevoIssue;

import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Stores a list of {@link MelnevoIssue} elements for a file.
 */
@IndexValueClass(containedInBackup = true)
@NullMarked
public final class ExternalAnalysisImportInfoIssues
		extends ExternalAnalysisImportInfoIssuesBase<ExternalAnalysisImportInfoIssues, MelnevoIssue> {

	private static final long serialVersionUID = 1L;
	private static final String ISSUES_PROPERTY = "issues";

	/**
	 * The issues for the given uniform path.
	 */
	@JsonProperty(ISSUES_PROPERTY)
	private final List<MelnevoIssue> issues;

	/**
	 * The connector ID goes to the issues base, which keeps it for createAnalysisResult and for
	 * equality; the issue list is kept as the same reference.
	 */
	@JsonCreator
	public ExternalAnalysisImportInfoIssues(
			@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(ISSUES_PROPERTY) List<MelnevoIssue> issues,
			@JsonProperty(CONNECTOR_ID_PROPERTY) String connectorId) {
		super(uniformPath, connectorId);
		this.issues = issues;
	}

	@Override
	public List<MelnevoIssue> getData() {
		// Callers get the list through CollectionUtils.asUnmodifiable, while createAnalysisResult
		// passes the stored list itself.
		return CollectionUtils.asUnmodifiable(issues);
	}

	@Override
	public ExternalAnalysisResultIssues createAnalysisResult() {
		return new ExternalAnalysisResultIssues(issues, connectorId);
	}

	@Override
	public EExternalAnalysisImportInfoType getImportInfoType() {
		return EExternalAnalysisImportInfoType.ISSUES;
	}

	@Override
	public boolean equals(@Nullable Object o) {
		// The base equality adds the connector ID on top of the common uniform path, partition,
		// repository and report path fields.
		return o instanceof ExternalAnalysisImportInfoIssues that && super.equals(that) && Objects.equals(issues,
				that.issues);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), issues);
	}

}
