package eu.galriro.check.cpp.misra;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/**
 * Abstract class for checks that validate a single token of the file in order to produce a finding
 */
public abstract class TokenFilterCheckBase extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {

		// Every token failing validation yields its own finding at that token's location.
		List<IToken> tokens = getTokens();
		for (IToken token : tokens) {
			if (!isValidToken(token)) {
				createFinding(token);
			}
		}
	}

	/**
	 * Returns the tokens that are checked by this check. By default, all filtered
	 * tokens of the file are checked.
	 */
	protected List<IToken> getTokens() throws CheckException {
		// Subclasses may override this to check a different token view.
		return context.getTokens(ECodeViewOption.FILTERED);
	}

	/**
	 * Defines how a token is validated.
	 *
	 * @return true if the given token is valid, false otherwise
	 */
	protected abstract boolean isValidToken(IToken token);

	/** Reports a finding for the given token. */
	private void createFinding(IToken token) {
		buildFinding(getFindingMessage(token), buildLocation().forToken(token)).createAndStore();
	}

	/**
	 * Builds a proper finding message for the given token. This method is only
	 * called if the given token is invalid.
	 */
	protected abstract String getFindingMessage(IToken token);

}
