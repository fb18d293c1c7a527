package com.melnevo.index.migration;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.EIssueTracker;

import java.util.Set;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.intellij.lang.annotations.Language;

/**
 * Migrates project configuration from version 63 to 64: removes the Radar
 * components, component bundles, component bundle groups and keywords options
 * and adds the "Radar Query ID" option with an empty default value if it is
 * missing.
 */
public class ProjectVersion63RemoveRadarComponentFiltersMigration {

	/** Migrates project configuration to version 64. */
	public static String migrate(@Language("JSON") String json) throws JsonSerializationException {
		ProjectConfigurationHolder holder = JsonUtils.deserializeFromJson(json, ProjectConfigurationHolder.class);
		for (ConnectorConfiguration connector : holder.connectors) {
			// The connector type is compared with the readable name of the Radar tracker, so only
			// Radar connectors are changed.
			if (!EIssueTracker.RADAR.getReadableName().equals(connector.getType())) {
				continue;
			}
			// Any of these options that the connector does not have is simply skipped.
			connector.removeOptions(Set.of("Components", "Component Bundles", "Component Bundle Groups", "Keywords"));
			// An existing query ID is kept; an empty string is added only when the option is
			// missing.
			if (connector.getOptionValue("Radar Query ID") == null) {
				connector.setOptionValue("Radar Query ID", "");
			}
		}
		return JsonUtils.serializeToJSON(holder);
	}
}
