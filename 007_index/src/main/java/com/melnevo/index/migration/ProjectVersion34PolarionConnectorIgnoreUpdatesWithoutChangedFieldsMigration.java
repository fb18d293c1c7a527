/*
 * Deserializes the project configuration, drops the "Ignore updates without changed fields" option
 * from every Polarion connector, and serializes the holder again. Connectors of other types pass
 * through replaceAll unchanged.
 */
package com.melnevo.index.migration;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERequirementsManagementTool;

import java.util.Collections;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;

/**
 * Removes the {@code "Ignore updates without changed fields"} option for the {@code Polarion} connector, so that it
 * uses its default value.
 */
public class ProjectVersion34PolarionConnectorIgnoreUpdatesWithoutChangedFieldsMigration {

	private static final String OPTION_ID = "Ignore updates without changed fields";

	/** Entry point for migration */
	public static String migrate(String json) throws JsonSerializationException {
		ProjectConfigurationHolder holder = JsonUtils.deserializeFromJson(json, ProjectConfigurationHolder.class);
		holder.connectors
				.replaceAll(ProjectVersion34PolarionConnectorIgnoreUpdatesWithoutChangedFieldsMigration::migratePolarionStartTimestamp);

		return JsonUtils.serializeToJSON(holder);
	}

	/**
	 * Despite its name, this method only removes OPTION_ID; it returns the same instance so that
	 * replaceAll leaves the list intact.
	 */
	private static ConnectorConfiguration migratePolarionStartTimestamp(ConnectorConfiguration connectorConfiguration) {
		// The type is matched against the readable name of the enum constant, so the stored
		// connector type must equal that exact string.
		if (ERequirementsManagementTool.POLARION.getReadableName().equals(connectorConfiguration.getType())) {
			connectorConfiguration.removeOptions(Collections.singleton(OPTION_ID));
		}
		return connectorConfiguration;
	}

}
