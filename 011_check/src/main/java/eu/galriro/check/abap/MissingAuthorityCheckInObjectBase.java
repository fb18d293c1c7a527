/*
 * Decides for the checks derived from it whether a code block opens with an authority check.
 * isStartingWithAuthorityCheck takes the first statement at any depth that is not a declaration,
 * empty statement or TRY, after dropping leading trivial assignments and CLEARs. That statement
 * counts if its subtype is authority-check or its normalized start tokens match a configured
 * alternative pattern. If it is an IF, it counts if its own start tokens match an alternative, or
 * if every branch up to a closing ELSE starts with a check, tested by recursion. Subclasses supply
 * the alternative patterns through getAlternativeAuthorityChecksOption.
 */
package eu.galriro.check.abap;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.abap.AbapCheckUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/** Base class for checks that look for AUTHORITY-CHECK statements or similar. */
public abstract class MissingAuthorityCheckInObjectBase extends CheckImplementationBase {

	/**
	 * Subtypes of the branches that form one conditional chain, walked as siblings.
	 */
	private static final Set<String> ABAP_CONDITIONAL_STATEMENT_SUBTYPES = Set.of("if", "elseif", "else");

	protected abstract Set<String> getAlternativeAuthorityChecksOption();


	/** Tries to identify if the first *actual* (= *non-declarative*) statement in the given <code>entity</code> is
	 * an "AUTHORITY-CHECK" statement or one of the alternatives specified by the user in configuration. If unsure,
	 * returns false. */
	protected boolean isStartingWithAuthorityCheck(ShallowEntity entity) throws CheckException {
		ShallowEntity firstStatement = getFirstNonDeclarativeStatement(entity);

		if (firstStatement == null) {
			return false;
		}

		// An IF is never accepted as a standard AUTHORITY-CHECK; only an alternative match on its
		// condition or checks in all branches count.
		if (firstStatement.getSubtype().equals("if")) {
			return startTokensContainAlternativeAuthorityCheck(firstStatement)
					|| allBranchesOfIfStatementHaveAuthorityCheck(firstStatement);
		}

		if (isStandardAuthorityCheck(firstStatement)) {
			return true;
		}

		return startTokensContainAlternativeAuthorityCheck(firstStatement);
	}

	private boolean startTokensContainAlternativeAuthorityCheck(ShallowEntity statement) throws CheckException {
		String statementText = AbapCheckUtils.getNormalizedStartTokensText(statement, context);
		// The (?i) prefix makes each pattern case-insensitive, and matches requires the whole
		// normalized text to match, not just a part of it.
		return getAlternativeAuthorityChecksOption().stream().anyMatch(s -> statementText.matches("(?i)" + s));
	}

	private boolean allBranchesOfIfStatementHaveAuthorityCheck(ShallowEntity entity) throws CheckException {
		// Walks IF, then each ELSEIF, then ELSE as consecutive siblings, applying the full start
		// test to each branch entity.
		while (entity != null && ABAP_CONDITIONAL_STATEMENT_SUBTYPES.contains(entity.getSubtype())) {
			if (!isStartingWithAuthorityCheck(entity)) {
				return false;
			}
			// Only a reached ELSE proves coverage; a chain that ends without ELSE returns false,
			// because control can bypass every branch.
			if (entity.getSubtype().equals("else")) {
				return true;
			}
			entity = ShallowEntityTraversalUtils.getSubsequentSiblingEntity(entity);
		}
		return false;
	}

	protected boolean isStandardAuthorityCheck(ShallowEntity firstStatement) {
		return firstStatement.getSubtype().equals("authority-check");
	}

	private static ShallowEntity getFirstNonDeclarativeStatement(ShallowEntity entity) throws CheckException {
		// The .// path searches all descendants, so declarations are skipped and the first
		// statement inside a TRY block still counts.
		List<ShallowEntity> statements = select(entity,
				".//STATEMENT[not(subtype('data') "
						+ "or subtype('constants') "
						+ " or subtype('statics') "
						+ "or subtype('tables') "
						+ "or subtype('nodes') "
						+ "or subtype('types') "
						+ "or subtype('field-symbols') "
						+ "or subtype('selection-screen') "
						+ "or subtype('controls') "
						+ "or subtype('infotypes') "
						+ "or subtype('empty statement') "
						+ "or subtype('try') "
						+ ")]");
		statements = removeTrivialAssignmentsAtStart(statements);
		if (statements.isEmpty()) {
			return null;
		}
		return statements.get(0);
	}

	private static List<ShallowEntity> removeTrivialAssignmentsAtStart(Collection<ShallowEntity> statements) {
		// Removes from a copy while iterating the original, which avoids concurrent modification.
		List<ShallowEntity> result = new ArrayList<>(statements);
		for (ShallowEntity statement : statements) {
			if (isTrivialAssignmentOrClear(statement.ownStartTokens())) {
				result.remove(statement);
			} else {
				/* skip other statements after relevant / non-trivial statement. */
				return result;
			}
		}
		return result;
	}

	private static boolean isTrivialAssignmentOrClear(List<IToken> tokens) {
		// && binds tighter than ||: either three tokens starting CLEAR identifier, or four tokens
		// starting identifier =.
		return tokens.size() == 3
				&& TokenStreamUtils.startsWith(tokens, new ETokenType[] { ETokenType.CLEAR, ETokenType.IDENTIFIER })
				|| tokens.size() == 4
				&& TokenStreamUtils.startsWith(tokens, new ETokenType[] { ETokenType.IDENTIFIER, ETokenType.EQ });
	}

}
