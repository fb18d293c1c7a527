package com.melnevo.index.migration;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.intellij.lang.annotations.Language;

/**
 * Renames the {@code "Polling interval (seconds)"} option to {@code "Polling interval"}.
 *
 * <p>If only the new name is already set, the value (if any) is left untouched. If both names exist,
 * the new name wins and the old entry is dropped.</p>
 */
public class ProjectVersion66PollingIntervalRenameMigration {

	private static final String OLD_KEY = "Polling interval (seconds)";
	private static final String NEW_KEY = "Polling interval";

	public static String migrate(@Language("JSON") String projectConfigurationJson)
			throws JsonSerializationException {
		ProjectConfigurationHolder projectConfigurationHolder =
				JsonUtils.deserializeFromJson(projectConfigurationJson, ProjectConfigurationHolder.class);

		for (ConnectorConfiguration connector : projectConfigurationHolder.connectors) {
			// Connectors without the old key are left alone, so running this twice has no further
			// effect.
			String oldValue = connector.getOptionValue(OLD_KEY);
			if (oldValue == null) {
				continue;
			}
			// Only adopt the old value if the new option is not already set — otherwise keep the
			// new value untouched and drop the old entry.
			if (connector.getOptionValue(NEW_KEY) == null) {
				// The old value is copied as stored, without conversion.
				connector.setOptionValue(NEW_KEY, oldValue);
			}
			// The old key is removed in both cases, so after this only the new name remains.
			connector.removeOption(OLD_KEY);
		}

		return JsonUtils.serializeToJSON(projectConfigurationHolder);
	}
}
