package eu.galriro.check.java.tests;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.JavaLanguageFeatureParser;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Checks that the names of test classes match a configurable naming pattern.
 */
@Check(id = "cqse-test-class-naming-convention", languages = ELanguage.JAVA,
parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class TestClassNamingConventionCheck extends CheckImplementationBase {

	/**
	 * Our regex to define the expected naming convention. The default is:
	 * `^.*Test$` Which means we want the name to end with "Test".
	 */
	@CheckOption(name = "Test class naming convention: naming pattern",
			description = "The name of a test class has to match " + "this regular expression.")
	private String nameRegex = "^.*Test$";

	/**
	 * This is compiled from nameRegex in initialize(), so execute() relies on initialize() having
	 * run first.
	 */
	private Pattern namePattern;

	/** {@inheritDoc} */
	@Override
	public void initialize() {
		// An invalid option value makes Pattern.compile throw here, before any file is checked.
		namePattern = Pattern.compile(nameRegex);
	}

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> types = ShallowEntityTraversalUtils.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()),
				EShallowEntityType.TYPE);
		
		for (ShallowEntity type : types) {
			processEntity(type);
		}
	}

	/** Check if we need to create a new finding for the given shallow entity. */
	private void processEntity(ShallowEntity entity) {
		// Unnamed entities are skipped, so matcher() is never called with a null name.
		if (JavaLanguageFeatureParser.isTestClass(entity) && !isAbstractClass(entity) && !isNestedTestClass(entity)
				&& (entity.getName() != null && !namePattern.matcher(entity.getName()).matches())) {
			buildFinding("The class `" + entity.getName() + "` does not match the pattern `" + nameRegex + "`",
					buildLocation().forLine(entity.getStartLine(), ECodeViewOption.ETextViewOption.FILTERED_CONTENT)).createAndStore();
		}
	}

	/** Return whether this entity is a nested test class. Most likely in a nested @Nested test class. */
	private static boolean isNestedTestClass(ShallowEntity entity) {
		// This assumes every type has a parent. A top-level type passed here must still have a
		// non-null parent entity.
		List<ShallowEntity> parentsChildren = entity.getParent().getChildren();
		int indexOfEntityInParentsChildren = parentsChildren.indexOf(entity);
		// A class counts as nested when the sibling right before it is named "Nested", which is
		// how a preceding @Nested annotation shows up among the parent's children. At index 0
		// there is no preceding sibling, so the lookup is skipped.
		return indexOfEntityInParentsChildren != 0 && "Nested".equals(parentsChildren.get(indexOfEntityInParentsChildren - 1).getName());
	}

	/** Return whether the given entity represents an abstract class. */
	private static boolean isAbstractClass(ShallowEntity entity) {
		return TokenStreamUtils.contains(entity.ownStartTokens(), ETokenType.ABSTRACT);
	}	
}
