/*
 * Detects passive-voice phrases in the text fields of spec items and stores one finding for each
 * phrase found. initialize turns the option values into a compiled ignore pattern, a compiled
 * passive-voice pattern and a set of parsed rules. execute runs later and reads only these derived
 * values. For each rule that matches the item, execute selects fields and checkViolation scans
 * each one. checkViolation takes the field text with HTML tags removed, lowercases it, removes
 * ignored parts, and then reports every regex match with its location and properties.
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

/** This check find passive constructions. */
@Check(
		id = "cqse-wia-avoid-passive-voice",
		languages = {ELanguage.NL_REQUIREMENTS, ELanguage.NL_TESTS})
public class AvoidPassiveVoiceCheck extends WorkItemCheckBase<SpecItem> {

	private static final String CHECK_NAME = "Avoid Passive Voice";

	// Each entry is inserted unquoted into the regex alternation built by
	// createPassiveVoicePattern, so an entry acts as a regex fragment; the set covers participles
	// that the generic "\w+ed" branch cannot catch.
	@CheckOption(name = "Avoid Passive Voice Dictionary", description = "Comma separated list of past tense irregular verbs.")
	private Set<String> irregularVerbs = Set.of("awoken", "beat", "become", "begun", "bent", "beset", "bet", "bid",
			"bidden", "bitten", "bled", "blown", "born", "bought", "bound", "bred", "broadcast", "broken", "brought",
			"built", "burnt", "burst", "cast", "caught", "chosen", "clung", "come", "cost", "crept", "cut", "dealt",
			"dived", "done", "drawn", "dreamt", "driven", "drunk", "dug", "eaten", "fallen", "fed", "felt", "fit",
			"fled", "flown", "flung", "forbidden", "foregone", "forgiven", "forgotten", "forsaken", "fought", "found",
			"frozen", "given", "gone", "gotten", "ground", "grown", "heard", "held", "hidden", "hit", "hung", "hurt",
			"kept", "knelt", "knit", "known", "laid", "lain", "leapt", "learnt", "led", "left", "lent", "let",
			"lighted", "lost", "made", "meant", "met", "misspelt", "mistaken", "mown", "overcome", "overdone",
			"overtaken", "overthrown", "paid", "pled", "proven", "put", "quit", "read", "rid", "ridden", "risen", "run",
			"rung", "said", "sat", "sawn", "seen", "sent", "set", "sewn", "shaken", "shaven", "shed", "shod", "shone",
			"shorn", "shot", "shown", "shrunk", "shut", "slain", "slept", "slid", "slit", "slung", "smitten", "sold",
			"sought", "sown", "sped", "spent", "spilt", "spit", "split", "spoken", "spread", "sprung", "spun", "stolen",
			"stood", "stridden", "striven", "struck", "strung", "stuck", "stung", "stunk", "sung", "sunk", "swept",
			"swollen", "sworn", "swum", "swung", "taken", "taught", "thought", "thrived", "thrown", "thrust", "told",
			"torn", "trodden", "understood", "upheld", "upset", "wed", "wept", "withheld", "withstood", "woken", "won",
			"worn", "wound", "woven", "written", "wrung");

	// The first default pattern covers double-quoted spans. The second covers single-quoted spans
	// whose opening quote follows a non-word character or the start of the text, so the apostrophe
	// in a word such as "don't" does not open a span.
	@CheckOption(name = "Avoid Passive Voice - Text ignore patterns (regex)", description = ""
			+ "A list of comma separated Java regex patterns for text parts that are ignored and\n"
			+ "not included in the detection of this check.\n"
			+ "For example, the regex `\".*?\"` ignores text that is enclosed in double quotes.\n")
	private List<String> ignorePatterns = List.of("\".*?\"", "(?<=\\W|^)'.*?'");

	// With the empty default, the parsed rule set stays empty and execute reports nothing for any
	// item.
	@CheckOption(name = "Avoid Passive Voice - Rules", description = ""
			+ "The list of rules that specify for which *item types* and which *item fields* this check is executed.\n"
			+ "Multiple rules are separated by comma or new-lines.\n" + "<p>\n" + "A rule has the format:\n" + "\n"
			+ "`<itemTypes> -> <fieldNames>`\n" + "\n" + "`<itemTypes>`: a `|` separated list of item types.<br>\n"
			+ "This check is executed for all listed types.\n"
			+ "A type must be specified as full name (e.g., `Requirement`)\t"
			+ "or its abbreviation (e.g., `REQ`).\n"
			+ "The special placeholder `ANY` can be used in place of a concrete type list to execute this check irrespective of the item types.\n"
			+ "\n" + "`<fieldNames>`: a `|` separated list of item fields.<br>\n"
			+ "This check is executed on all listed fields that are present in any of the item types of the same rule.\n"
			+ "The special placeholder `ALL` can be used in place of a concrete field list to execute this check on all fields.\n"
			+ "\n" + "Here are some example rules:\n"
			+ "+ `Requirement -> Description`<br>\n" + "  The check is executed on the `Description` field of `Requirement` items.\n"
			+ "+ `REQ | WI -> Description | Status`<br>\n"
			+ "  The check is executed on the `Description` and `Status` fields of `REQ` and `WI` items.\n"
			+ "+ `ANY -> Description`<br>\n"
			+ "  The check is executed on the `Description` field of all items irrespective of their types.\n"
			+ "+ `REQ -> ALL`<br>\n" + "  The check is executed on all fields of `REQ` items.\n"
			+ "+ `ANY -> ALL`<br>\n" + "  The check is executed on all fields all items irrespective of their types.\n",
			multilineText = true)
	private Set<String> rawAvoidPassiveVoiceRules = Collections.emptySet();
	// Filled only by initialize; execute iterates this set and never reads the raw option strings.
	private final Set<TypedSetRule<String>> parsedAvoidPassiveVoiceRules = new HashSet<>();

