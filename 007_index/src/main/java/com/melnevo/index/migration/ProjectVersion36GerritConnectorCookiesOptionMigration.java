/*
 * Deserializes the project configuration, removes the "Cookies" option from each Gerrit connector,
 * and writes the holder back as JSON.
 */
package com.melnevo.index.migration;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;

import java.util.Collections;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;

/**
 * Removes the {@code "Cookies"} option for the {@code Gerrit} connector.
 */
public class ProjectVersion36GerritConnectorCookiesOptionMigration {

	/** Entry point for migration */
	public static String migrate(String json) throws JsonSerializationException {
		ProjectConfigurationHolder holder = JsonUtils.deserializeFromJson(json, ProjectConfigurationHolder.class);
		holder.connectors
				.replaceAll(ProjectVersion36GerritConnectorCookiesOptionMigration::migrateGerritCookies);

		return JsonUtils.serializeToJSON(holder);
	}

	private static ConnectorConfiguration migrateGerritCookies(ConnectorConfiguration connectorConfiguration) {
		// Only connectors whose type equals Gerrit's readable name lose the option, and the same
		// instance is returned to replaceAll.
		if (ERepositoryConnector.GERRIT.getReadableName().equals(connectorConfiguration.getType())) {
			connectorConfiguration.removeOptions(Collections.singleton("Cookies"));
		}
		return connectorConfiguration;
	}

}
