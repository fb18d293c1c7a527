/*
 * Defines a Jira-backed requirements connector that adds three user options (an issue type to
 * abbreviation mapping, a project list and cookies) to the options of its base. It hands the base
 * the Jira spec item synchronizer class. When the base builds the issue tracker trigger, this
 * class passes the three option values to it as named trigger parameters. Account validation
 * builds a Jira client from the URL, the credentials and the current cookie list, and checks it
 * against the configured projects.
 */
package com.melnevo.index.requirements_tracing.connectors;

import static com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility.ADVANCED;
import static com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility.EXPERT;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.ERequirementsManagementTool;
import com.melnevo.core.analysis.configuration.model.option.AccountCredentials;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.issues.jira.JiraConnectorUtils;
import com.melnevo.index.issues.jira.client.JiraClient;
import com.melnevo.index.requirements_tracing.triggers.JiraSpecItemSynchronizer;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

@ConnectorDescriptor
public class JiraRequirementsManagementToolConnectorDescriptor
        extends RequirementsManagementToolConnectorDescriptorBase {

	private static final String ISSUE_TYPES_PARAMETER_NAME = "Issue types";
	private static final String ISSUE_TYPES_PARAMETER_DESCRIPTION =
			"The mapping from the issue types that will be imported from Jira to the type abbreviations used in the UI," +
					" e.g.,Requirement -> REQ, Issue -> IS";

	/**
	 * The default holds a single pair mapping "Requirement" to "REQ", so only that type is
	 * imported unless the option is changed.
	 */
	@ConfigExposed(name = ISSUE_TYPES_PARAMETER_NAME, visibility = ADVANCED,
			description = ISSUE_TYPES_PARAMETER_DESCRIPTION)
	private PairList<String, String> issueTypes = PairList.from("Requirement", "REQ");

	/**
	 * Starts as an empty list and is passed unchanged as the "project" trigger parameter and to
	 * account validation.
	 */
	@ConfigExposed(name = "Projects", visibility = ADVANCED, description = "The projects (or products) in the Jira" +
			" tracker that specification items are extracted from.\n" + "For Jira, it is possible to specify the" +
			" project key or the project name.")
	private List<String> projects = CollectionUtils.emptyList();

	/**
	 * The list is final and filled in place, so the trigger parameter and the Jira client both
	 * receive this same field. Changing it does not force a re-analysis.
	 */
	@ConfigExposed(
			name = "Cookies",
			visibility = EXPERT,
			multilineText = true,
			changeRequiresReAnalysis = false,
			description = "Pattern: (<domain>:)?<name>=<value>\nLines starting with '##' are ignored."
	)
	private final List<String> cookies = new ArrayList<>();

	public JiraRequirementsManagementToolConnectorDescriptor() {
		super(ERequirementsManagementTool.JIRA);
		// Field initialisers of this class run after super() returns, so the option fields already
		// hold their defaults when autoExpose runs.
		autoExpose();
	}

	public JiraRequirementsManagementToolConnectorDescriptor(AccountCredentials credentials) {
		super(ERequirementsManagementTool.JIRA, credentials);
		autoExpose();
	}

	@Override
	protected Class<? extends IssueTrackerSynchronizerBase<?>> getIssueTrackerSynchronizerClass() {
		return JiraSpecItemSynchronizer.class;
	}

	@Override
	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder issueTrackerTriggerBuilder) throws ProjectConfigurationException {
		// The base parameters, including the parallel concurrency setting, are applied first, and
		// the Jira-specific values are added on top.
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);

		// Each option goes out under a fixed key. Renaming a key changes which parameter name the
		// trigger receives.
		issueTrackerTriggerBuilder.setTriggerParameter("project", ITriggerParameter.of(projects));
		issueTrackerTriggerBuilder.setTriggerParameter("cookies", ITriggerParameter.of(cookies));
		issueTrackerTriggerBuilder.setTriggerParameter("issue-types-name", ITriggerParameter.of(issueTypes));
	}

	protected void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		// Reads the cookies and projects fields at call time, so validation uses whatever values
		// are configured at that moment.
		JiraConnectorUtils.validateAccountDetails(new JiraClient(url, username, password, cookies), projects);
	}

}
