/*
 * Flags dotted IPv4 addresses written into any attribute value of an XML file. The inherited
 * handler visits every attribute of every element and runs the pattern from getUnwantedRegex. Only
 * the first match in each value is examined. That match goes to shouldIgnore, and if it is not
 * ignored a finding with the fixed check name is stored. Two comma-separated options let users
 * allow exact addresses or skip whole attributes by name.
 */
package eu.galriro.check.cloud_smells.config;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;

@Check(id = "cqse-avoid-hard-coded-ip-adress-in-config-file", languages = ELanguage.XML)
public class HardCodedIPAddressInAttributeCheck extends XmlAnyElementAttributeRegexCheckBase {

	/** Check name. */
	protected static final String CHECK_NAME = "Hard Coded IP Address in Config File";

	/******************** OPTIONS ************************/

	@CheckOption(name = CHECK_NAME + " - Allowed IP addresses in config files", //
			description = "Using the IP addresses specified here is allowed. Separated by commas.")
	private Set<String> allowedIPAddresses = new HashSet<>();

	/**
	 * Entries are compared against the attribute's local name, without any namespace prefix, and
	 * the comparison is case-sensitive.
	 */
	@CheckOption(name = CHECK_NAME + " - Attributes not searched for IP addresses in config files", //
			description = "Using IP addresses in attributes with a name specified here is allowed. Separated by commas.")
	private Set<String> ignoredAttributes = new HashSet<>();

	/******************** SHOULD IGNORE ************************/

	@Override
	protected boolean shouldIgnore(String elementName, String localAttributeName, String attributeValue,
			MatchResult matchResult) {
		return ignoredAttributes.contains(localAttributeName)
				|| this.allowedIPAddresses.contains(matchResult.group(0));
	}

	/******************** UNWANTED REGEX ************************/

	@Override
	protected Pattern getUnwantedRegex() {
		// Matches dotted IPv4 addresses
		return Pattern.compile("(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)");
	}

	@Override
	protected String getFindingText(String elementName, String localAttributeName, String attributeValue,
			MatchResult matchResult) {
		// Every finding carries the same text; the matched address and the attribute name are not
		// part of the message.
		return CHECK_NAME;
	}

}
