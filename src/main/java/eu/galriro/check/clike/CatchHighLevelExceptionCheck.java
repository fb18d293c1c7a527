/*
 * Reports catch clauses whose caught class the feature parser of the file's language treats as a
 * generic exception. The base class walks the catch statements and passes each caught class name
 * here; this class decides whether it is reported and words the message. Catch clauses that name
 * no class are never reported.
 */
package eu.galriro.check.clike;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;

import java.util.Optional;

/**
 * Reports catch clauses that catch a generic (high-level) exception class of the language, such as
 * {@code Exception}, instead of the specific exceptions that can occur.
 */
@Check(name = "Catch of high-level exception", groupName = "Exception Handling", languages = { ELanguage.JAVA,
		ELanguage.CS }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class CatchHighLevelExceptionCheck extends CatchExceptionCheckBase {

	/** {@inheritDoc} */
	@Override
	protected boolean createFindingForException(Optional<String> exceptionClassName, ShallowEntity entity)
			throws CheckException {
		// An empty name (such as a catch-all clause) returns false before any parser lookup, so
		// getFindingMessage is only reached with a present name and its orElseThrow cannot fail.
		if (exceptionClassName.isEmpty()) {
			return false;
		}
		// The parser is looked up again for every caught name; a language without a C-like feature
		// parser stops the check with a CheckException.
		CLikeLanguageFeatureParserBase parser = CLikeLanguageFeatureParserBase.getInstance(context.getLanguage())
				.orElseThrow(() -> new CheckException("Unsupported language: " + context.getLanguage()));
		return parser.isGenericExceptionClass(exceptionClassName.get());
	}

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(Optional<String> caughtExceptionName) {
		return "Catch clause catches generic exception `" + caughtExceptionName.orElseThrow() + "`";
	}
}
