/*
 * Flags connectors such as "and", "or" or "unless" in selected fields of spec items. initialize
 * turns each configured rule string into a TypedSetRule. execute then passes the item, these
 * rules, the logical term set, the ignore patterns and an adapter around buildFinding to
 * KeywordCheckUtils.executeKeywordSetCheck, where the matching happens. The flow matches
 * AmbiguousLanguageCheck; only the term set and the message prefix differ. Rules parsed in
 * initialize are only seen by execute calls made after it.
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

/** Requires that {@link SpecItem}s are written in an unambiguous way, e.g by replacing terms like "and" by connectors that
 * are more specific and definite
 * */
@Check(id = "cqse-wia-avoid-ambiguous-logical-statements", languages = {ELanguage.NL_TESTS, ELanguage.NL_REQUIREMENTS})
public class AvoidAmbiguousLogicalStatementsCheck extends WorkItemCheckBase<SpecItem> {

	// Shared prefix of the three option names below.
	private static final String CHECK_NAME = "Avoid Ambiguous Logical Statements";
	// Handed to KeywordCheckUtils as the message prefix for findings of this check.
	private static final String MESSAGE_PREFIX = "Prefer specific and definite logical statements over ambiguous terms";

	// Raw rule strings as configured, read only in initialize. With the empty default no rules are
	// parsed.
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
	private Set<String> rawAvoidAmbiguousLogicalStatementsRules = Collections.emptySet();

	// The set mixes single words like "and" and "or" with phrases like "on the other hand" and "in
	// addition to". How they are matched against the text is decided in KeywordCheckUtils.
	@CheckOption(name = CHECK_NAME + " - Ambiguous Logical Terms", description = "The set of ambiguous logical terms that the check will look for.\n")
	private Set<String> ambiguousLogicalTerms = Set.of(
			"and", "as well as", "but", "however",
			"in addition to", "meanwhile",
			"on the other hand", "or", "otherwise",
			"then", "unless",
			"whereas", "whether");

	// Passed on as uncompiled regex strings. The defaults skip double-quoted text, and
	// single-quoted text whose opening quote follows a non-word character or the start of the
	// text.
	@CheckOption(name = CHECK_NAME + " - Text ignore patterns (regex)",
	             description = "A list of comma separated Java regex patterns for text parts that are ignored and\n"
			             + "not included in the detection of this check.\n"
			             + "For example, the regex `\".*?\"` ignores text that is enclosed in double quotes.\n")
	private List<String> ignorePatterns = List.of("\".*?\"", "(?<=\\W|^)'.*?'");

	// The TO_STRING value parser keeps rule values as plain strings, which serve as field names.
	private static final TypedSetRule.Parser<String> PARSER = new TypedSetRule.Parser<String>().withValueParser(ParsableRule.RuleParser.TO_STRING);
	// initialize fills this with one entry per raw rule string, fewer if parsed rules compare
	// equal.
	private final Set<TypedSetRule<String>> parsedAvoidAmbiguousLogicalStatementsRules = new HashSet<>();

	public AvoidAmbiguousLogicalStatementsCheck() {
		// Binds the base class to SpecItem, the only item type this check handles.
		super(SpecItem.class);
	}

	@Override
	public void initialize() throws CheckException{
		// Base initialization completes before the rules are parsed.
		super.initialize();
		// Per the documented format, "ANY -> ALL" yields a rule applying to every item type and
		// every field.
		for (String rawAvoidAmbiguousLogicalStatementsRule : rawAvoidAmbiguousLogicalStatementsRules) {
			parsedAvoidAmbiguousLogicalStatementsRules.add(PARSER.parse(rawAvoidAmbiguousLogicalStatementsRule));
		}
	}

	@Override
	public void execute(SpecItem item) throws CheckException {
		// The describer for this item is passed on so KeywordCheckUtils can resolve field names to
		// values.
		WorkItemDescriberBase<SpecItem> describer = getDescriber(item);
		// Adapts the inherited buildFinding to the BiFunction shape that KeywordCheckUtils
		// expects, so findings created there belong to this check.
		BiFunction<String, Optional<? extends ElementLocation>, CheckFindingBuilderBase>
				function = (message, location) -> buildFinding(message, location);
		// buildLocation() provides a location builder for each executed item. The ignore patterns
		// travel as raw strings.
		KeywordCheckUtils.executeKeywordSetCheck(item, MESSAGE_PREFIX, function, describer, parsedAvoidAmbiguousLogicalStatementsRules, ambiguousLogicalTerms, buildLocation(), ignorePatterns);
	}
}
