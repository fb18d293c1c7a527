/*
 * Reports every sentence in a spec item's fields whose word count is above a limit set per item
 * type and field. initialize parses each configured rule line into a typed map rule from field
 * name to limit. execute walks the parsed rules that match the item and passes each field and its
 * limit to checkViolation. checkViolation strips HTML, splits the text into sentences and words
 * with SimpleNLPUtils, and stores one finding for each sentence over the limit. execute reads only
 * the parsed set, so initialize must run first or no rule is ever applied.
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
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.string.SimpleNLPUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Check if item fields have sentences consisting of too many words. */
@Check(id = "cqse-wia-max-sentence-length", languages = { ELanguage.NL_TESTS, ELanguage.NL_REQUIREMENTS })
public class MaxSentenceLengthCheck extends WorkItemCheckBase<SpecItem> {

	// Shared prefix for the names of this check's options.
	private static final String CHECK_NAME = "Max Word Count Per Sentence";

	/** The raw, unparsed sentence length rules. */
	@CheckOption(name = CHECK_NAME + " - Rules", description = "List of sentence length rules separated by new-line.\n" //
			+ "\nA single sentence length rule has the format:\n" //
			+ "\n`<itemTypes> -> <maxSentenceLengths>`\n" //
			+ "\n`<itemTypes>` is a `|` separated list of item types (e.g., `Requirement`, `Test Case`, `Manual Test Case`, etc.)" //
			+ " or their abbreviations (e.g., `REG`, `TC`, `MTC`, etc.)\n" //
			+ "\n<maxSentenceLengths> is a `|` or '+' separated list of field rules, where each field rule has the format <field1>[|<field2>]*:<maxSentenceLength>," //
			+ " mapping field names to integers representing the maximum sentence length allowed in each field.\n"
			+ "\n`ANY` is a keyword that matches any `ItemType`.\n"
			+ "\n`ALL` is a keyword that matches all fields of an item.\n"
			+ "\nHere are some example rules:" //
			+ "\n\n`Requirement -> Description:20 + Acceptance Criteria:15` implies that the item of type `Requirement` must not contain sentences longer than `20` words in `Description` and `15` words in `Acceptance Criteria`.\n"//
			+ "\n`Requirement -> Description | Acceptance Criteria:20` implies that the item of type `Requirement` must not contain sentences longer than `20` words in `Description` or `Acceptance Criteria` fields.\n" //
			+ "\n`Test Case|Requirement -> Test Step:100 + Fail State:120` implies items of the types `Test Case` or `Requirement` must not contain sentences longer than `10` words in `Test Step` and `12` words in `Fail State`.\n" //
			+ "\n`Requirement|Test Case -> description | additionalInfo : 40 + subject:10` implies that for items of type `Requirement` or `Test Case`, the `description` and 'additionalInfo' field must not contain sentences longer than 40 words, and the `subject` field of these items must not contain sentences longer than 10 words as well.\n" //
			+ "\n`ANY -> Description:20` implies that any item type must not contain sentences longer than `20` words in `Description`.\n" //
			+ "\n`ANY -> ALL:25` implies that any item type must not contain sentences longer than `25` words in any field.\n", //
			multilineText = true)
	private Set<String> rawMaxSentenceRules = Collections.emptySet();

	/** @see #rawMaxSentenceRules */
	private final Set<TypedMultiMapRule<String, Integer>> parsedMaxSentenceLengthRules = new HashSet<>();

	/** Parser for the rules */
	private final static TypedMultiMapRule.Parser<String, Integer> PARSER = new TypedMultiMapRule.Parser<String, Integer>()
			.withKeyParser(ParsableRule.RuleParser.TO_STRING).withValueParser(ParsableRule.RuleParser.TO_INTEGER);

	/** Constructor for this check */
	public MaxSentenceLengthCheck() {
		// Binds the base class to SpecItem as the item type this check receives in execute.
		super(SpecItem.class);
	}

