/*
 * Reports lines whose first token is a preprocessor token with a command outside the standard set,
 * such as #foo. The line field carries state between isValidToken calls. Any token on a line
 * already seen is accepted, so only the first token of each new line is judged, which relies on
 * tokens arriving in line order.
 */
package eu.galriro.check.cpp.misra.preprocessor;

import eu.galriro.check.cpp.misra.TokenFilterCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

@Check(id = "cqse-preprocessor-directive-line-start", languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C, }, 
parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class PreprocessorDirectiveLineStartCheck extends TokenFilterCheckBase{
	static final String DESCRIPTION = "Every line starting with '#' has to be a valid preprocessing directive.";

	/**
	 * List of valid, standard preprocessing directives
	 */
	private static final Set<String> VALID_PREPROCESSOR_DIRECTIVES = CollectionUtils.asHashSet("#include", "#define",
			"#undef", "#if", "#ifdef", "#ifndef", "#endif", "#error", "#else", "#elif", "#pragma", "#import",
			"#warning");

	private static final EnumSet<ETokenType> PREPROCESSOR_TOKEN_TYPES = EnumSet.of(ETokenType.PREPROCESSOR_DIRECTIVE,
			ETokenType.PREPROCESSOR_INCLUDE, ETokenType.PRAGMA_DIRECTIVE);

	// Highest line number examined so far; the starting value of -1 lets the first token's line be
	// judged.
	private int line = -1;

	@Override
	protected List<IToken> getTokens() throws CheckException {
		// Doxygen tokens are removed first, so they are never judged and cannot claim a line.
		return TokenStreamUtils.removeDoxygenTokens(super.getTokens());
	}

	@Override
	protected String getFindingMessage(IToken token) {
		return DESCRIPTION;
	}
	
	@Override
	protected boolean isValidToken(IToken token) {
		if (token.getLineNumber() <= line) {
			return true;
		}
		line = token.getLineNumber();
		// Commands are lowercased before the lookup, so #INCLUDE passes. A token whose text yields
		// no command gives null, which is not in the set, so the token is reported.
		return !PREPROCESSOR_TOKEN_TYPES.contains(token.getType())
				|| VALID_PREPROCESSOR_DIRECTIVES.contains(PreprocessorDirectiveUtils.getDirectiveCommand(token).orElse(null));
	}
}
