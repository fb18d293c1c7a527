/*
 * Flags negative formulations, such as "not" and contractions like "won't" or "shouldn't", in
 * configured fields of SpecItem work items. initialize turns the raw rule lines into
 * TypedSetRules. execute passes the item, its describer, those rules, the configurable word set,
 * the ignore patterns and a callback to KeywordCheckUtils.executeKeywordSetCheck, which does the
 * field selection, matching and reporting. Findings start with the fixed prefix "Prefer positive
 * formulations".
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

/** This check detects all negative formulations. */
@Check(id = "cqse-wia-avoid-negative-formulations", languages = { ELanguage.NL_REQUIREMENTS, ELanguage.NL_TESTS })
public class AvoidNegativeFormulationsCheck extends WorkItemCheckBase<SpecItem> {

    /** The check name. */
    private static final String CHECK_NAME = "Avoid Negative Formulations";

    /** The prefix used for all finding messages of this check */
    private static final String MESSAGE_PREFIX = "Prefer positive formulations";

    /** The negative words. */
    @CheckOption(name = CHECK_NAME + " - Dictionary", description = "Comma separated list of negative formulations.")
    private Set<String> negativeWords = Set.of(
            "ain't",
            "amn't",
            "aren't",
            "can't",
            "cannot",
            "couldn't",
            "didn't",
            "doesn't",
            "don't",
            "hadn't",
            "hasn't",
            "haven't",
            "isn't",
            "mayn't",
            "mightn't",
            "mustn't",
            "needn't",
            "not",
            "shan't",
            "shouldn't",
            "wasn't",
            "weren't",
            "won't",
            "wouldn't"
    );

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
    private Set<String> rawAvoidNegativeFormulationsRules = Collections.emptySet();

    /** Parsed rules. Obtained from {@link #rawAvoidNegativeFormulationsRules}. */
    private final Set<TypedSetRule<String>> parsedAvoidNegativeFormulationsRules = new HashSet<>();

    /** The parser for rules. */
    private static final TypedSetRule.Parser<String> PARSER = new TypedSetRule.Parser<String>()
            .withValueParser(ParsableRule.RuleParser.TO_STRING);
	
    // Binds the check to SpecItem, the item type that execute receives.
    public AvoidNegativeFormulationsCheck() {
        super(SpecItem.class);
    }
	
	
    @Override
    public void initialize() throws CheckException {
        // Base setup comes first, before this check fills its own rule set.
        super.initialize();

        // The rule option is a set of lines, so two identical lines collapse into one entry before
        // parsing.
        for (String rawAvoidNegativeFormulationsRule : rawAvoidNegativeFormulationsRules) {
            // Each line is parsed once at initialization. The resulting rules live in a final set
            // that is only added to, never reset, by this method.
            parsedAvoidNegativeFormulationsRules.add(PARSER.parse(rawAvoidNegativeFormulationsRule));
        }
    }
	
    @Override
    protected void execute(SpecItem item) throws CheckException {
        // The describer depends on the item, so it is looked up on every call rather than cached.
        WorkItemDescriberBase<SpecItem> describer = getDescriber(item);
        // Adapts buildFinding to the BiFunction shape the helper expects, so findings it creates
        // are built through this check.
        BiFunction<String, Optional<? extends ElementLocation>, CheckFindingBuilderBase> function = (message,
                location) -> buildFinding(message, location);
        // The same helper call as in the temporal-dependency check. Only the prefix, rule set and
        // word set differ, and the ignore patterns are passed uncompiled along with a new location
        // builder for this item.
        KeywordCheckUtils.executeKeywordSetCheck(item, MESSAGE_PREFIX, function, describer, parsedAvoidNegativeFormulationsRules, negativeWords, buildLocation(), ignorePatterns);
    }
}
