package eu.galriro.check.abap;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Abstract check base class to enable checking the {@code CALL <function_or_method>} ABAP statements. Checks can inherit from this class and overwrite the
 * method {@link #processCallStatement()} to implement the check. This base class navigates the abstract syntax tree to all relevant statements and stores
 * them so they can be accessed. The calls to {@link #processCallStatement()} are done for each statement individually.
 * The concrete call statement can be inspected via {@link #getCallStatement()}, the header of the call statement via {@link #getCallStatmentTokens()}.
 *
 * An example of a valid call statement is {@code CALL 'FUNCTION'...}.
 *
 */
public abstract class CallStatementCheckBase extends CheckImplementationBase {

	/** The tokens of the statement header (first statement line without the rest e.g. exporting, importing...) */
	private UnmodifiableList<IToken> callStatementTokens = CollectionUtils.emptyList();

	/** The abst. syn. tree entity for the statement */
	private ShallowEntity callStatement;

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// Every statement is visited and only those of subtype call are handed on; the subclass
		// filters further by the second token.
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);
		for (ShallowEntity statement : statements) {
			if ("call".equals(statement.getSubtype())) {
				processEntity(statement);
			}
		}
	}

	/** Returns true if the check is applicable for the second token. */
	protected abstract boolean isTargetedCallStatement(ETokenType typeOfSecondToken);

	/**
	 * Selects the entitys for further processing. Checks the header of {@code entity} by calling {@link #isTargetedCallStatement(ETokenType)} with the second
	 * token. If it returns {@code true}, {@link #processCallStatement()} is called with some preparation being done before.
	 *
	 * @param entity
	 *            a call statement for which the check should decide if it should be processed or not.
	 */
	protected final void processEntity(ShallowEntity entity) throws CheckException {
		// Both fields are set before the filter, so they always describe the statement being
		// processed, and subclasses read them only during processCallStatement.
		callStatement = entity;
		callStatementTokens = entity.ownStartTokens();

		// A header of a single token has no second token to classify and is skipped.
		if (callStatementTokens.size() < 2 || !isTargetedCallStatement(callStatementTokens.get(1).getType())) {
			return;
		}
		processCallStatement();
	}

	/**
	 * Called for every statement allowed by isTargetedCallStatement(ETokenType). Thereby, {@link #getCallStatement()} returns the current call statement
	 * and {@link #getCallStatmentTokens()} the tokens of the head of the call statement.
	 */
	protected abstract void processCallStatement() throws CheckException;

	/** Returns the current call statement. */
	protected ShallowEntity getCallStatement() {
		return callStatement;
	}

	/** Returns the tokens of the call statements header, i.e., up to the `EXPORTING` or `IMPORTING` or `TABLES` or `CHANGING` or `EXCEPTIONS` clause. */
	protected UnmodifiableList<IToken> getCallStatmentTokens() {
		return callStatementTokens;
	}

}
