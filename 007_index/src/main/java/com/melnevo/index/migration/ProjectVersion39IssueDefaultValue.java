/*
 * Deserializes the project configuration, sets the "Import only Items Changed After" option to
 * 1970-01-01 wherever it holds an empty string, and serializes the holder again. This check is
 * applied to every connector, whatever its type.
 */
package com.melnevo.index.migration;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;

/**
 * Replacing the old default value `` for the option `Import only Items Changed After` with `1970-01-01`
 */
public class ProjectVersion39IssueDefaultValue {

	private static final String OPTION_NAME = "Import only Items Changed After";

	/** Entry point for migration */
	public static String migrate(String json) throws JsonSerializationException {
		ProjectConfigurationHolder holder = JsonUtils.deserializeFromJson(json, ProjectConfigurationHolder.class);
		holder.connectors.replaceAll(ProjectVersion39IssueDefaultValue::replaceDefaultValue);

		return JsonUtils.serializeToJSON(holder);
	}

	private static ConnectorConfiguration replaceDefaultValue(ConnectorConfiguration connectorConfiguration) {
		String value = connectorConfiguration.getOptionValue(OPTION_NAME);
		// Because the call is made on the literal, a null value is handled safely: a missing
		// option stays missing, and only an explicitly empty value is replaced.
		if ("".equals(value)) {
			// Old default value
			connectorConfiguration.setOptionValue(OPTION_NAME, "1970-01-01");
		}

		return connectorConfiguration;
	}
}
