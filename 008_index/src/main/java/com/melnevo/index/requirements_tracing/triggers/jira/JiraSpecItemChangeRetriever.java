/*
 * Turns a Jira issue into a spec item. JiraIssueChangeRetriever builds the shared Melnevo issue
 * from the issue, connector, URL and custom fields. That issue's "Type" additional field then
 * picks the type name, and the supplied map turns the name into an abbreviation. The user lists
 * stay empty. The base class gets the spec-item strategy through getStrategy, and cleanup does
 * nothing.
 */
package com.melnevo.index.requirements_tracing.triggers.jira;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.issues.IWorkItemChangeRetrieverStrategy;
import com.melnevo.index.issues.jira.model.JiraJsonIssue;
import com.melnevo.index.issues.jira.synchronization.JiraIssueChangeRetriever;
import com.melnevo.index.issues.jira.synchronization.JiraWorkItemChangeRetrieverBase;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * {@link IWorkItemChangeRetriever} implementation that retrieves the spec items from Jira.
 */
@AnalysisStep(hints = EAnalysisStepParameter.IGNORE_FOR_ROLLBACK)
public class JiraSpecItemChangeRetriever extends JiraWorkItemChangeRetrieverBase<SpecItem> {

	@StepParameterObject
	private final IWorkItemChangeRetrieverStrategy.SpecItems changeRetrieverStrategy = new IWorkItemChangeRetrieverStrategy.SpecItems();

	@Override
	protected IWorkItemChangeRetrieverStrategy<SpecItem> getStrategy() {
		return changeRetrieverStrategy;
	}

	@Override
	protected SpecItem createIssue(JiraJsonIssue jiraIssue, String url,
								   List<String> customFieldNames, List<String> customFieldValues, Map<String, String> typeToAbbreviation) {
		MelnevoIssue issue = JiraIssueChangeRetriever.createMelnevoIssue(jiraIssue, connectorId, url, customFieldNames, customFieldValues);
		// Both type and abbreviation stay empty strings when the issue has no "Type" value.
		String type = "";
		String typeAbbreviation = "";
		if (issue.getAdditionalFieldValue("Type") != null) {
			type = issue.getAdditionalFieldValue("Type");
			// Map.get gives null when the map has no entry for this type, so the abbreviation can
			// be null even though a type was found.
			typeAbbreviation = typeToAbbreviation.get(type);
		}

		// The Melnevo issue is built a second time here rather than reusing the one above, so
		// both calls must stay in step with the same arguments.
		return new SpecItem(JiraIssueChangeRetriever.createMelnevoIssue(jiraIssue, connectorId, url, customFieldNames, customFieldValues),
				Collections.<String>emptyList(),
				Collections.<String>emptyList(),
				Collections.<String>emptyList(),
				Collections.<String>emptyList(),
				type,
				typeAbbreviation
		);
	}

	/**
	 * No cleanup pass runs for Jira spec items; the base class always gets an empty map.
	 */
	@Override
	protected Map<MelnevoIssueId, Long> performCleanupIfNecessary() {
		return Collections.emptyMap();
	}
}
