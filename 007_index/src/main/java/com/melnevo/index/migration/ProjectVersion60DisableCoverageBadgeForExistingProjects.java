/*
 * Sets Enable Coverage of Changes Badge to "false" on GitLab connectors that have no value for it.
 * Set values and connectors of other types are left alone.
 */
package com.melnevo.index.migration;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.intellij.lang.annotations.Language;

/**
 * v60:
 * Explicitly disable the "Enable Coverage of Changes Badge" option for existing GitLab projects.
 */
public class ProjectVersion60DisableCoverageBadgeForExistingProjects {

	static final String ENABLE_COVERAGE_OPTION_NAME = "Enable Coverage of Changes Badge";
	public static String migrate(@Language("JSON") String projectConfigurationJson) throws
			JsonSerializationException {

		ProjectConfigurationHolder holder =
				JsonUtils.deserializeFromJson(projectConfigurationJson, ProjectConfigurationHolder.class);

		for (ConnectorConfiguration connector : holder.connectors) {
			String existingValue = connector.getOptionValue(ENABLE_COVERAGE_OPTION_NAME);
			// The type comparison is exact and case-sensitive, and an existing "true" or "false"
			// value is kept.
			if (connector.getType().equals("GitLab") && existingValue == null) {
				// Option values are stored as strings, so false is written as the text "false".
				connector.setOptionValue(ENABLE_COVERAGE_OPTION_NAME, "false");
			}
		}

		return JsonUtils.serializeToJSON(holder);
	}

}
