/*
 * Rewrites one text option's value inside one analysis group of an analysis profile JSON, using an
 * old-to-new value lookup. Profiles without the group, its options, a text value or a mapping for
 * that value are left unchanged.
 */
package com.melnevo.index.migration.finding;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.Map;
import java.util.TreeMap;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Replaces the option with the old value by a new one.
 */
public class ConfigurationOptionValueReplacement extends ConfigurationOptionMigrationBase {

	/**
	 * A null result from this lookup means the current value has no replacement.
	 */
	private final Map<String, String> oldToNewOptionValues;

	/** Constructor */
	public ConfigurationOptionValueReplacement(String optionName, String analysisGroup,
			Map<String, String> oldToNewOptionValues) {
		super(optionName, analysisGroup);
		this.oldToNewOptionValues = oldToNewOptionValues;
	}

	@Override
	protected void doMigrateJson(ObjectNode analysisProfile) {
		// Null means the profile has no such group; the second element is the group node itself.
		Pair<ObjectNode, ObjectNode> qualityIndicatorAndGroup = getAnalysisGroup(analysisProfile, oldAnalysisGroup);
		if (qualityIndicatorAndGroup == null) {
			return;
		}

		ObjectNode analysisGroup = qualityIndicatorAndGroup.getSecond();
		if (!analysisGroup.hasNonNull("options")) {
			return;
		}
		ObjectNode analysisGroupOptions = (ObjectNode) CCSMAssert.checkedCast(analysisGroup.get("options"),
				ObjectNode.class);
		JsonNode optionNode = analysisGroupOptions.get(oldOptionName);
		// Only text values are mapped; a missing option yields null here, which fails this check.
		if (optionNode instanceof TextNode optionTextNode) {
			String oldOptionValue = optionTextNode.textValue();
			String newOptionValue = oldToNewOptionValues.get(oldOptionValue);
			if (newOptionValue == null) {
				return;
			}

			analysisGroupOptions.put(oldOptionName, newOptionValue);
		}
	}

	/** Returns a new {@link ConfigurationOptionValueReplacement} case insensitive. */
	public static ConfigurationOptionValueReplacement withCaseInsensitive(String optionName, String analysisGroup,
			Map<String, String> oldToNewOptionValues) {
		// A lookup for "Foo" finds key "foo"; source keys differing only in case collapse, keeping
		// the last value copied.
		TreeMap<String, String> caseInsensitiveMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		caseInsensitiveMap.putAll(oldToNewOptionValues);
		return new ConfigurationOptionValueReplacement(optionName, analysisGroup, caseInsensitiveMap);
	}
}
