/*
 * For every connector whose type is listed in UNSUPPORTED_CONNECTORS, removes the metric badge
 * toggle and both metric badge options in one call. It deserializes the project configuration JSON
 * into a ProjectConfigurationHolder and serializes it back afterwards. Connectors of other types
 * keep all their options, and the critical change badge options are kept on every connector.
 */
package com.melnevo.index.migration;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;

import java.util.Set;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.intellij.lang.annotations.Language;

/**
 * Removes metric badge configuration options from the connector types Gerrit, SCM-Manager, Gitea, Azure DevOps Git,
 * and Bitbucket Cloud.
 */
public class ProjectVersion67RemoveMetricBadgeConfigFromUnsupportedConnectors {

	/**
	 * connector.getType() is matched by exact string equality, so the spelling and case of a type
	 * must match these entries.
	 */
	private static final Set<String> UNSUPPORTED_CONNECTORS = Set.of(
			"Gerrit",
			"SCM-Manager",
			"Gitea",
			"Azure DevOps Git",
			"Bitbucket Cloud"
	);

	/**
	 * These are the same option names the badge toggle migration reads and sets, so a toggle it
	 * enabled is removed here for these types.
	 */
	private static final String ADD_METRIC_BADGES_OPTION_NAME = "Add Metric Badges to merge requests";
	private static final String METRIC_THRESHOLD_BADGES_OPTION_NAME = "Badges for Metrics";
	private static final String METRIC_THRESHOLD_GROUP_BADGES_OPTION_NAME = "Badges for Metric Groups";

	public static String migrate(@Language("JSON") String projectConfigurationJson)
			throws JsonSerializationException {
		ProjectConfigurationHolder projectConfigurationHolder = JsonUtils.deserializeFromJson(
				projectConfigurationJson, ProjectConfigurationHolder.class);

		for (ConnectorConfiguration connector : projectConfigurationHolder.connectors) {
			if (UNSUPPORTED_CONNECTORS.contains(connector.getType())) {
				connector.removeOptions(Set.of(
						ADD_METRIC_BADGES_OPTION_NAME,
						METRIC_THRESHOLD_BADGES_OPTION_NAME,
						METRIC_THRESHOLD_GROUP_BADGES_OPTION_NAME
				));
			}
		}
		return JsonUtils.serializeToJSON(projectConfigurationHolder);
	}
}
