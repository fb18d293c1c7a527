/*
 * Connector module holding three expert-level merge-request badge options: an on/off switch, plus
 * two badge configurations (one for single metrics, one for metric groups). The instance methods
 * read the module's own annotated fields: validate rejects a switched-on module whose two
 * configurations are both disabled, and isIntegrationEnabled needs the switch and at least one
 * enabled configuration. The static methods read the same options from a stored
 * ConnectorConfiguration as raw strings keyed by the option-name constants. They parse the switch
 * as a boolean and each badge option as JSON. Those constants are therefore the shared keys
 * between the annotated fields and the stored values.
 */
package com.melnevo.index.repository.git.common;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorModuleBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility;
import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.metric.MetricBadgesConfiguration;
import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.metric.MetricBadgesConfigurationEntry;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public class MetricBadgesConnectorModule extends ConnectorModuleBase implements IMergeRequestIntegrationModule {

	/** Unique name of the configuration option for metrics to be included in the post comment as a single badge. */
	public static final String METRIC_THRESHOLD_BADGES_OPTION_NAME = "Badges for Metrics";
	private static final String METRIC_THRESHOLD_BADGES_DESCRIPTION = """
			Metrics which should be tracked in merge requests via badges.""";

	/** Unique name of the configuration option for metric groups. */
	public static final String METRIC_THRESHOLD_GROUP_BADGES_OPTION_NAME = "Badges for Metric Groups";
	private static final String METRIC_THRESHOLD_GROUP_BADGES_DESCRIPTION = """
			Metrics which should be included in a summarized badge for their group in merge requests.""";

	/** Unique name of the configuration option to activate the posting of metric badges in merge requests. */
	public static final String ADD_METRIC_BADGES_OPTION_NAME = "Add Metric Badges to merge requests";
	/**
	 * Badge posting stays off until the option is set explicitly.
	 */
	private static final boolean ADD_METRIC_BADGES_DEFAULT = false;

	@ConfigExposed(name = ADD_METRIC_BADGES_OPTION_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = """
			When enabled, Melnevo will add configured metric badges to the merge request.""")
	private boolean metricBadgesEnabled = ADD_METRIC_BADGES_DEFAULT;

	@ConfigExposed(name = METRIC_THRESHOLD_BADGES_OPTION_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = METRIC_THRESHOLD_BADGES_DESCRIPTION)
	private MetricBadgesConfiguration metricThresholdBadges = new MetricBadgesConfiguration();

	@ConfigExposed(name = METRIC_THRESHOLD_GROUP_BADGES_OPTION_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = METRIC_THRESHOLD_GROUP_BADGES_DESCRIPTION)
	private MetricBadgesConfiguration metricThresholdGroupBadges = new MetricBadgesConfiguration();

	@Override
	protected void validate(@Nullable ConfigurationInitializationContext configurationInitializationContext)
			throws ConnectorValidationException {
		// Fails only when the switch is on and neither configuration is enabled; with the switch
		// off, any badge setup passes. Example: switch true, both isEnabled false, throws; switch
		// true, group badges enabled, passes.
		if (metricBadgesEnabled && !metricThresholdBadges.isEnabled() && !metricThresholdGroupBadges.isEnabled()) {
			throw new ConnectorValidationException(
					"The option \"Add Metric Badges to merge requests\" is enabled, but no badges are configured in \""
							+ METRIC_THRESHOLD_BADGES_OPTION_NAME + "\" or \"" + METRIC_THRESHOLD_GROUP_BADGES_OPTION_NAME +
							"\". Please configure at least one metric badge or disable the option.");
		}
	}

	@Override
	public boolean isIntegrationEnabled() {
		// The switch alone is not enough; at least one enabled configuration is also needed.
		return metricBadgesEnabled && isAnyBadgeEnabled();
	}

	private boolean isAnyBadgeEnabled() {
		return metricThresholdBadges.isEnabled() || metricThresholdGroupBadges.isEnabled();
	}

	@Override
	public boolean isIntegrationEnabledIn(ConnectorConfiguration connectorConfiguration) {
		// Checks the connector's stored option values rather than this instance's fields, so the
		// answer follows what was saved for that connector.
		return isAnyMetricBadgeEnabled(connectorConfiguration);
	}

	/**
	 * Returns whether at least one metric-badge type can be posted for the given connector. Badge posting must be
	 * explicitly enabled via the "Add Metric Badges to merge requests" option. To know which badge options are
	 * enabled, use {@link MetricBadgesConfiguration#isEnabled()} on the individual badge option.
	 */
	public static boolean isAnyMetricBadgeEnabled(ConnectorConfiguration connectorConfiguration) {
		// The && short-circuits, so no badge JSON is parsed while posting is switched off.
		return isBadgePostingEnabled(connectorConfiguration)
				&& (isBadgeEnabledInConnectorOption(connectorConfiguration, METRIC_THRESHOLD_BADGES_OPTION_NAME)
				|| isBadgeEnabledInConnectorOption(connectorConfiguration, METRIC_THRESHOLD_GROUP_BADGES_OPTION_NAME));
	}

	private static boolean isBadgePostingEnabled(ConnectorConfiguration connector) {
		String optionValue = connector.getOptionValue(ADD_METRIC_BADGES_OPTION_NAME);
		// An absent option counts as disabled, matching the false default of the field.
		if (optionValue == null) {
			return false;
		}
		// Boolean.parseBoolean is true only for "true" in any letter case, so stored values such
		// as "yes" or "1" read as disabled.
		return Boolean.parseBoolean(optionValue);
	}

	private static boolean isBadgeEnabledInConnectorOption(ConnectorConfiguration connector, String badgeOptionName) {
		try {
			return getMetricBadgeConfigurationFromConnectorOption(connector, badgeOptionName).isEnabled();
		} catch (ProjectConfigurationException e) {
			// A stored value that fails to parse counts as a disabled badge instead of an error.
			// Callers that need the failure use the public getters, which propagate it.
			return false;
		}
	}

	public static MetricBadgesConfiguration getMetricBadgesConfiguration(ConnectorConfiguration connector)
			throws ProjectConfigurationException {
		return getMetricBadgeConfigurationFromConnectorOption(connector, METRIC_THRESHOLD_BADGES_OPTION_NAME);
	}

	public static MetricBadgesConfiguration getMetricGroupBadgesConfiguration(ConnectorConfiguration connector)
			throws ProjectConfigurationException {
		return getMetricBadgeConfigurationFromConnectorOption(connector, METRIC_THRESHOLD_GROUP_BADGES_OPTION_NAME);
	}

	private static MetricBadgesConfiguration getMetricBadgeConfigurationFromConnectorOption(
			ConnectorConfiguration connector,
			String badgeOptionName) throws ProjectConfigurationException {
		String rawStoredConfiguration = connector.getOptionValue(badgeOptionName);
		// A missing option yields a fresh default configuration, so callers never get null.
		if (rawStoredConfiguration == null) {
			return new MetricBadgesConfiguration();
		}

		try {
			return JsonUtils.deserializeFromJson(rawStoredConfiguration, MetricBadgesConfiguration.class);
		} catch (JsonSerializationException e) {
			// The message carries the option name, the connector identifier and the raw stored
			// text, so a bad stored value can be traced to its connector.
			throw new ProjectConfigurationException("Failed to parse metric badges configuration of option '%s' in connector '%s'. Raw stored configuration for option:\n%s"
					.formatted(badgeOptionName, connector.getIdentifier(), rawStoredConfiguration), e);
		}
	}

	@Override
	protected void configureProjectInternal(ProjectCreationProxy projectCreationProxy)
			throws ProjectConfigurationException {
		// Nothing to configure
	}

	@TestOnly
	public void enableMetricBadges() {
		metricBadgesEnabled = true;
	}

	@TestOnly
	public void addMetricBadgeConfigurationEntry(MetricBadgesConfigurationEntry badgeConfigEntry) {
		// Appends to the list returned by getConfiguredBadges, so it changes this module's
		// single-metric configuration in place. Whether that makes isEnabled true depends on
		// MetricBadgesConfiguration.
		metricThresholdBadges.getConfiguredBadges().add(badgeConfigEntry);
	}

	@TestOnly
	public void addMetricGroupBadgeConfigurationEntry(MetricBadgesConfigurationEntry badgeConfiguration) {
		metricThresholdGroupBadges.getConfiguredBadges().add(badgeConfiguration);
	}

}