	/** {@inheritDoc} */
	@Override
	public void initialize() throws CheckException {
		super.initialize();

		// With the default empty option nothing is parsed, and execute then reports nothing.
		for (String rawRule : this.rawMaxSentenceRules) {
			// Keys stay strings and limits go through the TO_INTEGER value parser, so a rule line
			// becomes a map such as Description to 20.
			this.parsedMaxSentenceLengthRules.add(PARSER.parse(rawRule));
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void execute(SpecItem item) throws CheckException {
		// Rules are not exclusive: an item matched by two rules is checked once per rule, so one
		// field can be reported under two different limits.
		for (TypedMultiMapRule<String, Integer> rule : this.parsedMaxSentenceLengthRules) {
			if (!rule.matches(item)) {
				// applicable rule not found
				continue;
			}

			// An ALL key overrides the rest of the rule: other field entries of the same rule are
			// not used, and ALL's limit applies to every non-technical field the describer lists
			// for this item.
			if (rule.map.containsKey("ALL")) {
				// check all fields of item
				int value = rule.map.get("ALL");
				for (String field : getDescriber(item).getNonTechnicalKeys(item)) {
					checkViolation(item, field, value);
				}
			} else {
				// check only fields that were specified by rule
				for (Map.Entry<String, Integer> entry : rule.map.entrySet()) {
					// Field names come straight from the rule text and are resolved by the item's
					// describer.
					checkViolation(item, entry.getKey(), entry.getValue());
				}
			}
		}
	}

	private void checkViolation(SpecItem item, String field, int maxSentenceLength) {
		WorkItemDescriberBase.IValueDescriber<SpecItem> valueDescriber = getDescriber(item).getValueDescriber(field);
		// HTML is removed first so markup is not counted as words.
		String fieldText = valueDescriber.getValue(item, ETextValueMode.WITH_HTML_TAGS_REMOVED);
		// A null or empty field has no sentences and never yields a finding.
		if (StringUtils.isEmpty(fieldText)) {
			return;
		}
		List<SimpleNLPUtils.SentenceDetails> sentenceDetails = SimpleNLPUtils.splitIntoSentences(fieldText);

		for (SimpleNLPUtils.SentenceDetails sentenceDetail : sentenceDetails) {
			// Each sentence is counted on its own, so a long field made of short sentences passes.
			int numOfWordsInSentence = SimpleNLPUtils.splitIntoWords(sentenceDetail.getSentence()).size();

			// The test is strictly greater: with a limit of 20, a 20-word sentence passes, while a
			// 23-word one is reported with Exceeded Words 3.
			if (numOfWordsInSentence > maxSentenceLength) {
				// The raw value, markup included, is read only when a finding is built and serves
				// as the location's attribute text; null becomes empty.
				String rawFieldValue = StringUtils.emptyIfNull(valueDescriber.getValue(item, ETextValueMode.RAW));
				// One finding per offending sentence, so a field with three over-long sentences
				// yields three findings with the same location.
				buildFinding(buildFindingMessage(maxSentenceLength, numOfWordsInSentence),
						buildLocation().forAttribute(valueDescriber.getExactKeyName(item), rawFieldValue))
						.addFindingProperties(
								buildProperties(item, field, numOfWordsInSentence - maxSentenceLength))
						.createAndStore();
			}
		}
	}

	/** Builds the finding properties for a violated field. */
	private static @NonNull FindingPropertyList buildProperties(SpecItem specItem, String violatedField,
			int exceededWords) {
		FindingPropertyList properties = new FindingPropertyList();
		// Item type, field name as given by the rule or describer, and the number of words over
		// the limit.
		properties.addProperty("Item Type", specItem.getHumanReadableType());
		properties.addProperty("Item Field", violatedField);
		properties.addProperty("Exceeded Words", exceededWords);
		return properties;
	}

	// For a limit of 20 and a 23-word sentence this gives "Violation of sentence length threshold
	// (number of words) of 20: 23".
	static String buildFindingMessage(int maxSentenceLength, int numOfWordsInSentence) {
		return String.format("Violation of sentence length threshold (number of words) of %d: %d", maxSentenceLength,
				numOfWordsInSentence);
	}
}
