/*
 * Loads SonarLint check mappings from a TSV resource through the base class. The constructor then
 * copies them into a map keyed by rule key and derives a map from group to category.
 * getRuleLanguage works on its own and reads the language from the part of a rule key before the
 * first colon.
 */
package com.melnevo.index.configuration.tools.message;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.index.configuration.tools.SonarLintCsConfiguration;

import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.lib.commons.resources.Resource;

/**
 * Message manager responsible for providing the messages, findings descriptions and the finding category name for
 * SonarLint findings.
 */
public class SonarLintMessageManager extends TsvMessageManagerBase {

	private static SonarLintMessageManager instance;
	private final Map<String, CheckMapping> checkMappingsBySonarRuleKey;
	private final Map<String, String> groupToQualityIndicatorMapping;

	private SonarLintMessageManager() {
		super(Resource.of(SonarLintCsConfiguration.class, "message/sonarlint/check-mappings.tsv"));
		// Both maps must exist before readMappingsAndDescriptions fills them; checkMappings is
		// already populated by the super constructor.
		this.checkMappingsBySonarRuleKey = new HashMap<>();
		this.groupToQualityIndicatorMapping = new HashMap<>();
		readMappingsAndDescriptions();
	}

	/**
	 * Gets the message manager instance. Lazily instantiates it if needed.
	 */
	public static synchronized SonarLintMessageManager getInstance() {
		if (instance == null) {
			instance = new SonarLintMessageManager();
		}
		return instance;
	}

	private void readMappingsAndDescriptions() {
		for (Map.Entry<String, CheckMapping> entry : checkMappings.entrySet()) {
			String ruleId = entry.getKey();
			CheckMapping mapping = entry.getValue();
			// When several mappings share a group, the one visited last sets its category,
			// following the iteration order of checkMappings.
			groupToQualityIndicatorMapping.put(mapping.group, mapping.category);
			checkMappingsBySonarRuleKey.put(ruleId, mapping);
		}
	}

	@Override
	public String getFindingCategoryName() {
		return null;
	}

	public Map<String, String> getGroupToQualityIndicatorMapping() {
		return groupToQualityIndicatorMapping;
	}

	public static ELanguage getRuleLanguage(String ruleId) throws ProjectConfigurationException {
		// For example, "java:S1234" splits into "java" and "S1234" and maps to JAVA. A key with no
		// colon, or one like "java:" whose trailing empty part split drops, has length 1 and is
		// rejected.
		String[] languageSplit = ruleId.split(":");
		if (languageSplit.length < 2) {
			throw new ProjectConfigurationException("Invalid rule ID provided: " + ruleId);
		}
		String language = languageSplit[0];

		ELanguage language1;
		// maps the language prefix of the rule key to the language
		switch (language) {
		case "java":
			language1 = ELanguage.JAVA;
			break;
		case "kotlin":
			language1 = ELanguage.KOTLIN;
			break;
		case "php":
			language1 = ELanguage.PHP;
			break;
		case "javascript":
		// The four JavaScript and TypeScript prefixes all map to the same JAVASCRIPT language.
		case "typescript":
		case "js":
		case "ts":
			language1 = ELanguage.JAVASCRIPT;
			break;
		default:
			// An unknown prefix raises an unchecked AssertionError, not
			// ProjectConfigurationException, so callers that catch only the checked exception will
			// not catch it.
			throw new AssertionError("Unsupported language " + language + "! Please define the mapping above.");
		}
		return language1;
	}

	public CheckMapping getCheckMappingBySonarRuleKey(String sonarRuleKey) {
		return checkMappingsBySonarRuleKey.get(sonarRuleKey);
	}
}
