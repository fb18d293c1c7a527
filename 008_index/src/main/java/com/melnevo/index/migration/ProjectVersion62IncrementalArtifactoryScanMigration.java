package com.melnevo.index.migration;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.intellij.lang.annotations.Language;

/**
 * Migrates project configuration from version 62 to 63: Updates the Artifactory
 * connector "Full Scan Interval" option from the old default value to the new
 * default value.
 */
public class ProjectVersion62IncrementalArtifactoryScanMigration {

	private static final String FULL_SCAN_INTERVAL_OPTION = "Full Scan Interval";
	private static final String ARTIFACTORY_CONNECTOR_TYPE = "Artifactory";
	private static final String OLD_DEFAULT_VALUE = "60";
	private static final String NEW_DEFAULT_VALUE = "86400";

	/** Migrates project configuration to version 63. */
	public static String migrate(@Language("JSON") String json) throws JsonSerializationException {
		ProjectConfigurationHolder
				holder = JsonUtils.deserializeFromJson(json, ProjectConfigurationHolder.class);
		for (ConnectorConfiguration connector : holder.connectors) {
			// Only Artifactory connectors are touched; connectors of every other type keep their
			// options.
			if (!ARTIFACTORY_CONNECTOR_TYPE.equals(connector.getType())) {
				continue;
			}

			// Set the new default when no value or our old default value is set,
			// otherwise skip to respect custom non-default values set by user.
			String currentValue = connector.getOptionValue(FULL_SCAN_INTERVAL_OPTION);
			// A custom value, for example "3600", is kept. A missing value or the old default "60"
			// becomes "86400", which is one day if the unit is seconds.
			if (currentValue != null && !OLD_DEFAULT_VALUE.equals(currentValue)) {
				continue;
			}

			connector.setOptionValue(FULL_SCAN_INTERVAL_OPTION, NEW_DEFAULT_VALUE);
		}
		return JsonUtils.serializeToJSON(holder);
	}

}
