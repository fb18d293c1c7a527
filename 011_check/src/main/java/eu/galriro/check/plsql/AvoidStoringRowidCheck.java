/*
 * Flags PL/SQL INSERT statements that mention ROWID or UROWID. execute lists every statement under
 * the root entity and hands those named "insert" to checkInsertStatement. That method reports the
 * whole statement once when any of its included tokens has either type.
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

import org.solmerio.lib.commons.markup.MarkupUtils;

/**
 * {@link Check} which detects <code>INSERT</code> statements
 * that store <code>ROWID</code> or <code>UROWID</code> types in tables.
 * 
 * See check's description for more information.
 * 
 * @SolmeRioDoc
 */
@Check(id = "cqse-avoid-storing-rowid", languages = { ELanguage.PLSQL }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class AvoidStoringRowidCheck extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		ShallowEntity rootEntity = context.getRootEntity(getCodeViewOption());
	    // The root entity is wrapped in a list because the traversal takes a list of entities.
	    List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(List.of(rootEntity), EShallowEntityType.STATEMENT);
		for(ShallowEntity statement : statements) {
			// This is an exact, case-sensitive comparison with the entity name.
			if("insert".equals(statement.getName())) {
				checkInsertStatement(statement);
			}
		}		
	}
	
	private void checkInsertStatement(ShallowEntity entity) {
		List<IToken> tokens = entity.includedTokens();
		// Several ROWID or UROWID tokens in one statement still give a single finding.
		if(TokenStreamUtils.containsAny(tokens, ETokenType.ROWID, ETokenType.UROWID)) {
			buildFinding(
					"Avoid storing %s or %s in tables."
						.formatted(
								MarkupUtils.formatAsSourceCode("ROWID"), 
								MarkupUtils.formatAsSourceCode("UROWID")
					),
					buildLocation().forEntity(entity)
			).createAndStore();
		}
	}
	
}
