package org.solmerio.engine.sourcecode.shallowparser;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.IShallowParser;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for the use of shallow parsers by the analysis engine.
 */
public class ShallowParserUtils {

	/** Constructor. */
	private ShallowParserUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns a new shallow parser for the language, as {@link ShallowParserFactory#createParser(ELanguage)} does.
	 *
	 * @throws SolmeRioException
	 *             if there is no shallow parser for the language.
	 */
	public static IShallowParser createParser(ELanguage language) throws SolmeRioException {
		try {
			return ShallowParserFactory.createParser(language);
		} catch (ShallowParserException e) {
			throw new SolmeRioException("Cannot create a shallow parser for " + language, e);
		}
	}
}
