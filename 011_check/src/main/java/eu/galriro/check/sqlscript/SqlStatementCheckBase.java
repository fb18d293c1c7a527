package eu.galriro.check.sqlscript;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.sqlscript.sqlstatement.SqlQuery;
import eu.galriro.check.sqlscript.sqlstatement.SqlStatement;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <p>
 * Base class for checks running on SQL Script statements on AST level. Those checks will be called per SQL Script
 * statement.<br/>
 * <br/>
 * There are two steps of checks:
 * <ol>
 * <li/><code>initialize()</code> The initialize function can be used to initialize (update fields) prior to the
 * execution per sql statements.
 * <li/><code>checkSqlStatement(...)</code> The core function that gets the sql statement (with object graph) passed as
 * a parameter and performs all the checks itself.
 * </ol>
 * </p>
 *
 */
public abstract class SqlStatementCheckBase extends CheckImplementationBase {

	/**
	 * A set of statements ignored to check the sub-queries
	 */
	private final Set<String> excludeStatements = new HashSet<>();

	/**
	 * Names are stored lower-cased so they match entity names, which are compared as-is in
	 * isExcluded.
	 */
	@Override
	public void initialize() {
		// The hook value is read once per initialize call; later changes to the returned list have
		// no effect until the next initialize.
		for (String exclude : excludeStatements()) {
			excludeStatements.add(exclude.toLowerCase());
		}
	}

	/**
	 * Only statements with subtype "SQL" that are not excluded by name are passed to
	 * checkSqlStatement.
	 */
	@Override
	public void execute() throws CheckException {

		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);

		for (ShallowEntity statement : statements) {
			// Subtype "SQL" is compared case-sensitively.
			if ("SQL".equals(statement.getSubtype()) && !isExcluded(statement)) {
				processEntity(statement);
			}
		}
	}

	/**
	 * Returns whether the check should ignore the given statement.
	 */
	private boolean isExcluded(ShallowEntity entity) {
		// Matching is case-sensitive against the lower-cased exclude names, so an entity name
		// containing upper-case letters never matches.
		return excludeStatements.contains(entity.getName());
	}

	/** List of statements to exclude from this check */
	protected List<String> excludeStatements() {
		// Default excludes nothing; subclasses override to supply names.
		return Collections.emptyList();
	}

	/**
	 * Processes a single SQL statement
	 */
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// A new SqlStatement object graph is built for every statement processed.
		checkSqlStatement(new SqlStatement(entity));
	}

	/**
	 * The core function that gets the sql statement with the object graph and performs the checks.
	 */
	protected abstract void checkSqlStatement(SqlStatement statement) throws CheckException;

	/**
	 * Creates and stores finding with given message for the location spanned by the tokens of the given query.
	 */
	protected void createFinding(String message, SqlQuery query) throws CheckException {
		// The finding covers everything from the query's begin token to its end token.
		buildFinding(message, buildLocation().betweenTokens(query.getBeginToken(), query.getEndToken())).createAndStore();
	}
}
