package com.melnevo.index.upload.parasoft;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** Parses the rules and rule categories of a Parasoft C++test rule list in XML form. */
public class ParasoftCppTestRuleParser extends DefaultHandler {

	/**
	 * Maps each rule to its category name; rules are keys, so lookups by category scan all
	 * entries.
	 */
	private final Map<ParasoftCppTestRule, String> rules = new HashMap<>();
	/**
	 * Category descriptions seen so far, used for rules that appear after their category.
	 */
	private final Map<String, String> categoryToDescription = new HashMap<>();

	/**
	 * Parses the given XML rule list and returns a map from each rule to the
	 * name of its category.
	 * 
	 * @param parasoft_rule_list
	 *            the XML content of the rule list
	 */
	public Map<ParasoftCppTestRule, String> parse(String parasoft_rule_list) throws SAXException, IOException {
		XMLUtils.parseSAX(parasoft_rule_list, this);

		return rules;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		switch (localName) {
		case "Category":
			parseCategory(attributes);
			break;
		case "Rule":
			parseRule(attributes);
			break;
		default:
			/* We ignore all other element types */
		}

	}

	private void parseCategory(Attributes attributes) {
		String category = attributes.getValue("name");
		String description = attributes.getValue("desc");
		categoryToDescription.put(category, description);

		// A category may come after rules that reference it, so rules already parsed get its
		// description here; rules parsed later read it from the map.
		setShortDescriptionOfRulesWithCategory(category, description);
	}

	private void setShortDescriptionOfRulesWithCategory(String category, String description) {
		// Throws a NullPointerException if a stored rule has no "cat" attribute.
		rules.entrySet().stream().filter(ruleAndCategory -> ruleAndCategory.getValue().equals(category))
				.forEach(ruleAndCategory -> ruleAndCategory.getKey().setShortDescription(description));
	}

	private void parseRule(Attributes attributes) {
		String ruleId = attributes.getValue("id");
		String description = attributes.getValue("desc");
		String categoryName = attributes.getValue("cat");
		// A missing or non-numeric "sev" attribute throws NumberFormatException and aborts the
		// parse.
		int severity = Integer.parseInt(attributes.getValue("sev"));
		// Null when the category has not been seen yet; it is filled in later by its category
		// element.
		String shortDescription = categoryToDescription.get(categoryName);
		ParasoftCppTestRule rule = new ParasoftCppTestRule(ruleId, description, shortDescription, severity);
		rules.put(rule, categoryName);
	}
}
