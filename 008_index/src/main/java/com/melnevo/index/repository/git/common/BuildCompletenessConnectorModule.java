package com.melnevo.index.repository.git.common;

import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorModuleBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.DurationField;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.date.DurationUtils;
import org.solmerio.lib.commons.date.EDurationUnit;

/**
 * Module for all configuration options that are associated with the build completeness feature. This enables all
 * build completeness parameters to be configured together on connectors.
 */
public class BuildCompletenessConnectorModule extends ConnectorModuleBase {

	/** Name of the included build jobs parameter. */
	public static final String INCLUDED_BUILD_JOBS_PARAMETER_NAME = "Included build jobs";

	/** Name of the excluded build jobs parameter. */
	public static final String EXCLUDED_BUILD_JOBS_PARAMETER_NAME = "Excluded build jobs";

	/** Name of the build polling interval parameter. */
	public static final String BUILD_POLLING_INTERVAL_PARAMETER_NAME = "Build polling interval";

	/** The include/exclude parameters groups build-related fields together */
	public static final String BUILD_INCLUDE_EXCLUDE_PATTERN = "build-";

	/** Trigger parameter for the build job exclude patterns. */
	private static final String BUILD_EXCLUDE_PATTERN_PARAMETER = BUILD_INCLUDE_EXCLUDE_PATTERN + "exclude-pattern";

	/** Trigger parameter for the build job include patterns. */
	private static final String BUILD_INCLUDE_PATTERN_PARAMETER = BUILD_INCLUDE_EXCLUDE_PATTERN + "include-pattern";

	/**
	 * Name of the build job polling interval parameter.
	 */
	public static final String BUILD_JOB_POLLING_INTERVAL_PARAMETER = BUILD_INCLUDE_EXCLUDE_PATTERN + "job-polling-interval";

	/** Default build job polling interval. */
	public static final Duration DEFAULT_BUILD_POLLING_INTERVAL = Duration.ofDays(1);

	/** The patterns for build jobs to include when voting. */
	@ConfigExposed(name = INCLUDED_BUILD_JOBS_PARAMETER_NAME, description = "Regular expressions describing the " +
			"merge request build jobs to be included when voting. Build jobs will be matched case-sensitively. " +
			"Patterns can be inserted in two ways:\n" +
			"1. Multiple lines where each pattern is inserted in a new line, e.g.:\n" +
			"    .*/unit-test/.*\n" +
			"    .*/integration-test/.*\n" +
			"2. Single line with patterns separated by a comma, e.g. .*/unit-test/.*, .*/integration-test/.*\n" +
			"Lines starting with '##' are ignored.", multilineText = true, changeRequiresReAnalysis = false)
	public final List<String> buildIncludePatterns = new ArrayList<>();

	/** The patterns for build jobs to exclude when voting. */
	@ConfigExposed(name = EXCLUDED_BUILD_JOBS_PARAMETER_NAME, description = "Regular expressions describing the " +
			"merge request build jobs to be excluded when voting. Build jobs will be matched case-sensitively. " +
			"Patterns can be inserted in two ways:\n" +
			"1. Multiple lines where each pattern is inserted in a new line, e.g.:\n" +
			"    .*/ui-test/.*\n" +
			"    .*/frontend-test/.*\n" +
			"2. Single line with patterns separated by a comma, e.g. .*/ui-test/.*, .*/frontend-test/.*\n" +
			"Lines starting with '##' are ignored.", multilineText = true, changeRequiresReAnalysis = false)
	public final List<String> buildExcludePatterns = new ArrayList<>();

	/** The build job polling interval. */
	@ConfigExposed(name = BUILD_POLLING_INTERVAL_PARAMETER_NAME, visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Delay used for polling the merge requests' build " +
			"jobs. Build status changes are typically delivered via webhooks, so frequent polling is rarely needed.",
			changeRequiresReAnalysis = false)
	@DurationField(defaultUnit = EDurationUnit.SECONDS)
	public Duration buildPollingInterval;

	/** Constructor to be used by all Build completeness connectors. */
	public BuildCompletenessConnectorModule(Duration defaultBuildPollingInterval) {
		// The module is built by the connector before configuration values are applied, so this
		// default holds until the user sets the option; the field may still be overwritten later.
		buildPollingInterval = defaultBuildPollingInterval;
	}

	/**
	 * Connectors without a specific default poll builds once a day, since webhooks are expected to
	 * deliver most build status changes.
	 */
	public BuildCompletenessConnectorModule() {
		this(DEFAULT_BUILD_POLLING_INTERVAL);
	}

	/** Does nothing, as this module has no configuration for the analysis. */
	protected void configureProjectInternal(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// no relevant configuration for the analysis
	}

	/** Validates the include and exclude patterns of the build jobs. */
	protected void validate(ConfigurationInitializationContext context) throws ConnectorValidationException {
		// Only the validation side effect matters here; the returned patterns are dropped, and the
		// trigger later receives the raw lists unchanged.
		ConnectorUtils.validateAndReturnPatterns(buildIncludePatterns, BUILD_INCLUDE_PATTERN_PARAMETER);
		// The trigger parameter name is passed so a validation error names the same key the
		// trigger uses for these patterns.
		ConnectorUtils.validateAndReturnPatterns(buildExcludePatterns, BUILD_EXCLUDE_PATTERN_PARAMETER);
	}

	/**
	 * All three parameter keys share the "build-" prefix, so the trigger side can group them;
	 * renaming a key here must be matched wherever the trigger reads it.
	 */
	public void applyToPullRequestSynchronizerTrigger(TriggerBuilder trigger) {
		trigger.setTriggerParameter(BUILD_JOB_POLLING_INTERVAL_PARAMETER, buildPollingInterval);
		trigger.setTriggerParameter(BUILD_INCLUDE_PATTERN_PARAMETER, ITriggerParameter.of(buildIncludePatterns));
		trigger.setTriggerParameter(BUILD_EXCLUDE_PATTERN_PARAMETER, ITriggerParameter.of(buildExcludePatterns));
	}

	/**
	 * Derives the polling interval used by a merge request synchronizer trigger from the configured {@link
	 * #buildPollingInterval}: the <em>smaller</em> interval between the given merge request polling interval and
	 * {@link #buildPollingInterval} is used.
	 *
	 * @param mergeRequestPollingInterval The polling interval for the merge requests.
	 */
	public Duration derivePollingInterval(Duration mergeRequestPollingInterval) {
		// The smaller interval wins so neither merge request nor build changes are polled less
		// often than configured, e.g. 10 minutes against the default 1 day gives 10 minutes.
		return DurationUtils.getSmallerDuration(mergeRequestPollingInterval, buildPollingInterval);
	}

}
