/*
 * Reports every occurrence of configured forbidden characters in the text fields of spec items,
 * with optional regex exceptions. initialize parses each raw rule into a map from field name, or
 * "ALL", to a pair of symbol string and exception regex. For each item, execute passes every entry
 * of each matching rule to extractFieldRule. That method builds a character-class pattern from the
 * symbols and resolves the fields. checkViolation then lowercases the field text, strips exception
 * matches and stores one finding for each remaining symbol.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.SimpleNLPUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This check looks for symbols in the item fields that should be avoided
 */
@Check(
		id = "cqse-wia-avoid-symbols",
		languages = {
				ELanguage.NL_TESTS, ELanguage.NL_REQUIREMENTS
		}
)
public class AvoidSymbolCheck extends WorkItemCheckBase<SpecItem> {

	private static final String CHECK_NAME = "Avoid Symbols";

	// The default rule targets every type and field, forbids "/" and exempts unit forms that
	// k?m/(s|h|m(in)?) matches, such as "km/h", "m/s" and "km/min".
	@CheckOption(
			name = CHECK_NAME + " - Rules",
			description = "List of required avoid symbol rules separated by comma or new-line.\n" +
					"A single avoid symbol rule has the format:\n" +
					"\n" +
					"`<itemType> -> <fieldNames>:<prohibitedSymbols>:<exceptions>`\n" +
					"\n" +
					"`<itemType>` can be any type of item (e.g. `Requirement`, `Test Case`, `Manual Test Case`, etc...) or also their abbreviations (e.g `REG`, `TC`, `MTC`, etc...)\n" +
					"\n" +
					"`<fieldNames>` is a `|` separated list of fields which should not contain the following symbols (e.g. `Acceptance Criteria` or `Description`).\n" +
					"An empty list means that all all the symbols should be avoided in all fields.\n" +
					"\n" +
					"`<prohibitedSymbols>` is a string of the symbols to avoid (e.g. `{}` or `!`).\n" +
					"\n" +
					"`<exceptions>` is a regex of exceptions for the symbols preceding the ':' separator\n"+
					"\n" +
					"Here are some example rules:\n" +
					"\n" +
					"`ANY -> ALL:/[]():` implies that all fields for all spec item types should not contain any of the symbols: `/`,`[`,`]`,`(`,`)`.\n" +
					"\n" +
					"`Test Case -> Description:/:km/h` implies that the field 'Description' of an item type 'Test Case' should not include a `/` except for the usage of the measuring unit \"km/h\".\n" +
					"\n" +
					"`Test Case -> Description:/:k?m/([sh]|min)` implies that the field 'Description' of an item type 'Test Case' should not include a `/` except for the usage of the measuring units in the scope of the regex.\n" +
					"\n" +
					"`Feature -> Acceptance Criteria|Description:{:` implies that the fields 'Acceptance Criteria' and 'Description' of a 'Feature' must not contain a `{`.\n" +
					"\n" +
					"`Feature -> Acceptance Criteria|Description:{}:` implies that the fields 'Acceptance Criteria' and 'Description' of a 'Feature' must not contain a `{` or a `}`.\n" +
					""
			,
			multilineText = true
	)
	private Set<String> rawAvoidSymbolsRules = Collections.singleton("ANY -> ALL:/:k?m/(s|h|m(in)?)");
	// Populated once by initialize; execute reads nothing else to decide what to scan.
	private final Set<TypedMultiMapRule<String, Pair<String, String>>> parsedAvoidSymbolRules = new HashSet<>();
	private static final TypedMultiMapRule.Parser<String, Pair<String, String>> PARSER =
			new TypedMultiMapRule.Parser<String, Pair<String, String>>().withKeyParser(ParsableRule.RuleParser.TO_STRING).withValueParser(value -> {
				// The limit of 2 splits only at the first colon, so the exception regex can
				// contain colons. The value "/:k?m/(s|h|m(in)?)" becomes the pair ("/",
				// "k?m/(s|h|m(in)?)").
				String[] split = value.split(":", 2);
				// A value with no colon gets an empty exception string, which checkViolation
				// treats as "no exception".
				return split.length > 1 ? new Pair<>(split[0], split[1]) : new Pair<>(split[0], "");
			});


	/** Constructs a new check for the request spec item type. */
	public AvoidSymbolCheck() {
		super(SpecItem.class);
	}

	@Override
	public void initialize() throws CheckException {
		super.initialize();

		for (String rawAvoidSymbolRule : rawAvoidSymbolsRules) {
			parsedAvoidSymbolRules.add(PARSER.parse(rawAvoidSymbolRule));
		}
	}

