/*
 * Collects JUnit test methods from one Java file. Every METHOD entity anywhere in the file's
 * shallow entity tree is kept if it carries an annotation from the union of the simple and
 * qualified test annotation names. Each kept method becomes one pair of a test name and a
 * TestImplementation. The name joins the file's package, with dots turned into slashes, the full
 * class name and the method name. The uniform path is built from the file's uniform path, the
 * class name and the method name.
 */
package com.melnevo.index.tests.extractor.junit;

import com.melnevo.index.dependencies.TypeIndexCache;
import com.melnevo.index.testimpact.TestImplementation;
import com.melnevo.index.tests.extractor.ITestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.TestCaseExtractionUtils;
import com.melnevo.index.tests.extractor.TokenElementTransformContext;

import eu.galriro.check.framework.core.util.CheckForTestUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * {@link ITestCaseExtractionStrategy} implementation to determine all JUnit test methods via their annotations.
 */
public class JUnitTestCaseExtractionStrategy implements ITestCaseExtractionStrategy {

	@Override
	public PairList<String, TestImplementation> extractTestCases(TokenElementTransformContext context,
			TypeIndexCache typeIndex) {
		UnmodifiableList<ShallowEntity> shallowEntities = context.getShallowEntitiesWithPreprocessorTokens();
		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(shallowEntities, EShallowEntityType.METHOD);
		// Methods keep the order that listEntitiesOfType returns, and each method that passes the
		// filter maps to exactly one pair.
		return methods.stream()
				.filter(method -> CLikeLanguageFeatureParserBase.hasAnnotation(method,
						CollectionUtils.unionSet(
								CheckForTestUtils.TEST_ANNOTATION_SIMPLE_NAMES,
								CheckForTestUtils.TEST_ANNOTATION_QUALIFIED_NAMES)))
				.map(shallowEntity -> extractNameAndTestImplementation(context, shallowEntity))
				.collect(PairList.toPairList());
	}

	private static Pair<String, TestImplementation> extractNameAndTestImplementation(
			TokenElementTransformContext context,
			ShallowEntity shallowEntity) {
		// With no package declaration the Optional is empty and the prefix is "", so the name
		// starts directly with the class name; for package com.a.b the prefix is "com/a/b" plus
		// the separator.
		String pathPrefix = LanguageFeatureParser.JAVA
				.getPackageName(context.getShallowEntitiesWithPreprocessorTokens())
				.map(packageName -> packageName.replace('.', '/') + UniformPathUtils.SEPARATOR)
				.orElse("");
		String fullTestClassName = LanguageFeatureParser.JAVA.getFullClassName(shallowEntity);
		String testMethodName = shallowEntity.getName();
		// Example: package com.a.b, class FooTest, method testX gives "com/a/b" + SEPARATOR +
		// "FooTest" + SEPARATOR + "testX".
		String testName = pathPrefix + fullTestClassName + UniformPathUtils.SEPARATOR
				+ testMethodName;
		UniformPath testPath = TestCaseExtractionUtils
				.convertToTestImplementationUniformPath(context.getUniformPath(), fullTestClassName,
						testMethodName);

		return TestCaseExtractionUtils.buildTestUniformPathWithTestImplementation(testName, context, testPath,
				shallowEntity);
	}

}
