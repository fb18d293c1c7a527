/*
 * Reports UNC paths in XML attribute values: two backslashes, a server name, then one or more
 * backslash-separated segments, as in "\\fileserver\share\dir". Only the first match per attribute
 * is checked. It is excused when its server name is in the allowed set, and otherwise it yields
 * one finding.
 */
package eu.galriro.check.cloud_smells.config;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

@Check(id = "cqse-avoid-hard-coded-unc-path-in-config-file", languages = ELanguage.XML)
public class HardCodedUNCPathInAttributeCheck extends XmlAnyElementAttributeRegexCheckBase {

	/** Check name. */
	protected static final String CHECK_NAME = "Hard Coded UNC Path in Config File";

	/******************** OPTIONS ************************/

	@CheckOption(name = CHECK_NAME + " - Servers to which UNC paths are allowed in config files", //
			description = "Using UNC paths pointing to a server name specified here is allowed. Separated by commas.")
	private Set<String> allowedServerNames = new HashSet<>();

	/******************** SHOULD IGNORE ************************/

	@Override
	protected boolean shouldIgnore(String elementName, String localAttributeName, String attributeValue,
			MatchResult matchResult) {
		// Group 1 is the server name, "fileserver" in the example above. The lookup is
		// case-sensitive even though the pattern matches case-insensitively.
		return this.allowedServerNames.contains(matchResult.group(1));
	}

	/******************** UNWANTED REGEX ************************/

	@Override
	protected Pattern getUnwantedRegex() {
		// The character classes include a space and end with a literal hyphen, so segments such as
		// "my share" stay in one match. A lone "\\server" without a further segment does not
		// match.
		return Pattern.compile("(?i)(?:\\\\\\\\){1}([a-z0-9_.$ -]+)(?:(?:\\\\){1}([a-z0-9_.$ -]+))+");
	}

	@Override
	protected String getFindingText(String elementName, String localAttributeName, String attributeValue,
			MatchResult matchResult) {
		// The same constant text is used for every finding.
		return CHECK_NAME;
	}

}
