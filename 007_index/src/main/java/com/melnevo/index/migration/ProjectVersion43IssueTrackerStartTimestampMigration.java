/*
 * Deserializes the project configuration and, for connectors whose type is the readable name of
 * any issue tracker or requirements management tool, moves the value of "Start Timestamp" to
 * "Import Issue history since". The set of matching types is built once, when the class is
 * initialized. Any Polarion connector renamed by the version 32 migration, which wrote "Start
 * Timestamp", is renamed again here, because POLARION is one of the ERequirementsManagementTool
 * values.
 */
package com.melnevo.index.migration;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.configuration.model.ERequirementsManagementTool;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;

/**
 * Renamed the option "Start Timestamp" to "Import Issue history since" in all issue tracker and requirements
 * management connectors.
 */
public class ProjectVersion43IssueTrackerStartTimestampMigration {

	/**
	 * This is computed from the two enums only, so it does not depend on the string constants
	 * declared below it.
	 */
	private static final Set<String> CONNECTORS_WITH_START_TIMESTAMP_OPTION = getConnectorsWithStartTimestampOption();
	private static final String NEW_START_TIMESTAMP_NAME = "Import Issue history since";
	private static final String OLD_START_TIMESTAMP_NAME = "Start Timestamp";

	/**
	 * The set is the union of the readable names from both enums; if a name appears in both, it is
	 * stored once.
	 */
	private static Set<String> getConnectorsWithStartTimestampOption() {
		Set<String> connectors = EnumSet.allOf(EIssueTracker.class)
				.stream()
				.map(EIssueTracker::getReadableName)
				.collect(Collectors.toSet());
		for (ERequirementsManagementTool enumValue : ERequirementsManagementTool.values()) {
			connectors.add(enumValue.getReadableName());
		}
		return connectors;
	}

	/** Entry point for migration */
	public static String migrate(String json) throws JsonSerializationException {
		ProjectConfigurationHolder holder = JsonUtils.deserializeFromJson(json, ProjectConfigurationHolder.class);
		holder.connectors.replaceAll(ProjectVersion43IssueTrackerStartTimestampMigration::migrateStartTimestamp);

		return JsonUtils.serializeToJSON(holder);
	}

	private static ConnectorConfiguration migrateStartTimestamp(ConnectorConfiguration connectorConfiguration) {
		// Connector types outside the set, such as repository connectors, are left untouched even
		// if they have an option named "Start Timestamp".
		if (CONNECTORS_WITH_START_TIMESTAMP_OPTION.contains(connectorConfiguration.getType())) {
			String changedSince = connectorConfiguration.getOptionValue(OLD_START_TIMESTAMP_NAME);
			// As in the version 32 migration, the old name is removed before the new one is set,
			// and connectors without the old option get no new entry.
			if (changedSince != null) {
				connectorConfiguration.removeOptions(Collections.singleton(OLD_START_TIMESTAMP_NAME));
				connectorConfiguration.setOptionValue(NEW_START_TIMESTAMP_NAME, changedSince);
			}
		}
		return connectorConfiguration;
	}

}
