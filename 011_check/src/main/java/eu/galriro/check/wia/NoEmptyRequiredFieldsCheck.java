/*
 * Reports required fields of spec items that are blank. initialize parses each configured rule
 * line into a typed set rule of field names. execute applies every rule that matches the item,
 * checking the fields it lists or, with ALL, every non-technical field the describer knows.
 * checkViolation reads the HTML-stripped value and stores a finding on the whole work item when
 * that value is blank. The parsed set is filled only in initialize, so it must run before execute.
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
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Check to prevent fields from being empty, e.g. descriptions or titles.
 */
@Check(id = "cqse-wia-no-empty-required-fields", languages = { ELanguage.NL_REQUIREMENTS, ELanguage.NL_TESTS })
public class NoEmptyRequiredFieldsCheck extends WorkItemCheckBase<SpecItem> {

	// Shared prefix for the names of this check's options.
	private static final String CHECK_NAME = "No Empty Required Fields";

	/** @see #parsedRequiredNoEmptyFieldRules */
	@CheckOption(name = CHECK_NAME + " - Required Field Rules", //
			description = "The list of rules that specify for which *item types* and which *item fields* this check is executed.\n" //
					+ "Multiple rules are separated by comma or new-lines.\n" //
					+ "<p>\n"//
					+ "A rule has the format:\n"//
					+ "\n`<itemTypes> -> <fieldNames>`\n" //
					+ "\n`<itemTypes>`: a `|` separated list of item types.<br>\nThis check is executed for all listed types.\n" //
					+ "A type must be specified as full name (e.g., `Requirement`)\tor its abbreviation (e.g., `REQ`).\n" //
					+ "The special placeholder `ANY"
					+ "` can be used in place of a concrete type list to execute this check irrespective of the item types.\n" //
					+ "\n`<fieldNames>`: a `|` separated list of item fields.<br>\n" //
					+ "This check is executed on all listed fields that are present in any of the item types of the same rule.\n" //
					+ "The special placeholder `ALL"
					+ "` can be used in place of a concrete field list to execute this check on all fields.\n" //
					+ "\nHere are some example rules:\n" //
					+ "+ `Requirement -> Description`<br>\nThe check is executed on the `Description` field of `Requirement` items.\n" //
					+ "+ `REQ | WI -> Description | Status`<br>\nThe check is executed on the `Description` and `Status` fields of `REQ` and `WI` items.\n" //
					+ "+ `ANY"
					+ " -> Description`<br>\nThe check is executed on the `Description` field of all items irrespective of their types.\n" //
					+ "+ `REQ -> ALL"
					+ "`<br>\nThe check is executed on all fields of `REQ` items.\n" //
					+ "+ `ANY -> ALL"
					+ "`<br>\nThe check is executed on all fields all items irrespective of their types.\n"//
					+ "", multilineText = true)
	private Set<String> rawRequiredNoEmptyFieldRules = Collections.emptySet();

	/** @see #rawRequiredNoEmptyFieldRules */
	private final HashSet<TypedSetRule<String>> parsedRequiredNoEmptyFieldRules = new HashSet<>();

	/** Parser for the rules */
	private final static TypedSetRule.Parser<String> PARSER = new TypedSetRule.Parser<String>()
			.withValueParser(ParsableRule.RuleParser.TO_STRING);

	/** Constructor */
	public NoEmptyRequiredFieldsCheck() {
		// Binds the base class to SpecItem as the item type this check receives in execute.
		super(SpecItem.class);
	}

	/** {@inheritDoc} */
	@Override
	public void initialize() throws CheckException {
		super.initialize();

		for (String rawRule : this.rawRequiredNoEmptyFieldRules) {
			// The parser is built with a value parser only, so a rule is a set of plain field-name
			// strings.
			this.parsedRequiredNoEmptyFieldRules.add(PARSER.parse(rawRule));
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void execute(SpecItem item) throws CheckException {
		for (TypedSetRule<String> rule : this.parsedRequiredNoEmptyFieldRules) {
			// A field named by several matching rules is checked once per rule and can be reported
			// more than once.
			if (!rule.matches(item)) {
				// applicable rule not found
				continue;
			}

			// ALL takes over: other names in the same rule are then not checked individually,
			// since every non-technical field is visited anyway.
			if (rule.values.contains("ALL")) {
				// check all fields of item
				for (String field : getDescriber(item).getNonTechnicalKeys(item)) {
					checkViolation(item, field);
				}
			} else {
				// check only the fields specified by the rule
				for (String field : rule.values) {
					checkViolation(item, field);
				}
			}
		}
	}

	private void checkViolation(SpecItem item, String field) {
		WorkItemDescriberBase.IValueDescriber<SpecItem> valueDescriber = getDescriber(item).getValueDescriber(field);
		// HTML is stripped before the test, so a field holding only markup counts as empty; null
		// is treated as empty.
		String fieldValue = StringUtils.emptyIfNull(valueDescriber.getValue(item, ETextValueMode.WITH_HTML_TAGS_REMOVED));
		// isBlank also treats whitespace-only text as empty.
		if (!fieldValue.isBlank()) {
			return;
		}

		// The location is the work item as a whole, since an empty field has no text position to
		// point at.
		buildFinding(buildFindingMessage(field), buildLocation().forWorkItem()) //
				.addFindingProperties(buildProperties(item, field)).createAndStore();
	}

	/** Builds the finding properties for a violated field. */
	private static @NonNull FindingPropertyList buildProperties(SpecItem item, String violatedField) {
		FindingPropertyList properties = new FindingPropertyList();
		properties.addProperty("Item Type", item.getHumanReadableType());
		properties.addProperty("Item Field", violatedField);
		return properties;
	}

	// Public and static so the message can be built outside the check, e.g. "Empty, required
	// field: 'Description'".
	public static String buildFindingMessage(String violatedField) {
		return "Empty, required field: '%s'".formatted(violatedField);
	}
}
