package eu.galriro.check.java.tests;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;
import eu.galriro.check.framework.util.JavaLanguageFeatureParser;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * Implementation of S5777 test method should use "assertThrows" instead of "expected" JUnit test parameter
 */
@Check(id = "java:S5777", languages = ELanguage.JAVA, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class AvoidExceptionTestingViaJUnitTestCheck extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> ast = context.getAbstractSyntaxTree(getCodeViewOption());
		ShallowEntityTraversalUtils.listEntitiesOfType(ast, EShallowEntityType.METHOD).forEach(this::handleMethod);
	}

	private void handleMethod(ShallowEntity method) {
		List<ShallowEntity> annotations = CLikeLanguageFeatureParserBase.getAnnotations(method);
		// One method could have multiple `@Test`. So we need the actual annotation, so we can tell the user which one to change.
		Optional<ShallowEntity> testAnnotation = annotations.stream().filter(JavaLanguageFeatureParser::isTestAnnotation)
				.findFirst();
		if (testAnnotation.isEmpty()) {
			return;
		}

		Optional<String> expectException = getExpectException(testAnnotation.get());
		// A finding needs both an `expected` parameter and at least one assertion. A test that
		// only relies on `expected` is not reported.
		if (expectException.isPresent() && hasAssertion(method)) {
			buildFinding(createMessage(expectException.get()), buildLocation().forEntity(testAnnotation.get()))
					.createAndStore();
		}
	}

	/** Return the assigned exception from `@Test(expected = ...)` */
	private static Optional<String> getExpectException(ShallowEntity annotation) {
		// Only tokens between the first parentheses of the annotation are considered. Without a
		// parameter list there are no parameters, so the result is empty.
		List<IToken> parameterList = TokenStreamUtils.tokensBetween(annotation.ownStartTokens(), ETokenType.LPAREN,
				ETokenType.RPAREN);
		List<List<IToken>> parameters = TokenStreamUtils.split(parameterList, ETokenType.COMMA);
		for (List<IToken> tokens : parameters) {
			// A parameter must start with an identifier followed by `=`. For example, `expected =
			// Foo.class` yields the text "expected=Foo.class", because the tokens are joined
			// without spaces.
			if (TokenStreamUtils.startsWith(tokens, ETokenType.IDENTIFIER, ETokenType.EQ)
					&& tokens.getFirst().getText().equals("expected")) {
				return Optional.of(String.join("", tokens.stream().map(IToken::getText).toList()));
			}
		}

		return Optional.empty();
	}

	/** Return whether this method body asserts anything. */
	private static boolean hasAssertion(ShallowEntity method) {
		// do the obvious assertXXX like assertEquals, assertFalse
		// additionally, also detect documented methods in Assert like fail.
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(method.getChildren(), EShallowEntityType.STATEMENT);
		return statements.stream().anyMatch(AvoidExceptionTestingViaJUnitTestCheck::containsAssertion);
	}

	private static boolean containsAssertion(ShallowEntity statement) {
		// The check is a prefix match on any identifier, so `assertEquals`, `Assertions` and
		// custom helpers such as `assertValid` all count. `fail` does not start with either prefix
		// and is not matched.
		Predicate<IToken> predicate = token -> token.getType() == ETokenType.IDENTIFIER
				&& (token.getText().startsWith("assert") || token.getText().startsWith("Assert"));
		return statement.ownStartTokens().stream().anyMatch(predicate);
	}

	/**
	 * Have a custom message to clarify that this check only triggers when the test method also contains
	 * assertions.
	 */
	private static String createMessage(String code) {
		return "Do not use `%s` while having assertions in test method".formatted(code);
	}

}
