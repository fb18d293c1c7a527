/*
 * Describes a Jira connector for requirements tracing. It holds the user-set options (issue type
 * mapping, projects, cookies) and a credentials module, and turns them into trigger parameters for
 * the Jira spec item change retriever. The constructor hands the tool kind to the base and only
 * then calls autoExpose; by then Java has run the field initializers, so the exposed options start
 * from the defaults shown. Account validation builds a Jira client from the entered URL, user and
 * password plus the current cookies, and checks the configured projects with it.
 */
package com.melnevo.index.requirements_tracing.connectors.jira;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ERequirementsManagementTool;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.connectors.ExposeConnectorModule;
import com.melnevo.core.analysis.configuration.model.connectors.authentication.CredentialsConnectorModule;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility;
import com.melnevo.index.issues.WorkItemChangeRetrieverBase;
import com.melnevo.index.issues.jira.JiraConnectorUtils;
import com.melnevo.index.issues.jira.client.JiraClient;
import com.melnevo.index.requirements_tracing.connectors.RequirementsManagementToolConnectorDescriptorBase;
import com.melnevo.index.requirements_tracing.triggers.jira.JiraSpecItemChangeRetriever;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * {@link ConnectorDescriptor} implementation for Jira.
 */
@ConnectorDescriptor
public class JiraRequirementsManagementToolConnectorDescriptor
		extends RequirementsManagementToolConnectorDescriptorBase {

	private static final String ISSUE_TYPES_PARAMETER_NAME = "Issue types";
	private static final String ISSUE_TYPES_PARAMETER_DESCRIPTION =
			"The mapping from the issue types that will be imported from Jira to the type abbreviations used in the UI, e.g.,"
					+ "Requirement -> REQ, Issue -> IS";

	/**
	 * Each pair maps a Jira issue type to its abbreviation; by default only "Requirement" is
	 * imported, shown as "REQ". The whole pair list goes to the trigger as "issue-types-name".
	 */
	@ConfigExposed(name = ISSUE_TYPES_PARAMETER_NAME, description = ISSUE_TYPES_PARAMETER_DESCRIPTION, visibility = EConfigVisibility.ADVANCED)
	private PairList<String, String> issueTypes = PairList.from("Requirement", "REQ");

	/**
	 * Empty by default. The same list is checked during account validation and forwarded as the
	 * "project" trigger parameter.
	 */
	@ConfigExposed(name = "Projects", visibility = EConfigVisibility.ADVANCED, description = "The projects (or products) in the Jira tracker that specification items are extracted from.\n" +
			"For Jira, it is possible to specify the project key or the project name.")
	private List<String> projects = CollectionUtils.emptyList();
	/**
	 * Used twice: handed to the validation client, and forwarded unchanged as the "cookies"
	 * trigger parameter.
	 */
	@ConfigExposed(name = "Cookies", visibility = EConfigVisibility.EXPERT, description = "Pattern: (<domain>:)?<name>=<value>\nLines starting with '##' are ignored.", multilineText = true, changeRequiresReAnalysis = false)
	private final List<String> cookies = new ArrayList<>();

	/**
	 * The module calls back into validateAccountDetails when credentials are checked.
	 */
	@ExposeConnectorModule
	protected final CredentialsConnectorModule credentialsModule = new CredentialsConnectorModule(this::validateAccountDetails, false);

	/**
	 * Calls {@link #autoExpose()} after the fields have been initialized.
	 */
	protected JiraRequirementsManagementToolConnectorDescriptor() {
		super(ERequirementsManagementTool.JIRA);
		autoExpose();
	}

	@Override
	public String getAccountIdentifier() {
		return credentialsModule.getCredentialsName();
	}

	@Override
	protected Class<? extends WorkItemChangeRetrieverBase<?>> getWorkItemChangeRetrieverClass() {
		return JiraSpecItemChangeRetriever.class;
	}

	@Override
	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder issueTrackerTriggerBuilder) throws ProjectConfigurationException {
		// The base parameters are set first; the Jira-specific ones are added after them.
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);

		issueTrackerTriggerBuilder.setTriggerParameter("project", ITriggerParameter.of(projects));
		issueTrackerTriggerBuilder.setTriggerParameter("cookies", ITriggerParameter.of(cookies));
		issueTrackerTriggerBuilder.setTriggerParameter("issue-types-name", ITriggerParameter.of(issueTypes));
	}

	protected final void validateAccountDetails(String url, String username, String password) throws ConnectorValidationException {
		// Reads cookies and projects at call time, so the check uses whatever is configured at
		// that moment.
		JiraConnectorUtils.validateAccountDetails(new JiraClient(url, username, password, cookies), projects);
	}
}
