/*
 * Loads the PC-lint rule list from a bundled JSON resource and registers each rule as a C and C++
 * finding. Each finding's group and default enablement come from its numeric ID range. The
 * constructor wraps resource, JSON and number-parsing failures in ProjectConfigurationException,
 * and calls autoExpose only after every rule is registered. Quality indicators are registered only
 * when C or C++ is configured together with PC-lint. Of the resulting groups, only the error and
 * warning groups yield an indicator.
 */
package com.melnevo.index.configuration.tools;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Stream;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceException;
import org.solmerio.lib.commons.system.SystemUtils;

/** Extension of {@link ToolConfigurationBase} for PC-Lint. */
public class PCLintConfiguration extends ToolConfigurationBase {

	/** The name of this tool and the folder it resides in. */
	public static final String CATEGORY_NAME = "pclint";

	/** The JSON file containing the PC-lint rules. */
	private static final String PC_LINT_RULES_FILE = "pc-lint/msg.json";

	/** Instantiate PCLintConfiguration */
	public PCLintConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.PC_LINT, CATEGORY_NAME);

		try {
			// An empty rule array registers no findings. Any rule that fails to register aborts
			// construction through the catch blocks below.
			for (PCLintRule rule : loadRules()) {
				registerRuleAsFinding(rule);
			}
		} catch (ResourceException | SolmeRioException e) {
			throw new ProjectConfigurationException(e);
		} catch (NumberFormatException e) {
			// Raised by Integer.parseInt in registerRuleAsFinding when a rule's ID string is not
			// an integer.
			throw new ProjectConfigurationException("Invalid (non-numeric) rule ID!", e);
		}

		autoExpose();
	}

	private void registerRuleAsFinding(PCLintRule rule) {
		// The string ID is kept as the finding key, while the parsed number drives name, group and
		// enablement. For example, ID "1401" gives the name "Rule 1401: ..." and the group
		// "PC-lint warnings (C++)".
		int ruleId = Integer.parseInt(rule.id);
		// Runs of spaces collapse to a single space, so "value   not used" becomes "value not
		// used". This also changes the rule object itself.
		rule.text = rule.text.replaceAll(" +", " ");
		String findingName = "Rule " + ruleId + ": " + rule.text;
		String findingDescription = rule.commentary + " (PC-lint rule " + ruleId + ")";
		FindingDescriptor finding = new FindingDescriptor(findingName, EAnalysisTool.PC_LINT,
				EnumSet.of(ELanguage.CPP, ELanguage.C), determineColor(ruleId), findingDescription);
		finding.setPropertyDescription("Rule ID", "The PC-lint rule ID");

		// The finding is registered under the raw ID string in the default code scope, within the
		// group chosen by the ID range.
		registerFinding(finding, getGroup(determineGroupName(ruleId)), rule.id, CodeScopeAware.DEFAULT_CODE_SCOPE);
	}

	/**
	 * Determine the group name of a PC-lint rule from its rule ID range.
	 */
	private static String determineGroupName(int ruleId) {
		String language = " (C)";
		// IDs 1001 to 1999 are shifted down by 1000 so the same thresholds serve C++. For example,
		// 1401 becomes 401 and lands in "PC-lint warnings (C++)", while 1000 itself stays C and
		// gives "PC-lint notes (C)".
		if (isCppRule(ruleId)) {
			ruleId -= 1000;
			language = " (C++)";
		}

		// The bands are checked in ascending order: 250 gives "PC-lint internal errors (C)", and
		// any shifted ID from 900 up falls through to notes.
		if (ruleId < 200) {
			return "PC-lint syntax errors" + language;
		} else if (ruleId < 300) {
			return "PC-lint internal errors" + language;
		} else if (ruleId < 400) {
			return "PC-lint fatal errors" + language;
		} else if (ruleId < 700) {
			return "PC-lint warnings" + language;
		} else if (ruleId < 900) {
			return "PC-lint informational" + language;
		} else {
			return "PC-lint notes" + language;
		}
	}

	/**
	 * Uses the same C++ shift as determineGroupName. Below 400 is RED, 400 to 699 is YELLOW, and
	 * everything else is OFF. For example, 1705 becomes 705, which is OFF.
	 */
	private static EFindingEnablement determineColor(int ruleId) {
		if (isCppRule(ruleId)) {
			ruleId -= 1000;
		}

		if (ruleId < 400) {
			return EFindingEnablement.RED;
		} else if (ruleId < 700) {
			return EFindingEnablement.YELLOW;
		} else {
			return EFindingEnablement.OFF;
		}
	}

	/**
	 * Both bounds are exclusive, so 1000 and 2000 count as C rules.
	 */
	private static boolean isCppRule(int ruleId) {
		return ruleId > 1000 && ruleId < 2000;
	}

	@Override
	protected String determineQualityIndicator(String groupName, CodeScopeName codeScopeName) {
		// Substring matching on the names built by determineGroupName lets the three error groups
		// and the warnings group through. The informational and notes groups get null.
		if ((groupName.contains("error")) || (groupName.contains("warn"))) {
			return super.determineQualityIndicator(groupName, codeScopeName);
		}
		return null;
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate configuration,
			Set<ELanguage> configuredLanguages, Set<EAnalysisTool> configuredTools)
			throws ProjectConfigurationException {

		// True when either C or C++ is configured, not only when both are.
		boolean cAndCpp = Stream.of(ELanguage.CPP, ELanguage.C).anyMatch(configuredLanguages::contains);
		if (!cAndCpp || !configuredTools.contains(EAnalysisTool.PC_LINT)) {
			return;
		}
		super.registerQualityIndicators(configuration, configuredLanguages, configuredTools);
		// The configuration registers itself only after the base class has registered its
		// indicators.
		configuration.registerConfiguration(this);
	}

	/**
	 * Gets the fallback PC-lint executable, depending on OS.
	 */
	public static String getFallbackPCLintExecutable() {
		// Chooses the executable name by operating system: lint-nt.exe on Windows, otherwise
		// gcclint.
		if (SystemUtils.isWindows()) {
			return "lint-nt.exe";
		} else {
			return "gcclint";
		}
	}

	private static PCLintRule[] loadRules() throws SolmeRioException {
		// The resource path is resolved relative to this class. Deserialization expects a JSON
		// array of rule objects.
		String rules = Resource.of(PCLintConfiguration.class, PC_LINT_RULES_FILE).getContent();
		return JsonUtils.deserializeFromJsonWithNullCheck(rules, PCLintRule[].class);
	}

	/**
	 * Maps the upper-case JSON keys TEXT, ID and COMMENTARY onto plain fields that Jackson fills
	 * directly.
	 */
	private static final class PCLintRule {
		@JsonProperty("TEXT")
		public String text;

		@JsonProperty("ID")
		public String id;

		@JsonProperty("COMMENTARY")
		public String commentary;
	}

}
