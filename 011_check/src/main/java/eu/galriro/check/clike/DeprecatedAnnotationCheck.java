package eu.galriro.check.clike;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.util.EntitySelectionPredicates;

import java.util.EnumSet;
import java.util.List;

/**
 * Check for "deprecated" annotations and notify the developer with a finding.
 */
@Check(id = "cqse-deprecated-annotation", languages = { ELanguage.JAVA, ELanguage.KOTLIN },
		parameters = {ECheckParameter.ABSTRACT_SYNTAX_TREE})
public class DeprecatedAnnotationCheck extends CheckImplementationBase {

	// Collects types, methods and attributes anywhere in the syntax tree and reports every one
	// that carries a Deprecated annotation, so nested members are reported as well as top-level
	// ones.
	@Override
	public void execute() throws CheckException {
		// list all methods, types and attributes
		List<ShallowEntity> entities = ShallowEntityTraversalUtils.listEntitiesOfTypes(context
						.getAbstractSyntaxTree(getCodeViewOption()),
				EnumSet.of(EShallowEntityType.TYPE, EShallowEntityType.METHOD, EShallowEntityType.ATTRIBUTE));

		// iterate over all entities
		for (ShallowEntity entity : entities) {
			processEntity(entity);
		}
	}

	// Attributes, and any entity that is neither a type nor a method, fall through to the "Field"
	// label.
	private void processEntity(ShallowEntity entity) {

		// check for deprecated annotation
		if (EntitySelectionPredicates.annotated("Deprecated").test(entity)) {

			// set a default text field
			String entityType = "Field";

			// determine the type of the current entity and change text accordingly
			if (entity.getType() == EShallowEntityType.TYPE) {
				// For a deprecated class named Foo the message reads "Type `Foo` is marked as
				// `@Deprecated`".
				entityType = "Type";
			} else if (entity.getType() == EShallowEntityType.METHOD) {
				entityType = "Method";
			}

			// construct a message
			String message = entityType + " `" + entity.getName() + "` is marked as `@Deprecated`";
			// build a finding with the message and the provided entity.
			buildFinding(message, buildLocation().forEntity(entity)).createAndStore();
		}
	}

}
