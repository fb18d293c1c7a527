/*
 * Rebuilds the SonarLint check mapping table and the per-rule markdown descriptions from the rules
 * that a SonarLint engine reports. execute loads the existing mappings as a key-sorted map and
 * passes them to the TSV utility together with one placeholder mapping per engine rule. It then
 * logs warnings for categorization or enablement that differs across languages, and for enablement
 * weaker than the SonarLint severity. Finally it writes the TSV and one markdown file per engine
 * rule. A separate static method maps deprecated rule keys to current ones using a pooled engine.
 */
package com.melnevo.index.findings.sonarlint;

import com.google.common.html.HtmlEscapers;
import com.google.common.net.UrlEscapers;
import com.melnevo.index.configuration.tools.Rule;
import com.melnevo.index.configuration.tools.SonarLintConfiguration;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.registry.CheckMapping;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.jetbrains.annotations.VisibleForTesting;
import org.sonarsource.sonarlint.core.client.api.common.RuleDetails;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneRuleDetails;
import org.sonarsource.sonarlint.core.client.api.standalone.StandaloneSonarLintEngine;
import org.sonarsource.sonarlint.core.commons.IssueSeverity;
import org.sonarsource.sonarlint.core.commons.RuleKey;

/**
 * Fetches all rules from SonarLint and updates the check mappings and the markdown check descriptions.
 */
public class SonarLintRulesExtractor {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Matches references such as {rule:java:S1234}: group 1 is the lowercase language key and
	 * group 2 is the rule id with its S prefix.
	 */
	private static final Pattern RULE_LINK = Pattern.compile("\\{rule:([a-z]+):(S[0-9]+)}");
	/**
	 * DOTALL lets a pre block span several lines, and the reluctant group stops at the first
	 * closing tag, so two blocks in one description are converted separately rather than as one
	 * span.
	 */
	private static final Pattern HTML_CODE_BLOCK_PATTERN = Pattern.compile("<pre[^>]*>(.*?)</pre>", Pattern.DOTALL);

	/**
	 * Both output locations are relative paths, so they resolve against the working directory and
	 * execute must run from the directory that contains server.
	 */
	private static final File SONAR_LINT_CHECK_MAPPINGS = new File(
			"server/com.melnevo.index/src/main/resources/com/melnevo/index/configuration/tools/message/sonarlint/check-mappings.tsv");
	private static final File SONAR_LINT_DESCRIPTIONS_DIRECTORY = new File(
			"server/com.melnevo.index/check-descriptions/sonarlint");

	private final StandaloneSonarLintEngine engine;

	public SonarLintRulesExtractor(StandaloneSonarLintEngine engine) {
		this.engine = engine;
	}

	/**
	 * <ol>
	 * <li>Updates the existing check mappings with the checks available in SonarLint</li>
	 * <li>Warns about inconsistent categorization and enablement</li>
	 * <li>Writes the check mappings to {@link #SONAR_LINT_CHECK_MAPPINGS}</li>
	 * <li>Fetches check descriptions and saves them as markdown files in {@link #SONAR_LINT_DESCRIPTIONS_DIRECTORY}</li>
	 * </ol>
	 */
	public void execute() throws SolmeRioException, IOException {
		Map<String, CheckMapping> existingRules = getExistingSonarLintRulesBySonarID();
		Map<String, CheckMapping> availableChecks = getAvailableSonarLintChecks(engine);

		// Every later step reads only existingRules, so whatever this update produces must end up
		// in that map.
		CheckMappingAndCheckOptionTSVUtils.updateCheckMapping(existingRules, availableChecks);

		checkSameMappingAcrossLanguages(existingRules);

		verifyEnablementWithSonarLintSeverity(existingRules);

		CheckMappingAndCheckOptionTSVUtils.writeCheckMappingsToFile(SONAR_LINT_CHECK_MAPPINGS,
				existingRules.values().stream().toList());
		LOGGER.info("New mappings TSV file has been written to " + SONAR_LINT_CHECK_MAPPINGS);

		extractCheckDescriptions(existingRules);
	}

