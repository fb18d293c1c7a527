/*
 * Holds issues read from external analysis input together with the connector id, which is passed
 * on to the base class.
 */
package com.melnevo.index.external.result;

import com.melnevo.wia.MelnevoIssue;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Represents MelnevoIssues read from the external analysis input. */
@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisResultIssues extends ExternalAnalysisResultIssueLikeBase<MelnevoIssue> {

	private static final long serialVersionUID = 1L;

	private final List<MelnevoIssue> issues;

	public ExternalAnalysisResultIssues(List<MelnevoIssue> issues, String connectorId) {
		super(connectorId);
		// The list is stored as passed, without a copy, and is only wrapped as unmodifiable when
		// getData is called.
		this.issues = issues;
	}

	@Override
	public List<MelnevoIssue> getData() {
		return CollectionUtils.asUnmodifiable(issues);
	}
}
