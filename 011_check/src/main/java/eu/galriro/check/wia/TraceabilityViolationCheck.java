/*
 * Reports a finding for each configured link rule that an item violates. During initialize,
 * LinkRule.parse turns the raw rule strings into LinkRule objects. execute tests every parsed rule
 * against the item and the check context. For each violation it stores one finding at the
 * work-item location, with the rule's source types, relations and target types as properties, so
 * one item can yield several findings. parsedLinkRules stays null until initialize runs, so that
 * call must come first.
 */
package eu.galriro.check.wia;

import com.melnevo.wia.SpecItem;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Check for items that violate traceability rules, i.e. they don't have the required links.
 */
@Check(id = "cqse-wia-traceability-violation", languages = { ELanguage.NL_TESTS, ELanguage.NL_REQUIREMENTS })
public class TraceabilityViolationCheck extends WorkItemCheckBase<SpecItem> {

	private static final String CHECK_NAME = "Traceability Violation";

	@CheckOption(name = CHECK_NAME + " - Required Link Rules", description = "List of required link rules separated by comma or new-line.\n"
			+ "A single link rule has the format:\n\n"
			+ "`(<sourceItemTypes>) --[<relations>]-> (<targetItemTypes>)`\n\n"
			+ "`<sourceItemTypes>` is a `|` separated list of item types (or type abbreviations) the check matches on (e.g. `Test Case` or `TC`).\n"
			+ "An empty list means that all items should be checked.\n\n"
			+ "`<relations>` is a `|` separated list of the required relation type between the source and target item (e.g. `Relates To`).\n"
			+ "An empty list means that all relation types are accepted.\n\n"
			+ "`<targetItemTypes>` is a `|` separated list of item types (or type abbreviations) the relation must link to (e.g. `Epic`).\n"
			+ "An empty list means that any target type would suffice.\n\n"
			+ "Here are some example rules:\n\n"
			+ "`() --[]-> ()` implies, that any item of any type must have a link of any type to another item of any type, i.e. every item should " +
			"have a " +
			"link to any other item.\n\n"
			+ "`(Test Case) --[Verifies|Tests]-> (Epic|Feature)` " +
			"implies, that an item of type 'Test Case' must have at least one relation of type 'Verifies' or 'Tests' to an item of type " +
			"'Epic' or 'Feature'.\n\n"
			+ "`(Epic|Feature) --[Is Verified By|Is Tested By]-> (Test Case)` implies, that an item of type 'Epic' or 'Feature' must have a " +
			"relation of type 'Is Verified By' or 'Is Tested By' to an item of type " +
			"'Test Case'.\n", multilineText = true)
	private Set<String> rawLinkRules = Collections.emptySet();

	// Null until initialize assigns it; execute iterates it directly.
	private List<LinkRule> parsedLinkRules;

	public TraceabilityViolationCheck() {
		super(SpecItem.class);
	}

	@Override
	public void initialize() throws CheckException {
		super.initialize();
		// The whole raw set is parsed in one call; an empty set comes from the default when no
		// rules are configured.
		parsedLinkRules = LinkRule.parse(rawLinkRules);
	}

	@Override
	public void execute(SpecItem specItem) throws CheckException {
		// Rules are independent and there is no early exit, so every violated rule produces its
		// own finding.
		for (LinkRule parsedRule : parsedLinkRules) {
			// The context is passed in because deciding a violation belongs to LinkRule, not to
			// this check.
			if (parsedRule.isViolatedBy(specItem, context)) {
				FindingPropertyList properties = buildProperties(parsedRule);
				// The message comes from the rule and item; forWorkItem places the finding on the
				// whole item.
				this.buildFinding(parsedRule.buildFindingMessage(specItem), buildLocation().forWorkItem())
						.addFindingProperties(properties)
						.createAndStore();
			}
		}
	}

	// Empty collections join to an empty string, which is shown as "any"; e.g. sources [Test
	// Case], no relations and targets [Epic, Feature] yield "Test Case", "any" and "Epic,
	// Feature".
	@NonNull private static FindingPropertyList buildProperties(LinkRule parsedRule) {
		FindingPropertyList properties = new FindingPropertyList();
		Function<Collection<String>, String> typeConcatenation = elements -> StringUtils
				.defaultIfNullOrEmpty(String.join(", ", elements), "any");
		properties.addProperty("Source Item Types", typeConcatenation.apply(parsedRule.getSourceItems()));
		properties.addProperty("Relations", typeConcatenation.apply(parsedRule.getRelations()));
		properties.addProperty("Target Item Types", typeConcatenation.apply(parsedRule.getTargetItems()));
		return properties;
	}
}
