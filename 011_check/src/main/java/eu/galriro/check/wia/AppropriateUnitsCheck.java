/*
 * Reports numbers in spec item fields that are not directly followed by a unit from a configurable
 * list. initialize compiles two patterns: one joining all ignore regexes, and one matching a
 * number, optional whitespace and any unit. It also parses the rule strings. execute walks every
 * parsed rule that matches the item and sends each selected field to checkViolation.
 * checkViolation strips HTML, filters out ignored text and number-with-unit spans, and reports
 * each number left over. Both compiled patterns are null until initialize has run, so execute
 * depends on that order.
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
import eu.galriro.check.wia.parsable.rule.TypedSetRule;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.SimpleNLPUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Checks that numbers in fields of a spec item are followed by appropriate units */
@Check(id = "cqse-wia-appropriate-units", languages = {ELanguage.NL_REQUIREMENTS, ELanguage.NL_TESTS})
public class AppropriateUnitsCheck extends WorkItemCheckBase<SpecItem> {
	private static final String CHECK_NAME = "Appropriate Units";

	@CheckOption(name = CHECK_NAME + " - Rules",
			description = "The list of rules that specify for which *item types* and which *item fields* this check is executed.\n"
					+ "Multiple rules are separated by new-lines.\n"
					+ "<p>\n"
					+ "A rule has the format:\n"
					+ "\n"
					+ "`<itemTypes> -> <fieldNames>`\n"
					+ "\n"
					+ "`<itemTypes>`: a `|` separated list of item types.<br>\n"
					+ "This check is executed for all listed types.\n"
					+ "A type must be specified as full name (e.g., `Requirement`)\tor its abbreviation (e.g., `REQ`).\n"
					+ "The special placeholder `ANY` can be used in place of a concrete type list to execute this check irrespective of the item types.\n"
					+ "\n"
					+ "`<fieldNames>`: a `|` separated list of item fields.<br>\n"
					+ "This check is executed on all listed fields that are present in any of the item types of the same rule.\n"
					+ "The special placeholder `ALL` can be used in place of a concrete field list to execute this check on all fields.\n"
					+ "\n"
					+ "Here are some example rules:\n"
					+ "+ `Requirement -> Description`<br>\n"
					+ "  The check is executed on the `Description` field of `Requirement` items.\n"
					+ "+ `REQ | WI -> Description | Status`<br>\n"
					+ "  The check is executed on the `Description` and `Status` fields of `REQ` and `WI` items.\n"
					+ "+ `ANY -> Description`<br>\n"
					+ "  The check is executed on the `Description` field of all items irrespective of their types.\n"
					+ "+ `REQ -> ALL`<br>\n"
					+ "  The check is executed on all fields of `REQ` items.\n"
					+ "+ `ANY -> ALL`<br>\n"
					+ "  The check is executed on all fields all items irrespective of their types.\n",
			multilineText = true)
	private Set<String> rawAppropriateUnitsRules = Collections.emptySet();

	// The units are joined into a regex alternation without quoting, and the set's iteration order
	// decides which alternative is tried first. Matching is case-sensitive and needs no word
	// boundary after the unit. So "5 seconds" is covered through "5 s", while "5 apples" is not
	// covered, since no unit starts with a lowercase a.
	@CheckOption(name = CHECK_NAME + " - Units", description = "A set of appropriate units that the check will match against.\n")
	private Set<String> units = Set.of("%",
			"A", "Bq",
			"C", "cd", "ch", "cm", "cwt",
			"day", "dBm",
			"eV",
			"F", "fl oz", "ft", "ft/s", "furlong",
			"g", "gal", "Gy",
			"H", "h", "hr", "Hz",
			"in","J",
			"K", "kat", "kg", "km", "km/h", "kn",
			"lb", "lm", "lx",
			"m", "m/s", "mg", "mi", "min", "mm", "mol", "mph", "ms",
			"N", "nmi", "ns",
			"oz",
			"Pa",
			"rad",
			"S", "s", "sec","sr", "st", "Sv",
			"T", "t", "thou", "ton",
			"V",
			"W", "Wb",
			"wk",
			"yd",
			"°C", "°F",
			"Ω");

	// Unlike the keyword checks, these strings are compiled here into one combined pattern in
	// initialize.
	@CheckOption(name = CHECK_NAME + " - Text ignore patterns (regex)",
			description = "A list of comma separated Java regex patterns for text parts that are ignored and\n"
					+ "not included in the detection of this check.\n"
					+ "For example, the regex `\".*?\"` ignores text that is enclosed in double quotes.\n")
	private List<String> ignorePatterns = List.of("\".*?\"", "(?<=\\W|^)'.*?'");

	// Filled by initialize with one parsed rule per raw rule string.
	private final Set<TypedSetRule<String>> parsedAppropriateUnitsRules = new HashSet<>();
	private static final TypedSetRule.Parser<String> PARSER = new TypedSetRule.Parser<String>().withValueParser(ParsableRule.RuleParser.TO_STRING);

