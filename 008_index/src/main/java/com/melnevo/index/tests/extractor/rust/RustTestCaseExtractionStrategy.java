package com.melnevo.index.tests.extractor.rust;

import com.melnevo.index.dependencies.TypeIndexCache;
import com.melnevo.index.testimpact.TestImplementation;
import com.melnevo.index.tests.extractor.ITestCaseExtractionStrategy;
import com.melnevo.index.tests.extractor.TestCaseExtractionUtils;
import com.melnevo.index.tests.extractor.TokenElementTransformContext;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Detects Rust tests.
 *
 * Searches for functions annotated with a {@code test} attribute (e.g. {@code #[test]}).
 *
 * <p>
 * Tests are given unique names by prefixing the function name with the names of its enclosing modules.
 */
public class RustTestCaseExtractionStrategy implements ITestCaseExtractionStrategy {

	/**
	 * The typeIndex parameter is not used here; detection relies only on shallow entities and
	 * attribute tokens.
	 */
	@Override
	public PairList<String, TestImplementation> extractTestCases(TokenElementTransformContext context,
			TypeIndexCache typeIndex) {
		// The entities with preprocessor tokens are used because Rust attributes appear as META
		// entities that isTestFunction looks for.
		UnmodifiableList<ShallowEntity> shallowEntities = context.getShallowEntitiesWithPreprocessorTokens();
		List<ShallowEntity> functions = ShallowEntityTraversalUtils.listEntitiesOfType(shallowEntities, EShallowEntityType.METHOD);
		PairList<String, TestImplementation> testCases = new PairList<>();
		for (ShallowEntity function : functions) {
			if (!isTestFunction(function)) {
				continue;
			}
			Pair<String, TestImplementation> testCase = extractNameAndTestImplementation(context, function);
			testCases.add(testCase.getFirst(), testCase.getSecond());
		}
		return testCases;
	}

	private static Pair<String, TestImplementation> extractNameAndTestImplementation(TokenElementTransformContext context,
			ShallowEntity function) {
		List<String> pathSegments = buildModuleQualifiedPathSegments(function);
		UniformPath testPath = TestCaseExtractionUtils.convertToTestImplementationUniformPath(context.getUniformPath(),
				pathSegments.toArray(new String[0]));
		// The name is the module-qualified path joined by the uniform path separator, e.g.
		// module1/module2/my_test.
		String testName = String.join(UniformPathUtils.SEPARATOR, pathSegments);

		return TestCaseExtractionUtils.buildTestUniformPathWithTestImplementation(testName, context, testPath, function);
	}

	/**
	 * Builds the module path leading to the given function including the function name itself,
	 * e.g., ["module1", "module2", "my_test"] for the function named "my_test" in module1::module2.
	 */
	private static List<String> buildModuleQualifiedPathSegments(ShallowEntity function) {
		Deque<String> segments = new ArrayDeque<>();
		segments.addFirst(function.getName());

		// Walks up to the root and prepends only named module entities, so enclosing impl blocks
		// or functions add no segment.
		ShallowEntity parent = function.getParent();
		while (parent != null) {
			// Unnamed modules are skipped so a null never becomes a path segment.
			if ("module".equals(parent.getSubtype()) && parent.getName() != null) {
				segments.addFirst(parent.getName());
			}
			parent = parent.getParent();
		}

		return new ArrayList<>(segments);
	}

	/**
	 * Checks if the function has a previous sibling "attribute directive" entity
	 * containing the "test" attribute (e.g. {@code #[test]}).
	 */
	private static boolean isTestFunction(ShallowEntity function) {
		ShallowEntity previousSibling = ShallowEntityTraversalUtils.getPreviousSiblingEntity(function);

		// Only a contiguous run of attribute directives directly before the function counts. Any
		// other entity stops the search, so #[test] on an earlier item is not attributed to this
		// function.
		while (previousSibling != null && isAttributeDirective(previousSibling)) {
			if (isTestAttribute(previousSibling)) {
				return true;
			}
			previousSibling = ShallowEntityTraversalUtils.getPreviousSiblingEntity(previousSibling);
		}

		return false;
	}

	private static boolean isAttributeDirective(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.META
				&& "attribute directive".equals(entity.getSubtype());
	}

	/**
	 * Checks if the given attribute directive uses the {@code test} attribute
	 * by inspecting its token stream; the last identifier of a path such as
	 * {@code #[tokio::test]} is taken as the attribute name.
	 */
	private static boolean isTestAttribute(ShallowEntity attributeDirective) {
		String attributeName = null;

		for (IToken token : attributeDirective.includedTokens()) {
			ETokenType type = token.getType();

			// Skips #, !, [ and :: so inner attributes #![...] and paths like tokio::test reach
			// their identifiers.
			if (type == ETokenType.HASH ||
					type == ETokenType.NOT ||
					type == ETokenType.LBRACK ||
					type == ETokenType.SCOPE) {
				continue;
			}

			// Stops at the first other token, such as ( or ], so arguments in #[test_case(...)]
			// are never read as the name.
			if (type != ETokenType.IDENTIFIER) {
				break;
			}

			// Keeps overwriting, so the last identifier of the path wins: tokio::test gives test,
			// and test::other gives other.
			attributeName = token.getText();
		}

		return "test".equals(attributeName);
	}
}
