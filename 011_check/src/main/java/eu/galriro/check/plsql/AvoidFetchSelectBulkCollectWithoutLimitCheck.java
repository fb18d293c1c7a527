/*
 * Flags PL/SQL FETCH and SELECT statements that use BULK COLLECT. execute passes on statements
 * whose subtype is "fetch" or whose name is "select". processEntity finds the first BULK COLLECT
 * sequence in the statement's own start tokens and then works out which kind of statement it is.
 * SELECT with BULK COLLECT is always reported, while FETCH is reported only when no LIMIT token
 * follows; both findings point at the BULK token.
 */
package eu.galriro.check.plsql;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * {@link Check} which detects <code>SELECT</code> statements with <code>BULK COLLECT</code>
 * and <code>FETCH</code> statements with <code>BULK COLLECT</code> but without a <code>LIMIT</code> clause.
 *
 * @SolmeRioDoc
 */
@Check(id = "cqse-bulk-collect-without-limit", languages = { ELanguage.PLSQL }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class AvoidFetchSelectBulkCollectWithoutLimitCheck extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()),
				EShallowEntityType.STATEMENT);
		for (ShallowEntity statement : statements) {
			if (FETCH_STATEMENT_TYPE.equals(statement.getSubtype())) {
				processEntity(statement);
			}
			if (SELECT_STATEMENT_TYPE.equals(statement.getName())) {
				processEntity(statement);
			}
		}
	}

	/** Processes a statement {@link ShallowEntity}. */
	private void processEntity(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		// An empty result means there is no BULK COLLECT, so nothing is reported. Only the first
		// index is used.
		List<Integer> sequenceStartIndices = TokenStreamUtils.firstTokenOfClassOrTypeSequence(tokens, ETokenType.BULK, ETokenType.COLLECT);
		if (sequenceStartIndices.isEmpty()) {
			return;
		}

		String statementType = determineStatementType(entity);
		int sequenceStartIndex = sequenceStartIndices.get(0);
		if (statementType.equals(SELECT_STATEMENT_TYPE)) {
			buildFinding("Avoid using `" + statementType.toUpperCase() + "` statements with `BULK COLLECT`."
					, buildLocation().forToken(tokens.get(sequenceStartIndex))).createAndStore();
		} else if (statementType.equals(FETCH_STATEMENT_TYPE) && !TokenStreamUtils.contains(
					tokens.subList(sequenceStartIndex, tokens.size() - 1), ETokenType.LIMIT)) {
			buildFinding("Avoid using `" + statementType.toUpperCase() + "` statements without a `LIMIT` clause."
					, buildLocation().forToken(tokens.get(sequenceStartIndex))).createAndStore();
		}
	}

	/** Returns the statement type {@link #FETCH_STATEMENT_TYPE} or {@link #SELECT_STATEMENT_TYPE} of given {@link ShallowEntity}. */
	private static String determineStatementType(ShallowEntity entity) {
		// The name is checked before the subtype, so an entity that passes both tests counts as
		// select.
		if (SELECT_STATEMENT_TYPE.equals(entity.getName())) {
			return SELECT_STATEMENT_TYPE;
		}
		if (FETCH_STATEMENT_TYPE.equals(entity.getSubtype())) {
			return FETCH_STATEMENT_TYPE;
		}
		LOGGER.error("Could not determine statement type of entity.");
		// The empty string equals neither constant, so processEntity reports nothing for such an
		// entity.
		return "";
	}

	private static final String FETCH_STATEMENT_TYPE = "fetch";
	private static final String SELECT_STATEMENT_TYPE = "select";
	private static final Logger LOGGER = LogManager.getLogger();
}
