/*
 * Supplies the spec-item specifics to the shared Jira synchronization base: it names the history
 * index to write, the index as of the previous revision that the base reads, and how a Jira issue
 * becomes a SpecItem. Cleanup reports nothing.
 */
package com.melnevo.index.requirements_tracing.triggers.jira;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.index.issues.IIssueHistoryIndex;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.issues.jira.model.JiraJsonIssue;
import com.melnevo.index.issues.jira.synchronization.JiraIssueSynchronizer;
import com.melnevo.index.issues.jira.synchronization.JiraSynchronizerBase;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Synchronizes spec items from Jira.
 *
 * @see JiraIssueSynchronizer
 */
@AnalysisStep(hints = EAnalysisStepParameter.IGNORE_FOR_ROLLBACK)
public class JiraSpecItemSynchronizer extends JiraSynchronizerBase<SpecItem> {
	/** See {@link SpecItemHistoryIndex} */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected SpecItemHistoryIndex specItemHistoryIndex;

	/** The {@link SpecItemIndex} as of the previous revision. */
	@IndexAccess(value = EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY, indexName = "spec-items")
	private SpecItemIndex previousSpecItemIndex;

	@Override
	protected IIssueHistoryIndex<SpecItem> getIssueHistoryIndex() {
		// The history index is the one injected with read-write access.
		return this.specItemHistoryIndex;
	}

	@Override
	protected IssueIndexBase<SpecItem> getWorkItemIndex() {
		// Returns the previous revision's read-only spec-item index, not the current one.
		return this.previousSpecItemIndex;
	}

	@Override
	protected SpecItem createIssue(JiraJsonIssue jiraIssue, String url, List<String> customFieldNames,
			List<String> customFieldValues, Map<String, String> typeToAbbreviation) {
		// This instance is only read for its "Type" field.
		MelnevoIssue issue = JiraIssueSynchronizer.createMelnevoIssue(jiraIssue, connectorId, url, customFieldNames,
				customFieldValues);
		String type = "";
		String typeAbbreviation = "";
		// Without a "Type" field, both type and abbreviation stay empty strings.
		if (issue.getAdditionalFieldValue("Type") != null) {
			type = issue.getAdditionalFieldValue("Type");
			// A type missing from the map gives a null abbreviation, since Map.get returns null
			// for an absent key.
			typeAbbreviation = typeToAbbreviation.get(type);
		}
		// Wraps a second issue built from the same arguments, with four empty lists.
		return new SpecItem(JiraIssueSynchronizer.createMelnevoIssue(jiraIssue, connectorId, url, customFieldNames,
				customFieldValues), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
				Collections.emptyList(), type, typeAbbreviation);
	}

	@Override
	protected Map<MelnevoIssueId, Long> performCleanupIfNecessary() {
		// The empty map means cleanup never reports any issue id.
		return Collections.emptyMap();
	}
}
