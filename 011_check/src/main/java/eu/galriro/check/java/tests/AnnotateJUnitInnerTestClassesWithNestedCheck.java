/*
 * Reports JUnit 5 test classes declared directly inside another type when their @Nested annotation
 * and static modifier disagree. A file with no JUnit 5 import is skipped entirely. Otherwise every
 * type entity is visited, and the check continues only for inner, non-abstract test classes. A
 * static class with @Nested is reported as wrongly annotated, and a non-static class without
 * @Nested is reported as missing the annotation. Static classes without @Nested and non-static
 * classes with @Nested pass.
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

import java.util.List;
import java.util.Set;

/**
 * Implementation of S5790 Inner test classes should be annotated with "@Nested"
 */
@Check(id = "java:S5790", languages = ELanguage.JAVA, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class AnnotateJUnitInnerTestClassesWithNestedCheck extends CheckImplementationBase {

	private static final String NESTED_ANNOTATION = "Nested";

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> ast = context.getAbstractSyntaxTree(getCodeViewOption());
		// The check only concerns JUnit 5 inner classes, so when the tree shows no JUnit 5 import
		// it returns before any traversal.
		if (JavaLanguageFeatureParser.hasNoJUnit5Import(ast)) {
			return;
		}

		ShallowEntityTraversalUtils.listEntitiesOfType(ast, EShallowEntityType.TYPE).forEach(this::handleType);
	}

	private void handleType(ShallowEntity type) {
		// This is computed before the filter because both branches below test it; the annotation
		// is matched by its simple name alone.
		boolean isAnnotatedWithNested = CLikeLanguageFeatureParserBase.hasAnnotation(type, Set.of(NESTED_ANNOTATION));
		if (isInnerClass(type) && !isAbstractClass(type) && JavaLanguageFeatureParser.isTestClass(type)) {

			// Static plus @Nested counts as a superfluous annotation: a static class A carrying
			// @Nested yields "A should not be annotated with `@Nested`".
			if (isAnnotatedWithNested && CLikeLanguageFeatureParserBase.isStatic(type)) {
				buildFinding(createMessage(type, false), buildLocation().forEntityFirstLine(type)).createAndStore();
			} else if (!isAnnotatedWithNested && !CLikeLanguageFeatureParserBase.isStatic(type)) {
				// No other combination reaches a finding, so a static class without @Nested or a
				// non-static class with @Nested stays silent.
				buildFinding(createMessage(type, true), buildLocation().forEntityFirstLine(type)).createAndStore();
			}
		}
	}

	/**
	 * A type counts as inner only when its direct parent is itself a TYPE entity. A null parent is
	 * treated as top-level, and a class whose parent is, for example, a METHOD is not reported.
	 */
	private static boolean isInnerClass(ShallowEntity type) {
		return type.getParent() != null
				&& type.getParent().getType() == EShallowEntityType.TYPE;
	}

	private static boolean isAbstractClass(ShallowEntity type) {
		// This looks only for the abstract keyword among the type's own start tokens.
		return TokenStreamUtils.contains(type.ownStartTokens(), ETokenType.ABSTRACT);
	}

	/**
	 * The flag picks the wording: true means the annotation is missing, false means it is
	 * superfluous.
	 */
	private static String createMessage(ShallowEntity type, boolean shouldBeAnnotatedWithNested) {
		if (shouldBeAnnotatedWithNested) {
			return "%s should be annotated with `@Nested`".formatted(type.getName());
		}

		return "%s should not be annotated with `@Nested`".formatted(type.getName());
	}
}
