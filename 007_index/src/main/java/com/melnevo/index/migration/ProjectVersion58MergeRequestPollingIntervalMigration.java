/*
 * Copies a legacy JVM system property, an interval in seconds, into the merge request polling
 * interval option of merge-request-capable repository connectors. When the property is unset or
 * not an integer, the configuration is only reserialized. Otherwise each matching connector that
 * has no value yet gets the parsed number as a string.
 */
package com.melnevo.index.migration;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;

import java.util.Set;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.intellij.lang.annotations.Language;

/**
 * v58: For merge request connectors, transfers the polling interval set in the
 * VM to the new "Merge request polling interval" option.
 */
public class ProjectVersion58MergeRequestPollingIntervalMigration {

	private static final String MERGE_REQUEST_POLLING_INTERVAL_OPTION = "Merge request polling interval";

	/**
	 * Built from the enum's readable names, so it matches the type strings stored in connector
	 * configurations.
	 */
	private static final Set<String> MERGE_REQUEST_CONNECTORS = Set.of(
			ERepositoryConnector.AZURE_DEVOPS_GIT.getReadableName(),
			ERepositoryConnector.BITBUCKET.getReadableName(),
			ERepositoryConnector.BITBUCKET_SERVER.getReadableName(),
			ERepositoryConnector.GITEA.getReadableName(),
			ERepositoryConnector.GITHUB.getReadableName(),
			ERepositoryConnector.GITLAB.getReadableName(),
			ERepositoryConnector.SCM_MANAGER.getReadableName()
	);

	public static String migrate(@Language("JSON") String projectConfigurationJson) throws JsonSerializationException {
		ProjectConfigurationHolder holder =
				JsonUtils.deserializeFromJson(projectConfigurationJson, ProjectConfigurationHolder.class);

		// legacy support: Users could set a VM parameter to override the merge request polling default.
		String jvmProperty = System.getProperty("com.melnevo.mergerequest.polling_interval_seconds");
		if (jvmProperty == null) {
			return JsonUtils.serializeToJSON(holder);
		}

		int intervalSeconds;
		try {
			// For example, "300" parses to 300. Values such as "5m" or " 300" throw, and the
			// configuration is returned unchanged.
			intervalSeconds = Integer.parseInt(jvmProperty);
		} catch (NumberFormatException e) {
			return JsonUtils.serializeToJSON(holder);
		}

		for (ConnectorConfiguration connector : holder.connectors) {
			if (!MERGE_REQUEST_CONNECTORS.contains(connector.getType())) {
				continue;
			}

			// A value already in the configuration takes precedence over the JVM property.
			if (connector.getOptionValue(MERGE_REQUEST_POLLING_INTERVAL_OPTION) != null) {
				continue;
			}

			// Writing the parsed int rather than the raw property normalizes it, so "+60" is
			// stored as "60" and "007" as "7".
			connector.setOptionValue(MERGE_REQUEST_POLLING_INTERVAL_OPTION, String.valueOf(intervalSeconds));
		}

		return JsonUtils.serializeToJSON(holder);
	}

}