	/**
	 * Precondition: every engine rule key has an entry in existingRules, because the looked-up
	 * mapping is dereferenced without a null check. A mapping whose comments contain
	 * IgnoreSonarLintSeverity is exempt from both checks.
	 */
	private void verifyEnablementWithSonarLintSeverity(Map<String, CheckMapping> existingRules) {
		for (RuleDetails sonarLintRule : engine.getAllRuleDetails()) {
			CheckMapping checkMapping = existingRules.get(sonarLintRule.getKey());
			if (checkMapping.comments.contains("IgnoreSonarLintSeverity")) {
				continue;
			}

			// BLOCKER demands RED, CRITICAL accepts YELLOW or RED, and any other severity never
			// warns.
			if (sonarLintRule.getDefaultSeverity() == IssueSeverity.BLOCKER
					&& checkMapping.defaultEnablement != EFindingEnablement.RED) {
				LOGGER.warn("BLOCKER should probably have RED enablement: " + checkMapping);
			}
			if (sonarLintRule.getDefaultSeverity() == IssueSeverity.CRITICAL
					&& checkMapping.defaultEnablement != EFindingEnablement.YELLOW
					&& checkMapping.defaultEnablement != EFindingEnablement.RED) {
				LOGGER.warn("CRITICAL should probably have YELLOW or RED enablement: " + checkMapping);
			}
		}
	}

	/** Warns about rules whose categorization or enablement differs across languages. */
	private static void checkSameMappingAcrossLanguages(Map<String, CheckMapping> existingRules) {
		// Groups by the part after the first colon, so java:S100 and javascript:S100 share a
		// group; a key without a colon would make split return one element and throw here.
		Map<String, List<Map.Entry<String, CheckMapping>>> groupedRules = existingRules.entrySet().stream()
				.collect(Collectors.groupingBy(elem -> elem.getKey().split(":")[1]));

		for (List<Map.Entry<String, CheckMapping>> entry : groupedRules.values()) {
			// Each entry is compared with the first entry of its group, so the first never counts
			// as differing even when it carries the ignore marker. On any mismatch the whole group
			// is logged.
			List<Map.Entry<String, CheckMapping>> distinctCategorization = entry.stream().filter(element -> {
				CheckMapping other = entry.get(0).getValue();
				return !element.getValue().comments.contains("IgnoreDifferentClassification") && (
						!element.getValue().category.equals(other.category) || !element.getValue().group.equals(other.group));
			}).toList();
			if (!distinctCategorization.isEmpty()) {
				LOGGER.warn("Found mismatched check categorization across languages: " + entry);
			}
		}

		for (List<Map.Entry<String, CheckMapping>> entry : groupedRules.values()) {
			// Same scheme as above, but for defaultEnablement, with IgnoreDifferentEnablement as
			// the opt-out marker.
			List<Map.Entry<String, CheckMapping>> distinctEnablement = entry.stream().filter(element -> {
				CheckMapping other = entry.get(0).getValue();
				return !element.getValue().comments.contains("IgnoreDifferentEnablement") && element.getValue().defaultEnablement
						!= other.defaultEnablement;
			}).toList();
			if (!distinctEnablement.isEmpty()) {
				LOGGER.warn("Found mismatched check enablement across languages: " + entry);
			}
		}
	}

	private void extractCheckDescriptions(Map<String, CheckMapping> rules) throws IOException {
		for (RuleDetails sonarLintRule : engine.getAllRuleDetails()) {
			// The colon becomes an underscore in the file name, e.g. java:S100 is written to
			// java_S100.md.
			File file = new File(SONAR_LINT_DESCRIPTIONS_DIRECTORY, sonarLintRule.getKey().replace(':', '_') + ".md");

			// Rule references are rewritten before the pre blocks are converted, so the link
			// markup is already in place when code blocks are unescaped.
			String htmlDescription = RULE_LINK.matcher(sonarLintRule.getHtmlDescription()).replaceAll(
					matchResult -> renderRuleLink(matchResult, rules));

			// convert the html code blocks for markdown
			htmlDescription = convertHtmlPreTags(htmlDescription, sonarLintRule);
			// Overwrites any earlier description, one file per rule the engine reports, whether or
			// not it is in the mappings.
			FileSystemUtils.writeFileUTF8(file, htmlDescription);
		}
	}

	/** Converts pre code blocks (i.e., {@code <pre></pre>}) in html descriptions to markdown code blocks. */
	private static String convertHtmlPreTags(String htmlDescription, RuleDetails sonarLintRule) {
		Matcher matcher = HTML_CODE_BLOCK_PATTERN.matcher(htmlDescription);
		StringBuilder html = new StringBuilder();
		// appendReplacement copies the text between matches; quoteReplacement is needed because
		// code can contain $ or backslashes, which would otherwise be read as group references.
		while (matcher.find()) {
			String codeBlockUnescaped = StringEscapeUtils.unescapeHtml4(matcher.group(1));
			// The language key directly follows the opening fence and the closing fence directly
			// follows the code, e.g. "\nint x;\n" for java becomes "\n```java\nint x;\n```".
			codeBlockUnescaped =
					"\n```" + sonarLintRule.getLanguage().getLanguageKey() + codeBlockUnescaped + "```";
			matcher.appendReplacement(html, Matcher.quoteReplacement(codeBlockUnescaped));
		}
		matcher.appendTail(html);
		return html.toString();
	}

