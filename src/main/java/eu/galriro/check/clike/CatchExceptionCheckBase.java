package eu.galriro.check.clike;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Base class for checks on the exceptions caught in catch clauses of C-like languages. For each
 * class named in a catch clause (several in a multi-catch), or for a catch clause naming no class,
 * the subclass decides whether a finding is created.
 */
public abstract class CatchExceptionCheckBase extends CheckImplementationBase {

	/** The subtypes of catch statements. */
	private static final Set<String> CATCH_SUBTYPES = Set.of("catch", "@catch");

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);
		for (ShallowEntity statement : statements) {
			if (!CATCH_SUBTYPES.contains(statement.getSubtype())) {
				continue;
			}
			for (Optional<String> exceptionClassName : getCaughtExceptionClassNames(statement.ownStartTokens())) {
				if (createFindingForException(exceptionClassName, statement)) {
					buildFinding(getFindingMessage(exceptionClassName), buildLocation().forEntityFirstLine(statement))
							.createAndStore();
				}
			}
		}
	}

	/**
	 * Returns the names of the classes caught by the catch clause with the given tokens, or a single
	 * empty name if it names no class (as in {@code catch (...)} or a bare {@code catch}).
	 */
	private static List<Optional<String>> getCaughtExceptionClassNames(List<IToken> tokens) {
		int open = TokenStreamUtils.firstTokenMatching(tokens, ETokenType.LPAREN);
		if (open < 0) {
			return List.of(Optional.empty());
		}
		int close = TokenStreamUtils.findMatchingClosingToken(tokens, open + 1, ETokenType.LPAREN, ETokenType.RPAREN);
		if (close < 0) {
			close = tokens.size();
		}
		List<Optional<String>> names = new ArrayList<>();
		for (List<IToken> alternative : TokenStreamUtils.split(tokens.subList(open + 1, close), ETokenType.OR)) {
			names.add(getQualifiedTypeName(alternative));
		}
		if (names.isEmpty()) {
			names.add(Optional.empty());
		}
		return names;
	}

	/**
	 * Returns the qualified name starting at the first identifier of the given declaration tokens
	 * (leading modifiers are skipped), or an empty optional if there is no identifier.
	 */
	private static Optional<String> getQualifiedTypeName(List<IToken> tokens) {
		int start = TokenStreamUtils.firstTokenMatching(tokens, ETokenType.IDENTIFIER);
		if (start < 0) {
			return Optional.empty();
		}
		int end = start + 1;
		while (end + 1 < tokens.size()
				&& (tokens.get(end).getType() == ETokenType.DOT || tokens.get(end).getType() == ETokenType.SCOPE)
				&& tokens.get(end + 1).getType() == ETokenType.IDENTIFIER) {
			end += 2;
		}
		return Optional.of(TokenStreamTextUtils.concatTokenTexts(tokens.subList(start, end)));
	}

	/**
	 * Returns whether a finding is created for the caught exception class with the given name (empty
	 * if the catch clause names no class) in the given catch statement.
	 */
	protected abstract boolean createFindingForException(Optional<String> exceptionClassName, ShallowEntity entity)
			throws CheckException;

	/**
	 * Returns the message of the finding for the caught exception class with the given name: by
	 * default "Catch of `Name`".
	 */
	protected String getFindingMessage(Optional<String> caughtExceptionName) {
		return caughtExceptionName.map("Catch of `%s`"::formatted).orElse("Catch of any exception");
	}
}
