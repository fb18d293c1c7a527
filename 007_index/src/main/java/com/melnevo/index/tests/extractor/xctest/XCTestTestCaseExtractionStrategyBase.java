/*
 * Finds XCTest test methods in a file. Subclasses choose which top-level type entities are
 * candidates and which token sequence a test signature must start with. The base keeps each
 * candidate's methods whose signature matches and whose name starts with "test", and then drops
 * any class whose superclass chain, followed through the type index, never reaches XCTest,
 * XCTestCase or XCTestSuite. Results follow HashMap iteration order, not source order.
 */
package com.melnevo.index.tests.extractor.xctest;

import com.melnevo.index.dependencies.TypeIndexCache;
import com.melnevo.index.dependencies.type.Type;
import com.melnevo.index.testimpact.TestImplementation;
import com.melnevo.index.tests.extractor.ITestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.TestCaseExtractionUtils;
import com.melnevo.index.tests.extractor.TokenElementTransformContext;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Strategy for analyzing test methods in order to extract test information. */
public abstract class XCTestTestCaseExtractionStrategyBase implements ITestCaseExtractionStrategy {

	/**
	 * A class whose own name is one of these counts as a test class too, which also ends the
	 * superclass walk.
	 */
	private static final Set<String> XCTEST_TEST_TYPES = Set.of("XCTest", "XCTestCase", "XCTestSuite");
	private static final String XCTEST_TEST_METHOD_PREFIX = "test";

	@Override
	public PairList<String, TestImplementation> extractTestCases(TokenElementTransformContext context, TypeIndexCache typeIndex) throws StorageException {
		var results = new PairList<String, TestImplementation>();
		UnmodifiableList<ShallowEntity> shallowEntities = context.getShallowEntitiesWithPreprocessorTokens();
		List<ShallowEntity> types = extractTypes(shallowEntities);
		// Classes without matching methods never reach the type index lookups below.
		HashMap<ShallowEntity, List<ShallowEntity>> classToXCTestMethodsMap = getEntityToXCTestMethodMap(types);
		for (Map.Entry<ShallowEntity, List<ShallowEntity>> entry : classToXCTestMethodsMap.entrySet()) {
			ShallowEntity clazz = entry.getKey();
			List<ShallowEntity> methods = entry.getValue();
			// For FooTests extending BaseTests extending XCTestCase, two superclass lookups are
			// made before this returns true.
			if (this.isImplementationDescendantOfXCTest(clazz.getName(), typeIndex)) {
				for (ShallowEntity method : methods) {
					var nameAndTestImplementation = extractNameAndTestImplementation(context, clazz, method);
					results.add(nameAndTestImplementation);
				}
			}
		}

		return results;
	}

	/**
	 * Returns a map from each of the given types to its XCTest methods. Types
	 * without such methods are left out.
	 */
	private HashMap<ShallowEntity, List<ShallowEntity>> getEntityToXCTestMethodMap(List<ShallowEntity> types) {
		HashMap<ShallowEntity, List<ShallowEntity>> classToXCTestMethodsMap = new HashMap<>();
		for (ShallowEntity type : types) {
			// Lists method entities found below the type's children, which are then filtered by
			// signature and name.
			List<ShallowEntity> testMethods = ShallowEntityTraversalUtils
					.listEntitiesOfType(type.getChildren(), EShallowEntityType.METHOD).stream()
					.filter(this::isXCTestMethod).toList();
			if (!testMethods.isEmpty()) {
				classToXCTestMethodsMap.put(type, testMethods);
			}
		}

		return classToXCTestMethodsMap;
	}

	/**
	 * Walks up the superclass chain one index lookup per level and answers false as soon as a name
	 * cannot be resolved further.
	 */
	private boolean isImplementationDescendantOfXCTest(@Nullable String className, TypeIndexCache typeIndex)
			throws StorageException {
		// A null name comes from getSuperClass when no supertype was found, so null is the normal
		// end of the walk.
		if (className == null || className.isEmpty()) {
			return false;
		}

		if (XCTEST_TEST_TYPES.contains(className)) {
			return true;
		} else {
			className = this.getSuperClass(className, typeIndex);
			return this.isImplementationDescendantOfXCTest(className, typeIndex);
		}
	}

	// get the superType via the typeinfo
	private String getSuperClass(String className, TypeIndexCache typeIndex) throws StorageException {
		// Only one name is requested, so at most the first entry of the result is read.
		var fileList = typeIndex.getFilesForTypes(List.of(className));
		if (fileList.isEmpty()) {
			return null;
		}

		var files = fileList.get(0);
		if (files.isEmpty()) {
			return null;
		}

		// The first file that records supertypes for the class decides. Only the first supertype
		// is followed, so in Swift "class A: B, P" follows B.
		for (var file : files) {
			var types = typeIndex.getTypeInfo(file).getTypes();
			// Assumes each file listed for the name declares a type with exactly that name,
			// otherwise get() throws.
			var clazz = types.stream().filter(type -> type.getName().equals(className)).findFirst().get();
			var superTypes = clazz.getSuperTypes();
			if (!CollectionUtils.isNullOrEmpty(superTypes)) {
				return superTypes.get(0);
			}
		}

		return null;
	}

	protected abstract List<ShallowEntity> extractTypes(UnmodifiableList<ShallowEntity> shallowEntities);

	@SuppressWarnings("java:S2325")
	private boolean isXCTestMethod(ShallowEntity method) {
		UnmodifiableList<IToken> signatureTokens = method.ownStartTokens();
		// Rejects signatures shorter than the required sequence before any matching is tried.
		if (signatureTokens.size() < getTestMethodSequence().length) {
			return false;
		}

		// The match is anchored at the first signature token, so a pattern occurring later in the
		// signature does not count.
		boolean hasNoParametersAndReturnsVoid = TokenStreamUtils.hasTokenTypeSequence(signatureTokens, 0, getTestMethodSequence());
		// The prefix test is case-sensitive: "testLogin" and "testing" pass, "Test" and
		// "checkTest" do not.
		return hasNoParametersAndReturnsVoid && method.getName() != null && method.getName()
				.startsWith(XCTEST_TEST_METHOD_PREFIX);
	}

	/**
	 * Constructs the {@link TestImplementation} and the corresponding test name
	 * for the given method.
	 */
	private static @NonNull Pair<String, TestImplementation> extractNameAndTestImplementation(TokenElementTransformContext context, ShallowEntity topLevelClass, ShallowEntity method) {
		String fullTestClassName = topLevelClass.getName();
		String testMethodName = method.getName();

		// The name carries the file's uniform path, then the class, then the method, each joined
		// with SEPARATOR.
		String testName =
				context.getUniformPath() + UniformPathUtils.SEPARATOR + fullTestClassName + UniformPathUtils.SEPARATOR
						+ testMethodName;
		UniformPath testPath = TestCaseExtractionUtils.convertToTestImplementationUniformPath(context.getUniformPath(),
				fullTestClassName, testMethodName);

		return TestCaseExtractionUtils.buildTestUniformPathWithTestImplementation(testName, context, testPath, method);
	}

	protected abstract ETokenType[] getTestMethodSequence();
}
