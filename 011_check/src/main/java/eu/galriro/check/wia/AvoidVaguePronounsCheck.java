/*
 * Flags vague pronouns and indefinite articles in spec item fields by passing all configuration to
 * KeywordCheckUtils.executeKeywordSetCheck. initialize parses the raw rule lines into TypedSetRule
 * objects, just as the passive-voice check does. execute fetches the item's describer and passes
 * the helper the rules, the keyword set, the ignore patterns and a location builder. It also
 * passes a function that builds findings through this check's own buildFinding, so matching and
 * reporting for this check are done by the helper.
 */
package eu.galriro.check.wia;

import com.melnevo.wia.SpecItem;
import com.melnevo.wia.WorkItemDescriberBase;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckFindingBuilderBase;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.wia.parsable.rule.ParsableRule;
import eu.galriro.check.wia.parsable.rule.TypedSetRule;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;

import org.solmerio.engine.commons.findings.location.ElementLocation;

/** This check searches for vague pronouns and indefinite articles. */
@Check(
		id = "cqse-wia-no-vague-pronouns",
		languages = {ELanguage.NL_REQUIREMENTS, ELanguage.NL_TESTS})
public class AvoidVaguePronounsCheck extends WorkItemCheckBase<SpecItem> {

	private static final String CHECK_NAME = "Avoid Vague Pronouns";

	// Same rule syntax as the passive-voice check. The empty default leaves
	// parsedVaguePronounsRules empty, and that empty set is what reaches the helper.
	@CheckOption(name = CHECK_NAME + " - Rules", description = ""
			+ "The list of rules that specify for which *item types* and which *item fields* this check is executed.\n"
			+ "Multiple rules are separated by new-lines.\n" + "<p>\n" + "A rule has the format:\n" + "\n"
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
			multilineText = true
	)
	private Set<String> rawVaguePronounsRules = Collections.emptySet();

	// Unlike the passive-voice check, which compiles its ignore patterns itself, this check passes
	// them to the helper as raw strings.
	@CheckOption(name = CHECK_NAME + " - Text ignore patterns (regex)", description = ""
			+ "A list of comma separated Java regex patterns for text parts that are ignored and\n"
			+ "not included in the detection of this check.\n"
			+ "For example, the regex `\".*?\"` ignores text that is enclosed in double quotes.\n")
	private List<String> ignorePatterns = List.of("\".*?\"", "(?<=\\W|^)'.*?'");

	@CheckOption(name = CHECK_NAME + " - Vague Pronouns", description = ""
			+ "A list of comma separated vague pronouns and indefinite articles that are checked for.\n")
	private Set<String> vaguePronouns = Set.of("a", "an", // indefinite article
			// subject
			"I", "you", "he", "she", "it", "we", "they",
			// object
			"me", "him", "us", "them",
			// possessive (subjective/adjective)
			"my", "your", "her", "our", "their",
			// possessive (objective/pronoun)
			"mine", "yours", "his", "hers", "its", "ours", "theirs",
			// reflexive
			"myself", "yourself", "himself", "herself", "itself", "ourselves", "themselves", "themself",
			// demonstrative
			"this", "that", "these", "those",
			// interrogative
			"who", "whom", "whose", "which", "what",
			// other
			"another", "anybody", "anyone", "anything", "each", "either", "everybody", "everyone", "everything",
			"neither", "nobody", "no one", "nothing", "one", "other", "somebody", "someone", "something", "both",
			"little", "much", "few", "many", "all", "any", "enough", "more", "most", "none", "some", "several",
			"others", "fewer", "fewest", "less", "least", "no", "each other", "one another",
			// pronoun-verb-contraction
			"I'm", "you're", "he's", "she's", "it's", "we're", "they're");

	// Passed to the helper as the start of each finding message.
	private static final String MESSAGE_PREFIX = "Prefer more specific terms over vague pronouns and indefinite articles";

	private final Set<TypedSetRule<String>> parsedVaguePronounsRules = new HashSet<>();

	// Values are parsed as plain strings, so each field name in a rule stays exactly as written.
	private static final TypedSetRule.Parser<String> PARSER = new TypedSetRule.Parser<String>()
			.withValueParser(ParsableRule.RuleParser.TO_STRING);

	public AvoidVaguePronounsCheck() {
		super(SpecItem.class);
	}

	@Override
	public void initialize() throws CheckException {
		super.initialize();

		// Runs after super.initialize(); execute reads only the resulting set.
		for (String rawRule : rawVaguePronounsRules) {
			parsedVaguePronounsRules.add(PARSER.parse(rawRule));
		}
	}

	@Override
	protected void execute(SpecItem item) throws CheckException {
		WorkItemDescriberBase<SpecItem> describer = getDescriber(item);
		// The lambda adapts the inherited buildFinding to a BiFunction, so the static helper can
		// create findings that belong to this check instance.
		BiFunction<String, Optional<? extends ElementLocation>, CheckFindingBuilderBase> function =
				(message, location) -> buildFinding(message, location);

		// buildLocation() is called once per item, and the resulting builder is handed to the
		// helper to place every finding for this item.
		KeywordCheckUtils.executeKeywordSetCheck(item, MESSAGE_PREFIX, function, describer, parsedVaguePronounsRules,
				vaguePronouns, buildLocation(), ignorePatterns);
	}
}
