package com.melnevo.index.migration;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.intellij.lang.annotations.Language;

/**
 * v59: Prefixes each "Included Key Patterns" value that does not start with "**" with "**&#47;", e.g. "*.jar" becomes "**&#47;*.jar".
 */
public class ProjectVersion59FullPathArtifactStoreIncludePatternsMigration {

	private static final String INCLUDED_KEYS_PATTERN_OPTION = "Included Key Patterns";

	public static String migrate(@Language("JSON") String projectConfigurationJson) throws JsonSerializationException {
		ProjectConfigurationHolder holder =
				JsonUtils.deserializeFromJson(projectConfigurationJson, ProjectConfigurationHolder.class);

		for (ConnectorConfiguration connector : holder.connectors) {
			String optionValue = connector.getOptionValue(INCLUDED_KEYS_PATTERN_OPTION);
			if (optionValue != null && !optionValue.startsWith("**")) {
				connector.setOptionValue(INCLUDED_KEYS_PATTERN_OPTION, "**/" + optionValue);
			}
		}

		return JsonUtils.serializeToJSON(holder);
	}

}
