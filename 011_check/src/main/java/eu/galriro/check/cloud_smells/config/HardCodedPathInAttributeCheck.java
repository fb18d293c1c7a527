/*
 * Reports hard-coded file system paths in XML attribute values. The first alternative of the
 * pattern matches Windows drive paths such as "C:\temp\x". The second matches a whole value of at
 * least two slash-separated segments, such as "/var/log", optionally with a leading "~". The first
 * match per attribute is checked against the allowed drive letters and the ignored paths, and any
 * match not excused yields one finding.
 */
package eu.galriro.check.cloud_smells.config;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

@Check(id = "cqse-avoid-hard-coded-path-in-config-file", languages = ELanguage.XML)
public class HardCodedPathInAttributeCheck extends XmlAnyElementAttributeRegexCheckBase {

	/** Check name. */
	protected static final String CHECK_NAME = "Hard Coded Path in Config File";

	/******************** OPTIONS ************************/

	@CheckOption(name = CHECK_NAME + " - Allowed drive letters in config files", //
			description = "Access to the drive letters specified here is allowed. Separated by commas.")
	private Set<String> allowedDriveLetters = new HashSet<>();

	/**
	 * Entries must equal the full matched text. For the slash form this includes any leading
	 * whitespace and a trailing slash.
	 */
	@CheckOption(name = CHECK_NAME + " - Ignored paths in config files", //
			description = "Paths specified here will be ignored. Separated by commas.")
	private Set<String> ignoredPaths = new HashSet<>();

	/******************** SHOULD IGNORE ************************/

	@Override
	protected boolean shouldIgnore(String elementName, String localAttributeName, String attributeValue,
			MatchResult matchResult) {
		// Group 0 is the whole match.
		boolean isIgnoredPath = ignoredPaths.contains(matchResult.group(0));
		// Group 2 is the "driveLetter" group
		boolean isAllowedDrivePath = allowedDriveLetters.contains(matchResult.group(2));
		// For a slash-form match the drive letter group did not take part and is null, so only the
		// ignored-path test can excuse it.
		return isAllowedDrivePath || isIgnoredPath;
	}

	/******************** UNWANTED REGEX ************************/

	@Override
	protected Pattern getUnwantedRegex() {
		// Matching is case-insensitive, but the option sets are not. An allowed "C" does not
		// excuse "c:\data". The slash form is bounded by ^ and $, so it only matches when the
		// entire value is the path; "/var" alone, with one segment, does not match.
		return Pattern.compile("(?i)(?<absolutePath>(?<driveLetter>[a-z]):(?:\\\\{1,2}[a-z0-9_\\-\\s\\.]+)+)|"
				+ "(?i)(?<webPath>^\\s*(~)?/[a-z0-9\\-._~%!$&'()*+,;=@#]+(/[a-z0-9\\-._~%!$&'()*+,;=:@#]+)+/?$)");
	}

	@Override
	protected String getFindingText(String elementName, String localAttributeName, String attributeValue,
			MatchResult matchResult) {
		// One fixed message serves every path finding.
		return CHECK_NAME;
	}

}
