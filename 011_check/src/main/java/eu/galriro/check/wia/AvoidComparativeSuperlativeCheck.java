/*
 * Flags comparative and superlative wording in configured fields of SpecItem work items, with one
 * finding per regex match. initialize must run before execute, because it builds everything
 * execute reads: it joins the ignore regexes into one alternation, lowercases the allowed phrases,
 * compiles the comparative and superlative patterns and parses the rule lines. execute collects
 * the fields of every rule that matches the item. checkViolation strips HTML and ignored text from
 * each field value and runs both patterns over it. checkAndReportFinding then drops any match that
 * contains an allowed phrase and stores a finding for each of the rest.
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
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.string.SimpleNLPUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** This check detects comparatives and superlatives. */
@Check(id = "cqse-wia-avoid-comparative-superlative", languages = {ELanguage.NL_REQUIREMENTS, ELanguage.NL_TESTS})
public class AvoidComparativeSuperlativeCheck extends WorkItemCheckBase<SpecItem> {

	/** The check name. */
	private static final String CHECK_NAME = "Avoid Comparative and Superlative";

	/** Regular expressions to ignore text */
	@CheckOption(name = CHECK_NAME + " - Text ignore patterns (regex)", description = "A list of comma separated Java regex patterns for text parts that are ignored and\n"
			+ "not included in the detection of this check.\n"
			+ "For example, the regex `\".*?\"` ignores text that is enclosed in double quotes.\n")
	private List<String> ignorePatterns = List.of("\".*?\"", "(?<=\\W|^)'.*?'");

	/** The list of configured rules. */
	@CheckOption(name = CHECK_NAME + " - Rules", description = "The list of rules that specify for which *item types* and which *item fields* this check is executed.\n"
			+ "Multiple rules are separated by new-lines.\n"
			+ "<p>\n"
			+ "A rule has the format:\n"
			+ "\n"
			+ "`<itemTypes> -> <fieldNames>`\n"
			+ "\n"
			+ "`<itemTypes>`: a `|` separated list of item types.<br>\n"
			+ "This check is executed for all listed types.\n"
			+ "A type must be specified as full name (e.g., `Requirement`)"
			+ "	or its abbreviation (e.g., `REQ`).\n"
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
			+ "  The check is executed on all fields all items irrespective of their types.\n", multilineText = true)
	private Set<String> rawAvoidSuperlativeComparativeRules = Collections.emptySet();

	/** List of words that are ignored from comparative or superlatives. */
	@CheckOption(name = CHECK_NAME + " - Allowed Phrases", description = "Comma separated list of comparative or superlative words that are ignored and not included in the superlatives and comparatives detection. "
			+ "Adjectives that are used along with 'more' and 'most' can also added (e.g. `dangerous`, `effective`, etc.) to the list.")
	private Set<String> allowedComparativeOrSuperlatives = Collections.emptySet();

	/** Parsed rules. Obtained from {@link #rawAvoidSuperlativeComparativeRules}. */
	private final Set<TypedSetRule<String>> parsedAvoidComparativeAndSuperlativeRules = new HashSet<>();

	/** Ignore pattern combined in a single Pattern. */
	private Pattern compiledIgnorePattern;

	/** Pattern to detect superlatives. */
	private Pattern compiledSuperlativePattern;

	/** Pattern to detect comparatives. */
	private Pattern compiledComparativePattern;

	/** The parser for rules. */
	private final static TypedSetRule.Parser<String> PARSER = new TypedSetRule.Parser<String>()
			.withValueParser(ParsableRule.RuleParser.TO_STRING);

	// Passes SpecItem.class to the base class, the same item type the class is parameterised with.
	public AvoidComparativeSuperlativeCheck() {
		super(SpecItem.class);
	}

