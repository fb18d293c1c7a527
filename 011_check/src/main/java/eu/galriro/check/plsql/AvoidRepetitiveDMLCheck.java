/*
 * Flags DML statements placed inside PL/SQL loops. execute selects statements with subtype loop,
 * while or for. checkForRepetitiveDMLOperations walks each loop's children depth-first and reports
 * every child whose name is insert, update, delete or select. It then descends into that child as
 * well.
 */
package eu.galriro.check.plsql;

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

import org.solmerio.lib.commons.markup.MarkupUtils;

/**
 * {@link Check} which detects repetitive DML operations inside loops
 *
 * See check's description for more information
 *
 * @SolmeRioDoc
 */
@Check(id = "cqse-avoid-repetitive-dml", languages = { ELanguage.PLSQL }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class AvoidRepetitiveDMLCheck extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> abstractSyntaxTree = context.getAbstractSyntaxTree(getCodeViewOption());
		// Find all loop statements
		ShallowEntityTraversalUtils.listEntitiesOfTypesWithSubtypes(
				abstractSyntaxTree, Set.of(EShallowEntityType.STATEMENT), Set.of("loop", "while", "for"))
		.forEach(this::checkForRepetitiveDMLOperations);
	}

	/**
	 * Checks for repetitive DML operations inside a loop statement and its nested statements recursively.
	 */
	private void checkForRepetitiveDMLOperations(ShallowEntity loopEntity) {
		List<ShallowEntity> nestedEntities = loopEntity.getChildren();
		// An entity with no children ends the recursion.
		if (nestedEntities.isEmpty()) {
			return;
		}
		nestedEntities.forEach(entity -> {
			if (isDMLOperation(entity)) {
				buildFinding(
						"Avoid repetitive DML operations inside loops. Use %s or %s instead.".formatted(
								MarkupUtils.formatAsSourceCode("BULK COLLECT"),
								MarkupUtils.formatAsSourceCode("FORALL")
						),
						buildLocation().forEntity(entity)
				).createAndStore();
			}
			// Recursion also runs on children that were just reported, so DML nested inside a
			// reported statement is reported too.
			checkForRepetitiveDMLOperations(entity);
		});
	}

	private boolean isDMLOperation(ShallowEntity entity) {
		// The statement keyword is read from the entity name, not its subtype. A null name is
		// never DML. The match is exact and case-sensitive, so "INSERT" would not match.
		String subtype = entity.getName();
		if (subtype == null) {
			return false;
		}
		List<String> dmlOperations = List.of("insert", "update", "delete", "select");
		return dmlOperations.contains(subtype);
	}
}
