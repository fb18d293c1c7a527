/*
 * Builds the SPCop tool configuration from a bundled JSON rule list. The constructor deserializes
 * the rules and registers one XML finding per rule, grouped by the rule's category. Each finding's
 * enablement comes from a fixed set of disabled rule ids, or else from the traffic-light color of
 * the rule's severity. determineQualityIndicator returns null for groups named in the disabled
 * category set, while their findings stay registered.
 */
package com.melnevo.index.configuration.tools;

import com.google.common.collect.ImmutableSet;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.ToolConfigurationBase;
import com.melnevo.index.report.parser.ESpCopSeverity;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceException;

/** Findings importer for SPCop results */
public class SPCopConfiguration extends ToolConfigurationBase {

	/**
	 * Rules that are turned off.
	 */
	private static final Set<String> DISABLED_RULES = ImmutableSet.of(
			"SPC042104",
			"SPC082101",
			"SPC150207",
			"SPC155501",
			"SPC155701",
			"SPC155702",
			"SPC155703",
			"SPC156101"
	);

	/** Rules with certain categories should be disabled. */
	private final static Set<String> DISABLED_CATEGORIES = ImmutableSet.of(
			"Customization", "Sandboxed Compatibility",
			"SharePoint 2007 Compatibility", "SharePoint 2010 Compatibility"
	);

	private static final String SPCOP_RULES_JSON_FILE = "spcop/spcop-rules.json";

	public SPCopConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.SPCOP, "SPCop", "SPCop");
		String resourceContent = Resource.of(SPCopConfiguration.class, SPCOP_RULES_JSON_FILE).getContent();

		try {
			Rule[] rules = JsonUtils.deserializeFromJsonWithNullCheck(resourceContent, Rule[].class);
			for (Rule rule : rules) {
				// The rule message serves as the finding name, and every SPCop finding is treated
				// as XML.
				FindingDescriptor finding = new FindingDescriptor(rule.message, tool, EnumSet.of(ELanguage.XML),
						getEnablement(rule), rule.description);
				// For example, type "T", id "SPC042104", severity "S" and category "C" give "T
				// (SPC042104) [S, C]".
				String findingsGroupName = rule.type + " (" + rule.id + ")" + " [" + rule.severity + ", "
						+ rule.category + "]";
				// The rule's category decides the analysis group through getGroup.
				registerFinding(finding, getGroup(rule.category), findingsGroupName, CodeScopeAware.DEFAULT_CODE_SCOPE);
			}
		} catch (ResourceException | SolmeRioException e) {
			// Parsing and registration failures surface as a configuration error, so the whole
			// configuration fails rather than loading only part of the rules.
			throw new ProjectConfigurationException(e);
		}
	}

	@Override
	protected String determineQualityIndicator(String group, CodeScopeName codeScopeName) {
		// The group is compared verbatim against the category names in DISABLED_CATEGORIES.
		if (DISABLED_CATEGORIES.contains(group)) {
			return null;
		}

		return super.determineQualityIndicator(group, codeScopeName);
	}

	private static EFindingEnablement getEnablement(Rule rule) {
		// Disabled rules return OFF before the severity is parsed, so their severity never has to
		// match an ESpCopSeverity constant.
		if (DISABLED_RULES.contains(rule.id)) {
			return EFindingEnablement.OFF;
		}

		ETrafficLightColor color = EnumUtils.valueOf(ESpCopSeverity.class, rule.severity).getColor();
		switch (color) {
			case RED:
				return EFindingEnablement.RED;
			case YELLOW:
				return EFindingEnablement.YELLOW;
			// Any color other than red or yellow throws IllegalStateException, which is unchecked
			// and is not caught by the constructor's catch, so it aborts construction.
			default:
				throw new IllegalStateException("Unexpected color '" + color + "' for severity:" + rule.severity);
		}
	}
}
