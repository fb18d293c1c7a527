/*
 * Finds C# test methods by their attributes. Each instance matches only the attribute name set
 * given to its constructor; the three preset sets cover NUnit, MSTest and xUnit. Every METHOD
 * entity in the file's tree that carries one of those names yields one pair of a test name and a
 * TestImplementation. The name joins the file's namespace, with dots turned into slashes, the
 * chain of enclosing classes joined by "+", and the method name.
 */
package com.melnevo.index.tests.extractor.nunit_mstest;

import com.melnevo.index.dependencies.TypeIndexCache;
import com.melnevo.index.testimpact.TestImplementation;
import com.melnevo.index.tests.extractor.ITestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.TestCaseExtractionUtils;
import com.melnevo.index.tests.extractor.TokenElementTransformContext;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * {@link ITestCaseExtractionStrategy} implementation to determine all test (case)
 * methods via their attributes.
 */
public class CsTestCaseExtractionStrategy implements ITestCaseExtractionStrategy {
	/**
	 * Preset sets meant to be handed to the constructor; a method counts as a test when any one of
	 * its attribute names is in the chosen set.
	 */
	public static final Set<String> NUNIT_TEST_ATTRIBUTE_NAMES = CollectionUtils
			.asHashSet("Test", "TestCase", "TestCaseSource");
	public static final Set<String> MSTEST_TEST_ATTRIBUTE_NAMES = CollectionUtils
			.asHashSet("TestMethod", "DataTestMethod");
	public static final Set<String> XUNIT_TEST_ATTRIBUTE_NAMES = CollectionUtils
			.asHashSet("Fact", "Theory", "Observation");

	private final Set<String> testAttributeNames;

	/**
	 * The given set alone decides which methods this instance reports as tests.
	 */
	public CsTestCaseExtractionStrategy(Set<String> attributeNames) {
		testAttributeNames = attributeNames;
	}

	@Override
	public PairList<String, TestImplementation> extractTestCases(TokenElementTransformContext context,
			TypeIndexCache typeIndex) {
		UnmodifiableList<ShallowEntity> shallowEntities = context.getShallowEntitiesWithPreprocessorTokens();
		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(shallowEntities, EShallowEntityType.METHOD);
		return methods.stream()
				.filter(method -> CLikeLanguageFeatureParserBase
						.hasAnnotation(method, testAttributeNames))
				.map(methodEntity -> extractNameAndTestImplementation(context, methodEntity))
				.collect(PairList.toPairList());
	}

	private static Pair<String, TestImplementation> extractNameAndTestImplementation(
			TokenElementTransformContext context,
			ShallowEntity methodEntity) {
		List<ShallowEntity> entities = context.getShallowEntitiesWithPreprocessorTokens();
		// With no namespace the prefix is ""; namespace Acme.Tests gives "Acme/Tests/".
		String pathPrefix = LanguageFeatureParser.CS
				.getNamespace(entities)
				.map(namespace -> namespace.replace('.', '/') + "/")
				.orElse("");

		String testMethodName = methodEntity.getName();
		// For nested classes this yields, for example, "Outer+Inner", and the same string is used
		// both in the test name and in the uniform path.
		String fullTestClassName = buildTestClassPathForMethod(methodEntity);
		String testName = pathPrefix + fullTestClassName + UniformPathUtils.SEPARATOR
				+ testMethodName;

		UniformPath testPath = TestCaseExtractionUtils
				.convertToTestImplementationUniformPath(context.getUniformPath(), fullTestClassName,
						testMethodName);

		return TestCaseExtractionUtils.buildTestUniformPathWithTestImplementation(testName, context, testPath,
				methodEntity);
	}

	/**
	 * Walks upward from the method while each parent is a TYPE entity of subtype "class", stopping
	 * at the first other parent, such as a namespace or struct.
	 */
	private static String buildTestClassPathForMethod(ShallowEntity method) {
		ShallowEntity currentParent = method.getParent();
		StringBuilder testClassPath = new StringBuilder();
		while (currentParent != null && currentParent.getType() == EShallowEntityType.TYPE
				&& currentParent.getSubtype().equals("class")) {
			// Inserting "+" at the front and then the name at the front puts each outer class
			// before its inner class. For Run inside Inner inside Outer, the builder goes "Inner+"
			// then "Outer+Inner+".
			testClassPath.insert(0, "+");
			testClassPath.insert(0, currentParent.getName());
			currentParent = currentParent.getParent();
		}
		// Drops the trailing "+", so "Outer+Inner+" becomes "Outer+Inner". This requires at least
		// one enclosing class: with none the builder is empty and deleteCharAt(-1) throws
		// StringIndexOutOfBoundsException.
		testClassPath.deleteCharAt(testClassPath.length() - 1);
		return testClassPath.toString();
	}

}
