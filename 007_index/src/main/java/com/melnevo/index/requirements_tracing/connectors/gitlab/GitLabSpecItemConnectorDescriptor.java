/*
 * Sets up a GitLab spec item connector. Project validation, account checks and synchronizer
 * parameters are delegated to static helpers on GitLabIssueConnectorDescriptor, which receive this
 * descriptor's project and labels. A work item cleanup index named from the connector identifier
 * is created in configureIndices, and the trigger's "work-item-cleanup-index" is renamed to that
 * name. GitLabSpecItemSynchronizer is the synchronizer class used for the trigger.
 */
package com.melnevo.index.requirements_tracing.connectors.gitlab;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.ERequirementsManagementTool;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.issues.cleanup.WorkItemCleanupIndex;
import com.melnevo.index.issues.gitlab.GitLabIssueConnectorDescriptor;
import com.melnevo.index.requirements_tracing.connectors.RequirementsManagementToolConnectorDescriptorBase;
import com.melnevo.index.requirements_tracing.triggers.gitlab.GitLabSpecItemSynchronizer;

import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Descriptor for Melnevo connectors for GitLab.
 */
@ConnectorDescriptor
public class GitLabSpecItemConnectorDescriptor extends RequirementsManagementToolConnectorDescriptorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@ConfigExposed(name = "Project", description = "The **global** (numeric) project ID, or the complete path (&lt;namespace&gt;/&lt;projectPath&gt;) of the GitLab project.")
	private String project;

	@ConfigExposed(name = "Labels", description = "Comma-separated list of labels. Only issues with any of these labels are imported. Leave empty to import all issues.")
	private List<String> labels = Collections.emptyList();

	public GitLabSpecItemConnectorDescriptor() {
		super(ERequirementsManagementTool.GITLAB);
		autoExpose();
	}

	@Override
	protected void configureIndices(ConnectorDescriptorBase.IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);
		// The name is derived from the connector identifier and must match the rename in
		// configureAdditionalIssueTrackerParameters.
		indexCreator.createProjectIndex(WorkItemCleanupIndex.class,
				WorkItemCleanupIndex.buildIndexName(getConnectorIdentifier()));
	}

	@Override
	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder issueTrackerTriggerBuilder)
			throws ProjectConfigurationException {
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);
		// Base parameters are set first, then the shared GitLab helper adds the project and label
		// parameters.
		GitLabIssueConnectorDescriptor.configureGitlabSynchronizerParameters(issueTrackerTriggerBuilder, project,
				labels);
		// Redirects the trigger's generic cleanup index to the per-connector index created in
		// configureIndices.
		issueTrackerTriggerBuilder.renameIndex("work-item-cleanup-index",
				WorkItemCleanupIndex.buildIndexName(getConnectorIdentifier()));
	}

	@Override
	protected Class<? extends IssueTrackerSynchronizerBase<?>> getIssueTrackerSynchronizerClass() {
		return GitLabSpecItemSynchronizer.class;
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// The project is checked before the base validation, so a project error is reported ahead
		// of base errors.
		GitLabIssueConnectorDescriptor.validate(project);
		super.validate();
	}

	protected void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		// Delegates to the shared GitLab check with the URL, password, project, labels and this
		// class's logger.
		GitLabIssueConnectorDescriptor.validateAccountDetails(url, password, project, labels, LOGGER);
	}

}
