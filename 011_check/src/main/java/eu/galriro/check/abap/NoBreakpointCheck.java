/*
 * Reports BREAK and BREAK-POINT statements, except those whose second token is ID, which are let
 * through.
 */
package eu.galriro.check.abap;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

/**
 * Checks if breakpoints are coded. Coded message breakpoints (e.g. by using {@code BREAK-POINT ID XYZ}) are allowed.
 */
@Check(id = "cqse-no-breakpoint", languages = ELanguage.ABAP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class NoBreakpointCheck extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);
		for (ShallowEntity statement : statements) {
			// Both subtypes share the same rule, and all other statements are skipped.
			if (!"break".equals(statement.getSubtype()) && !"break-point".equals(statement.getSubtype())) {
				continue;
			}
			processEntity(statement);
		}
	}

	/** Checks a single entity for break or break-point statement */
	private void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();
		// A statement with fewer than two start tokens is never reported.
		if (tokens.size() < 2) {
			return;
		}
		IToken potentialIdToken = tokens.get(1);
		// Only an ID token in second position exempts the statement; any other token type in that
		// position leads to a finding.
		if (!potentialIdToken.getType().equals(ETokenType.ID)) {
			buildFinding("Coded breakpoints should not be used", buildLocation().forEntity(entity)).createAndStore();
		}
	}

}
