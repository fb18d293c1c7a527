/*
 * Takes the "profile" entry out of the project's additional properties and wraps it in a single
 * catch-all code scope, which is stored under "codeScopes". If no profile exists, the input JSON
 * is returned as it is, without being re-serialized. Otherwise, removeAnalysisProfile must run
 * before the holder is serialized, so that the profile ends up only inside the code scope.
 */
package com.melnevo.index.migration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Moves the analysis profile out of the project properties to a "default" code scope.
 */
public class ProjectVersion44CodeScopeMigration {

	/** Entry point */
	public static String migrate(String json) throws JsonSerializationException {
		ProjectConfigurationHolder projectConfiguration = JsonUtils.deserializeFromJson(json,
				ProjectConfigurationHolder.class);

		String analysisProfileName = removeAnalysisProfile(projectConfiguration);
		// When the project has no profile there is nothing to move, so the original string is
		// returned and no "codeScopes" entry is added.
		if (analysisProfileName == null) {
			return json;
		}

		// The array always holds exactly one scope, built from the removed profile name.
		ArrayNode codeScopes = JsonUtils.getObjectMapper().createArrayNode();
		codeScopes.add(getCatchAllCodeScope(analysisProfileName));
		projectConfiguration.setAdditionalProperty("codeScopes", codeScopes);

		return JsonUtils.serializeToJSON(projectConfiguration);
	}

	/**
	 * Removes the analysis profile from the project properties and returns the removed name, or {@code null} if no
	 * analysis profile existed.
	 */
	private static @Nullable String removeAnalysisProfile(ProjectConfigurationHolder projectConfiguration) {
		String profilePropertyName = "profile";
		Object profileProperty = projectConfiguration.getAdditionalProperties().get(profilePropertyName);
		// A missing key and a key explicitly mapped to null both count as having no profile.
		if (profileProperty == null) {
			return null;
		}

		// checkedCast requires the value to be a String, so a profile stored as any other JSON
		// type is not accepted here.
		String analysisProfileName = CCSMAssert.checkedCast(projectConfiguration.getAdditionalProperties()
				.get(profilePropertyName), String.class);
		// The key is removed from the project-level properties, so after serialization the name
		// appears only in the new code scope.
		projectConfiguration.getAdditionalProperties().remove(profilePropertyName);

		return analysisProfileName;
	}

	/**
	 * The scope is named after the DEFAULT_CODE_SCOPE enum constant and has all four include and
	 * exclude lists empty, for example {"name": <that constant's name>, "profile": "P",
	 * "contentIncludes": [], "contentExcludes": [], "pathIncludes": [], "pathExcludes": []}.
	 */
	private static ObjectNode getCatchAllCodeScope(String analysisProfileName) {
		ObjectMapper mapper = JsonUtils.getObjectMapper();
		ObjectNode catchAllCodeScope = mapper.createObjectNode();
		catchAllCodeScope.set("name", mapper.valueToTree(CodeScopeAware.DEFAULT_CODE_SCOPE.name()));
		catchAllCodeScope.set("profile", mapper.valueToTree(analysisProfileName));
		catchAllCodeScope.set("contentIncludes", mapper.createArrayNode());
		catchAllCodeScope.set("contentExcludes", mapper.createArrayNode());
		catchAllCodeScope.set("pathIncludes", mapper.createArrayNode());
		catchAllCodeScope.set("pathExcludes", mapper.createArrayNode());
		return catchAllCodeScope;
	}

}
