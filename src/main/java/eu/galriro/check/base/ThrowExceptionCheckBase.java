package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for checks on the exceptions thrown in methods. For each statement
 * {@code throw new X(...)} in a method that is not skipped, the class name {@code X} is extracted
 * and a finding is created if the subclass asks for one.
 */
public abstract class ThrowExceptionCheckBase extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> methods = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.METHOD);
		for (ShallowEntity method : methods) {
			if (isOwnMethod(method) && !skipMethod(method)) {
				for (ShallowEntity statement : getStatementsOfMethod(method)) {
					checkStatement(statement);
				}
			}
		}
	}

	/**
	 * Returns whether the throw statements in the given method entity belong to it. Otherwise they
	 * belong to the enclosing method. By default every method entity is a method of its own.
	 */
	protected boolean isOwnMethod(ShallowEntity method) {
		return true;
	}

	/** Returns the statements of the method, without those of nested methods of their own. */
	private List<ShallowEntity> getStatementsOfMethod(ShallowEntity method) {
		List<ShallowEntity> statements = new ArrayList<>();
		collectStatements(method, statements);
		return statements;
	}

	private void collectStatements(ShallowEntity entity, List<ShallowEntity> statements) {
		for (ShallowEntity child : entity.getChildren()) {
			if (child.getType() == EShallowEntityType.METHOD && isOwnMethod(child)) {
				continue;
			}
			if (child.getType() == EShallowEntityType.STATEMENT) {
				statements.add(child);
			}
			collectStatements(child, statements);
		}
	}

	/** Reports the exceptions created in the throw expressions of the statement's own tokens. */
	private void checkStatement(ShallowEntity statement) {
		List<IToken> tokens = statement.ownStartTokens();
		for (int i = 0; i + 2 < tokens.size(); i++) {
			if (tokens.get(i).getType() != ETokenType.THROW || tokens.get(i + 1).getType() != ETokenType.NEW) {
				continue;
			}
			List<IToken> nameTokens = getQualifiedNameTokens(tokens, i + 2);
			if (nameTokens.isEmpty()) {
				continue;
			}
			String exceptionClassName = TokenStreamTextUtils.concatTokenTexts(nameTokens);
			if (createFindingForException(nameTokens, exceptionClassName)) {
				buildFinding(getFindingMessage(nameTokens) + "`" + exceptionClassName + "`",
						buildLocation().forTokens(nameTokens)).createAndStore();
			}
		}
	}

	/**
	 * Returns the tokens of the qualified name (identifiers separated by dots or scope operators)
	 * starting at the given index.
	 */
	private static List<IToken> getQualifiedNameTokens(List<IToken> tokens, int startIndex) {
		List<IToken> nameTokens = new ArrayList<>();
		for (int i = startIndex; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			boolean expectIdentifier = nameTokens.size() % 2 == 0;
			if (expectIdentifier && type != ETokenType.IDENTIFIER
					|| !expectIdentifier && type != ETokenType.DOT && type != ETokenType.SCOPE) {
				break;
			}
			nameTokens.add(tokens.get(i));
		}
		if (!nameTokens.isEmpty() && nameTokens.get(nameTokens.size() - 1).getType() != ETokenType.IDENTIFIER) {
			nameTokens.remove(nameTokens.size() - 1);
		}
		return nameTokens;
	}

	/**
	 * Returns the start of the message of a finding for the exception with the given name tokens;
	 * the exception's class name is appended to it.
	 */
	protected abstract String getFindingMessage(List<IToken> tokens);

	/** Returns whether the throw statements in the given method are not checked. */
	public abstract boolean skipMethod(ShallowEntity entity);

	/**
	 * Returns whether a finding is created for the thrown exception of the given class, whose name
	 * consists of the given tokens.
	 */
	public abstract boolean createFindingForException(List<IToken> tokens, String exceptionClassName);
}