	/** Renders a matched rule reference as html link to the check, or as plain text if the rule is unknown. */
	private String renderRuleLink(MatchResult matchResult, Map<String, CheckMapping> rules) {
		String language = matchResult.group(1);
		String ruleId = matchResult.group(2);
		String ruleKey = String.format("%s:%s", language, ruleId);

		// Only keys present in the mappings get a link; the key is URL-fragment escaped inside the
		// href and HTML escaped as the visible text.
		if (rules.containsKey(ruleKey)) {
			return String.format("<a href='checks/checks/?languages=%s&tools=SONAR_LINT&rule=%s'>%s</a>",
					language.toUpperCase(Locale.ROOT), UrlEscapers.urlFragmentEscaper().escape(ruleKey),
					HtmlEscapers.htmlEscaper().escape(ruleKey));
		} else {
			LOGGER.warn("Could not generate link to SonarLint rule {}", ruleKey);
			return HtmlEscapers.htmlEscaper().escape(ruleKey);
		}
	}

	/**
	 * Reads the existing SonarLint check mappings, sorted by rule key.
	 */
	@VisibleForTesting
	public static Map<String, CheckMapping> getExistingSonarLintRulesBySonarID() {
		// Reads the mappings from the classpath resource rather than from the file that execute
		// writes, so each run starts from the packaged copy. The TreeMap keeps the keys sorted for
		// the written TSV.
		Resource mappingsFile = Resource.of(SonarLintConfiguration.class, "message/sonarlint/check-mappings.tsv");
		return new TreeMap<>(CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(mappingsFile, true, true));
	}

	private static @NonNull List<Rule> getAvailableSonarLintRules(StandaloneSonarLintEngine engine) {
		List<Rule> rules = new ArrayList<>();
		for (RuleDetails sonarLintRule : engine.getAllRuleDetails()) {
			rules.add(createRule(sonarLintRule));
		}
		return rules;
	}

	/**
	 * Returns a map with all checks available in the given SonarLint engine. Mapping: Checks ID to check mapping.
	 */
	@VisibleForTesting
	public static Map<String, CheckMapping> getAvailableSonarLintChecks(
			StandaloneSonarLintEngine engine) {
		List<Rule> availableRules = getAvailableSonarLintRules(engine);
		Map<String, CheckMapping> availableChecks = new HashMap<>();
		availableRules.forEach(rule -> {
			availableChecks.put(rule.id, new CheckMapping(rule.id, rule.message, "TODO", "TODO", null));
		});
		return availableChecks;
	}

	/**
	 * Returns a SL check object with name and Id.
	 */
	private static Rule createRule(RuleDetails sonarLintRule) {
		Rule result = new Rule();
		result.id = sonarLintRule.getKey();
		// A rule named "Some name" with key java:S100 yields the message "Some name (java:S100)".
		result.message = sonarLintRule.getName() + " (" + sonarLintRule.getKey() + ")";
		return result;
	}

	/**
	 * @return mapping from deprecated rule keys to their corresponding current rule keys.
	 */
	public static Map<String, String> getDeprecatedRuleKeysMapping() throws SolmeRioException {
		Map<String, String> mapping = new HashMap<>();

		// Starts as null so the finally block can return whatever was obtained; if createEngine
		// throws, null is what returnEngine receives.
		StandaloneSonarLintEngine engine = null;
		try {
			engine = SonarLintEnginePool.createEngine();
			for (RuleDetails sonarLintRule : engine.getAllRuleDetails()) {
				// Only StandaloneRuleDetails expose deprecated keys; other rule details are
				// skipped.
				if (sonarLintRule instanceof StandaloneRuleDetails ruleDetails) {
					addDeprecatedRules(mapping, ruleDetails);
				}
			}
		} catch (IOException e) {
			throw new SolmeRioException(e);
		} finally {
			SonarLintEnginePool.returnEngine(engine);
		}
		return mapping;
	}

	private static void addDeprecatedRules(Map<String, String> mapping, StandaloneRuleDetails sonarLintRule) {
		for (RuleKey deprecatedKey : sonarLintRule.getDeprecatedKeys()) {
			// If two rules list the same deprecated key, the rule visited last wins.
			mapping.put(deprecatedKey.toString(), sonarLintRule.getKey());
		}
	}

}
