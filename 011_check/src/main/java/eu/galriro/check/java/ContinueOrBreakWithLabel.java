/*
 * Flags continue and break statements that name a label: execute keeps only statements named
 * continue or break, and processEntity reports those whose second token is an identifier.
 */
package eu.galriro.check.java;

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
 * Check whether a {@code continue} or {@code break} statement uses a label.
 */
@Check(id = "cqse-continue-or-break-with-label", languages = {
		ELanguage.JAVA }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class ContinueOrBreakWithLabel extends CheckImplementationBase {

    /** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);
		for (ShallowEntity statement : statements) {
		    // Statement names are compared with the keyword text, so any other statement is
		    // skipped before its tokens are read.
		    if (!"continue".equals(statement.getName()) && !"break".equals(statement.getName())) {
		        continue;
		    }
			processEntity(statement);
		}
	}

	/** Creates a finding if the statement's keyword is followed by a label identifier. */
	private void processEntity(ShallowEntity entity) throws CheckException {
	    // Guards the read of the second token below for statements with fewer than two tokens.
	    if (entity.includedTokens().size() < 2) {
	        return;
	    }
		
		if (entity.includedTokens().get(1).getType() == ETokenType.IDENTIFIER) {
			// The message names the keyword by lower-casing the first token's type.
			buildFinding("Statement '" + entity.includedTokens().get(0).getType().toString().toLowerCase() + "' should not be used in combination with a label", 
			        buildLocation().forEntity(entity)).createAndStore();
		}
	}
}
