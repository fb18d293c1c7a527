/*
 * Deserializes the project configuration and gives every TFS connector a "Non-branched mode"
 * option that is the inverse of its "Enable branch analysis" option, then serializes again.
 * Connectors of any other type are returned as they are.
 */
package com.melnevo.index.migration;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;

/**
 * Adds an artificial 'Non-branched mode' node for TFS connectors, derived from the 'Enable branch analysis' option.
 */
public class ProjectVersion37NonBranchedModeMigration {

	/** Entry point for migration */
	public static String migrate(String json) throws JsonSerializationException {
		ProjectConfigurationHolder holder = JsonUtils.deserializeFromJson(json, ProjectConfigurationHolder.class);
		holder.connectors.replaceAll(ProjectVersion37NonBranchedModeMigration::addNonBranchedNodeToTfsConnectors);

		return JsonUtils.serializeToJSON(holder);
	}

	private static ConnectorConfiguration addNonBranchedNodeToTfsConnectors(
			ConnectorConfiguration connectorConfiguration) {
		if (!connectorConfiguration.getType().equals(ERepositoryConnector.TFS.getReadableName())) {
			return connectorConfiguration;
		}

		// Only the exact string "true" counts as enabled; a missing option, "TRUE" or any other
		// value leaves branchingEnabled false.
		boolean branchingEnabled = "true".equals(connectorConfiguration.getOptionValue("Enable branch analysis"));

		// The result is the inverse of the flag: "Enable branch analysis" = "true" gives "false",
		// and an absent option gives "true".
		String nonBranchedMode = "true";
		if (branchingEnabled) {
			nonBranchedMode = "false";
		}

		// The option is written unconditionally, so any existing "Non-branched mode" value is
		// overwritten.
		connectorConfiguration.setOptionValue("Non-branched mode", nonBranchedMode);

		return connectorConfiguration;
	}

}
