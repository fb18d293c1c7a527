package eu.galriro.check.java.concurrency;

import static eu.galriro.check.framework.scanner.ETokenType.DOT;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.RPAREN;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.List;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Flags uses of {@link java.util.concurrent.locks.Lock#unlock()} or similarly
 * named functions that are not inside a finally block, since in general these
 * calls should be made inside a finally block to guarantee that they are always
 * called.
 * 
 */
@Check(id = "cqse-use-unlock-in-finally", languages = {
		ELanguage.JAVA }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class UseUnlockInFinallyCheck extends CheckImplementationBase {

	/** Check name. */
	private static final String CHECK_NAME = "Use `unlock()` in finally block";

	/*
	 * Pattern: calling unlock().
	 */
	private static final TokenPattern UNLOCK_CALL_PATTERN = new TokenPattern().sequence(DOT)
			.sequence(TokenPattern.text("unlock")).skipNested(LPAREN, RPAREN, false);

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);
		for (ShallowEntity statement : statements) {
			processEntity(statement);
		}
	}

	/**
	 * Flags {@code statement} if the statement contains an unlock call and
	 * there isn't a finally statement entity enclosing it.
	 */
	private void processEntity(ShallowEntity statement) {
		// One finding per token run containing an unlock, so a statement with several own token
		// runs may be reported more than once.
		for (UnmodifiableList<IToken> tokens : statement.ownTokens()) {
			// The pattern starts at the dot and ignores the receiver, so any method named unlock
			// on any object is matched.
			if (!UNLOCK_CALL_PATTERN.matchesAnywhere(tokens)) {
				continue;
			}
			if (hasEnclosingFinallyStatement(statement)) {
				continue;
			}
			
			buildFinding(CHECK_NAME, buildLocation().forEntity(statement)).createAndStore();
		}
	}
	
	/** Returns whether any enclosing statement of {@code statement} is a {@code finally} statement. */
	private static boolean hasEnclosingFinallyStatement(ShallowEntity statement) {
		// The walk stops at the first non-statement ancestor, so a finally block outside the
		// enclosing method or lambda never counts.
		for (ShallowEntity ancestor = statement.getParent(); ancestor != null
				&& ancestor.getType() == EShallowEntityType.STATEMENT; ancestor = ancestor.getParent()) {
			if ("finally".equals(ancestor.getSubtype())) {
				return true;
			}
		}
		return false;
	}
}
