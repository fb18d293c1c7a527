package eu.galriro.check.framework.util;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for recognizing the parts of switch statements among shallow entities. */
public class SwitchStatementUtils {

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

	/** Returns whether the entity is a statement of the given subtype. */
	private static boolean isStatementOfSubtype(@Nullable ShallowEntity entity, String subtype) {
		return entity != null && entity.getType() == EShallowEntityType.STATEMENT && subtype.equals(entity.getSubtype());
	}
}
