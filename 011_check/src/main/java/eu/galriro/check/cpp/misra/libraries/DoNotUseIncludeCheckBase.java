/*
 * Scans the filtered token stream for include directives and reports each one that names the
 * header given by a subclass, with one finding per directive.
 */
package eu.galriro.check.cpp.misra.libraries;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.List;

/**
 * Base class for checks with rules like "the standard header file ... should not
 * be used".
 */
public abstract class DoNotUseIncludeCheckBase extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<IToken> allIncludes = TokenStreamUtils.findAllTokens(context.getTokens(ECodeViewOption.FILTERED),
				ETokenType.PREPROCESSOR_INCLUDE);
		for (IToken include : allIncludes) {
			String tokenText = include.getText();

			// The delimiter must sit right before the name, so <setjmp.h> and "setjmp.h" are
			// reported but <sys/setjmp.h> is not. Text outside the delimiters, such as spacing
			// after #include, does not matter.
			if (tokenText.contains("\"" + getIllegalHeaderFileName() + "\"")
					|| tokenText.contains("<" + getIllegalHeaderFileName() + ">")) {
				this.buildFinding("The standard header file `" + getIllegalHeaderFileName() + "` should not be used",
						buildLocation().forToken(include)).createAndStore();
			}
		}

	}

	/** Returns the name of the illegal header file. */
	protected abstract String getIllegalHeaderFileName();

}
