/*
 * Reports each COBOL EVALUATE statement that has no WHEN OTHER branch. The code walks all entities
 * of the shallow syntax tree and picks those with subtype "evaluate". For each one it searches the
 * entities collected from that statement for a "when" entity named "other".
 */
package eu.galriro.check.cobol;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.Collections;
import java.util.List;

/***
 * Checks `EVALUATE` statements to always have `OTHER` cases to be handled.
 */
@Check(id = "cqse-cobol-evaluate-must-have-default", languages = ELanguage.COBOL, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class CobolEvaluateMustHaveDefaultCheck extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		// The tree is taken for the configured code view, not a fixed filtered view.
		List<ShallowEntity> allEntities = ShallowEntityTraversalUtils
				.getAllEntities(context.getAbstractSyntaxTree(getCodeViewOption()));

		for (ShallowEntity entity : allEntities) {
			// Subtype strings are compared exactly, in lower case.
			if (!"evaluate".equals(entity.getSubtype())) {
				continue;
			}
			// The search uses the same all-entities traversal as the whole tree, so nested
			// entities are included. A WHEN OTHER inside a nested EVALUATE is also seen here.
			List<ShallowEntity> entitiesInEvaluate = ShallowEntityTraversalUtils.getAllEntities(Collections.singletonList(entity));
			if (entitiesInEvaluate.stream().noneMatch(entityInSwitch -> "when".equals(entityInSwitch.getSubtype())
					&& "other".equals(entityInSwitch.getName()))) {
				// The finding covers the whole EVALUATE entity. There is one finding per
				// statement, however many WHEN branches it has.
				buildFinding("`EVALUATE`/`WHEN` statements should have `OTHER` case",
						buildLocation().forEntity(entity)).createAndStore();
			}
		}
	}
}
