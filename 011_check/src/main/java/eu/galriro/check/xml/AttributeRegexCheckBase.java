package eu.galriro.check.xml;

import java.util.Collections;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.markup.MarkupUtils;
import org.xml.sax.Attributes;

/**
 * This check allows applying a regular expression on specified attributes of specified XML tags. The check will be
 * triggered for all attributes that match or do not match a specified pattern.
 */
public abstract class AttributeRegexCheckBase extends XmlCheckBase {
	/**
	 * The name of the ancestor tag the checked tags must be nested in. May be <code>null</code>.
	 */
	private final String parentXmlElementName;

	/** The (local) name of the tags that should be checked. */
	private final Set<String> xmlElementNames;

	/** The (local) name of the attribute that should be checked */
	private final String xmlAttributeName;

	/**
	 * Whether a finding is created if the attribute matches the pattern (<code>true</code>) or if it does not match
	 * (<code>false</code>).
	 */
	private final boolean isFindingIfMatches;

	/** Constructor. */
	private AttributeRegexCheckBase(String parentXmlElementName, Set<String> xmlElementNames, String xmlAttributeName,
			boolean isFindingIfMatches) {
		// A null parent name disables the ancestor restriction in the handler.
		this.parentXmlElementName = parentXmlElementName;
		this.xmlElementNames = xmlElementNames;
		this.xmlAttributeName = xmlAttributeName;
		this.isFindingIfMatches = isFindingIfMatches;
	}

	/** Constructor for a single checked element name. */
	private AttributeRegexCheckBase(String parentXmlElementName, String xmlElementName, String xmlAttributeName,
			boolean isFindingIfMatches) {
		this(parentXmlElementName, Collections.singleton(xmlElementName), xmlAttributeName, isFindingIfMatches);
	}

	/** Constructor. Checks for findings if the attribute DOES NOT MATCH the regex */
	public AttributeRegexCheckBase(String parentXmlElemntName, String xmlElementName, String xmlAttributeName) {
		this(parentXmlElemntName, xmlElementName, xmlAttributeName, false);
	}

	/** Constructor without an ancestor restriction. */
	public AttributeRegexCheckBase(Set<String> xmlElementNames, String xmlAttributeName, boolean isFindingIfMatches) {
		this(null, xmlElementNames, xmlAttributeName, isFindingIfMatches);
	}

	/** Constructor. Checks for findings if the attribute DOES NOT MATCH the regex */
	public AttributeRegexCheckBase(Set<String> xmlElementNames, String xmlAttributeName) {
		this(null, xmlElementNames, xmlAttributeName, false);
	}

	/** Returns a pattern that matches any string starting with the given string. */
	protected static Pattern getPrefixPattern(String prefix) {
		// Pattern.quote makes regex characters in the prefix literal; the pattern must match the
		// whole value, hence the trailing ".*".
		return Pattern.compile("^" + Pattern.quote(prefix) + ".*");
	}

	/**
	 * Returns the message that should be displayed for each finding.
	 * <p>
	 * The attribute value, whether it matches and, if enabled, the pattern are appended to this message.
	 */
	protected abstract String getFindingsMessage();

	/**
	 * Returns the pattern the attributes should be checked for. If this pattern matches or not the attribute depends on
	 * the value of <code>isFindingIfMatches</code> specified in the constructor.
	 */
	protected abstract Pattern getPattern();

	/**
	 * This method may be used to explicitly ignore some attributes.
	 * <p>
	 * Return <code>true</code> to ignore the specific attributes, which means there will be no findings no matter its
	 * content.
	 * <p>
	 * The default implementation returns <code>false</code>.
	 */
	protected boolean ignore(Attributes attributes) {
		return false;
	}

	@Override
	public XmlCheckHandlerBase getHandler() {
		return new XmlElementAttributesCheckHandlerBase(parentXmlElementName, xmlElementNames) {

			@Override
			protected void checkAttributes(Attributes attributes) {
				if (ignore(attributes)) {
					return;
				}

				// Elements without the attribute produce no finding in either matching mode.
				String attributeValue = attributes.getValue(xmlAttributeName);

				if (attributeValue == null) {
					return;
				}

				// getPattern is called per attribute, so an implementation that builds a new
				// pattern each time pays that cost for every checked element.
				Pattern pattern = getPattern();
				// matches() requires the whole attribute value to match, not just a substring.
				boolean matches = pattern.matcher(attributeValue).matches();

				// A finding is created when the match result equals the configured mode: a match
				// when isFindingIfMatches is true, a non-match otherwise.
				if (matches == isFindingIfMatches) {
					createFinding(attributeValue, pattern);
				}
			}

			private void createFinding(String attributeValue, Pattern pattern) {
				// The shown value is formatted as source code before being appended to the
				// message.
				attributeValue = MarkupUtils.formatAsSourceCode(attributeValue);

				StringBuilder message = new StringBuilder(getFindingsMessage());

				message.append(" (").append(attributeValue);

				if (isFindingIfMatches) {
					message.append(" matches");
				} else {
					message.append(" does not match");
				}
				if (showPatternInFindingsMessage()) {
					message.append(" pattern ").append(MarkupUtils.formatAsSourceCode(pattern.toString()));
				}
				message.append(")");

				// This calls the handler's createFinding(String), which records the current parser
				// line.
				createFinding(message.toString());
			}
		};
	}

	/**
	 * Determine if the findings message should include the regex pattern or not. Defaults to true.
	 */
	protected boolean showPatternInFindingsMessage() {
		return true;
	}

}
