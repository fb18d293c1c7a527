/*
 * Reports every statement entity of the SQL Script syntax tree whose subtype is if, while or for.
 * execute lists the statements for the configured code view and skips any other subtype. It stores
 * one finding per match, located at the whole statement, with text from buildFindingMessage.
 */
package eu.galriro.check.sqlscript;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;
import java.util.Set;

/**
 * <p>
 * Defines a check for finding imperative control structures on the AST level.
 * 
 * EShallowEntityType.STATEMENT
 * 		subtype:if
 * 		subtype:while
 *		subtype:for
 *
 */
@Check(id = "cqse-search-imperative-control-structures",
		languages = ELanguage.SQLSCRIPT,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class SearchImperativeControlStructuresCheck extends CheckImplementationBase {

	/**
	 * Lookup is exact and case-sensitive, so only lower-case subtypes match. A set built by Set.of
	 * throws NullPointerException when contains is given null.
	 */
	private static final Set<String> TARGET_SUBTYPES = Set.of("if", "while", "for");

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);

		for (ShallowEntity statement : statements) {
			if (!TARGET_SUBTYPES.contains(statement.getSubtype())) {
				continue;
			}
			buildFinding(buildFindingMessage(statement), buildLocation().forEntity(statement)).createAndStore();
		}
	}

	private String buildFindingMessage(ShallowEntity entity) {
		// The subtype is upper-cased for display, so subtype while yields "Imperative control
		// structure found: 'WHILE'".
		return "Imperative control structure found: '" + entity.getSubtype().toUpperCase()
				+ "'";
	}

}
