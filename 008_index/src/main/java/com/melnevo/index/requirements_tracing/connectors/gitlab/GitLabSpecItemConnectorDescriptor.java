/*
 * Configures a connector that imports spec items from a GitLab project, with an optional label
 * filter. Project checks, the account check and the GitLab trigger parameters are all handed to
 * static helpers of GitLabIssueConnectorDescriptor, which receive this descriptor's project and
 * labels. The descriptor creates a cleanup index named from the connector identifier and resolves
 * the trigger's placeholder to that same name, so the retriever writes to the index created here.
 */
package com.melnevo.index.requirements_tracing.connectors.gitlab;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ERequirementsManagementTool;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.connectors.ExposeConnectorModule;
import com.melnevo.core.analysis.configuration.model.connectors.authentication.CredentialsConnectorModule;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.index.issues.WorkItemChangeRetrieverBase;
import com.melnevo.index.issues.cleanup.WorkItemCleanupIndex;
import com.melnevo.index.issues.gitlab.GitLabIssueConnectorDescriptor;
import com.melnevo.index.requirements_tracing.connectors.RequirementsManagementToolConnectorDescriptorBase;
import com.melnevo.index.requirements_tracing.triggers.gitlab.GitLabSpecItemChangeRetriever;

import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ConnectorDescriptor
public class GitLabSpecItemConnectorDescriptor extends RequirementsManagementToolConnectorDescriptorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Passed unchanged to the GitLab helpers in validate, in the account check and in the trigger
	 * setup.
	 */
	@ConfigExposed(name = "Project", description = "The **global** (numeric) project ID, or the complete path (&lt;namespace&gt;/&lt;projectPath&gt;) of the GitLab project.")
	private String project;

	/**
	 * The empty default means no label filter, so all issues are imported.
	 */
	@ConfigExposed(name = "Labels", description = "Comma-separated list of labels. Only issues with any of these labels are imported. Leave empty to import all issues.")
	private List<String> labels = Collections.emptyList();

	@ExposeConnectorModule
	protected final CredentialsConnectorModule credentialsModule = new CredentialsConnectorModule(this::validateAccountDetails, false);


	/**
	 * Field initialisers run before autoExpose, so every exposed option already holds its default
	 * when it is registered.
	 */
	public GitLabSpecItemConnectorDescriptor() {
		super(ERequirementsManagementTool.GITLAB);
		autoExpose();
	}

	@Override
	protected void configureIndices(ConnectorDescriptorBase.IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);
		// The same name is resolved for "work-item-cleanup-index-placeholder" in
		// configureAdditionalIssueTrackerParameters, which keeps the trigger and the index in
		// step.
		indexCreator.createProjectIndex(WorkItemCleanupIndex.class,
				WorkItemCleanupIndex.buildIndexName(getConnectorIdentifier()));
	}

	@Override
	public String getAccountIdentifier() {
		return credentialsModule.getCredentialsName();
	}

	@Override
	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder issueTrackerTriggerBuilder) throws ProjectConfigurationException {
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);
		// The shared helper writes the project and label parameters, so this connector uses the
		// same parameters as the GitLab issue connector.
		GitLabIssueConnectorDescriptor.configureGitlabSynchronizerParameters(issueTrackerTriggerBuilder, project, labels);
		issueTrackerTriggerBuilder.resolveIndexNamePlaceholder("work-item-cleanup-index-placeholder",
				WorkItemCleanupIndex.buildIndexName(getConnectorIdentifier()));
	}

	@Override
	protected Class<? extends WorkItemChangeRetrieverBase<?>> getWorkItemChangeRetrieverClass() {
		return GitLabSpecItemChangeRetriever.class;
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// The project check runs before the base-class checks, so a project error is reported
		// first.
		GitLabIssueConnectorDescriptor.validate(project);
		super.validate();
	}

	private void validateAccountDetails(String url, String username, String password) throws ConnectorValidationException {
		// The username is not forwarded; the helper receives the URL, password, project, labels
		// and this class's logger.
		GitLabIssueConnectorDescriptor.validateAccountDetails(url, password, project, labels, LOGGER);
	}

}
