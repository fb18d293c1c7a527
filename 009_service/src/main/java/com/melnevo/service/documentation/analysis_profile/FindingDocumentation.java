package com.melnevo.service.documentation.analysis_profile;

import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.service.documentation.DocumentationNodeBase;
import com.melnevo.service.documentation.layout.Layouter;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.Comparator;
import java.util.List;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Represents the documentation produced for a single check of an
 * analysis group. It includes all associated {@link OptionDocumentation}
 * for the check.
 */
public class FindingDocumentation extends DocumentationNodeBase<OptionDocumentation> {

	/** The check's configured enablement state. */
	protected final EFindingEnablement enablement;


	/**
	 * The tool that produced the finding in the check.
	 */
	private final EAnalysisTool tool;

	/**
	 * The rule id of the check, used to identify the rule in the findings.
	 */
	protected final String ruleId;

	/** The child documentation for each option. */
	private final List<OptionDocumentation> options;

	public FindingDocumentation(String readableName, String description, EFindingEnablement enablement,
								EAnalysisTool tool,
								String ruleId, List<OptionDocumentation> optionDocumentations) {
		super(readableName, description);
		this.enablement = enablement;
		this.tool = tool;
		this.ruleId = ruleId;
		this.options = optionDocumentations;
	}

	public EAnalysisTool getTool() {
		return tool;
	}

	@Override
	protected List<OptionDocumentation> getChildren() {
		return options;
	}

	@Override
	protected void layoutStart(Layouter layouter) {
		// use a heading level lower than the profile and quality indicator
		layouter.appendHeading(layouter.escape(readableName), 4);
		layouter.append(getEnablementText(true, layouter));
		layouter.appendNewParagraph();

		// The trailing space separates the description from a following "Rule ID" text.
		if (description != null) {
			layouter.append(description + " ");
		}
		if (ruleId != null) {
			layouter.append("Rule ID: ");
			layouter.appendEscaped(ruleId);
		}
		layouter.appendNewParagraph();

		// The bullet list opened here must be closed in layoutEnd under the same condition.
		if (hasChildren()) {
			layouter.append("Check configuration:");
			layouter.appendNewParagraph();
			layouter.appendBulletListStart();
		}
	}

	/**
	 * Produces the colorized enablement text, optionally surrounded by brackets.
	 * Returns an empty string if the enablement is neither yellow nor red.
	 */
	protected String getEnablementText(boolean withBrackets, Layouter layouter) {
		// Enablement must be non-null, or name() and the switch throw.
		String enablementText = enablement.name();
		if (withBrackets) {
			enablementText = StringUtils.surroundWith(enablementText, "(", ")");
		}
		switch (enablement) {
			case YELLOW -> {
				return " " + layouter.colorize(enablementText, ETrafficLightColor.YELLOW);
			}
			case RED -> {
				return " " + layouter.colorize(enablementText, ETrafficLightColor.RED);
			}
			default -> {
				return "";
			}
		}
	}

	@Override
	protected void layoutEnd(Layouter layouter) {
		// With children, closing the list replaces the base end layout; without children, the base
		// end layout runs.
		if (hasChildren()) {
			layouter.appendBulletListEnd();
			layouter.appendNewLine();
		} else {
			super.layoutEnd(layouter);
		}
	}

	@Override
	protected <T extends DocumentationNodeBase<?>> int compareTo(T o) {
		// Comparisons with other node types fall back to the base ordering.
		if (!(o instanceof FindingDocumentation other)) {
			return super.compareTo(o);
		}

		// Enablement is sorted in descending enum order, then name ascending; equal enablement and
		// name compare as zero.
		return Comparator.comparing((FindingDocumentation fd) -> fd.enablement).reversed()
				.thenComparing((FindingDocumentation fd) -> fd.readableName).compare(this, other);
	}
}
