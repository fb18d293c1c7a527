package eu.galriro.check.cloud_smells.config;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.xml.XmlCheckBase;
import eu.galriro.check.xml.XmlCheckHandlerBase;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base class for XML file checks that apply a regex to any attribute of any
 * element of the file. These checks accept regexes that need to compile
 * successfully once.
 */
public abstract class XmlAnyElementAttributeRegexCheckBase extends XmlCheckBase {

	/** Regex containing the unwanted elements. */
	private Pattern unwantedRegex;

	/** Subclasses need to make the unwanted regex available. */
	protected abstract Pattern getUnwantedRegex();

	/** {@inheritDoc} */
	@Override
	public void initialize() throws CheckException {
		// The pattern is fetched once per initialize. The handlers reuse it, so getUnwantedRegex
		// is not called again for each attribute.
		super.initialize();
		unwantedRegex = getUnwantedRegex();
	}

	/**
	 * A new handler is created on every call. Each one shares the pattern but keeps its own
	 * current element name.
	 */
	@Override
	public XmlCheckHandlerBase getHandler() {
		return new XmlAnyElementAttributeCheckHandlerBase() {
			@Override
			protected void checkAttributeValue(String localAttributeName, String attributeValue) {
				// If getHandler runs before initialize, unwantedRegex is still null and this call
				// fails.
				Matcher attributeValueMatcher = XmlAnyElementAttributeRegexCheckBase.this.unwantedRegex.matcher(attributeValue);
				// find accepts a match anywhere in the value, not only a match of the whole value.
				if (!attributeValueMatcher.find()) {
					return;
				}
				// Only the first match is passed on. Later matches in the same value are neither
				// suppressed nor reported.
				MatchResult attributeMatchResult = attributeValueMatcher.toMatchResult();
				// Produces at most one finding per attribute.
				if (shouldCreateFinding(getCurrentElementName(), localAttributeName, attributeValue,  attributeMatchResult)) {
					createFinding(getFindingText(getCurrentElementName(), localAttributeName, attributeValue, attributeMatchResult));
				}
			}
		};
	}

	/**
	 * Determines whether the finding should be created.
	 *
	 * @param elementName        String representing the current element name
	 * @param localAttributeName String representing the current attribute name
	 * @param attributeValue     String representing the attribute value
	 * @param matchResult        MatchResult of the regex application
	 */
	private boolean shouldCreateFinding(String elementName, String localAttributeName, String attributeValue,
			MatchResult matchResult) {
		// Inverts shouldIgnore, so subclasses only need to describe the cases to skip.
		return !shouldIgnore(elementName, localAttributeName, attributeValue, matchResult);
	}

	/**
	 * Determines whether the check should be ignored.
	 *
	 * @param elementName        String representing the current element name
	 * @param localAttributeName String representing the current attribute name
	 * @param attributeValue     String representing the attribute value
	 * @param matchResult        MatchResult of the regex application
	 */
	protected boolean shouldIgnore(String elementName, String localAttributeName, String attributeValue,
			MatchResult matchResult) {
		// By default nothing is ignored, so every first match becomes a finding.
		return false;
	}

	/**
	 * Gets the finding text for the check.
	 *
	 * @param elementName        String representing the current element name
	 * @param localAttributeName String representing the current attribute name
	 * @param attributeValue     String representing the attribute value
	 * @param matchResult        MatchResult of the regex application
	 */
	protected abstract String getFindingText(String elementName, String localAttributeName, String attributeValue,
			MatchResult matchResult);

}
