package eu.galriro.check.clike;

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

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Check for repeated class names in methods and attributes of that class
 *
 * 
 */
@Check(id = "cqse-do-not-repeat-class-name-in-members",
		languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.CS, ELanguage.JAVA },
		parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class DoNotRepeatClassNameInMembersCheck extends CheckImplementationBase {

	/**
	 * Constructors are not checked, since they may have the same name as the class
	 */
	private static final Set<String> CONSTRUCTOR_SUB_TYPE_NAMES = Set.of("constructor", "constructor declaration",
			"static constructor", "destructor", "destructor declaration");

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> types = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()),
				EShallowEntityType.TYPE);

		for (ShallowEntity type : types) {
			// Only entities with subtype "class" are considered; interfaces, structs and enums are
			// skipped.
			if (!type.getSubtype().equals("class")) {
				continue;
			}

			// Only direct children are checked, so members of nested classes are compared against
			// their own class when that class is visited.
			for (ShallowEntity child : type.getChildren()) {
				if (child.getType() == EShallowEntityType.ATTRIBUTE) {
					processEntity(child);
				}
				// Constructors and destructors are excluded because their names equal the class
				// name by language rule.
				if (child.getType() == EShallowEntityType.METHOD && !CONSTRUCTOR_SUB_TYPE_NAMES.contains(child.getSubtype()) ) {
					processEntity(child);
				}
			}

		}
	}

	/**
	 * Returns the lower case name of the entity.
	 *
	 * @param entity
	 *            Shallow entity whose name is converted.
	 * @return Lower case shallow entity name.
	 */
	private static String getLowerCaseName(ShallowEntity entity) {
		// Callers must ensure the name is not null.
		return entity.getName().toLowerCase();
	}

	private void processEntity(ShallowEntity entity) {
		CCSMAssert.isNotNull(entity.getParent());
		// The match is a case-insensitive substring test: in class Order, a method named
		// getOrderId or reorder is reported.
		if (entity.getName() != null && entity.getParent().getName() != null
				&& getLowerCaseName(entity).contains(getLowerCaseName(entity.getParent()))) {
			buildFinding("Do not repeat the name of a class in its members",
					buildLocation().forEntityFirstLine(entity)).createAndStore();
		}
	}

}
