package com.melnevo.index.migration;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.intellij.lang.annotations.Language;

/**
 * Migrates {@code melnevo.json} to version 50.
 * <p>
 * If there was an external storage backend connector it is removed.
 */
public class ProjectVersion50RemoveExternalStorageConnectors {

	public static String migrate(@Language("JSON") String json) throws JsonSerializationException {
		ProjectConfigurationHolder projectConfiguration =
				JsonUtils.deserializeFromJson(json, ProjectConfigurationHolder.class);
		// Removes every connector of this type; getRawType() is dereferenced, so a connector with
		// a null raw type would throw.
		projectConfiguration.connectors.removeIf(
				connector -> connector.getType().equals("External Storage Backend (S3)")
		);
		return JsonUtils.serializeToJSON(projectConfiguration);
	}
}
