/*
 * Exposes two REST endpoints under a merge request's metrics path, both gated by project view
 * permission. The badge-configuration endpoint reads two string options from the connector matched
 * to the merge request's repository. It parses each option as JSON into a badge configuration and
 * returns them together. An unset option yields an empty configuration; a parse failure is logged
 * with the raw text and rethrown as a project configuration error. The markdown endpoint runs a
 * metric group evaluation against the project and global storage, using the posted branch, base
 * commit and names, and turns the result into a clickable markdown badge image.
 */
package com.melnevo.service.merge_request.metrics;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.links.MelnevoLinkProvider;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.option.metric_badges.MetricBadgesConfiguration;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.merge_request.MergeRequestMetricEvaluator;
import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.index.merge_request.metrics.IMergeRequestMetricEvaluationResult;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Web service for metrics and evaluation results. */
@Path("api/projects/{project}/merge-requests/{idWithRepository}/metrics")
public class MergeRequestMetricsService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Get metric badges configuration for the given merge request.
	 * <p/>
	 * Caution: This endpoint does not validate, if the given branch exists in the storage or if there are data for the merge
	 * request stored at this point in time.
	 */
	@GET
	@Operation(summary = "Get metric badges configuration for the given merge request.", description = "Get metric badges configuration for the given merge request.", tags = {
			"Merge Requests", "Metrics" }, responses = {
					@ApiResponse(responseCode = "404", description = "Project with the given id was not found."),
					@ApiResponse(responseCode = "404", description = "Connector for the given merge request identifier was not found."),
					@ApiResponse(responseCode = "500", description = "Failed to read project configuration."),
					@ApiResponse(responseCode = "500", description = "Failed to parse metric badge configuration.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("badge-configurations")
	public MergeRequestMetricBadgesConfigurations getMetricBadgesConfigurationForMergeRequest(
			@PathParam("project") PublicProjectId project,
			@PathParam("idWithRepository") MergeRequestIdentifier mergeRequestIdentifier)
			throws StorageException, ProjectConfigurationException {
		// Each option lookup resolves the connector separately, so one request performs the
		// connector lookup twice; a missing connector fails on the first call with a 404.
		MetricBadgesConfiguration singleMetricBadgesConfiguration = getMetricBadgesConfigurationFromConnectorOption(
				project, mergeRequestIdentifier, "Badges for Metrics");
		MetricBadgesConfiguration metricGroupBadgesConfiguration = getMetricBadgesConfigurationFromConnectorOption(
				project, mergeRequestIdentifier, "Badges for Metric Groups");

		// Argument order must follow the record components: the "Badges for Metrics" option fills
		// singleMetricBadges, and the group option fills metricGroupBadges.
		return new MergeRequestMetricBadgesConfigurations(singleMetricBadgesConfiguration.getMetricBadges(),
				metricGroupBadgesConfiguration.getMetricBadges());
	}

	/**
	 * Reads the named connector option and parses it. The option has three outcomes: unset gives
	 * an empty configuration, valid JSON gives the parsed configuration, and invalid JSON throws
	 * ProjectConfigurationException.
	 */
	private MetricBadgesConfiguration getMetricBadgesConfigurationFromConnectorOption(PublicProjectId project,
			MergeRequestIdentifier mergeRequestIdentifier, String metricBadgesOptionName)
			throws StorageException, ProjectConfigurationException {
		ConnectorConfiguration connector = getConnector(project, mergeRequestIdentifier);
		// A null value means the connector has no value for this option name.
		@Nullable String optionValue = connector.getOptionValue(metricBadgesOptionName);
		if (optionValue == null) {
			LOGGER.atDebug().log(
					"Returning no threshold configurations for connector '{}' in project '{}', because the option '{}' is not set.",
					connector.getIdentifier(), project, metricBadgesOptionName);

			// An empty configuration instead of null lets the caller call getMetricBadges without
			// a null check.
			return new MetricBadgesConfiguration();
		}

		try {
			return MetricBadgesConfiguration.deserializeFromJson(optionValue);
		} catch (JsonSerializationException e) {
			// The raw option value is logged so a malformed stored configuration can be inspected
			// from the logs.
			LOGGER.atError().withThrowable(e).log(
					"Failed to parse metric badges configuration for connector '{}' in project '{}'. Raw stored configuration for option '{}':\n{}",
					connector.getIdentifier(), project, metricBadgesOptionName, optionValue);
			// Wrapping keeps the declared exception type of the endpoint; its operation docs list
			// this case as a 500 response.
			throw new ProjectConfigurationException("Error parsing metric badges configuration.", e);
		}
	}

	/**
	 * Creates a markdown link to a custom Melnevo badge showing the status of the metric group and when clicking on it
	 * opens the badge page with details
	 */
	@POST
	@Operation(summary = "Creates a markdown link which renders the metric group badge.", description = "Creates a markdown link which renders the metric group badge.", tags = {
			"Merge Requests", "Metrics" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("markdown-group-badge")
	public String createMetricGroupBadgeMarkdown(
			@PathParam("project") PublicProjectId project,
			@PathParam("idWithRepository") MergeRequestIdentifier mergeRequestIdentifier,
			@RequestBody MetricGroupBadgeEvaluationParameters parameters)
			throws StorageException {
		// A new evaluator is built per request from the global storage, this project's storage,
		// the posted source branch and base commit. The group is evaluated under the posted
		// threshold configuration name with the posted metric names.
		return createMarkdownBadge(new MergeRequestMetricEvaluator(getGlobalStorageSystem(),
				getProjectStorageSystem(project), parameters.sourceBranch(), parameters.baseCommit())
				.evaluateMetricGroup(parameters.thresholdConfigurationName(), parameters.metricGroupName(),
						parameters.metricNames()));
	}

	/**
	 * Builds markdown of the form [![alt](link)](link "title"): the badge image is wrapped in a
	 * link to the same URL, with the description as hover title.
	 */
	private static String createMarkdownBadge(IMergeRequestMetricEvaluationResult evaluationResult) {
		// The link provider is rooted at "/", and the incomplete-build warning text passed is
		// always null.
		String badgeLink = evaluationResult.getBadgeLink(new MelnevoLinkProvider("/"), omitIncompleteBuildWarningText());

		String textDescription = evaluationResult.getTextDescription();
		// Square brackets in the description are backslash-escaped so they cannot end the alt text
		// early. For example, "Tests [2 failed]" becomes "Tests \[2 failed\]" in the alt part,
		// while the title keeps the unescaped text.
		String altText = StringUtils.escapeChars(textDescription, Map.of("[", "\\[", "]", "\\]"));
		return "[![%s](%s)](%s \"%s\")".formatted(altText, badgeLink, badgeLink, textDescription);
	}

	/**
	 * Picks the connector by the merge request's repository name from the project's storage. It
	 * throws a JAX-RS NotFoundException, which yields a 404, when no connector matches.
	 */
	private ConnectorConfiguration getConnector(IProjectId project, MergeRequestIdentifier mergeRequestIdentifier)
			throws StorageException {
		Optional<ConnectorConfiguration> connectorConfiguration = MergeRequestUtils.guessConnectorFromProject(
				getIndexLayer().openProjectStorageSystem(project), mergeRequestIdentifier.repositoryName);
		if (connectorConfiguration.isEmpty()) {
			throw new NotFoundException("Could not find connector for merge request '%s' in project '%s'.".formatted(
					mergeRequestIdentifier, project));
		}

		return connectorConfiguration.get();
	}

	/**
	 * Always null; kept as a named method so the call site states which argument it fills.
	 */
	private static @Nullable String omitIncompleteBuildWarningText() {
		return null;
	}

	/**
	 * The request parameters for the metric group badge markdown request.
	 *
	 * @param baseCommit                 the base commit to calculate the merge request's delta against
	 * @param sourceBranch               the source branch of the merge request (also containing the target branch)
	 * @param thresholdConfigurationName the name of the threshold configuration
	 * @param metricGroupName            the name of the metric group that should be evaluated
	 * @param metricNames                the names of the metrics within the group
	 */
	public record MetricGroupBadgeEvaluationParameters(@JsonProperty("baseCommit") CommitDescriptor baseCommit,
			@JsonProperty("sourceBranch") String sourceBranch,
			@JsonProperty("thresholdConfigurationName") String thresholdConfigurationName,
			@JsonProperty("metricGroupName") String metricGroupName,
			@JsonProperty("metricNames") List<String> metricNames) {
		/**
		 * Each accessor repeats its component's JSON name, so the posted body's keys map directly
		 * onto the evaluation parameters.
		 */
		@JsonProperty("baseCommit")
		@Override
		public CommitDescriptor baseCommit() {
			return baseCommit;
		}

		@JsonProperty("sourceBranch")
		@Override
		public String sourceBranch() {
			return sourceBranch;
		}

		@JsonProperty("thresholdConfigurationName")
		@Override
		public String thresholdConfigurationName() {
			return thresholdConfigurationName;
		}

		@JsonProperty("metricGroupName")
		@Override
		public String metricGroupName() {
			return metricGroupName;
		}

		@JsonProperty("metricNames")
		@Override
		public List<String> metricNames() {
			return metricNames;
		}


	}

}
