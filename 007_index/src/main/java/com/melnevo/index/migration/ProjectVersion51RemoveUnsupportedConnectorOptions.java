/*
 * Deserializes a project configuration into ProjectConfigurationHolder, removes options from each
 * connector whose type is in one of three fixed sets, and serializes the holder back. The sets
 * overlap, so what a connector loses depends on its type. Gitea, for example, is in all three sets
 * and loses its path suffix, its SSH key and three build options. GitLab is only in the first set
 * and loses just the path suffix.
 */
package com.melnevo.index.migration;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;

import java.util.Set;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.intellij.lang.annotations.Language;

/**
 * v51: Removes all "Path suffix" from git based connectors and "SSH Private Key ID" from connectors that do no longer support these options.
 */
public class ProjectVersion51RemoveUnsupportedConnectorOptions {

	private static final Set<String> CONNECTOR_TYPES_WITHOUT_PATH_SUFFIX = Set.of(
			"GitHub",
			"Bitbucket Cloud",
			"GitLab",
			"Azure DevOps Git",
			"Gitea",
			"Bitbucket Data Center (On-Premise)",
			"SCM-Manager",
			"Artificial Merge Request Connector"
	);

	private static final Set<String> CONNECTOR_TYPES_WITHOUT_SSH_KEY = Set.of(
			"Artificial Merge Request Connector",
			"SCM-Manager",
			"Bitbucket Data Center (On-Premise)",
			"Gitea",
			"Azure DevOps Git",
			"GitHub",
			"Bitbucket Cloud"
	);

	/**
	 * GitHub, GitLab and Bitbucket Data Center are absent here, so they keep their build job and
	 * polling options.
	 */
	private static final Set<String> CONNECTOR_TYPES_WITHOUT_BUILD_COMPLETENESS = Set.of(
			"Artificial Merge Request Connector",
			"SCM-Manager",
			"Gitea",
			"Azure DevOps Git",
			"Bitbucket Cloud"
	);

	public static String migrate(@Language("JSON") String json) throws JsonSerializationException {
		ProjectConfigurationHolder holder = JsonUtils.deserializeFromJson(json, ProjectConfigurationHolder.class);

		// An empty connector list only round-trips the JSON through the holder.
		for (ConnectorConfiguration connector : holder.connectors) {
			// Types are matched as exact, case-sensitive strings, so a type spelled differently is
			// left untouched.
			if (CONNECTOR_TYPES_WITHOUT_PATH_SUFFIX.contains(connector.getType())) {
				connector.removeOption("Path suffix");
			}

			if (CONNECTOR_TYPES_WITHOUT_SSH_KEY.contains(connector.getType())) {
				connector.removeOption("SSH Private Key ID");
			}

			// The three build options are always removed together, so a matching connector never
			// keeps only some of them.
			if (CONNECTOR_TYPES_WITHOUT_BUILD_COMPLETENESS.contains(connector.getType())) {
				connector.removeOption("Included build jobs");
				connector.removeOption("Excluded build jobs");
				connector.removeOption("Build polling interval");
			}
		}

		return JsonUtils.serializeToJSON(holder);
	}

}
