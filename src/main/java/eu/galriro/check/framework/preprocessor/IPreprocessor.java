package eu.galriro.check.framework.preprocessor;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/**
 * A preprocessor transforms the scanned tokens of a file into the tokens the compiler of the
 * language actually sees, e.g. by expanding macros or dropping code of inactive conditional
 * compilation branches.
 */
public interface IPreprocessor {

	/**
	 * Returns the preprocessed tokens for the given tokens of the file with the given uniform path.
	 * The returned list is a new, modifiable list.
	 */
	List<IToken> preprocess(String uniformPath, List<IToken> tokens);
}
