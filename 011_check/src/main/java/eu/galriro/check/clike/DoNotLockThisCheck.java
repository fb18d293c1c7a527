/*
 * Reports statements that lock on the current instance. execute takes the statement entities of
 * the syntax tree and keeps those whose own start tokens contain either `lock ( this )` or
 * `synchronized ( this )`. It passes each match to the base class's processEntity, and
 * getFindingMessage supplies the finding text.
 */
package eu.galriro.check.clike;

import eu.galriro.check.base.EntityFirstLineFindingCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Check that warns about lock(this) and synchronized(this).
 * 
 */
@Check(id = "cqse-do-not-lock-this",
languages = { ELanguage.CS, ELanguage.JAVA },
parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class DoNotLockThisCheck extends EntityFirstLineFindingCheckBase {

	/** Target sequence of tokens for C#. */
	private static final ETokenType[] TARGET_SEQUENCE_1 = new ETokenType[] {
			ETokenType.LOCK,
			ETokenType.LPAREN,
			ETokenType.THIS,
			ETokenType.RPAREN };

	/** Target sequence of tokens for java. */
	private static final ETokenType[] TARGET_SEQUENCE_2 = new ETokenType[] {
			ETokenType.SYNCHRONIZED,
			ETokenType.LPAREN,
			ETokenType.THIS,
			ETokenType.RPAREN };

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()),
				EShallowEntityType.STATEMENT);


		for (ShallowEntity statement : statements) {
			// Both sequences are tested whatever the file language, and only the statement's own
			// start tokens are searched, not its nested children.
			if (!TokenStreamUtils.containsSequence(statement.ownStartTokens(),
					TARGET_SEQUENCE_1)
					&& !TokenStreamUtils.containsSequence(statement.ownStartTokens(), TARGET_SEQUENCE_2)) {
				continue;
			}

			processEntity(statement);
		}

	}

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(ShallowEntity entity) {
		// The message is picked by the file language, not by which sequence matched. Any language
		// other than C# or Java fails the assertion and returns null.
		switch (context.getLanguage()) {
		case CS:
			return "Do not use `lock(this)`";
		case JAVA:
			return "Do not use `synchronized(this)`";
		default:
			CCSMAssert.fail("Expected only Java or C# as input language");
			return null;
		}
	}
}
