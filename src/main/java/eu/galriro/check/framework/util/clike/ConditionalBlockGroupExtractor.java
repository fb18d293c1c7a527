package eu.galriro.check.framework.util.clike;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Extracts the groups of corresponding branches of conditional statements: if/else-if/else chains
 * and the cases of switch statements.
 */
public class ConditionalBlockGroupExtractor {

	/** The subtypes of case labels. */
	private static final Set<String> CASE_LABEL_SUBTYPES = Set.of("case", "default");

	/** Constructor. */
	private ConditionalBlockGroupExtractor() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the groups of branches of the conditional statements in the given entity and its
	 * descendants that have at least two branches.
	 */
	public static List<ConditionalBlockGroupBase> findCorrespondingBlockGroups(ShallowEntity entity) {
		List<ConditionalBlockGroupBase> groups = new ArrayList<>();
		collectBlockGroups(entity, groups);
		return groups;
	}

	private static void collectBlockGroups(ShallowEntity entity, List<ConditionalBlockGroupBase> groups) {
		if (entity.getType() == EShallowEntityType.STATEMENT && "if".equals(entity.getSubtype())) {
			addIfNotTrivial(new IfElseBlockGroup(extractIfElseBlocks(entity)), groups);
		} else if (entity.getType() == EShallowEntityType.STATEMENT && "switch".equals(entity.getSubtype())) {
			addIfNotTrivial(new SwitchBlockGroup(extractCaseBlocks(entity)), groups);
		}
		for (ShallowEntity child : entity.getChildren()) {
			collectBlockGroups(child, groups);
		}
	}

	private static void addIfNotTrivial(ConditionalBlockGroupBase group, List<ConditionalBlockGroupBase> groups) {
		if (group.getCorrespondingBlocks().size() > 1) {
			groups.add(group);
		}
	}

	/** Returns the branches of the if statement and the else-if and else statements continuing it. */
	private static List<ConditionalBlock> extractIfElseBlocks(ShallowEntity ifStatement) {
		List<ConditionalBlock> blocks = new ArrayList<>();
		for (ShallowEntity branch : ShallowParsingUtils.getCompleteStatement(ifStatement)) {
			EConditionalType type = switch (branch.getSubtype()) {
				case "if" -> EConditionalType.IF;
				case "else" -> EConditionalType.ELSE;
				default -> EConditionalType.ELSE_IF;
			};
			blocks.add(new ConditionalBlock(type, new ArrayList<>(branch.getChildren())));
		}
		return blocks;
	}

	/**
	 * Returns the case branches of the switch statement. The content of a case label is its
	 * children or, if it has none, the entities following it up to the next case label.
	 */
	private static List<ConditionalBlock> extractCaseBlocks(ShallowEntity switchStatement) {
		List<ConditionalBlock> blocks = new ArrayList<>();
		List<ShallowEntity> content = null;
		for (ShallowEntity child : switchStatement.getChildren()) {
			if (child.getType() == EShallowEntityType.META && CASE_LABEL_SUBTYPES.contains(child.getSubtype())) {
				content = new ArrayList<>(child.getChildren());
				EConditionalType type = "case".equals(child.getSubtype()) ? EConditionalType.CASE
						: EConditionalType.DEFAULT;
				blocks.add(new ConditionalBlock(type, content));
			} else if (content != null) {
				content.add(child);
			}
		}
		return blocks;
	}

	/** The branches of an if/else-if/else chain. */
	private static class IfElseBlockGroup extends ConditionalBlockGroupBase {

		/** Constructor. */
		private IfElseBlockGroup(List<ConditionalBlock> blocks) {
			super(blocks);
		}
	}

	/** The case branches of a switch statement. */
	private static class SwitchBlockGroup extends ConditionalBlockGroupBase {

		/** Constructor. */
		private SwitchBlockGroup(List<ConditionalBlock> blocks) {
			super(blocks);
		}
	}
}
