package eu.galriro.check.python;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.List;
import java.util.Map;

/** Contains methods used to detect main methods for Python files */
public class PythonMainMethodUtils {

	private static final String MODULE_NAME_PATTERN = "^__name__$";
	/**
	 * The quotes are part of the regex because the string literal token text includes them, so
	 * single-quoted '__main__' does not match.
	 */
	private static final String MAIN_MODULE_NAME_PATTERN = "^\"__main__\"$";
	/** Matches <code>if __name__ == "__main__"</code> or <code>if "__main__" == __name__</code> */
	private static final TokenPattern MAIN_METHOD_PATTERN = new TokenPattern().sequence(ETokenType.IF).alternative(
			new TokenPattern().regex(MODULE_NAME_PATTERN).sequence(ETokenType.EQEQ).regex(MAIN_MODULE_NAME_PATTERN),
			new TokenPattern().regex(MAIN_MODULE_NAME_PATTERN).sequence(ETokenType.EQEQ).regex(MODULE_NAME_PATTERN));

	/**
	 * Checks whether the given {@link ShallowEntity} is surrounded by a python main
	 * method. The main method is a simple <code>if __name__ == "__main__":</code>
	 * block and this method checks whether this block is a parent of the searched
	 * {@link ShallowEntity}.
	 * 
	 * @param entity            The {@link ShallowEntity} to check
	 * @param entityInMainCache Cache from the start token index of an entity to
	 *                          whether that entity is a main method block (root
	 *                          entities are stored as <code>false</code>).
	 */
	public static boolean isInMainMethod(ShallowEntity entity, Map<Integer, Boolean> entityInMainCache) {
		// Reaching the root means no ancestor was a main block. The root is cached as false, so
		// lookups that reach it later stop there.
		if (entity.getParent() == null) {
			entityInMainCache.put(entity.getStartTokenIndex(), false);
			return false;
		}

		ShallowEntity parent = entity.getParent();

		// The cache is keyed by the parent's start token index, so it must only be shared among
		// entities of one token stream.
		int key = parent.getStartTokenIndex();
		if (entityInMainCache.containsKey(key)) {
			// A cached false stops the upward search at this parent. Only roots are stored as
			// false, so this is exact only when the parent is the root.
			return entityInMainCache.get(key);
		}
		if (isMainMethod(parent)) {
			entityInMainCache.put(key, true);
			return true;
		}

		// The recursion climbs one level per call, so it is bounded by the nesting depth.
		return isInMainMethod(parent, entityInMainCache);
	}

	/**
	 * Checks whether the given {@link ShallowEntity} is a main method. The main
	 * method is a simple <code>if __name__ == "__main__":</code> block and this
	 * method checks whether this block is represented by the searched
	 * {@link ShallowEntity}.
	 * 
	 * @param entity        The {@link ShallowEntity} to check
	 */
	public static boolean isMainMethod(ShallowEntity entity) {
		// Included tokens begin with the if keyword of the block, which the pattern requires as
		// its first token.
		List<IToken> tokens = entity.includedTokens();
		return MAIN_METHOD_PATTERN.matchAtStartOf(tokens) != null;
	}

}