	@Override
	public void initialize() throws CheckException {
		super.initialize();

		// Wraps each pattern in its own group and joins the groups with |. With the two defaults
		// this gives ("..*?")|((?<=\W|^)'.*?'), so one matcher covers every ignore pattern. An
		// empty list yields "()", a single empty group.
		StringJoiner combinedIgnorePattern = new StringJoiner(")|(", "(", ")");
		ignorePatterns.forEach(combinedIgnorePattern::add);
		compiledIgnorePattern = Pattern.compile(combinedIgnorePattern.toString());

		// Replaces the option set with a lowercased copy, because checkAndReportFinding compares
		// the entries against lowercased match text; an allowed "Reliable" then still suppresses
		// "more reliable".
		allowedComparativeOrSuperlatives = allowedComparativeOrSuperlatives.stream().map(String::toLowerCase)
				.collect(Collectors.toSet());

		// The patterns must exist before execute runs; until this call the three Pattern fields
		// are null.
		createSuperlativeComparativePattern();
		// Each newline-separated rule line is parsed once here rather than per item. Parsed rules
		// are added to a final set that this method never clears.
		for (String rawRule : rawAvoidSuperlativeComparativeRules) {
			parsedAvoidComparativeAndSuperlativeRules.add(PARSER.parse(rawRule));
		}
	}

