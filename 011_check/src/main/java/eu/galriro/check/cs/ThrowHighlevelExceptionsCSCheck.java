package eu.galriro.check.cs;

import eu.galriro.check.base.ThrowExceptionCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;

/**
 * This check analyzes throw statements and their exception classes. A finding is
 * created if the thrown exception is a generic exception class.
 */
@Check(id = "cqse-throw-highlevel-exceptions-cs", languages = {
		ELanguage.CS }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class ThrowHighlevelExceptionsCSCheck extends ThrowExceptionCheckBase {

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(List<IToken> tokens) {
		// The message is the same for every exception class and does not depend on the tokens.
		return "Throw of generic exception ";
	}

	/** {@inheritDoc} */
	@Override
	public boolean skipMethod(ShallowEntity entity) {
		// Throws in every method are checked; none are exempt.
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public boolean createFindingForException(List<IToken> tokens, String exceptionClassName) {
		// Whether a class counts as generic is decided only by the C# language feature parser.
		return LanguageFeatureParser.CS.isGenericExceptionClass(exceptionClassName);
	}
	
}
