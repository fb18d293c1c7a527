/*
 * Turns on the "Add Metric Badges" and "Add Critical Change Badges" toggles for connectors whose
 * badge options hold an enabled badge configuration. It deserializes the project configuration
 * JSON into a ProjectConfigurationHolder, checks each connector, and serializes the holder back.
 * Metric badges count as configured if either the metrics option or the metric groups option is
 * enabled. An option that is absent or whose JSON fails to deserialize counts as not configured.
 */
package com.melnevo.index.migration;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.BadgesConfigurationBase;
import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.critical_change.CriticalChangeBadgesConfiguration;
import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.metric.MetricBadgesConfiguration;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.intellij.lang.annotations.Language;

/**
 * Enables the "Add Metric Badges" and "Add Critical Change Badges" toggles for connectors that have an enabled badge
 * configuration (metric badges or critical change badges).
 */
public class ProjectVersion64EnableBadgeTogglesForExistingConnectors {

	private static final String ADD_METRIC_BADGES_OPTION_NAME = "Add Metric Badges to merge requests";
	/**
	 * Both metric option names hold JSON read as MetricBadgesConfiguration; if either one is
	 * enabled, the metric toggle is turned on.
	 */
	private static final String METRIC_THRESHOLD_BADGES_OPTION_NAME = "Badges for Metrics";
	private static final String METRIC_THRESHOLD_GROUP_BADGES_OPTION_NAME = "Badges for Metric Groups";
	private static final String ADD_CRITICAL_CHANGE_BADGES_OPTION_NAME = "Add Critical Change Badges to merge requests";
	private static final String CRITICAL_CHANGE_BADGES_OPTION_NAME = "Badges for Critical Changes";

	public static String migrate(@Language("JSON") String projectConfigurationJson)
			throws JsonSerializationException {
		ProjectConfigurationHolder projectConfigurationHolder = JsonUtils.deserializeFromJson(
				projectConfigurationJson, ProjectConfigurationHolder.class);

		for (ConnectorConfiguration connector : projectConfigurationHolder.connectors) {
			if (hasMetricBadgesConfigured(connector)) {
				// The toggle is only ever set to "true", never reset, so a toggle that is already
				// on stays on even when no badges are enabled.
				connector.setOptionValue(ADD_METRIC_BADGES_OPTION_NAME, "true");
			}
			if (hasCriticalChangeBadgesConfigured(connector)) {
				connector.setOptionValue(ADD_CRITICAL_CHANGE_BADGES_OPTION_NAME, "true");
			}
		}
		return JsonUtils.serializeToJSON(projectConfigurationHolder);
	}

	private static boolean hasMetricBadgesConfigured(ConnectorConfiguration connector) {
		// Because of the short-circuit, the metric groups option is parsed only when the metrics
		// option is absent, malformed or disabled.
		return isBadgeOptionConfigured(connector, METRIC_THRESHOLD_BADGES_OPTION_NAME, MetricBadgesConfiguration.class) ||
				isBadgeOptionConfigured(connector, METRIC_THRESHOLD_GROUP_BADGES_OPTION_NAME,
						MetricBadgesConfiguration.class);
	}

	private static boolean hasCriticalChangeBadgesConfigured(ConnectorConfiguration connector) {
		return isBadgeOptionConfigured(connector, CRITICAL_CHANGE_BADGES_OPTION_NAME,
				CriticalChangeBadgesConfiguration.class);
	}

	private static boolean isBadgeOptionConfigured(ConnectorConfiguration connector, String optionName,
												   Class<? extends BadgesConfigurationBase<?>> badgeConfigurationClass) {
		String optionValue = connector.getOptionValue(optionName);
		// A missing option returns false at once, without any parsing.
		if (optionValue == null) {
			return false;
		}
		try {
			BadgesConfigurationBase<?> badgeConfiguration =
					JsonUtils.deserializeFromJson(optionValue, badgeConfigurationClass);
			// The toggle depends on the stored enabled flag, not just on the option being present;
			// a disabled configuration leaves the toggle untouched.
			return badgeConfiguration.isEnabled();
		} catch (JsonSerializationException e) {
			// Malformed JSON in one option counts as not configured, so one bad value does not
			// abort the migration of the whole project.
			return false;
		}
	}
}
