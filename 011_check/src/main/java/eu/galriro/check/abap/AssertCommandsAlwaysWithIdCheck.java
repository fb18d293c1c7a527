/*
 * Reports ABAP ASSERT statements that carry no ID. The whole abstract syntax tree is searched for
 * statements of subtype "assert", and each one goes to processEntity, which looks only at the
 * statement's own start tokens.
 */
package eu.galriro.check.abap;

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

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

@Check(id = "cqse-assert-commands-always-with-id", languages = { ELanguage.ABAP }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class AssertCommandsAlwaysWithIdCheck extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> assertStatements = ShallowEntityTraversalUtils.listEntitiesOfTypesWithSubtypes(context.getAbstractSyntaxTree(getCodeViewOption()), EnumSet.of(EShallowEntityType.STATEMENT),
				Set.of("assert"));
		for (ShallowEntity statement : assertStatements) {
			processEntity(statement);
		}
	}

	private void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();

		// Three cases are skipped: a statement of one token, a second token of EQ or ARROW, and an
		// ID token anywhere in the start tokens. For example, `ASSERT x = 1.` has the second token
		// x and no ID, so it gets a finding, while `ASSERT ID zgrp CONDITION x = 1.` does not.
		if (tokens.size() <= 1 || EnumSet.of(ETokenType.EQ, ETokenType.ARROW).contains(tokens.get(1).getType()) || TokenStreamUtils.containsAny(tokens, ETokenType.ID)) {
			return;
		}

		// The finding covers the whole statement entity, not a single token.
		buildFinding("ASSERT statement without ID", buildLocation().forEntity(entity)).createAndStore();
	}
}