	/** Creates a regex pattern for identifying superlative and comparative forms. */
	private void createSuperlativeComparativePattern() {
		// The irregular forms are joined into one alternation group and inserted into the regex as
		// they are, without quoting.
		String irregularSuperlatives = "(" + String.join("|", SimpleNLPUtils.IRREGULAR_SUPERLATIVES) + ")";
		String irregularComparatives = "(" + String.join("|", SimpleNLPUtils.IRREGULAR_COMPARATIVES) + ")";


		// Comparative adjective regex pattern
		String shortComparativeAdjectiveRegex = "\\b\\w+er\\s+than\\b";
		// Needs "more" or "less", then a hyphen or one whitespace, then a word with at least two
		// vowel-run/consonant-run pairs, which roughly means two syllables. "more reliable"
		// matches via "el" and "iabl", while "more fun" has only "un" and does not match.
		String longComparativeWithMoreOrLess = "\\b(more|less)(-|\\s)\\b\\w*?([aeiouy]+[^aeiouy\\s]+){2,}\\w*?\\b\\b";

		// Superlative adjective regex pattern
		String shortSuperlativeAdjectiveRegex = "\\bthe\\s+\\w+est\\b";
		// Same two-pair word test as the comparative form, but after "most" or "least"; "most
		// effective" matches and "least fun" does not.
		String longSuperlativeWithMostOrLeast = "\\b(most|least)(-|\\s)\\b\\w*?([aeiouy]+[^aeiouy\\s]+){2,}\\w*?\\b\\b";

		// Three alternatives: a word ending in "er" followed by "than" (e.g. "faster than"), the
		// more/less form, and any irregular comparative bounded by word breaks.
		String comparativeRegex = shortComparativeAdjectiveRegex + "|" + longComparativeWithMoreOrLess + "|\\b" + irregularComparatives + "\\b";
		// Short superlatives need a literal "the" before a word of at least one letter plus "est",
		// so "the fastest" matches but a bare "fastest" does not.
		String superlativeRegex = shortSuperlativeAdjectiveRegex + "|" + longSuperlativeWithMostOrLeast + "|\\b" + irregularSuperlatives + "\\b";

		// CASE_INSENSITIVE lets "More Reliable" or "The Fastest" match, and it also applies to the
		// vowel classes.
		compiledComparativePattern = Pattern.compile(comparativeRegex, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		compiledSuperlativePattern = Pattern.compile(superlativeRegex, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	}

	@Override
	protected void execute(SpecItem workItem) throws CheckException {
		// A field named by two matching rules is checked once per rule, so each of its matches is
		// reported again for every such rule.
		for (TypedSetRule<String> rule : parsedAvoidComparativeAndSuperlativeRules) {
			if (!rule.matches(workItem)) {
				continue;
			}

			// Only membership is tested, so a value list containing ALL together with other names
			// still covers every non-technical key of the item.
			if (rule.values.contains("ALL")) {
				for (String field : getDescriber(workItem).getNonTechnicalKeys(workItem)) {
					checkViolation(workItem, field);
				}
			} else {
				for (String field : rule.values) {
					checkViolation(workItem, field);
				}
			}
		}
	}

	/** Checks for the presence of superlatives or comparatives in a specified field of a work item. */
	private void checkViolation(SpecItem item, String field) {
		WorkItemDescriberBase.IValueDescriber<SpecItem> valueDescriber = getDescriber(item).getValueDescriber(field);

		// Matching runs on the value with HTML tags removed, while the finding location below uses
		// the RAW value.
		String fieldValue = valueDescriber.getValue(item, ETextValueMode.WITH_HTML_TAGS_REMOVED);

		// An empty field value yields no findings and skips the ignore and pattern work.
		if (StringUtils.isEmpty(fieldValue)) {
			return;
		}

		// Removes ignored text before matching; with the defaults, "the "best" option" is not
		// flagged, because the quoted word is removed first.
		String fieldValueWithoutIgnoredSubstrings = SimpleNLPUtils.removeIgnoredSubstrings(compiledIgnorePattern,
				fieldValue);

		// Comparative Adjectives or Adverbs
		Matcher comparativeMatcher = compiledComparativePattern.matcher(fieldValueWithoutIgnoredSubstrings);
		// Comparatives are reported before superlatives, so findings for one field come out
		// grouped by type rather than by position in the text.
		checkAndReportFinding(valueDescriber, item, field, "comparative", comparativeMatcher);

		// Superlative Adjectives or Adverbs
		Matcher superlativeMatcher = compiledSuperlativePattern.matcher(fieldValueWithoutIgnoredSubstrings);
		checkAndReportFinding(valueDescriber, item, field, "superlative", superlativeMatcher);
	}

	/** Reports findings based on the regex matcher for a specific comparison type */
	private void checkAndReportFinding(WorkItemDescriberBase.IValueDescriber<SpecItem> valueDescriber, SpecItem item,
			String field, String comparisonType, Matcher matcher) {
		// Each find() advances past the previous match, so overlapping phrases are not reported
		// twice by one pattern.
		while (matcher.find()) {
			String matchedText = matcher.group().toLowerCase().trim();
			// This is a substring test, not an equality test. An allowed "fast" suppresses "faster
			// than", and an allowed "reliable" suppresses both "more reliable" and "less
			// reliable".
			if (allowedComparativeOrSuperlatives.stream().anyMatch(matchedText::contains)) {
				continue;
			}
			// The message and the Expression property keep the original casing of the match; only
			// the allow test uses the lowercased form.
			buildFinding(buildFindingMessage(comparisonType, matcher.group()),
					buildLocation().forAttribute(valueDescriber.getExactKeyName(item),
							valueDescriber.getValue(item, ETextValueMode.RAW)))
					.addFindingProperties(buildProperties(item, field, matcher.group()))
					.createAndStore();
		}
	}

	/** Constructs property list with the Type of the item, the item field and the matched text. */
	private static @NonNull FindingPropertyList buildProperties(SpecItem specItem, String violatedField, String expression) {
		// Each finding carries the item's readable type, the field name as configured in the rule,
		// and the matched text.
		FindingPropertyList properties = new FindingPropertyList();
		properties.addProperty("Item Type", specItem.getHumanReadableType());
		properties.addProperty("Item Field", violatedField);
		properties.addProperty("Expression", expression);
		return properties;
	}

	/** Builds finding message. */
	public static String buildFindingMessage(String comparisonType, String expression) {
		// The "%ss" format makes the type plural: "comparative" and "faster than" give "Prefer
		// exact quantification over comparatives: 'faster than'", with Markdown symbols in the
		// expression escaped.
		return "Prefer exact quantification over %ss: '%s'"
				.formatted(comparisonType, MarkupUtils.escapeMarkdownRelevantSymbols(expression));
	}
}
