/*
 * Reports JUnit 5 test classes and their test methods that are not package-visible. First it
 * builds the set of annotation names to match: the three fully qualified names, plus the simple
 * name of each one the file imports. For each non-abstract test class that is not both private and
 * static, it checks every direct method child that carries one of those names and no @Override,
 * and reports it when it is public or protected. It then reports the class itself when it is
 * private, protected, or public with no public child.
 */
package eu.galriro.check.java.tests;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;
import eu.galriro.check.framework.util.JavaLanguageFeatureParser;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Implementation of S5786 JUnit 5 test classes and methods should have default package access
 */
@Check(id = "java:S5786", languages = ELanguage.JAVA, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class TestClassesAndMethodsShouldHavePackageVisibilityCheck extends CheckImplementationBase {

	/**
	 * These are matched as written, in qualified form, and also seed the set built by
	 * getImportedJUnitAnnotations.
	 */
	private static final Set<String> JUNIT5_TEST_ANNOTATIONS = Set.of("org.junit.jupiter.api.Test",
			"org.junit.jupiter.api.RepeatedTest", "org.junit.jupiter.api.ParameterizedTest");
	private static final String OVERRIDE_ANNOTATION = "Override";

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> ast = context.getAbstractSyntaxTree(getCodeViewOption());
		Set<String> junit5Annotations = getImportedJUnitAnnotations(ast);
		ShallowEntityTraversalUtils.listEntitiesOfType(ast, EShallowEntityType.TYPE).forEach(t -> handleType(t, junit5Annotations));
	}
	
	/** Returns the fully qualified test annotations plus the simple names of those that are imported. */
	private static Set<String> getImportedJUnitAnnotations(List<ShallowEntity> entities) {
		// The names are copied into a HashSet because the Set.of constant cannot take additions.
		Set<String> result = new HashSet<>(JUNIT5_TEST_ANNOTATIONS);
		List<String> imports = LanguageFeatureParser.JAVA.getImports(entities);
		for (String type : JUNIT5_TEST_ANNOTATIONS) {
			// An import of org.junit.jupiter.api.Test adds "Test", so a plain @Test then matches;
			// RepeatedTest, when not imported, is matched only in its qualified spelling.
			if (imports.contains(type)) {
				String simpleName = StringUtils.splitAtLast(type, '.').getSecond();
				result.add(simpleName);
			}
		}
		return result;
	}

	private void handleType(ShallowEntity type, Set<String> junit5Annotations) {
		if (!JavaLanguageFeatureParser.isTestClass(type) || CLikeLanguageFeatureParserBase.isAbstract(type)) {
			return;
		}

		// Private static test classes are left out completely: neither their methods nor the class
		// itself are reported.
		if (hasVisibility(type, ETokenType.PRIVATE) && hasVisibility(type, ETokenType.STATIC)) {
			// nothing to check...
		} else {
			// Only direct METHOD children are examined here, and each one is reported on its own.
			type.getChildren().stream().filter(child -> child.getType() == EShallowEntityType.METHOD).toList()
					.forEach(m -> handleMethod(m, junit5Annotations));
			// Because && binds tighter than ||, a public class is reported only when no child
			// carries public, while a private or protected class is always reported. For example,
			// a public class whose single test method is public is not reported itself, but that
			// method is.
			if (hasVisibility(type, ETokenType.PUBLIC) && hasNoPublicChildren(type)
					|| hasVisibility(type, ETokenType.PRIVATE) || hasVisibility(type, ETokenType.PROTECTED)) {
				buildFinding(createMessage(type), buildLocation().forEntityFirstLine(type)).createAndStore();
			}
		}
	}
	
	private void handleMethod(ShallowEntity method, Set<String> junit5Annotations) {
		// Methods without one of the collected annotation names, such as helpers, are never
		// reported.
		if (!LanguageFeatureParser.JAVA.hasAnnotation(method, junit5Annotations)) {
			return;
		}

		if (JavaLanguageFeatureParser.hasAnnotation(method, Set.of(OVERRIDE_ANNOTATION))) {
			// In case of overriding public default methods
			return;
		}

		// A private test method is not reported; only public and protected ones are.
		if (hasVisibility(method, ETokenType.PUBLIC) || hasVisibility(method, ETokenType.PROTECTED)) {
			buildFinding(createMessage(method), buildLocation().forEntityFirstLine(method)).createAndStore();
		}
	}

	private static boolean hasNoPublicChildren(ShallowEntity entity) {
		// Every child entity is checked, not only methods, for a public keyword among its own
		// start tokens.
		return entity.getChildren().stream().noneMatch(child -> hasVisibility(child, ETokenType.PUBLIC));
	}


	/**
	 * Despite the parameter names, this works on any entity and any token type; it also serves the
	 * STATIC test above.
	 */
	private static boolean hasVisibility(ShallowEntity type, ETokenType visibility) {
		return TokenStreamUtils.contains(type.ownStartTokens(), visibility);
	}

	private static String createMessage(ShallowEntity entity) {
		// For a class named FooTest this gives "`FooTest` should have package visibility".
		return "`%s` should have package visibility".formatted(entity.getName());
	}
}