	@Override
	public void execute(SpecItem item) throws CheckException {

		// Fetched once per item and shared by every rule and field entry for that item.
		WorkItemDescriberBase<SpecItem> describer = getDescriber(item);

		for (TypedMultiMapRule<String, Pair<String, String>> parsedRule : parsedAvoidSymbolRules) {
			if (!parsedRule.matches(item)) {
				continue;
			}

			// The key of each entry is a field name or "ALL", and its value is the pair
			// (prohibited symbols, exception regex) produced by the value parser.
			for (Map.Entry<String, Pair<String, String>> ruleSet : parsedRule.map.entrySet()) {

				extractFieldRule(ruleSet, describer, item);

			}
		}
	}


	// The prohibited-symbol pattern is compiled fresh for each entry on each item, and it is
	// reused across all fields that the entry expands to.
	private void extractFieldRule(Map.Entry<String, Pair<String, String>> ruleSet,
								  WorkItemDescriberBase<SpecItem> describer, SpecItem item) {

		String exceptionPattern = ruleSet.getValue().getSecond();
		// Quoting puts every symbol into the character class literally, so "{}" becomes "[\Q{}\E]"
		// and matches either brace. An empty symbol string yields "[\Q\E]", which Pattern.compile
		// rejects.
		Pattern prohibitedSymbolPattern = Pattern
				.compile("[" + Pattern.quote(ruleSet.getValue().getFirst()) + "]");

		// All Fields
		if (ruleSet.getKey().contains("ALL")) {
			// The key is tested with contains, so any key holding the substring "ALL" expands to
			// all non-technical keys of the item.
			List<String> fieldNames = describer.getNonTechnicalKeys(item);
			for (String fieldName : fieldNames) {
				checkViolation(item, fieldName, exceptionPattern, prohibitedSymbolPattern,
						describer.getValueDescriber(fieldName));
			}
		} else {
			// Specific Field
			checkViolation(item, ruleSet.getKey(), exceptionPattern, prohibitedSymbolPattern,
					describer.getValueDescriber(ruleSet.getKey()));
		}

	}


	private void checkViolation(SpecItem item, String field, String exception, Pattern prohibitedSymbolPattern,
								WorkItemDescriberBase.IValueDescriber<SpecItem> valueDescriber) {
		// A null value becomes empty and returns at once. Otherwise the text is lowercased, so the
		// exception regex runs on lowercase text and uppercase letters in it match nothing.
		String fieldValue =
				StringUtils.emptyIfNull(valueDescriber.getValue(item, ETextValueMode.WITH_HTML_TAGS_REMOVED)).toLowerCase();
		if (fieldValue.isEmpty()) {
			return;
		}

		if (!exception.isBlank()) {
			// The exception is compiled here, per field and per item, so an invalid regex raises
			// PatternSyntaxException during execute rather than in initialize.
			Pattern exceptionPattern = Pattern.compile(exception);
			// The second toLowerCase has no effect on text that is already lowercase; the
			// exception matches are removed before symbols are searched.
			fieldValue = SimpleNLPUtils.removeIgnoredSubstrings(exceptionPattern, fieldValue.toLowerCase());
		}


		Matcher matcher = prohibitedSymbolPattern.matcher(fieldValue);
		// One finding is stored for each matched character. For "a/b/c" with symbol "/" and no
		// exception, two findings are stored, each with expression "/".
		while (matcher.find()) {
			buildFinding(buildFindingMessage(matcher.group()), buildLocation()
					.forAttribute(valueDescriber.getExactKeyName(item), valueDescriber.getValue(item, ETextValueMode.RAW))).addFindingProperties(
					buildProperties(item, field, matcher.group())).createAndStore();
		}
	}

	private static @NonNull FindingPropertyList buildProperties(SpecItem specItem, String violatedField,
																String symbolViolation) {
		FindingPropertyList properties = new FindingPropertyList();
		properties.addProperty("Item Type", specItem.getHumanReadableType());
		properties.addProperty("Item Field", violatedField);
		properties.addProperty("Expression", symbolViolation);
		return properties;
	}

	// Package-private and static, so it can be called without an instance; markdown escaping keeps
	// a symbol such as "*" from being read as markup.
	static String buildFindingMessage(String prohibitedSymbol) {
		return "Avoid Symbol: " + "'" + MarkupUtils.escapeMarkdownRelevantSymbols(prohibitedSymbol) + "'";
	}

}
