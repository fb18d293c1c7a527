package eu.galriro.check.wia;

import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.wia.SpecItem;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ICheckContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A rule on the links between spec items, written as {@code (<sourceItemTypes>) --[<relations>]-> (<targetItemTypes>)}.
 * Each part is a {@code |} separated list: the item types (or type abbreviations) of the linking items, the link roles
 * (relations) and the item types of the linked items. An empty list (or {@code *}) means any type or relation. Types
 * and relations are compared case-insensitively.
 */
public class LinkRule {

	/** The syntax of a rule. */
	private static final Pattern RULE_PATTERN = Pattern
			.compile("^\\s*\\((?<source>[^()]*)\\)\\s*--\\[(?<relations>[^\\[\\]]*)]->\\s*\\((?<target>[^()]*)\\)\\s*$");

	/** The entry matching any type or relation. */
	private static final String ANY = "*";

	/** The types of the linking items; empty for any. */
	private final List<String> sourceItems;

	/** The link roles; empty for any. */
	private final List<String> relations;

	/** The types of the linked items; empty for any. */
	private final List<String> targetItems;

	/** Constructor. */
	private LinkRule(List<String> sourceItems, List<String> relations, List<String> targetItems) {
		this.sourceItems = sourceItems;
		this.relations = relations;
		this.targetItems = targetItems;
	}

	/**
	 * Parses the given rules; blank entries are skipped.
	 *
	 * @throws CheckException
	 *             if a rule does not follow the syntax.
	 */
	public static List<LinkRule> parse(Collection<String> rawRules) throws CheckException {
		List<LinkRule> rules = new ArrayList<>();
		for (String rawRule : rawRules) {
			if (rawRule.isBlank()) {
				continue;
			}
			Matcher matcher = RULE_PATTERN.matcher(rawRule);
			if (!matcher.matches()) {
				throw new CheckException(("Unable to parse link rule \"%s\", expected the format "
						+ "(<sourceItemTypes>) --[<relations>]-> (<targetItemTypes>)").formatted(rawRule));
			}
			rules.add(new LinkRule(parseList(matcher.group("source")), parseList(matcher.group("relations")),
					parseList(matcher.group("target"))));
		}
		return rules;
	}

	/** Parses a {@code |} separated list; "*" and blank entries are dropped (an empty list means any). */
	private static List<String> parseList(String rawList) {
		return Arrays.stream(rawList.split("\\|")).map(String::strip)
				.filter(entry -> !entry.isEmpty() && !entry.equals(ANY)).toList();
	}

	/** Returns the types of the linking items; empty for any. */
	public List<String> getSourceItems() {
		return sourceItems;
	}

	/** Returns the link roles; empty for any. */
	public List<String> getRelations() {
		return relations;
	}

	/** Returns the types of the linked items; empty for any. */
	public List<String> getTargetItems() {
		return targetItems;
	}

	/** Returns whether the item has one of the source item types. */
	public boolean hasSourceItemType(SpecItem item) {
		return hasType(item, sourceItems);
	}

	/** Returns whether the item has one of the target item types. */
	public boolean hasTargetItemType(SpecItem item) {
		return hasType(item, targetItems);
	}

	/** Returns whether the item's type or type abbreviation is one of the types (or the types are empty). */
	private static boolean hasType(SpecItem item, List<String> types) {
		if (types.isEmpty()) {
			return true;
		}
		String abbreviation = item.getTypeInfo().getTypeAbbreviation();
		return types.stream().anyMatch(
				type -> type.equalsIgnoreCase(item.getHumanReadableType()) || type.equalsIgnoreCase(abbreviation));
	}

	/**
	 * Returns whether the item violates this rule: it has one of the source item types but no link with one of the
	 * relations to an item of one of the target item types. Linked items are loaded from the context only if the
	 * rule restricts the target types.
	 *
	 * @throws CheckException
	 *             if a linked item cannot be loaded.
	 */
	public boolean isViolatedBy(SpecItem item, ICheckContext context) throws CheckException {
		if (!hasSourceItemType(item)) {
			return false;
		}
		List<String> linkRoles = item.getLinkRoles();
		for (int i = 0; i < linkRoles.size(); i++) {
			String linkRole = linkRoles.get(i);
			if (!relations.isEmpty() && relations.stream().noneMatch(linkRole::equalsIgnoreCase)) {
				continue;
			}
			for (MelnevoIssueId linkedId : item.getLinkedSpecItems().get(i)) {
				if (targetItems.isEmpty()) {
					return false;
				}
				Optional<MelnevoIssue> linkedItem = context
						.getWorkItem(linkedId.computeUniformPath(UniformPath.EType.SPEC_ITEM));
				if (linkedItem.isPresent() && linkedItem.get() instanceof SpecItem linkedSpecItem
						&& hasTargetItemType(linkedSpecItem)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns the rule of the opposite direction: linked items become linking items and vice versa, with the same
	 * relations.
	 */
	public LinkRule inverse() {
		return new LinkRule(targetItems, relations, sourceItems);
	}

	/** Returns the message of a finding for the given item that lacks a link required by this rule. */
	public String buildFindingMessage(SpecItem item) {
		return item.getHumanReadableType() + " " + item.getId().getExternalId() + " has no link" + describe(relations)
				+ " to an item" + describe(targetItems);
	}

	/** Returns " of type 'a' or 'b'" for the entries, or "" for an empty list (any). */
	private static String describe(List<String> entries) {
		if (entries.isEmpty()) {
			return "";
		}
		return " of type " + String.join(" or ", entries.stream().map(entry -> "'" + entry + "'").toList());
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "(" + String.join("|", sourceItems) + ") --[" + String.join("|", relations) + "]-> ("
				+ String.join("|", targetItems) + ")";
	}
}
