/*
 * Reports PERFORM statements that call a form routine of another program with IN PROGRAM.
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

import java.util.List;

/**
 * Checks that there is no call to external form routines.
 */
@Check(id = "cqse-no-call-to-external-form-routines", languages = ELanguage.ABAP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class NoCallToExternalFormRoutinesCheck extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);
		for (ShallowEntity statement : statements) {
			// Only statements of subtype "perform" are examined.
			if ("perform".equals(statement.getSubtype())) {
				processEntity(statement);
			}
		}
	}

	private void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> entityTokens = entity.ownStartTokens();
		// The search looks for PERFORM, then one identifier, then IN PROGRAM. So PERFORM sub IN
		// PROGRAM zprog is reported, but a PERFORM whose form name is not a single identifier
		// token, or which has no IN PROGRAM, is not.
		if(TokenStreamUtils.containsSequence(entityTokens, 0, entityTokens.size()-1, new ETokenType[] {ETokenType.PERFORM, ETokenType.IDENTIFIER, ETokenType.IN, ETokenType.PROGRAM})) {
			buildFinding("External form subroutines should not be called", buildLocation().forEntity(entity))
			.createAndStore();
		}
	}
}
