/*
 * Reports spec item fields whose total word count is above a limit set per item type and field.
 * initialize parses each configured rule line into a typed map rule from field name to limit.
 * execute applies every matching rule, either to the fields it names or, with ALL, to every
 * non-technical field. checkViolation counts the words of the HTML-stripped value and stores at
 * most one finding per field for each rule. initialize must run before execute, which reads only
 * the parsed rules.
 */
package eu.galriro.check.wia;

import com.melnevo.wia.ETextValueMode;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.WorkItemDescriberBase;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.wia.parsable.rule.ParsableRule;
import eu.galriro.check.wia.parsable.rule.TypedMultiMapRule;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.string.SimpleNLPUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Check if item fields have too many words. */
@Check(id = "cqse-wia-max-word-count", languages = { ELanguage.NL_TESTS, ELanguage.NL_REQUIREMENTS })
public class MaxWordCountCheck extends WorkItemCheckBase<SpecItem> {

	// Shared prefix for the names of this check's options.
	private static final String CHECK_NAME = "Max Word Count Per Field";

	/** The raw, unparsed word count rules. */
	@CheckOption(name = CHECK_NAME + " - Rules", description = "List of word count rules separated by comma or new-line.\n" //
			+ "A single word count rule has the format:\n" //
			+ "\n`<itemTypes> -> <maxFieldLengths>`\n" //
			+ "\n`<itemTypes>` is a `|` seperated list of item types (e.g. `Requirement`, `Test Case`, `Manual Test Case`, etc.)" //
			+ " or also their abbreviations (e.g `REG`, `TC`, `MTC`, etc.)\n"
			+ "\n`<maxFieldLengths>` is a `|` or '+' separated list of field rules, where each field rule has the format <field1>[|<field2>]*:<maxFieldLength>," //
			+ " mapping field names to integers representing the maximum number of words allowed in each field.\n"
			+ "\n`ANY` is a keyword that matches any `ItemType`.\n"
			+ "\nHere are some example rules:\n"
			+ "\n`Requirement -> Description:40 + Acceptance Criteria:30` implies that the item of type `Requirement` must not contain more than `40` words in `Description` and `30` words in `Acceptance Criteria`.\n" //
			+ "\n`Requirement -> Description | Acceptance Criteria:20` implies that the item of type `Requirement` must not contain more than `20` words in `Description` or `Acceptance Criteria` fields.\n" //
			+ "\n`Test Case|Requirement -> Test Step:20 + Fail State:30` implies item of the types `Test Case` or `Requirement` must not contain more than `20` words in `Test Step` and `30` words in `Fail State`.\n" //
			+ "\n`ANY -> Description:40` implies that any item type must not contain more than `40` words in `Description`.\n" //
			+ "\n`ANY -> ALL:50` implies that any item type must not contain more than `50` words in any field.\n", //
			multilineText = true)
	private Set<String> rawMaxWordRules = Collections.emptySet();

	/** @see #rawMaxWordRules */
	private final Set<TypedMultiMapRule<String, Integer>> parsedMaxWordCountRules = new HashSet<>();

	/** Parser for the rules */
	private final static TypedMultiMapRule.Parser<String, Integer> PARSER = new TypedMultiMapRule.Parser<String, Integer>()
			.withKeyParser(ParsableRule.RuleParser.TO_STRING).withValueParser(ParsableRule.RuleParser.TO_POSITIVE);

	/** Constructor */
	public MaxWordCountCheck() {
		// Binds the base class to SpecItem as the item type this check receives in execute.
		super(SpecItem.class);
	}

	/** {@inheritDoc} */
	@Override
	public void initialize() throws CheckException {
		super.initialize();

		for (String rawRule : this.rawMaxWordRules) {
			// Limits go through the TO_POSITIVE value parser; with no configured rules the set
			// stays empty and nothing is reported.
			this.parsedMaxWordCountRules.add(PARSER.parse(rawRule));
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void execute(SpecItem item) throws CheckException {
		// An item matched by several rules is checked under each, so one field can get more than
		// one finding.
		for (TypedMultiMapRule<String, Integer> rule : this.parsedMaxWordCountRules) {
			if (!rule.matches(item)) {
				// applicable rule not found
				continue;
			}

			// With an ALL key, the rule's other field entries are not used; ALL's limit applies to
			// every non-technical field of the item.
			if (rule.map.containsKey("ALL")) {
				// check all fields of item
				int value = rule.map.get("ALL");
				for (String field : getDescriber(item).getNonTechnicalKeys(item)) {
					checkViolation(item, field, value);
				}
			} else {
				// check only fields that were specified by rule
				for (Map.Entry<String, Integer> entry : rule.map.entrySet()) {
					// Field names come from the rule text and are resolved by the item's
					// describer.
					checkViolation(item, entry.getKey(), entry.getValue());
				}
			}
		}
	}

	private void checkViolation(SpecItem item, String field, int maxWords) {
		WorkItemDescriberBase.IValueDescriber<SpecItem> valueDescriber = getDescriber(item).getValueDescriber(field);

		// A null value becomes empty and counts as zero words, which never exceeds a limit of zero
		// or more.
		String fieldValueWithoutHtml = StringUtils.emptyIfNull(
				valueDescriber.getValue(item, ETextValueMode.WITH_HTML_TAGS_REMOVED));
		// Words are counted over the whole field, not per sentence.
		int actualWords = SimpleNLPUtils.splitIntoWords(fieldValueWithoutHtml).size();

		// Reaching the limit exactly is allowed; only a count above it is reported.
		if (actualWords <= maxWords) {
			return;
		}

		// With a limit of 40 and 47 words, exceededWords is 7.
		int exceededWords = actualWords - maxWords;
		// The raw value, with markup, is read only for a violation and becomes the location's
		// attribute text.
		String rawFieldValue = StringUtils.emptyIfNull(valueDescriber.getValue(item, ETextValueMode.RAW));
		buildFinding(buildFindingMessage(maxWords, actualWords),
				buildLocation().forAttribute(valueDescriber.getExactKeyName(item), rawFieldValue))
						.addFindingProperties(buildProperties(item, field, exceededWords))
						.createAndStore();
	}

	/** Builds the finding properties for a violated field. */
	private static @NonNull FindingPropertyList buildProperties(SpecItem specItem, String violatedField,
			int exceededWords) {
		FindingPropertyList properties = new FindingPropertyList();
		properties.addProperty("Item Type", specItem.getHumanReadableType());
		properties.addProperty("Item Field", violatedField);
		properties.addProperty("Exceeded Words", exceededWords);
		return properties;
	}

	// For a limit of 40 and 47 words this gives "Violation of field length threshold (number of
	// words) of 40: 47".
	private static String buildFindingMessage(int maxWordsLimit, int words) {
		return String.format("Violation of field length threshold (number of words) of %d: %d", maxWordsLimit, words);
	}
}
