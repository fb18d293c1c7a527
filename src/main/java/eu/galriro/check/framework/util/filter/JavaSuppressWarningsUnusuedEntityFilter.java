package eu.galriro.check.framework.util.filter;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;

import java.util.Set;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Filters Java entities whose "unused" warnings are suppressed by
 * {@code @SuppressWarnings("unused")} on the entity itself or on an enclosing entity.
 */
public class JavaSuppressWarningsUnusuedEntityFilter {

	/** The names of the annotation suppressing warnings, simple and qualified. */
	public static final Set<String> SUPPRESS_WARNINGS_ANNOTATIONS = Set.of("SuppressWarnings",
			"java.lang.SuppressWarnings");

	/** The string literal of the suppressed "unused" warning. */
	private static final String UNUSED_WARNING_LITERAL = "\"unused\"";

	/** Constructor. */
	private JavaSuppressWarningsUnusuedEntityFilter() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns whether "unused" warnings are suppressed for the entity by an annotation on it or on
	 * one of its enclosing entities.
	 */
	public static boolean isFiltered(ShallowEntity entity) {
		for (ShallowEntity current = entity; current != null; current = current.getParent()) {
			boolean suppressed = CLikeLanguageFeatureParserBase.getAnnotations(current).stream()
					.anyMatch(annotation -> SUPPRESS_WARNINGS_ANNOTATIONS.contains(annotation.getName())
							&& annotation.ownStartTokens().stream().anyMatch(token -> token.getType() == ETokenType.STRING_LITERAL
									&& UNUSED_WARNING_LITERAL.equals(token.getText())));
			if (suppressed) {
				return true;
			}
		}
		return false;
	}
}
