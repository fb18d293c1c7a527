package com.melnevo.index.issues.jira.voting;

import com.melnevo.core.analysis.configuration.model.option.EJiraIssueUpdateCategory;
import com.melnevo.core.analysis.configuration.model.option.JiraIssueUpdateConfiguration;
import com.melnevo.core.analysis.configuration.model.option.JiraIssueUpdateTgaBranchConfiguration;

import java.util.Set;

/**
 * Record containing all the information of the jiraIssueUpdateConfiguration, along with new ones
 * purposed only to be used in the voting process of a PR.
*/
record ExtendedJiraIssueUpdateConfiguration(JiraIssueUpdateConfiguration jiraIssueUpdateConfiguration,
											boolean shouldHideResolvedFindings) {

	/**
	 * Exposes the set of issue update categories from the wrapped Jira update configuration.
	 */
	public Set<EJiraIssueUpdateCategory> getCategories() {
		// Delegates to the wrapped configuration. Only shouldHideResolvedFindings is added by this
		// record, and it is used when voting on a pull request.
		return jiraIssueUpdateConfiguration.getCategories();
	}

	/**
	 * Returns the TGA branch configuration from the wrapped Jira update configuration.
	 */
	public JiraIssueUpdateTgaBranchConfiguration getTgaBranchConfig() {
		return jiraIssueUpdateConfiguration.getTgaBranchConfig();
	}
}
