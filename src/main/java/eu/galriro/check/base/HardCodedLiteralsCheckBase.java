package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Base class for checks reporting hard-coded text literals of some kind (such as user names). A
 * literal is reported if its content matches the {@link #getLiteralRegex() literal regex} and
 * either all matching literals are reported or its statement uses an identifier that
 * {@link #isMatchingIdentifier(IToken) matches}.
 */
public abstract class HardCodedLiteralsCheckBase extends CheckImplementationBase {

	/** The characters that quote text literals. */
	private static final String QUOTES = "'\"`";

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		Pattern literalPattern = Pattern.compile(getLiteralRegex());
		List<ShallowEntity> statements = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);
		for (ShallowEntity statement : statements) {
			List<IToken> tokens = statement.ownStartTokens();
			boolean reportLiterals = findAllMatchingLiteral()
					|| tokens.stream().anyMatch(token -> token.getType().isIdentifier() && isMatchingIdentifier(token));
			if (!reportLiterals) {
				continue;
			}
			for (IToken token : tokens) {
				if (token.getType().isLiteral() && isQuoted(token.getText())
						&& literalPattern.matcher(unquote(token.getText())).matches()) {
					buildFinding(getFindingsMessageText() + ": `" + token.getText() + "`",
							buildLocation().forToken(token)).createAndStore();
				}
			}
		}
	}

	/** Returns whether the text is enclosed in a pair of the same quotes. */
	private static boolean isQuoted(String text) {
		return text.length() >= 2 && QUOTES.indexOf(text.charAt(0)) >= 0
				&& text.charAt(text.length() - 1) == text.charAt(0);
	}

	/** Returns the text without its enclosing quotes. */
	private static String unquote(String text) {
		return text.substring(1, text.length() - 1);
	}

	/** Returns the message of the findings. */
	protected abstract String getFindingsMessageText();

	/** Returns whether the identifier suggests that literals used with it are of the reported kind. */
	protected abstract boolean isMatchingIdentifier(IToken identifier);

	/** Returns the regular expression the content of a reported literal must match completely. */
	protected abstract String getLiteralRegex();

	/**
	 * Returns whether every literal matching the regex is reported, regardless of the identifiers
	 * in its statement.
	 */
	protected abstract boolean findAllMatchingLiteral();
}