	// Only matches single numbers (digits, optionally a dot and more digits, e.g. 4, 0.7). The \b denote word
	// boundaries
	private static final Pattern NUMBER_PATTERN = Pattern.compile("\\b\\d+(\\.\\d+)?\\b");

	// Combined form of ignorePatterns, built in initialize. With the two defaults it reads
	// (p1)|(p2).
	private Pattern compiledIgnorePattern;
	// Number-plus-unit pattern built from units in initialize. Its spans are filtered out before
	// numbers are searched.
	private Pattern compiledAppropriateUnitPattern;

	public AppropriateUnitsCheck() {
		super(SpecItem.class);
	}

	/** {@inheritDoc} */
	@Override
	public void initialize() throws CheckException{
		super.initialize();
		// With prefix "(", delimiter ")|(" and suffix ")", patterns a and b yield (a)|(b). An
		// empty list yields "()".
		StringJoiner combinedIgnorePattern = new StringJoiner(")|(", "(", ")");
		ignorePatterns.forEach(combinedIgnorePattern::add);
		this.compiledIgnorePattern = Pattern.compile(combinedIgnorePattern.toString());
		// Matches "12.5 kg" and "3ms" alike. This pattern has no leading \b, so in "v12 kg" the
		// span "12 kg" still matches.
		this.compiledAppropriateUnitPattern = Pattern.compile("\\d+(\\.\\d+)?\\s*(" + String.join("|", units) + ")");
		for (String rawRule : rawAppropriateUnitsRules) {
			parsedAppropriateUnitsRules.add(PARSER.parse(rawRule));
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void execute(SpecItem workItem) throws CheckException {
		// With no parsed rules, as with the empty default option, the loop body never runs and no
		// findings arise.
		for (TypedSetRule<String> rule : parsedAppropriateUnitsRules) {
			if (!rule.matches(workItem)) {
				continue;
			}
			// ALL replaces the field list entirely. Any other values are taken as field names.
			if (rule.values.contains("ALL")) {
				// get a list of all the nontechnical keys
				List<String> fieldNames = getDescriber(workItem).getNonTechnicalKeys(workItem);
				// Uses every non-technical key the describer lists for this item.
				for (String field : fieldNames) {
					checkViolation(workItem, field);
				}
			} else {
				// A field named in several matching rules is checked once per rule, so its
				// findings are produced again for each rule.
				for (String field : rule.values) {
					checkViolation(workItem, field);
				}
			}
		}
	}

	private void checkViolation(SpecItem item, String field) {
		// The value describer for the field supplies both the text to scan and the exact key name
		// used in the location.
		WorkItemDescriberBase.IValueDescriber<SpecItem> valueDescriber = getDescriber(item).getValueDescriber(field);
		// Detection runs on the text with HTML tags removed, while the location below records the
		// RAW value.
		String fieldValue = valueDescriber.getValue(item, ETextValueMode.WITH_HTML_TAGS_REMOVED);

		// An empty field value yields no findings.
		if (StringUtils.isEmpty(fieldValue)) {
			return;
		}

		// Ignore patterns run before the unit pattern, so a quoted number like "wait 5" is never
		// reported. After that, spans matching a number with its unit are filtered out.
		String filteredField = SimpleNLPUtils.removeIgnoredSubstrings(compiledIgnorePattern, fieldValue);
		filteredField = SimpleNLPUtils.removeIgnoredSubstrings(compiledAppropriateUnitPattern, filteredField);
		// Example: in "Wait 5 s, then retry 3 attempts", the span "5 s" is filtered out and only
		// "3" is reported. The \b boundaries keep digits inside words, such as the 2 in "v2", from
		// matching.
		Matcher numberMatcher = NUMBER_PATTERN.matcher(filteredField);
		// Each remaining number yields its own finding, so a repeated number is reported once per
		// occurrence. All findings of one field share the same location.
		while (numberMatcher.find()) {
			// The location points at the field's exact key name and raw value. The properties
			// record the item type, the field and the matched number.
			buildFinding(buildFindingMessage(numberMatcher.group()),
					buildLocation().forAttribute(valueDescriber.getExactKeyName(item), valueDescriber.getValue(item, ETextValueMode.RAW)))
					.addFindingProperties(buildProperties(item, field, numberMatcher.group()))
					.createAndStore();

		}
	}

	private static @NonNull FindingPropertyList buildProperties(SpecItem specItem, String violatedField, String expression) {
		// Builds the three properties attached to each finding. Item Type comes from the item's
		// human-readable type, and Expression holds the matched number.
		FindingPropertyList properties = new FindingPropertyList();
		properties.addProperty("Item Type", specItem.getHumanReadableType());
		properties.addProperty("Item Field", violatedField);
		properties.addProperty("Expression", expression);

		return properties;
	}

	/**
	 * Builds the message for a finding given a detected number without an appropriate unit
	 */
	public static String buildFindingMessage(String expression) {
		// MarkupUtils escapes the expression before it goes into the quoted slot, so
		// markdown-relevant symbols cannot alter the rendered message.
		return "Prefer using numbers with appropriate units: '%s'"
				.formatted(MarkupUtils.escapeMarkdownRelevantSymbols(expression));
	}
}
