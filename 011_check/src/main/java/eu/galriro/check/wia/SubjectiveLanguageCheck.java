/*
 * Flags subjective terms in the text fields of specification items. At initialization each raw
 * rule string from the rules option is parsed into a TypedSetRule and collected in a set.
 * Execution then hands the item, its describer, those parsed rules, the configured terms, the
 * ignore patterns and a location builder to KeywordCheckUtils.executeKeywordSetCheck. That call
 * also gets this check's buildFinding as a callback for creating findings. initialize must run
 * before execute, since until then the parsed rule set is empty.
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

/**
 * Check for subjective language in work items.
 */
@Check(id = "cqse-wia-no-subjective-language", languages = {ELanguage.NL_REQUIREMENTS, ELanguage.NL_TESTS})
public class SubjectiveLanguageCheck extends WorkItemCheckBase<SpecItem> {

	private static final String CHECK_NAME = "No Subjective Language";

	// With the empty default, initialize parses no rules, so nothing is passed on for matching
	// unless rules are configured.
	@CheckOption(name = CHECK_NAME + " - Rules", description = "The list of rules that specify for which *item types* and which *item fields* this check is executed.\n" +
			"Multiple rules are separated by comma or new-lines.\n" +
			"<p>\n" +
			"A rule has the format:\n\n" +
			"`<itemTypes> -> <fieldNames>`\n\n" +
			"`<itemTypes>`: a `|` separated list of item types.<br>\n" +
			"This check is executed for all listed types.\n" +
			"A type must be specified as full name (e.g., `Requirement`)\tor its abbreviation (e.g., `REQ`).\n" +
			"The special placeholder `ANY` can be used in place of a concrete type list to execute this check irrespective of the item types.\n\n" +
			"`<fieldNames>`: a `|` separated list of item fields.<br>\n" +
			"This check is executed on all listed fields that are present in any of the item types of the same rule.\n" +
			"The special placeholder `ALL` can be used in place of a concrete field list to execute this check on all fields.\n\n" +
			"Here are some example rules:\n" +
			"+ `Requirement -> Description`<br>\n" +
			"  The check is executed on the `Description` field of `Requirement` items.\n" +
			"+ `REQ | WI -> Description | Status`<br>\n" +
			"  The check is executed on the `Description` and `Status` fields of `REQ` and `WI` items.\n" +
			"+ `ANY -> Description`<br>\n" +
			"  The check is executed on the `Description` field of all items irrespective of their types.\n" +
			"+ `REQ -> ALL`<br>\n" +
			"  The check is executed on all fields of `REQ` items.\n" +
			"+ `ANY -> ALL`<br>\n" +
			"  The check is executed on all fields all items irrespective of their types.\n", multilineText = true)
	private Set<String> rawSubjectiveLanguageRules = Collections.emptySet();

	// The first default pattern lazily skips double-quoted spans. The second skips single-quoted
	// spans only when the opening quote follows a non-word character or the text start, so the
	// apostrophe in a word such as "don't" does not open an ignored span.
	@CheckOption(name = CHECK_NAME + " - Text ignore patterns (regex)", description = "A list of comma separated Java regex patterns for text parts that are ignored and\n" +
			"not included in the detection of this check.\n" +
			"For example, the regex `\".*?\"` ignores text that is enclosed in double quotes.\n")
	private List<String> ignorePatterns = List.of("\".*?\"", "(?<=\\W|^)'.*?'");

	// Set.of rejects duplicate elements with IllegalArgumentException, so repeating a term in this
	// default list fails when an instance is created.
	@CheckOption(name = CHECK_NAME + " - Subjective Terms", description = "A set of subjective terms that the check will look for.\n")
	private Set<String> subjectiveTerms = Set.of("cost effective", "easy to use", "easy", "efficient", "fast", "flexible", "graceful", "quick",
			"rapid", "robust", "seamless", "simple", "support", "transparent", "user friendly", "versatile");

	// Shared opening of every finding message; passed to executeKeywordSetCheck rather than used
	// here.
	private static final String MESSAGE_PREFIX = "Prefer clear, consistent, and quantifiable terms over subjective language";

	// Filled only by initialize; execute reads it as the rules that select item types and fields.
	private final Set<TypedSetRule<String>> parsedSubjectiveLanguageRules = new HashSet<>();

	public SubjectiveLanguageCheck() {
		super(SpecItem.class);
	}

	// One static parser shared by all instances; TO_STRING keeps each parsed rule value as a plain
	// string.
	private static final TypedSetRule.Parser<String> PARSER = new TypedSetRule.Parser<String>()
			.withValueParser(ParsableRule.RuleParser.TO_STRING);

	@Override
	public void initialize() throws CheckException {
		// Base initialization runs first, before this check's own rules are parsed.
		super.initialize();

		for (String rawRule : rawSubjectiveLanguageRules) {
			parsedSubjectiveLanguageRules.add(PARSER.parse(rawRule));
		}
	}

	@Override
	protected void execute(SpecItem item) throws CheckException {
		// getDescriber picks the describer from the item's runtime type: a ManualTestCase gets
		// ManualTestCaseDescriber, any other SpecItem gets SpecItemDescriber.
		WorkItemDescriberBase<SpecItem> describer = this.getDescriber(item);
		// Adapts buildFinding to a BiFunction so the shared keyword utility can create findings
		// through this check.
		BiFunction<String, Optional<? extends ElementLocation>, CheckFindingBuilderBase> buildFinding = this::buildFinding;

		// buildLocation reads the work item cached by the base execute(), so this is valid only
		// when called from there.
		KeywordCheckUtils.executeKeywordSetCheck(item, MESSAGE_PREFIX, buildFinding, describer, parsedSubjectiveLanguageRules, subjectiveTerms,
				this.buildLocation(), ignorePatterns);
	}
}