	private static final TypedSetRule.Parser<String> PARSER = new TypedSetRule.Parser<String>()
			.withValueParser(ParsableRule.RuleParser.TO_STRING);

	// Both patterns are null until initialize runs, and checkViolation uses them without a null
	// check, so initialize must precede execute.
	private Pattern compiledIgnorePattern;
	private Pattern compiledPassiveVoicePattern;

	public AvoidPassiveVoiceCheck() {
		super(SpecItem.class);
	}

	@Override
	public void initialize() throws CheckException {
		super.initialize();
		// The prefix, delimiter and suffix wrap each pattern in its own group, so an alternation
		// inside one pattern cannot merge with its neighbours. For the two defaults, A and B, the
		// result is "(A)|(B)".
		StringJoiner combinedIgnorePattern = new StringJoiner(")|(", "(", ")");
		ignorePatterns.forEach(combinedIgnorePattern::add);
		compiledIgnorePattern = Pattern.compile(combinedIgnorePattern.toString());

		// Built after the ignore pattern, but the two patterns do not depend on each other.
		createPassiveVoicePattern();

		// Each raw line becomes one TypedSetRule that carries item types and field values;
		// duplicates collapse only as far as the rule's equality allows.
		for (String rawRule : rawAvoidPassiveVoiceRules) {
			parsedAvoidPassiveVoiceRules.add(PARSER.parse(rawRule));
		}
	}

	private void createPassiveVoicePattern() {
		StringJoiner combinedIrregularPattern = new StringJoiner("|");
		irregularVerbs.forEach(combinedIrregularPattern::add);

		// The pattern is an auxiliary (be, is, was, were, been, being, "will be" with any
		// whitespace, got), then whitespace, then a word ending in "ed" or a listed participle.
		// Word boundaries at both ends keep it from starting or ending inside a longer word. For
		// example, "the file was written" yields "was written", and "it will  be tested" yields
		// "will  be tested".
		String passiveVoicePattern =
				"\\b(be|is|was|were|been|being|will\\s+be|got)\\s+(?:\\w+ed|" + combinedIrregularPattern + ")\\b";

		compiledPassiveVoicePattern = Pattern.compile(passiveVoicePattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	}

	// Each matching rule is processed on its own, so a field named by two matching rules is
	// scanned twice and reported twice.
	@Override
	protected void execute(SpecItem workItem) throws CheckException {
		for (TypedSetRule<String> rule : parsedAvoidPassiveVoiceRules) {
			if (!rule.matches(workItem)) {
				continue;
			}

			// "ALL" among a rule's values overrides the rule's other field names. It expands to
			// the describer's non-technical keys for this item, and the continue keeps the literal
			// "ALL" from being treated as a field.
			if (rule.values.contains("ALL")) {
				for (String field : getDescriber(workItem).getNonTechnicalKeys(workItem)) {
					checkViolation(workItem, field);
				}
				continue;
			}

			for (String field : rule.values) {
				checkViolation(workItem, field);
			}
		}
	}

	// The value describer resolves the rule's field name for this item. Its exact key name and raw
	// value are used only for the finding location, not for matching.
	private void checkViolation(SpecItem item, String field) {
		WorkItemDescriberBase.IValueDescriber<SpecItem> valueDescriber = getDescriber(item).getValueDescriber(field);
		String fieldValue = valueDescriber.getValue(item, ETextValueMode.WITH_HTML_TAGS_REMOVED);
		if (fieldValue == null) {
			return;
		}

		// Lowercasing happens before the ignore patterns run, so those patterns see lowercase
		// text. As a result, every reported expression is lowercase even where the source text is
		// not.
		String censoredValue = SimpleNLPUtils.removeIgnoredSubstrings(compiledIgnorePattern, fieldValue.toLowerCase());

		Matcher matcher = compiledPassiveVoicePattern.matcher(censoredValue);
		// One finding per match. For "X was sent and was read", the loop stores two findings, "was
		// sent" and "was read".
		while (matcher.find()) {
			buildFinding(buildFindingMessage(matcher.group()),
					buildLocation().forAttribute(valueDescriber.getExactKeyName(item), valueDescriber.getValue(item,
							ETextValueMode.RAW))).addFindingProperties(buildProperties(item, field, matcher.group()))
									.createAndStore();
		}
	}

	// The same three property keys are used by the symbol check, so findings from both checks
	// share a layout. The field is reported by the name given in the rule, not by the describer's
	// exact key.
	private static @NonNull FindingPropertyList buildProperties(SpecItem specItem, String violatedField,
			String expression) {
		FindingPropertyList properties = new FindingPropertyList();
		properties.addProperty("Item Type", specItem.getHumanReadableType());
		properties.addProperty("Item Field", violatedField);
		properties.addProperty("Expression", expression);
		return properties;
	}

	/** Returns the message to use for findings. */
	public static String buildFindingMessage(String expression) {
		// The expression is markdown-escaped before formatting, so characters from the text do not
		// become markup; "was written" gives "Prefer active over passive voice: 'was written'".
		return "Prefer active over passive voice: '%s'".formatted(
				MarkupUtils.escapeMarkdownRelevantSymbols(expression));
	}
}
