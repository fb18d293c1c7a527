/*
 * Import info attaching a list of issues to one uniform path, which the base constructor
 * null-checks and interns.
 */
package com.melnevo.index.migration.v86_external_report_import;

import com.melnevo.index.migration.v48_external_analysis_result.unmigrated.V48MelnevoIssue;

import java.util.List;

/**
 * Issues for a uniform path.
 */
public class V86ExternalAnalysisImportInfoIssues extends V86ExternalAnalysisImportInfo<List<V48MelnevoIssue>> {
	private static final long serialVersionUID = 1L;

	private final List<V48MelnevoIssue> issues;

	/** Constructor. */
	public V86ExternalAnalysisImportInfoIssues(String uniformPath, List<V48MelnevoIssue> issues) {
		super(uniformPath);
		// The caller's list is stored without copying, so later changes to it show through here.
		this.issues = issues;
	}
}
