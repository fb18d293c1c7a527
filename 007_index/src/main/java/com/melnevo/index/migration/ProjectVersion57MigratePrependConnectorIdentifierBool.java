package com.melnevo.index.migration;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.intellij.lang.annotations.Language;

/**
 * v57: Migrates the 'Prepend Connector Identifier' setting from a boolean to an enum boolean like configuration
 */
public class ProjectVersion57MigratePrependConnectorIdentifierBool {

	private static final String PREPEND_CONNECTOR_IDENTIFIER_PARAMETER_NAME = "Prepend Connector Identifier";

	private static final String ENABLED_NAME = "ENABLED";
	private static final String DISABLED_NAME = "DISABLED";
	private static final String AUTOMATIC_NAME = "AUTOMATIC";

	public static String migrate(@Language("JSON") String projectConfigurationJson)
			throws JsonSerializationException, JsonProcessingException {
		ProjectConfigurationHolder holder =
				JsonUtils.deserializeFromJson(projectConfigurationJson, ProjectConfigurationHolder.class);

		for (ConnectorConfiguration connector : holder.connectors) {
			// Issue and other non-repository connectors are left untouched, so they never gain
			// this option.
			if (!connector.isRepositoryConnector()) {
				continue;
			}
			String oldValue = connector.getOptionValue(PREPEND_CONNECTOR_IDENTIFIER_PARAMETER_NAME);

			// null means no value was used previously
			if (oldValue == null) {
				connector.setOptionValue(PREPEND_CONNECTOR_IDENTIFIER_PARAMETER_NAME, AUTOMATIC_NAME);
			} else if (Boolean.parseBoolean(oldValue)) {
				// means that it was previously set to true
				connector.setOptionValue(PREPEND_CONNECTOR_IDENTIFIER_PARAMETER_NAME, ENABLED_NAME);
			} else {
				// means that it was previously set to false
				connector.setOptionValue(PREPEND_CONNECTOR_IDENTIFIER_PARAMETER_NAME, DISABLED_NAME);
			}
		}

		return JsonUtils.serializeToJSON(holder);
	}

}
