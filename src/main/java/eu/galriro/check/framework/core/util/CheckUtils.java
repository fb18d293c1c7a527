package eu.galriro.check.framework.core.util;

import eu.galriro.check.framework.scanner.IToken;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Helpers for checks and for identifying checks. */
public class CheckUtils {

	/** The separator of the parts of a check identifier. */
	public static final String IDENTIFIER_SEPARATOR = "/";

	private CheckUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Builds the identifier under which a check's phases and options are registered: its category,
	 * group and name, separated by {@value #IDENTIFIER_SEPARATOR}.
	 */
	public static String buildIdentifier(String categoryName, String groupName, String checkName) {
		return String.join(IDENTIFIER_SEPARATOR, categoryName, groupName, checkName);
	}

	/** Builds the identifier of a check, see {@link #buildIdentifier(String, String, String)}. */
	public static String buildCheckIdentifier(String categoryName, String groupName, String checkName) {
		return buildIdentifier(categoryName, groupName, checkName);
	}

	/**
	 * Returns the text of the given character literal token without its enclosing quotes, e.g.
	 * {@code ABC} for {@code 'ABC'}. Text that is not enclosed in the same quote character on both
	 * ends is returned unchanged.
	 */
	public static String getUnquotedTextForCharacterLiteral(IToken token) {
		String text = token.getText();
		if (text.length() >= 2 && "'\"`".indexOf(text.charAt(0)) >= 0
				&& text.charAt(text.length() - 1) == text.charAt(0)) {
			return text.substring(1, text.length() - 1);
		}
		return text;
	}
}
