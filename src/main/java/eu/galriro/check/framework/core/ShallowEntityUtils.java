package eu.galriro.check.framework.core;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityCopyUtils;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods producing independent copies of the shallow entities of a file, e.g. to hand
 * them to callers that must not change the shared entities.
 */
public class ShallowEntityUtils {

	/** The token types of C preprocessor directives. */
	private static final Set<ETokenType> C_PREPROCESSOR_TOKEN_TYPES = EnumSet.of(ETokenType.PREPROCESSOR_DIRECTIVE,
			ETokenType.PREPROCESSOR_INCLUDE);

	/** Constructor. */
	private ShallowEntityUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns deep copies of the given top-level entities of one file (with their descendants). */
	public static List<ShallowEntity> cloneShallowEntities(List<ShallowEntity> entities) {
		return ShallowEntityCopyUtils.copy(entities, token -> true);
	}

	/**
	 * Returns deep copies of the given top-level entities of one file without the C preprocessor
	 * directive tokens; entities consisting only of such tokens are dropped.
	 */
	public static List<ShallowEntity> filterCPreprocessorTokens(List<ShallowEntity> entities) {
		return ShallowEntityCopyUtils.copy(entities, token -> !C_PREPROCESSOR_TOKEN_TYPES.contains(token.getType()));
	}
}
