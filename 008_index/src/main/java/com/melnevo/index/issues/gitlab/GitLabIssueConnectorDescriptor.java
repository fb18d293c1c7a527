/*
 * Describes a GitLab issue connector. It holds the project and label options and a credentials
 * module, checks them, and turns them into trigger parameters and indices for
 * GitLabIssueChangeRetriever. When the trigger is built, the labels and a single-element project
 * set become step parameters. The cleanup index placeholder is bound to the same index name that
 * configureIndices creates. Validation has two parts: validate() only checks that a project is
 * present, while the credentials module calls back into validateAccountDetails, which contacts the
 * server and needs at least one matching issue to pass.
 */
package com.melnevo.index.issues.gitlab;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.connectors.ExposeConnectorModule;
import com.melnevo.core.analysis.configuration.model.connectors.authentication.CredentialsConnectorModule;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.WorkItemChangeRetrieverBase;
import com.melnevo.index.issues.cleanup.WorkItemCleanupIndex;
import com.melnevo.index.issues.gitlab.client.GitLabIssueClient;

import jakarta.ws.rs.core.Response;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Connector descriptor for retrieving issue changes from a GitLab bug tracker
 * instance.
 */
@ConnectorDescriptor
public class GitLabIssueConnectorDescriptor extends BugTrackerConnectorDescriptorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@ConfigExposed(name = "Project", description = "The **global** (numeric) project ID, or the complete path (&lt;namespace&gt;/&lt;projectPath&gt;) of the GitLab project.")
	private String project;

	@ConfigExposed(name = "Labels", description = "Comma-separated list of labels. Only issues with any of these labels are imported. Leave empty to import all issues.")
	private List<String> labels = Collections.emptyList();

	/**
	 * The callback is a method reference on this instance, so it reads project and labels as they
	 * are when the module validates, not as they were when the descriptor was constructed.
	 */
	@ExposeConnectorModule
	protected final CredentialsConnectorModule credentialsModule = new CredentialsConnectorModule(
			this::validateAccountDetails, false);

	/**
	 * autoExpose runs first. Then the inherited Projects and Custom Fields options are hidden,
	 * since the single Project option replaces the project list that setProjectsParameter leaves
	 * unset.
	 */
	public GitLabIssueConnectorDescriptor() {
		super(EIssueTracker.GITLAB);
		autoExpose();
		hideOption("Projects");
		hideOption("Custom Fields");
	}

	@Override
	protected void configureIndices(ConnectorDescriptorBase.IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);

		// The index name is derived from the connector identifier.
		// configureAdditionalIssueTrackerParameters resolves the placeholder with the same call,
		// so the two must stay in step, or the trigger would name an index that this descriptor
		// never created.
		indexCreator.createProjectIndex(WorkItemCleanupIndex.class,
				WorkItemCleanupIndex.buildIndexName(getConnectorIdentifier()));
	}

	/**
	 * The account is identified by the name of the stored credentials.
	 */
	@Override
	public String getAccountIdentifier() {
		return credentialsModule.getCredentialsName();
	}

	@Override
	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder issueTrackerTriggerBuilder)
			throws ProjectConfigurationException {
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);

		// Writes the labels and project step parameters that GitLabWorkItemChangeRetrieverBase
		// reads; its init rejects anything but exactly one project.
		configureGitlabSynchronizerParameters(issueTrackerTriggerBuilder, project, labels);

		issueTrackerTriggerBuilder.resolveIndexNamePlaceholder("work-item-cleanup-index-placeholder",
				WorkItemCleanupIndex.buildIndexName(getConnectorIdentifier()));
	}

	@Override
	protected void setProjectsParameter(TriggerBuilder issueTrackerTriggerBuilder) {
		//Does nothing. In GitLab we have no projects, but project (global project id)
	}

	/**
	 * Configures trigger parameters for GitLab synchronizers.
	 */
	public static void configureGitlabSynchronizerParameters(TriggerBuilder issueTrackerTriggerBuilder, String project, Collection<String> labels) {
		// The labels collection is passed as given, so an empty list becomes an empty parameter.
		issueTrackerTriggerBuilder.setTriggerParameter("labels", ITriggerParameter.of(labels));
		// Set.of rejects null, so a null project throws NullPointerException here, whereas
		// validate reports an empty project as a validation error.
		issueTrackerTriggerBuilder.setTriggerParameter("project", ITriggerParameter.of(Set.of(project)));
	}

	@Override
	protected Class<? extends WorkItemChangeRetrieverBase<?>> getWorkItemChangeRetrieverClass() {
		return GitLabIssueChangeRetriever.class;
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// The project check runs before the base-class checks, so a missing project is the first
		// error reported.
		validate(project);
		super.validate();
	}

	private void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		// Delegates to the static check with this descriptor's current project, labels and logger;
		// the password is handed to the client as its credential.
		validateAccountDetails(url, password, project, labels, LOGGER);
	}

	/**
	 * Validates the project.
	 */
	public static void validate(String project) throws ConnectorValidationException {
		// Only emptiness is checked here; whether the project names an existing GitLab project is
		// left to validateAccountDetails.
		if (StringUtils.isEmpty(project)) {
			throw new ConnectorValidationException("Missing Project");
		}
	}

	/**
	 * Validates the account details.
	 */
	public static void validateAccountDetails(String url, String password, String project,
			List<String> labels, Logger logger) throws ConnectorValidationException {
		try {
			// findAny needs only the first issue from the returned stream. One match is enough,
			// and a project or label filter that yields no issues fails validation.
			if (new GitLabIssueClient(url, password, logger).getIssues(project, labels, null).findAny()
					.isEmpty()) {
				throw new ConnectorValidationException(
						"Could not load any issues from '%s' for project %s and labels '%s'.".formatted(url,
								project, labels));
			}
		} catch (ServiceCallException e) {
			// HTTP 401 and 403 get their own messages; any other client failure reports the
			// server's response body.
			if (e.getStatusCode() == Response.Status.UNAUTHORIZED.getStatusCode()) {
				throw new ConnectorValidationException(
						"Unauthorized access to '%s'. Is the authentication information correct?".formatted(url),
						e);
			}
			if (e.getStatusCode() == Response.Status.FORBIDDEN.getStatusCode()) {
				throw new ConnectorValidationException(
						"Forbidden access to '%s'. Does the user have the necessary permissions?".formatted(url),
						e);
			}
			throw new ConnectorValidationException(
					"Could not load issues from '%s' for project '%s': %s".formatted(url, project,
							e.getResponseBody()), e);
		}
	}
}
