package eu.galriro.check.abap;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Base class for checks which check if a return code in form of {@code SY-SUBRC}
 * is checked after a statement and report a finding if not.
 */
public abstract class MissingCheckOfSySubrcCheckBase extends CheckImplementationBase {

	/**
	 * Statement subtypes which are considered an {@code SY-SUBRC} check if the
	 * statement contains {@code SY-SUBRC}.
	 */
	private static final Set<String> CONDITIONAL_SUBTYPES_FOR_SY_SUBRC_CHECK = CollectionUtils.asHashSet("if", "check",
			"case");

	/**
	 * The subtypes of a conditional statement which are considered on the same
	 * level.
	 */
	private static final Set<String> SUBTYPES_IF_ELSEIF_ELSE = CollectionUtils.asHashSet("if", "elseif", "else");

	/**
	 * The subtypes of conditional statements which are further levels of the same
	 * conditional statement.
	 */
	private static final Set<String> SUBTYPES_ELSEIF_ELSE = CollectionUtils.asHashSet("elseif", "else");

	/**
	 * Reports a finding if the entity is to be checked and neither the subsequent
	 * statement nor the statement after the enclosing conditional or {@code CASE}
	 * statement contains {@code SY-SUBRC}.
	 */
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// The statement is accepted if SY-SUBRC appears either in the very next statement or in
		// the first statement after the enclosing IF or CASE block.
		if (!isEntityToCheck(entity)) {
			return;
		}
		// getSubsequentEntity may return null, for example at the end of a block; containsSySubrc
		// treats null as having no SY-SUBRC.
		if (containsSySubrc(ShallowEntityTraversalUtils.getSubsequentEntity(entity))) {
			return;
		}
		if (containsSySubrc(getStatementAfterConditionalOrCaseStatement(entity))) {
			return;
		}

		buildFinding(getFindingsMessage(entity), buildLocation().forEntity(entity)).createAndStore();
	}

	/**
	 * Returns the statement which comes after the complete {@code CASE} or
	 * {@code IF} statement in which this statement is nested. If this statement is
	 * not in a {@code CASE} or {@code IF} statement {@code null} is returned.
	 */
	private ShallowEntity getStatementAfterConditionalOrCaseStatement(ShallowEntity entity) {
		// The IF test comes before the CASE test; since the two subtype sets do not overlap, at
		// most one branch applies.
		if (isInsideConditionalStatement(entity)) {
			ShallowEntity outerConditionalStatement = entity.getParent();
			return getStatementAfterConditional(outerConditionalStatement);
		} else if (isInsideCaseStatement(entity)) {
			ShallowEntity outerCaseStatement = entity.getParent();
			return ShallowEntityTraversalUtils.getSubsequentEntity(outerCaseStatement);
		} else {
			return null;
		}
	}

	/**
	 * Checks if the entity is nested in a statement of subtype {@code IF},
	 * {@code ELSEIF} or {@code ELSE}.
	 */
	private boolean isInsideConditionalStatement(ShallowEntity entity) {
		// A grandparent is required because getStatementAfterConditional reads the siblings of the
		// parent through the parent's own parent.
		if (entity.getParent() == null || entity.getParent().getParent() == null) {
			return false;
		}
		return EShallowEntityType.STATEMENT == entity.getParent().getType()
				&& (SUBTYPES_IF_ELSEIF_ELSE.contains(entity.getParent().getSubtype()));
	}

	/**
	 * Returns the first statement after the outer conditional statement which is
	 * not an {@code ELSEIF} or {@code ELSE} of the same {@code IF} statement, or
	 * {@code null} if there is none. E.g. if this statement is in {@code ELSEIF}
	 * the statement after the complete {@code IF} statement will be returned.
	 */
	private ShallowEntity getStatementAfterConditional(ShallowEntity outerConditional) {
		// The ELSEIF and ELSE branches are siblings of the IF, not its children, so they are
		// skipped to reach the statement after the whole IF chain.
		UnmodifiableList<ShallowEntity> conditionalNeighbours = outerConditional.getParent().getChildren();
		int indexOfConditionalInNeighbours = conditionalNeighbours.indexOf(outerConditional);
		// A negative index means the conditional is not among its parent's children, so there is
		// no following statement.
		if (indexOfConditionalInNeighbours < 0) {
			return null;
		}

		for (int i = indexOfConditionalInNeighbours + 1; i < conditionalNeighbours.size(); i++) {
			ShallowEntity current = conditionalNeighbours.get(i);
			// For example, with siblings IF, ELSEIF, ELSE, WRITE, nested inside ELSEIF, the search
			// starts after ELSEIF, skips ELSE and returns WRITE.
			if (!SUBTYPES_ELSEIF_ELSE.contains(current.getSubtype())) {
				return current;
			}
		}
		return null;
	}

	/** Checks if the entity is nested in a statement with subtype {@code CASE}. */
	private boolean isInsideCaseStatement(ShallowEntity entity) {
		// Unlike the IF case, no grandparent is needed because getSubsequentEntity is used on the
		// CASE itself.
		if (entity.getParent() == null) {
			return false;
		}
		ShallowEntity parent = entity.getParent();
		return parent.getType() == EShallowEntityType.STATEMENT && parent.getSubtype().equals("case");
	}

	/**
	 * Returns a message which is used during findings reporting if this statement
	 * is missing a check of {@code SY-SUBRC}.
	 */
	protected abstract String getFindingsMessage(ShallowEntity statement);

	/**
	 * Returns true if this entity needs to be checked for a check on
	 * {@code SY-SUBRC}.
	 */
	protected boolean isEntityToCheck(ShallowEntity entity) throws CheckException {
		// By default every entity passed to processEntity is checked; subclasses narrow this.
		return true;
	}

	/**
	 * An {@code IF}-, {@code CHECK}- or {@code CASE}-statement is interpreted as a
	 * {@code SY-SUBRC} check as soon it contains an {@code SY-SUBRC} statement.
	 */
	static boolean isConditionalOnSySubrc(ShallowEntity statement) {
		// Only IF, CHECK and CASE count; for example MOVE sy-subrc TO x contains SY-SUBRC but is
		// not a condition on it.
		return containsSySubrc(statement) && CONDITIONAL_SUBTYPES_FOR_SY_SUBRC_CHECK.contains(statement.getSubtype());
	}

	/** Returns true if this is a statement and contains {@code SY-SUBRC}. */
	private static boolean containsSySubrc(ShallowEntity statement) {
		// Only the statement's own start tokens are searched, so SY-SUBRC inside nested child
		// statements does not count.
		return statement != null && statement.getType() == EShallowEntityType.STATEMENT
				&& CollectionUtils.anyMatch(statement.ownStartTokens(), MissingCheckOfSySubrcCheckBase::isSySubrcToken);
	}

	/** Returns true if the token equals {@code SY-SUBRC}. */
	private static boolean isSySubrcToken(IToken token) {
		// The text is normalised before comparing, so spelling and case variants of sy-subrc that
		// the ABAP parser folds together all match.
		return token.getType() == ETokenType.IDENTIFIER
				&& "sy-subrc".equals(LanguageFeatureParser.ABAP.normalizeVariable(token.getText()));
	}
}
