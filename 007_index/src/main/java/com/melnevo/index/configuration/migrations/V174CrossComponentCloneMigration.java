/*
 * Rewrites a serialized analysis profile by setting the Clones option to "off" when its Code
 * Clones group has any cross- or intra-component clone option switched on; otherwise it returns
 * the input string untouched. migrate parses the JSON, finds the group, asks
 * isCrossComponentCloningEnabled, and serializes only after making a change.
 */
package com.melnevo.index.configuration.migrations;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.index.configuration.AnalysisProfileMigrationUtils;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * For profiles where cross-component cloning was enabled, disables intra-component copy and copy with modifications.
 */
public class V174CrossComponentCloneMigration {

	/** Disables intra-component copy and copy with modifications */
	public static String migrate(String json) throws MigrationException {
		try {
			ObjectNode analysisProfile = (ObjectNode) CCSMAssert.checkedCast(JsonUtils.deserializeFromJson(json),
					ObjectNode.class);

			ObjectNode codeClonesGroup = AnalysisProfileMigrationUtils.getAnalysisGroup(analysisProfile, "Code Clones");

			// If there are no code clones at all, then there is also no cross-component cloning enabled
			if (codeClonesGroup == null) {
				// Returning the original string instead of re-serializing leaves unchanged
				// profiles exactly as they were.
				return json;
			}

			ObjectNode codeClonesGroupOptions = (ObjectNode) codeClonesGroup.get("options");
			if (!isCrossComponentCloningEnabled(codeClonesGroupOptions)) {
				return json;
			}

			codeClonesGroupOptions.set("Clones", JsonNodeFactory.instance.textNode("off"));
			return JsonUtils.serializeToJSON(analysisProfile);
		} catch (JsonSerializationException e) {
			// Parse and write failures surface as MigrationException with the cause kept.
			throw new MigrationException(e);
		}
	}

	private static boolean isCrossComponentCloningEnabled(ObjectNode codeClonesGroupOptions) {
		String crossComponentClones = getOptionValue(codeClonesGroupOptions, "Cross Component Clones");
		String crossComponentCloneCoverage = getOptionValue(codeClonesGroupOptions, "Cross Component Clone Coverage");
		String intraComponentCloneCoverage = getOptionValue(codeClonesGroupOptions, "Intra Component Clone Coverage");

		// An option counts as enabled when it is present and not "off" ("false" for the coverage
		// options), compared ignoring case; for example, Cross Component Clones "off" with Cross
		// Component Clone Coverage "true" still counts as enabled.
		return (crossComponentClones != null && !"off".equalsIgnoreCase(crossComponentClones))
				|| (crossComponentCloneCoverage != null && !"false".equalsIgnoreCase(crossComponentCloneCoverage))
				|| (intraComponentCloneCoverage != null && !"false".equalsIgnoreCase(intraComponentCloneCoverage));
	}

	private static @Nullable String getOptionValue(ObjectNode optionsNode, String optionName) {
		JsonNode optionValueNode = optionsNode.get(optionName);
		if (optionValueNode == null) {
			return null;
		}
		// textValue yields null for non-text nodes, so a JSON boolean or number here is treated
		// like an absent option.
		return optionValueNode.textValue();
	}
}
