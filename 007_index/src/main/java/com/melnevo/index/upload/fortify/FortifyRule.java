/*
 * Turns one parsed Fortify issue record into a rule. The constructor copies the kingdom, issue
 * name, brief, tips, references and priority, and builds the id from the kingdom and issue name.
 * After that, every getter reads only these stored fields: the full description joins the
 * non-empty text sections under Markdown headings, and the enablement maps the priority to a red
 * or yellow finding.
 */
package com.melnevo.index.upload.fortify;

import com.melnevo.index.findings.IntegratedToolUpdateUtils;
import com.melnevo.index.report.parser.fortify.FortifyIssueData;
import com.melnevo.index.upload.IExternalToolRule;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.lib.commons.regex.Patterns;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Fortify issues don't have IDs defined, so we need to construct them some way.
 */
public class FortifyRule implements IExternalToolRule {

	private final String id;
	private final String shortDescription;
	private final String kingdom;
	private final String friority;
	private final String abstractSection;
	private final String tipsSection;
	private final String referencesSection;

	public FortifyRule(FortifyIssueData data) {
		kingdom = data.kingdom();
		shortDescription = data.issueName();
		// The kingdom and issue name must be non-null, since each part goes through a regex
		// matcher. Whatever Patterns.MULTIPLE_NON_WORD_CHARACTERS matches is removed from each
		// part, and the parts are joined with '#', giving "Fortify#<kingdom>#<issue name>".
		this.id = buildId(data.kingdom(), data.issueName());
		abstractSection = data.brief();
		tipsSection = data.tips();
		referencesSection = data.references();
		friority = data.friority();
	}

	private static String buildId(String kingdom, String type) {
		return Stream.of("Fortify", kingdom, type)
				.map(string -> Patterns.MULTIPLE_NON_WORD_CHARACTERS.matcher(string).replaceAll(""))
				.collect(Collectors.joining("#"));
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getShortDescription() {
		return shortDescription;
	}

	/** Returns the readable name of the rule (its short description, unambiguous in Markdown). */
    public String getReadableName() {
        return IntegratedToolUpdateUtils.makeMarkdownUnambiguous(getShortDescription());
    }

    @Override
	public @Nullable String getFullDescription() {
		// Sections are appended in the fixed order abstract, tips, references, and empty sections
		// are skipped; with only tips "Use X", the result is "# Tips\nUse X\n\n".
		StringBuilder description = new StringBuilder();
		if (!StringUtils.isEmpty(abstractSection)) {
			description.append("# Abstract\n").append(abstractSection).append("\n\n");
		}
		if (!StringUtils.isEmpty(tipsSection)) {
			description.append("# Tips\n").append(tipsSection).append("\n\n");
		}
		if (!StringUtils.isEmpty(referencesSection)) {
			description.append("# References\n").append(referencesSection).append("\n\n");
		}
		// Returns null rather than an empty string when all three sections are empty.
		return description.length() > 0 ? description.toString() : null;
	}

	@Override
	public EFindingEnablement getFindingEnablement() {
		if (friority != null) {
			// Lower-casing makes the match case-insensitive, so "High" or "CRITICAL" gives RED; a
			// null priority or any other value, such as "Medium", falls through to YELLOW.
			String priority = friority.toLowerCase();
			if ("high".equals(priority) || "critical".equals(priority)) {
				return EFindingEnablement.RED;
			}
		}

		return EFindingEnablement.YELLOW;
	}

	/** Returns the analysis group of the rule. */
	public String getAnalysisGroup() {
		return kingdom;
	}

	/** Returns the quality indicator of the rule. */
	public String getQualityIndicator() {
		return "Security";
	}
}
