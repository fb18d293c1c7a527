/*
 * Deserializes a project configuration JSON into a ProjectConfigurationHolder, passes each
 * connector through migratePolarionStartTimestamp, and serializes the holder back to JSON. Only
 * Polarion connectors that already carry the old option are changed: their value moves from the
 * old option name to the new one, and every other connector is returned untouched.
 */
package com.melnevo.index.migration;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERequirementsManagementTool;

import java.util.Collections;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;

/**
 * Renamed the option "History Start Timestamp" to "Start Timestamp" in the polarion connector
 */
public class ProjectVersion32PolarionConnectorStartTimestampMigration {

	private static final String NEW_START_TIMESTAMP_NAME = "Start Timestamp";
	private static final String OLD_START_TIMESTAMP_NAME = "History Start Timestamp";

	/** Entry point for migration */
	public static String migrate(String json) throws JsonSerializationException {
		ProjectConfigurationHolder holder = JsonUtils.deserializeFromJson(json, ProjectConfigurationHolder.class);
		// The mapper mutates the connector it receives and returns that same instance, so
		// replaceAll keeps the list's order and size.
		holder.connectors.replaceAll(ProjectVersion32PolarionConnectorStartTimestampMigration::migratePolarionStartTimestamp);

		return JsonUtils.serializeToJSON(holder);
	}

	private static ConnectorConfiguration migratePolarionStartTimestamp(ConnectorConfiguration connectorConfiguration) {
		if (ERequirementsManagementTool.POLARION.getReadableName().equals(connectorConfiguration.getType())) {
			String changedSince = connectorConfiguration.getOptionValue(OLD_START_TIMESTAMP_NAME);
			// A connector without the old option gets no entry under the new name, so an absent
			// option stays absent.
			if (changedSince != null) {
				// The old key is removed before the new one is set, so the value ends up stored
				// under a single name.
				connectorConfiguration.removeOptions(Collections.singleton(OLD_START_TIMESTAMP_NAME));
				connectorConfiguration.setOptionValue(NEW_START_TIMESTAMP_NAME, changedSince);
			}
		}
		return connectorConfiguration;
	}

}
