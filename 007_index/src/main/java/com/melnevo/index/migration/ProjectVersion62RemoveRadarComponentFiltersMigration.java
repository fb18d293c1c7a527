/*
 * Drops four filter options from each connector whose type equals the Radar issue tracker's
 * readable name and sets its Radar Query ID to an empty string. Other connectors pass through
 * unchanged.
 */
package com.melnevo.index.migration;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.EIssueTracker;

import java.util.Set;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.intellij.lang.annotations.Language;

/**
 * v62: Remove all component filters from Radar issue connectors and reset their "Radar Query ID" option.
 */
public class ProjectVersion62RemoveRadarComponentFiltersMigration {

	public static String migrate(@Language("JSON") String projectConfigurationJson) throws JsonSerializationException {
		ProjectConfigurationHolder holder =
				JsonUtils.deserializeFromJson(projectConfigurationJson, ProjectConfigurationHolder.class);

		for (ConnectorConfiguration connector : holder.connectors) {
			// equals is called on the enum's name, so a connector with a null type simply doesn't
			// match.
			if (!EIssueTracker.RADAR.getReadableName().equals(connector.getType())) {
				continue;
			}

			connector.removeOptions(
					Set.of("Components", "Component Bundles", "Component Bundle Groups", "Keywords")
			);
			// Set whether or not the option existed before, so every Radar connector afterwards
			// has the key with an empty value.
			connector.setOptionValue("Radar Query ID", "");
		}

		return JsonUtils.serializeToJSON(holder);
	}
}
