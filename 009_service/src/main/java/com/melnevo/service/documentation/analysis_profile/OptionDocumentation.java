package com.melnevo.service.documentation.analysis_profile;

import com.melnevo.service.documentation.DocumentationNodeBase;
import com.melnevo.service.documentation.layout.Layouter;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Represents the documentation produced for a single option of a {@link FindingDocumentation}.
 */
public class OptionDocumentation extends DocumentationNodeBase<OptionDocumentation> {

	/**
	 * Matches only this exact compact JSON shape with quoted integer values; spaces or other key
	 * orders fall through to plain text.
	 */
	private static final Pattern THRESHOLD_VALUES_PATTERN = Pattern.compile(
			"\\{\"yellowThreshold\":\"(?<yellow>\\d+)\",\"redThreshold\":\"(?<red>\\d+)\"\\}"
	);

	/** The set value for this option. */
	private String value;

	public OptionDocumentation(String optionName, String description, String checkName, String value) {
		super(tidyOptionName(optionName, checkName), description);
		// Value must be non-null, because tidyValue calls equals on it.
		this.value = tidyValue(value);
	}

	@Override
	protected List<OptionDocumentation> getChildren() {
		return CollectionUtils.emptyList();
	}

	@Override
	protected void layoutStart(Layouter layouter) {
		layouter.appendBullet(layouter.escape(readableName), 1);

		if (!StringUtils.isEmpty(description)) {
			layouter.append(" ");
			// A single trailing period is removed so the closing parenthesis reads cleanly.
			layouter.appendItalic("(" + StringUtils.stripSuffix(description, ".") + ")");
		}

		layouter.append(": ");
		// certain options are set to JSON values that represent an object. this
		// handles their nicer display.
		Matcher thresholdValuesMatcher = THRESHOLD_VALUES_PATTERN.matcher(value);
		if (thresholdValuesMatcher.matches()) {
			layouter.appendColorized("YELLOW", ETrafficLightColor.YELLOW);
			layouter.append(" if threshold of ");
			layouter.appendBold(thresholdValuesMatcher.group("yellow"));
			layouter.append(" is violated, ");
			layouter.appendColorized("RED", ETrafficLightColor.RED);
			layouter.append(" if threshold of ");
			layouter.appendBold(thresholdValuesMatcher.group("red"));
			layouter.append(" is violated");
			layouter.appendNewLine();
		} else {
			layouter.appendBold(layouter.escape(value));
			layouter.appendNewLine();
		}
	}

	/** Ensures that certain values have a better looking representation. */
	private static String tidyValue(String value) {
		// Only the exact lowercase strings "true" and "false" are replaced.
		if (value.equals(Boolean.TRUE.toString())) {
			return "Yes";
		}

		if (value.equals(Boolean.FALSE.toString())) {
			return "No";
		}

		return value;
	}

	/**
	 * Clears the given option name from its check name and preprocesses it for
	 * better display
	 */
	private static String tidyOptionName(String optionName, String checkName) {
		if (checkName == null) {
			return optionName;
		}
		String tidyName = StringUtils.stripPrefix(optionName, checkName);
		// Removes leading whitespace, colons and dashes left after stripping, e.g. "Check: limit"
		// with check "Check" becomes "limit".
		return tidyName.replaceFirst("^[\\s:-]+(.*)", "$1");
	}
}
