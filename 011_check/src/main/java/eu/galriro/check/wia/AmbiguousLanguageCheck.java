/*
 * Flags vague wording such as "some" or "a lot of" in selected fields of spec items. initialize
 * parses the configured rule strings once into TypedSetRule objects. Each execute call then hands
 * the item, those rules, the term set, the ignore patterns and a finding factory to
 * KeywordCheckUtils.executeKeywordSetCheck, which selects the fields and does the matching.
 * initialize must therefore run first; otherwise execute passes an empty rule set.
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

/** Requires that {@link SpecItem}s are written in an unambiguous way, e.g by avoiding terms like "some", "a lot of", or "few"*/
@Check(id = "cqse-wia-no-ambiguous-language", languages = {ELanguage.NL_REQUIREMENTS, ELanguage.NL_TESTS})
public class AmbiguousLanguageCheck extends WorkItemCheckBase<SpecItem>{

	private static final String CHECK_NAME = "No Ambiguous Language";

	// Raw rule strings as configured, read only in initialize. With the empty default no rules are
	// parsed.
	@CheckOption(name = CHECK_NAME + " - Rules",
			description = "The list of rules that specify for which *item types* and which *item fields* this check is executed.\n"
					+ "Multiple rules are separated by comma or new-lines.\n"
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
	private Set<String> rawAmbiguousLanguageRules = Collections.emptySet();

	// These are kept as uncompiled regex strings and passed on unchanged. The second default
	// matches single-quoted text only when the opening quote follows a non-word character or the
	// start of the text. The apostrophe in a word like don't follows a letter, so it does not open
	// an ignored span.
	@CheckOption(name = CHECK_NAME + " - Text ignore patterns (regex)",
			description = "A list of comma separated Java regex patterns for text parts that are ignored and\n"
					+ "not included in the detection of this check.\n"
					+ "For example, the regex `\".*?\"` ignores text that is enclosed in double quotes.\n")
	private List<String> ignorePatterns = List.of("\".*?\"", "(?<=\\W|^)'.*?'");

	// The set holds both multi-word phrases and their parts, for example "almost always" next to
	// "almost" and "very nearly" next to "nearly". How overlapping terms are matched is decided in
	// KeywordCheckUtils.
	@CheckOption(name = CHECK_NAME + " - Ambiguous Terms", description = "A set of ambiguous terms that the check will look for.\n")
	private Set<String> ambiguousTerms = Set.of("...", "a few", "a lot of", "about", "all", "allowable", "almost always",
			"almost", "always", "and so on", "any", "approximate", "at a minimum", "at least", "between", "both",
			"close to", "e.g.", "e.t.c.", "etc", "every", "few", "for instance", "generally", "i.e.", "ie",
			"in most cases", "including but not limited to", "including", "many", "minimal", "nearly", "never",
			"not more than", "not to exceed", "several", "significant", "some", "such as", "usually",
			"very nearly");
		
	// Handed to KeywordCheckUtils as the message prefix for findings of this check.
	private static final String MESSAGE_PREFIX = "Prefer specific, definitive, and measurable language over ambiguous terms";
	// initialize fills this with one entry per raw rule string, fewer if parsed rules compare
	// equal under HashSet semantics.
	private final Set<TypedSetRule<String>> parsedAmbiguousLanguageRules = new HashSet<>();

	// The TO_STRING value parser keeps rule values as plain strings, which serve as field names.
	private static final TypedSetRule.Parser<String> PARSER = new TypedSetRule.Parser<String>().withValueParser(ParsableRule.RuleParser.TO_STRING);
	
	public AmbiguousLanguageCheck() {
		// Binds the base class to SpecItem, the only item type this check handles.
		super(SpecItem.class);
	}

	/** {@inheritDoc} */
	@Override
	public void initialize() throws CheckException {
		// Base initialization completes before any rule is parsed.
		super.initialize();
		// Per the documented format, "REQ | WI -> Description" yields a rule for types REQ and WI
		// whose value is the field Description.
		for (String rawRule : rawAmbiguousLanguageRules) {
			parsedAmbiguousLanguageRules.add(PARSER.parse(rawRule));
		}
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	protected void execute(SpecItem item) throws CheckException {
		WorkItemDescriberBase<SpecItem> describer = getDescriber(item);
		// Adapts the inherited buildFinding to the BiFunction shape that KeywordCheckUtils
		// expects, so findings created there belong to this check.
		BiFunction<String, Optional<? extends ElementLocation>, CheckFindingBuilderBase> function = (message, location) -> buildFinding(message,
				location);
		// buildLocation() provides a location builder for each executed item. The ignore patterns
		// travel as raw strings, not compiled patterns.
		KeywordCheckUtils.executeKeywordSetCheck(item, MESSAGE_PREFIX, function, describer,
				parsedAmbiguousLanguageRules, ambiguousTerms, buildLocation(), ignorePatterns);
	}
}
