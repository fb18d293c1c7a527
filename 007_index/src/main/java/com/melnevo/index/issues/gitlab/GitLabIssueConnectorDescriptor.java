/*
 * Configures the GitLab issue connector and links it to the GitLabIssueSynchronizer analysis step.
 * The single project and the label filter are exposed as options and passed to the step as trigger
 * parameters, and the inherited Projects and Custom Fields options are hidden. A per-connector
 * work item cleanup index is created, and the step's generic cleanup index name is renamed to it.
 * Validation requires a non-empty project and then checks the account by loading at least one
 * matching issue with a GitLabIssueClient, reporting 401, 403 and other service failures with
 * separate messages.
 */
package com.melnevo.index.issues.gitlab;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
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
 * The descriptor for the GitLab issue connector.
 */
@ConnectorDescriptor
public class GitLabIssueConnectorDescriptor extends BugTrackerConnectorDescriptorBase {

	/**
	 * Handed to GitLabIssueClient during account validation.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Only checked for emptiness in validate; both the numeric id and the namespace path are
	 * passed on unchanged.
	 */
	@ConfigExposed(name = "Project", description = "The **global** (numeric) project ID, or the complete path (&lt;namespace&gt;/&lt;projectPath&gt;) of the GitLab project.")
	private String project;

	/**
	 * An empty list is passed through to the step and the client as-is.
	 */
	@ConfigExposed(name = "Labels", description = "Comma-separated list of labels. Only issues with any of these labels are imported. Leave empty to import all issues.")
	private List<String> labels = Collections.emptyList();

	public GitLabIssueConnectorDescriptor() {
		super(EIssueTracker.GITLAB);
		autoExpose();

		// The project comes from the project field instead, which is why setProjectsParameter
		// below does nothing.
		hideOption("Projects");
		hideOption("Custom Fields");
	}

	@Override
	protected void configureIndices(ConnectorDescriptorBase.IIndexCreator indexCreator) {
		// The cleanup index name is derived from the connector identifier. The same buildIndexName
		// call is used in configureAdditionalIssueTrackerParameters, and the two must produce the
		// same name.
		super.configureIndices(indexCreator);

		indexCreator.createProjectIndex(WorkItemCleanupIndex.class,
				WorkItemCleanupIndex.buildIndexName(getConnectorIdentifier()));
	}

	@Override
	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder issueTrackerTriggerBuilder)
			throws ProjectConfigurationException {
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);

		configureGitlabSynchronizerParameters(issueTrackerTriggerBuilder, project, labels);

		// Points the step's "work-item-cleanup-index" at the connector-specific index created in
		// configureIndices. If the names diverged, the step would refer to an index that was never
		// created.
		issueTrackerTriggerBuilder.renameIndex("work-item-cleanup-index",
				WorkItemCleanupIndex.buildIndexName(getConnectorIdentifier()));
	}

	@Override
	protected void setProjectsParameter(TriggerBuilder issueTrackerTriggerBuilder) {
		// not needed for gitlab
	}

	/**
	 * Sets the counterpart of the <code>@StepParameter</code>-annotated properties in {@link GitLabSynchronizerBase}.
	 */
	public static void configureGitlabSynchronizerParameters(TriggerBuilder issueTrackerTriggerBuilder,
			String project, Collection<String> labels) {
		// Fills the step parameter that GitLabSynchronizerBase reads into its labels set.
		issueTrackerTriggerBuilder.setTriggerParameter(GitLabSynchronizerBase.LABELS_PARAMETER,
				ITriggerParameter.of(labels));

		// Set.of rejects null with a NullPointerException, so project must be non-null here. The
		// one-element set matches the exactly-one-project check in GitLabSynchronizerBase.init.
		issueTrackerTriggerBuilder.setTriggerParameter("project", ITriggerParameter.of(Set.of(project)));
	}

	@Override
	protected Class<? extends IssueTrackerSynchronizerBase<?>> getIssueTrackerSynchronizerClass() {
		return GitLabIssueSynchronizer.class;
	}

	/**
	 * The project check runs before the inherited checks, so a missing project is reported first.
	 */
	@Override
	public void validate() throws ConnectorValidationException {
		validate(project);
		super.validate();
	}

	/**
	 * The username is not used; only the URL, the password, the project and the labels reach the
	 * GitLab client.
	 */
	protected void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		validateAccountDetails(url, password, project, labels, LOGGER);
	}

	public static void validate(String project) throws ConnectorValidationException {
		if (StringUtils.isEmpty(project)) {
			throw new ConnectorValidationException("Missing Project");
		}
	}

	/**
	 * The issue query has no update-time limit (null), so any existing matching issue is enough to
	 * pass. A reachable project with no issue carrying the given labels still fails validation.
	 */
	public static void validateAccountDetails(String url, String password, String project, List<String> labels,
			Logger logger) throws ConnectorValidationException {
		try {
			// findAny only needs a single issue from the stream to decide.
			if (new GitLabIssueClient(url, password, logger).getIssues(project, labels, null).findAny().isEmpty()) {
				throw new ConnectorValidationException(
						"Could not load any issues from '%s' for project %s and labels '%s'.".formatted(url, project,
								labels));
			}
		} catch (ServiceCallException e) {
			// HTTP 401 and 403 get their own messages; any other failing status is reported
			// together with the response body.
			if (e.getStatusCode() == Response.Status.UNAUTHORIZED.getStatusCode()) {
				throw new ConnectorValidationException(
						"Unauthorized access to '%s'. Is the authentication information correct?".formatted(url), e);
			}
			if (e.getStatusCode() == Response.Status.FORBIDDEN.getStatusCode()) {
				throw new ConnectorValidationException(
						"Forbidden access to '%s'. Does the user have the necessary permissions?".formatted(url), e);
			}
			throw new ConnectorValidationException("Could not load issues from '%s' for project '%s': %s".formatted(
					url, project, e.getResponseBody()), e);
		}
	}
}
