/*
 * Flags indefinite temporal terms such as "eventually" or "sooner or later" in configured fields
 * of SpecItem work items. initialize parses the newline-separated rule options into type/field
 * rules. execute hands the item, its describer, those rules, the configurable keyword set, the raw
 * ignore patterns and a finding-builder callback to KeywordCheckUtils.executeKeywordSetCheck. That
 * helper chooses fields, matches keywords and creates findings, so this class only supplies
 * configuration and the message prefix.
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

/** Checks for the usage of indefinite temporal terms in natural language text and always requires a defined point in time or event. */
@Check(id = "cqse-wia-avoid-indefinite-temporal-dependency", languages = {ELanguage.NL_REQUIREMENTS, ELanguage.NL_TESTS})
public class AvoidIndefiniteTemporalDependenciesCheck extends WorkItemCheckBase<SpecItem> {

	// Prefixes every option name below, so all options of this check are grouped under one label.
	private static final String CHECK_NAME = "Avoid Indefinite Temporal Dependencies";

	/** The list of configured rules. */
	@CheckOption(name = CHECK_NAME + " - Rules", description = "List of required field rules separated by new-line.\n"
			+ "A single field requirement rule has the format:\n"
			+ "\n"
			+ "`<itemType> -> <fieldNames>`\n"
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
			+ "  The check is executed on all fields all items irrespective of their types\n", multilineText = true)
	private Set<String> rawTemporalDependencyRules = Collections.emptySet();

	/** The prefix used for all finding messages of this check */
	private static final String MESSAGE_PREFIX = "Prefer clear, definitive, and measurable temporal terms";

	/** Pattern to ignore matches when searching keywords. */
	@CheckOption(name = CHECK_NAME + " - Text ignore patterns (regex)", description = "A list of comma separated Java regex patterns for text parts that are ignored and\n" +
			"not included in the detection of this check.\n" +
			"For example, the regex `\".*?\"` ignores text that is enclosed in double quotes.\n")
	private List<String> ignorePatterns = List.of("\".*?\"", "(?<=\\W|^)'.*?'");

	/** A list of indefinite temporal terms */
	@CheckOption(name = CHECK_NAME + " - Indefinite Temporal Terms", description = "A set of indefinite temporal terms that the check will look for.\n")
	private Set<String> indefiniteTemporalKeywords = Set.of(
			"after",
			"as",
			"at last",
			"before",
			"during",
			"earliest",
			"eventually",
			"henceforth",
			"in the meantime",
			"instantaneous",
			"later",
			"latest",
			"meanwhile",
			"once",
			"presently",
			"shortly",
			"simultaneous",
			"someday",
			"sooner or later",
			"subsequently",
			"thereafter",
			"until",
			"whenever",
			"while"
	);

	/** Parsed rules. Obtained from {@link #rawTemporalDependencyRules}. */
	private final Set<TypedSetRule<String>> parsedTemporalDependencyRules = new HashSet<>();

	/** The parser for rules. */
	private final static TypedSetRule.Parser<String> PARSER = new TypedSetRule.Parser<String>()
			.withValueParser(ParsableRule.RuleParser.TO_STRING);

	// Passes SpecItem.class to the base class, matching the type parameter of the check.
	public AvoidIndefiniteTemporalDependenciesCheck() {
		super(SpecItem.class);
	}

	@Override
	public void initialize() throws CheckException {
		// The base initialization runs before the rule set is filled.
		super.initialize();
		// Each raw rule line becomes one TypedSetRule, so rules are parsed once here instead of on
		// every execute call. The target set is final and is never cleared here.
		for (String rawRule : rawTemporalDependencyRules) {
			parsedTemporalDependencyRules.add(PARSER.parse(rawRule));
		}
	}

	@Override
	protected void execute(SpecItem item) throws CheckException {
		// The describer is fetched for this specific item and passed on, so the helper can resolve
		// field names against the item's own type.
		WorkItemDescriberBase<SpecItem> describer = getDescriber(item);
		// Wraps this check's buildFinding in a BiFunction so the static helper can create findings
		// attributed to this check from a message and an optional location.
		BiFunction<String, Optional<? extends ElementLocation>, CheckFindingBuilderBase> function = (message, location) -> buildFinding(message, location);
		// A fresh location builder is created per item. The ignore patterns are passed as the
		// uncompiled option strings, and the helper decides how to apply them.
		KeywordCheckUtils.executeKeywordSetCheck(item, MESSAGE_PREFIX, function, describer, parsedTemporalDependencyRules,
				indefiniteTemporalKeywords, buildLocation(), ignorePatterns);
	}

}
