/*
 * Reports C# destructors whose body is empty. execute visits the direct METHOD children of each
 * TYPE entity whose subtype is "destructor". processEntity treats a destructor with no child
 * entities as empty and stores a finding covering the whole destructor.
 */
package eu.galriro.check.cs;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

/**
 * This check identifies destructors that have empty bodies.
 */
@Check(id = "cqse-remove-empty-finalizers", languages = {
		ELanguage.CS }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class RemoveEmptyFinalizersCheck extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> types = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.TYPE);

		for (ShallowEntity type : types) {
			for (ShallowEntity child : type.getChildren()) {
				// Only direct members of a type are checked, so a method with this subtype nested
				// deeper would not be visited here.
				if (child.getType() == EShallowEntityType.METHOD
						&& child.getSubtype().equals("destructor")) {
					processEntity(child);
				}
			}
		}
	}

	/**
	 * Creates a finding if the given destructor has an empty body.
	 */
	private void processEntity(ShallowEntity entity) {
		// Emptiness is judged by the absence of child entities in the shallow tree, not by the
		// tokens between the braces.
		if (!entity.hasChildren()) {
			buildFinding("Empty finalizer for `" + entity.getName() + "` should be removed",
					buildLocation().forEntity(entity)).createAndStore();
		}
	}

}
