/*
 * Reports public, non-constant attributes of classes in the filtered, preprocessed syntax tree.
 * Each TYPE entity with subtype "class" is handled on its own. Its direct children are walked in
 * source order, and every visibility meta entity updates a running access level. Each attribute
 * met while that level is public is reported unless LanguageFeatureParser.CPP.isConstant accepts
 * it.
 */
package eu.galriro.check.cpp;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;

/**
 * Reports public, non-constant attributes of C++ classes.
 */
@Check(id = "cqse-cpp-public-class-attribute", languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI },
		parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class CppPublicClassAttributeCheck extends CheckImplementationBase {

	/** Name of the category for this check */
	public static final String CHECK_NAME = "Public class attribute (C++)";

	/**
	 * main execute method
	 * @throws CheckException
	 */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> types = ShallowEntityTraversalUtils.listEntitiesOfType(context.getAbstractSyntaxTree(
				ECodeViewOption.FILTERED_PREPROCESSED), EShallowEntityType.TYPE);
		for (ShallowEntity type : types) {
			// Only the "class" subtype is examined; type entities of any other subtype are skipped
			// entirely.
			if ("class".equals(type.getSubtype())) {
				processEntity(type);
			}
		}
	}

	/**
	 * Walks through all nodes within the class declaration.
	 */
	private void processEntity(ShallowEntity entity) {
		// Members before the first access label of a class are private, so the walk starts there,
		// and each call starts fresh so a label in one class never carries into another.
		ETokenType currentVisibility = ETokenType.PRIVATE;
		for (ShallowEntity child : entity.getChildren()) {
			// Order matters because a meta child changes the level only for the children after it;
			// methods and other entity types fall to the default branch and neither report nor
			// change the level.
			switch (child.getType()) {
			case META:
				currentVisibility = updateVisibility(child, currentVisibility);
				break;

			case ATTRIBUTE:

				// For example, after "public:" the attribute in "int x;" is reported, while one
				// that isConstant accepts is not; under "protected:" or "private:" nothing is
				// reported.
				if (currentVisibility == ETokenType.PUBLIC && !LanguageFeatureParser.CPP.isConstant(child)) {
					buildFinding("Attribute `" + child.getName() + "` should not be public",
							buildLocation().forEntityFirstLine(child)).createAndStore();
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Updates current visibility based on the contents of the given meta node.
	 */
	private static ETokenType updateVisibility(ShallowEntity metaEntity, ETokenType oldVisibility) {
		ETokenType type;

		// Only the three access subtypes change the level; any other meta subtype keeps the
		// previous one, so an unrelated meta entity between members does not reset visibility.
		switch (metaEntity.getSubtype()) {
		case "public":
			type = ETokenType.PUBLIC;
			break;

		case "protected":
			type = ETokenType.PROTECTED;
			break;

		case "private":
			type = ETokenType.PRIVATE;
			break;

		default:
			type = oldVisibility;
			break;
		}
		return type;
	}
}
