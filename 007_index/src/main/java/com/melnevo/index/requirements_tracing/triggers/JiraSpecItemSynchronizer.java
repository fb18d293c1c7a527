/*
 * Mirrors Jira issues into spec items by plugging spec-item indexes and a spec-item factory into
 * the shared Jira synchronization base. The base reads the history index for writing and uses the
 * previous revision's spec-item index as the known work items, while createIssue turns each
 * downloaded Jira issue into a SpecItem that carries its Jira type and that type's abbreviation.
 */
package com.melnevo.index.requirements_tracing.triggers;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.index.issues.IIssueHistoryIndex;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.issues.jira.JiraIssueSynchronizer;
import com.melnevo.index.issues.jira.JiraSynchronizerBase;
import com.melnevo.index.issues.jira.model.JiraJsonIssue;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Synchronizes a JIRA server with a {@link SpecItemHistoryIndex}. This is the {@link SpecItem} equivalent to
 * {@link JiraIssueSynchronizer}.
 */
@AnalysisStep(hints = { EAnalysisStepParameter.IGNORE_FOR_ROLLBACK })
public class JiraSpecItemSynchronizer extends JiraSynchronizerBase<SpecItem> {

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected SpecItemHistoryIndex specItemHistoryIndex;

	// Read-only view of the "spec-items" index as of the previous revision; getWorkItemIndex hands
	// it to the base as the last known state.
	@IndexAccess(
			value = EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY,
			indexName = "spec-items"
	)
	private SpecItemIndex previousSpecItemIndex;

	@Override
	protected IIssueHistoryIndex<SpecItem> getIssueHistoryIndex() {
		return specItemHistoryIndex;
	}

	@Override
	protected IssueIndexBase<SpecItem> getWorkItemIndex() {
		return previousSpecItemIndex;
	}

	@Override
	protected SpecItem createIssue(JiraJsonIssue jiraIssue, String url, List<String> customFieldNames,
								   List<String> customFieldValues, Map<String, String> typeToAbbreviation) {
		MelnevoIssue issue = JiraIssueSynchronizer.createMelnevoIssue(
				jiraIssue,
				connectorId,
				url,
				customFieldNames,
				customFieldValues
		);
		// Both stay empty strings when the issue has no "Type" field.
		var type = "";
		var typeAbbreviation = "";
		if (null != issue.getAdditionalFieldValue("Type")) {
			type = issue.getAdditionalFieldValue("Type");
			// Map.get yields null for a type missing from the map, so a "Story" type absent from
			// typeToAbbreviation gives a null abbreviation rather than an empty one.
			typeAbbreviation = typeToAbbreviation.get(type);
		}
		return new SpecItem(
				JiraIssueSynchronizer.createMelnevoIssue(jiraIssue, connectorId, url, customFieldNames,
						customFieldValues),

				Collections.emptyList(),
				Collections.emptyList(),
				Collections.emptyList(),
				Collections.emptyList(),
				type,
				typeAbbreviation
		);
	}

	@Override
	protected Map<MelnevoIssueId, Long> performCleanupIfNecessary() {
		// TODO implement cleanup logic
		return Collections.emptyMap();
	}

}
