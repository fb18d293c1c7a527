package com.melnevo.index.upload.sonarqube.data;

import com.melnevo.index.findings.IntegratedToolUpdateUtils;
import com.melnevo.index.report.parser.sonarqube.SonarqubeIssueData;
import com.melnevo.index.report.parser.sonarqube.SonarqubeRuleDetails;
import com.melnevo.index.upload.IExternalToolRule;

import eu.galriro.check.framework.core.EFindingEnablement;

import org.apache.commons.text.WordUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.jspecify.annotations.Nullable;

/**
 * A SonarQube rule as seen by the external tool upload; the id is prefixed with "SonarQube:" so it
 * cannot clash with other tools' rule ids.
 */
public class SonarqubeRule implements IExternalToolRule {

	private final String id;
	private final String sonarqubeID;
	private final String shortDescription;
	@Nullable
	private final String fullDescription;
	private final String type;
	private final String defaultSeverity;
	private final String qualityIndicator;

	public SonarqubeRule(SonarqubeIssueData data, @Nullable SonarqubeRuleDetails ruleDetails) {
		this.type = data.type();
		this.defaultSeverity = data.severity();
		this.id = "SonarQube:" + data.rule();
		this.sonarqubeID = data.rule();
		this.qualityIndicator = SonarqubeQualityIndicatorMapping.getQualityIndicator(type);

		if (ruleDetails != null) {
			// Without a rule name, the issue message becomes the short description.
			this.shortDescription = ruleDetails.name() != null ? ruleDetails.name() : data.message();
			this.fullDescription = buildFullDescription(ruleDetails);
		} else {
			this.shortDescription = data.message();
			this.fullDescription = null;
		}
	}

	/**
	 * Builds a structured markdown description from SonarQube rule details. Each
	 * non-empty section gets a header and its {@code <pre>} blocks converted to code
	 * fences. The "resources" section is always appended last.
	 */
	private static String buildFullDescription(SonarqubeRuleDetails ruleDetails) {
		// With no description sections, there is no full description at all, not even a header.
		if (ruleDetails.descriptionSections() == null || ruleDetails.descriptionSections().isEmpty()) {
			return null;
		}

		StringBuilder description = new StringBuilder();

		// Fills the builder with every section but "resources", which is handed back so it can be
		// appended after all others.
		SonarqubeRuleDetails.@Nullable DescriptionSection resourcesSection = processSections(ruleDetails, description);

		// Add resources section last
		if (resourcesSection != null) {
			String header = formatSectionHeader(resourcesSection.key());
			description.append("# ").append(header).append("\n\n");
			description.append(convertHtmlPreTagsToMarkdownCodeFences(resourcesSection.content())).append("\n\n");
		}

		// Strip removes the trailing blank lines left by the last section.
		return !description.isEmpty() ? description.toString().strip() : null;
	}

	private static SonarqubeRuleDetails.@Nullable DescriptionSection processSections(
			SonarqubeRuleDetails ruleDetails, StringBuilder description) {
		SonarqubeRuleDetails.DescriptionSection resourcesSection = null;

		for (SonarqubeRuleDetails.DescriptionSection section : ruleDetails.descriptionSections()) {
			if (section.content() != null && !section.content().isEmpty()) {
				SonarqubeRuleDetails.DescriptionSection unProcessedSection = processSection(section, description);
				if (unProcessedSection != null) {
					// If several sections have the key "resources", only the last one is kept and
					// the earlier ones are dropped.
					resourcesSection = unProcessedSection;
				}
			}
		}
		return resourcesSection;
	}

	private static SonarqubeRuleDetails.DescriptionSection processSection(
			SonarqubeRuleDetails.DescriptionSection section, StringBuilder description) {
		if ("resources".equals(section.key())) {
			return section;
		} else {
			// Create section with header
			if (section.key() != null) {
				String header = formatSectionHeader(section.key());
				description.append("# ").append(header).append("\n\n");
			}

			description.append(convertHtmlPreTagsToMarkdownCodeFences(section.content())).append("\n\n");
		}
		return null;
	}

	/**
	 * Converts {@code <pre>} tags in HTML to markdown code fences (```). This
	 * preserves code formatting when processing SonarQube description sections.
	 */
	private static String convertHtmlPreTagsToMarkdownCodeFences(String htmlContent) {
		Document doc = Jsoup.parse(htmlContent);
		// Without this, jsoup would reformat whitespace and break code layout outside the
		// converted blocks.
		doc.outputSettings().prettyPrint(false); // Preserve whitespace

		// Replace pre tags with markdown code blocks
		for (Element preElement : doc.select("pre")) {
			// wholeText keeps line breaks and indentation of nested tags, which the fence needs
			// verbatim.
			String codeContent = preElement.wholeText();
			String markdownCodeBlock = "\n```\n" + codeContent + "\n```\n";
			preElement.replaceWith(new TextNode(markdownCodeBlock));
		}

		// Only the body content is returned; the html and head wrappers added by parsing are
		// discarded.
		return doc.body().html();
	}

	/** Formats a section key into a readable header (e.g., "how_to_fix" -> "How To Fix"). */
	private static String formatSectionHeader(String key) {
		return WordUtils.capitalizeFully(key.replace("_", " "));
	}

	@Override
	public String getId() {
		return id;
	}

	public String getSonarqubeID() {
		return sonarqubeID;
	}

	@Override
	public String getShortDescription() {
		return shortDescription;
	}

	/** Returns the readable name of the rule. */
	public String getReadableName() {
		return IntegratedToolUpdateUtils.makeMarkdownUnambiguous(getShortDescription());
	}

	@Override
	@Nullable
	public String getFullDescription() {
		return fullDescription;
	}

	@Override
	public EFindingEnablement getFindingEnablement() {
		// Only BLOCKER and CRITICAL, in any case, become red; any other or missing severity is
		// yellow.
		if (defaultSeverity != null) {
			String severity = defaultSeverity.toLowerCase();
			if ("blocker".equals(severity) || "critical".equals(severity)) {
				return EFindingEnablement.RED;
			}
		}
		return EFindingEnablement.YELLOW;
	}

	/** Returns the analysis group of the rule. */
	public String getAnalysisGroup() {
		// For example, "SECURITY_HOTSPOT" becomes "Security Hotspot".
		String analysisGroup = type.replace("_", " ");
		return WordUtils.capitalizeFully(analysisGroup);
	}

	/** Returns the quality indicator of the rule. */
	public String getQualityIndicator() {
		return qualityIndicator;
	}
}
