package eu.galriro.check.sqlscript;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * <p>
 * Defines a check for finding dynamic SQL on the AST level.
 * 
 * This Check searches for EShallowEntityType.STATEMENT with subtype execute or exec as these represent the statements that have dynamic SQL. <br>
 * The two statements that get detected are:
 * 	- EXEC
 * 	- EXECUTE
 *
 */
@Check(id = "cqse-avoid-dynamic-sql",
		languages = ELanguage.SQLSCRIPT,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class AvoidDynamicSqlCheck extends CheckImplementationBase {

	/**
	 * Reports each statement whose subtype is "exec" or "execute"; all other statements are
	 * skipped.
	 */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);

		for (ShallowEntity statement : statements) {
			// The literal is on the left, so a null subtype is simply skipped instead of throwing.
			if (!("exec".equals(statement.getSubtype()) || "execute".equals(statement.getSubtype()))) {
				continue;
			}
			buildFinding(getFindingMessage(statement), buildLocation().forEntity(statement)).createAndStore();
		}
	}

	private String getFindingMessage(ShallowEntity statementEntity) {
		String subType = statementEntity.getSubtype();
		UnmodifiableList<IToken> tokens = statementEntity.ownStartTokens();

		// For "execute" the second start token is appended to the subtype, e.g. "execute" followed
		// by "immediate" gives "Usage of Dynamic SQL by 'EXECUTE IMMEDIATE'".
		if (subType.equals("execute") && tokens.size() > 1) {
			subType += " " + tokens.get(1).getText();
		}

		// The subtype is upper-cased only for display; matching above is done on the lower-case
		// value.
		return "Usage of Dynamic SQL by '" + subType.toUpperCase() + "'";
	}

}
