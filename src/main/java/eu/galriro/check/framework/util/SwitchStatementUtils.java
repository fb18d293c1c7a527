package eu.galriro.check.framework.util;

import eu.galriro.check.framework.core.ICheckContext;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for recognizing the parts of switch statements among shallow entities. */
public class SwitchStatementUtils {

	/** The texts (without whitespace) of the statements that mark an intended fall-through. */
	private static final Set<String> FALL_THROUGH_ATTRIBUTES = Set.of("[[fallthrough]];", "[[gnu::fallthrough]];",
			"[[clang::fallthrough]];", "__attribute__((fallthrough));");

	/** Constructor. */
	private SwitchStatementUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the entity is a switch statement. */
	public static boolean isSwitch(@Nullable ShallowEntity entity) {
		return isStatementOfSubtype(entity, "switch");
	}

	/** Returns whether the entity is a case label. */
	public static boolean isCase(@Nullable ShallowEntity entity) {
		return isStatementOfSubtype(entity, "case");
	}

	/** Returns whether the entity is a default label. */
	public static boolean isDefault(@Nullable ShallowEntity entity) {
		return isStatementOfSubtype(entity, "default");
	}

	/** Returns whether the entity is an anonymous block, i.e. a block not belonging to a statement. */
	public static boolean isAnonymousBlock(@Nullable ShallowEntity entity) {
		return isStatementOfSubtype(entity, "anonymous block");
	}

	/**
	 * Returns whether the statement is a fall-through attribute ("[[fallthrough]];",
	 * "[[gnu::fallthrough]];", "[[clang::fallthrough]];" or "__attribute__((fallthrough));") within
	 * the clause of the given case label. Without a case label (i.e. before the first one) no
	 * statement is a fall-through.
	 */
	public static boolean isFallThroughAttribute(ICheckContext context, @Nullable ShallowEntity caseEntity,
			ShallowEntity statement) {
		if (caseEntity == null || statement.getType() != EShallowEntityType.STATEMENT) {
			return false;
		}
		String statementText = statement.ownStartTokens().stream().map(IToken::getText)
				.collect(Collectors.joining());
		return FALL_THROUGH_ATTRIBUTES.contains(statementText);
	}

	/** Returns whether the entity is a statement of the given subtype. */
	private static boolean isStatementOfSubtype(@Nullable ShallowEntity entity, String subtype) {
		return entity != null && entity.getType() == EShallowEntityType.STATEMENT && subtype.equals(entity.getSubtype());
	}
}
