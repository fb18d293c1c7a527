package eu.galriro.check.clike;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.cs.CsCheckUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Check for catch blocks that do not pass on the stack trace of a caught exception.
 */
@Check(id = "cqse-dont-hide-exception-stack-trace",
		languages = { ELanguage.JAVA, ELanguage.CS, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP },
		parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class DontHideExceptionStackTraceCheck extends CheckImplementationBase {
	/** Token identifier of the C# `StackTrace` property of an exception. */
	private static final String STACK_TRACE = "StackTrace";

	/**
	 * Token identifier of the `getStackTrace` method of a `Throwable` and of the static `getStackTrace` function of
	 * the `ExceptionUtils` class.
	 */
	private static final String GET_STACK_TRACE = "getStackTrace";

	/** Token identifier of the `ExceptionUtils` class. */
	private static final String EXCEPTION_UTILS = "ExceptionUtils";

	/** Token of a dot. */
	private static final String DOT = ".";

	/** Token of a left parenthesis. */
	private static final String LEFT_PARENTHESIS = "(";

	/** Token of a right parenthesis. */
	private static final String RIGHT_PARENTHESIS = ")";

	/** A string describing the issue identified by this check. */
	private static final String FINDING_MESSAGE = "Exception stacktrace is lost";

	/**
	 * Pattern of the variable in the catch block
	 */
	private static final TokenPattern EXCEPTION_VARIABLE_NAME_PATTERN = new TokenPattern()
			.sequence(ETokenType.IDENTIFIER)
			.group(1)
			.sequence(ETokenType.IDENTIFIER)
			.group(2)
			.sequence(ETokenType.RPAREN, ETokenType.LBRACE);

	/**
	 * Pattern of using a variable as a constructor argument. Examples: new SomeException2(exception) new
	 * SomeException2(a, b, exception) new SomeException2(message: string, inner: exception)
	 */
	private static final TokenPattern VARIABLE_AS_CONSTRUCTOR_ARGUMENT_PATTERN = new TokenPattern()
			.sequence(EnumSet.of(ETokenType.LPAREN, ETokenType.COMMA))
			.optional(ETokenType.IDENTIFIER, ETokenType.COLON)
			.sequence(ETokenType.IDENTIFIER)
			.group(1)
			.sequence(EnumSet.of(ETokenType.RPAREN, ETokenType.COMMA));

	/**
	 * Configurable list of exception types that can be ignored for the lost stack trace finding
	 */
	@CheckOption(
			name = "Exception stacktrace is lost: Ignored exception types",
			description = "A list of exception types for which not to check whether the stacktrace is passed on.")
	private Set<String> ignoredExceptionTypes = CollectionUtils.asHashSet(
			"NumberFormatException");

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()),
				EShallowEntityType.STATEMENT);

		for (ShallowEntity statement : statements) {
			if ("catch".equals(statement.getSubtype())) {
				processEntity(statement);
			}
		}
	}

	/** Check a catch block for findings */
	private void processEntity(ShallowEntity entity) throws CheckException {
		// C# allows catch without a variable, or with only a type; then only a bare rethrow keeps
		// the stack trace.
		if (context.getLanguage() == ELanguage.CS && isAnonymousCsCatchBlock(entity)) {
			checkThrows(entity, this::checkThrowsStatementInAnonymousCsCatchBlock);
			return;
		}

		// Matches type and variable followed by ")" and "{", e.g. "Exception e) {"; a catch with
		// union types or modifiers may not match and is then skipped.
		TokenPatternMatch exceptionVariableMatch = EXCEPTION_VARIABLE_NAME_PATTERN
				.findFirstMatch(entity.ownStartTokens());

		if (exceptionVariableMatch == null) {
			return;
		}

		// The type is compared by its identifier text only, so a qualified type name is not
		// recognised as ignored.
		if (this.ignoredExceptionTypes.contains(exceptionVariableMatch.groupString(1))) {
			// The exception type is ignored
			return;
		}

		String exceptionVariableName = exceptionVariableMatch.groupString(2);
		checkThrows(entity, (throwEntity) -> checkThrowsStatement(exceptionVariableName, throwEntity));
	}

	private static boolean isAnonymousCsCatchBlock(ShallowEntity entity) {
		return TokenStreamUtils.hasTypes(entity.ownStartTokens(), new ETokenType[] { ETokenType.CATCH, ETokenType.LBRACE })
				||
				TokenStreamUtils.hasTypes(entity.ownStartTokens(),
						new ETokenType[] { ETokenType.CATCH, ETokenType.LPAREN, ETokenType.IDENTIFIER, ETokenType.RPAREN,
								ETokenType.LBRACE });
	}

	private static void checkThrows(ShallowEntity catchEntity, ThrowEntityChecker checkFunction)
			throws CheckException {
		// Selects throw statements anywhere under the catch, including inside nested catch blocks.
		for (ShallowEntity throwEntity : select(catchEntity,
				".//STATEMENT[subtype('simple statement') and name-matches('throw')]")) {
			// Excludes throws whose nearest enclosing catch is a nested one, since those are
			// checked when that catch is visited.
			if (belongsToCatch(throwEntity, catchEntity)) {
				checkFunction.check(throwEntity);
			}
		}
	}

	private static boolean belongsToCatch(ShallowEntity entity, ShallowEntity catchEntity) {
		Optional<ShallowEntity> parentCatchEntityOptional = ShallowEntityTraversalUtils.findParentEntity(entity,
				e -> e.getSubtype().equals("catch"));
		return parentCatchEntityOptional.map(parentCatchEntity -> parentCatchEntity.equals(catchEntity)).orElse(false);
	}

	private void checkThrowsStatementInAnonymousCsCatchBlock(ShallowEntity throwEntity) {
		// Only the exact tokens "throw;" count as a rethrow; any other throw in an anonymous catch
		// is reported.
		if (!TokenStreamUtils.hasTypes(throwEntity.includedTokens(),
				new ETokenType[] { ETokenType.THROW, ETokenType.SEMICOLON })) {
			// An anonymous catch block must always rethrow the exception
			createFinding(throwEntity);
		}
	}

	private void checkThrowsStatement(String exceptionVariableName, ShallowEntity throwEntity) {
		// A throw without "new" is treated as passing the exception on, whatever expression it
		// throws.
		if (!TokenStreamUtils.containsAny(throwEntity.ownStartTokens(), new ETokenType[] { ETokenType.NEW })) {
			// A rethrow of the caught exception does not lose the stack trace
			return;
		}

		if (context.getLanguage() == ELanguage.CS &&
				containsStacktraceCallInStringInterpolation(throwEntity, exceptionVariableName)) {
			return;
		}

		// Accepts the caught variable as a positional or named constructor argument, e.g. "new
		// X(msg, e)" or "new X(inner: e)"; it is matched by name only.
		List<TokenPatternMatch> matches = VARIABLE_AS_CONSTRUCTOR_ARGUMENT_PATTERN.findAll(throwEntity.includedTokens());
		for (TokenPatternMatch match : matches) {
			if (match.groupString(1).equals(exceptionVariableName)) {
				// The original exception is given as an argument into the new exception
				return;
			}
		}

		ELanguage fileLanguage = context.getLanguage();
		// Only statements at the same level as the throw are searched for stack trace reads; reads
		// in deeper blocks or earlier scopes are not seen.
		UnmodifiableList<ShallowEntity> siblings = throwEntity.getParent().getChildren();
		for (ShallowEntity sibling : siblings) {
			// For languages other than C# and Java no stack trace read is recognised, so every
			// wrapping throw without the variable as argument is reported.
			if (fileLanguage == ELanguage.CS
					&& entityContainsSequence(sibling, exceptionVariableName, DOT, STACK_TRACE)
					||
					fileLanguage == ELanguage.JAVA
							&& entityContainsJavaGetStackTraceSequence(sibling, exceptionVariableName)) {
				// The function that is responsible for reading the stack trace is called
				return;
			}
		}

		createFinding(throwEntity);
	}

	private static boolean containsStacktraceCallInStringInterpolation(ShallowEntity entity, String exceptionVariableName) {
		// Covers C# messages such as $"{e.StackTrace}" built directly inside the throw statement.
		return !CsCheckUtils
				.checkForVariableUseInStringInterpolation(entity.includedTokens(),
						exceptionVariableName + DOT + STACK_TRACE)
				.isEmpty();

	}

	private static boolean entityContainsSequence(ShallowEntity entity, String... sequence) {
		// Returns true when the identifier-anchored token texts appear consecutively from index 0
		// onward; -1 means not found.
		return TokenStreamTextUtils.findSequence(entity.includedTokens(), 0, ETokenType.IDENTIFIER, sequence) != -1;
	}

	private static boolean entityContainsJavaGetStackTraceSequence(ShallowEntity entity, String exceptionVariableName) {
		// Accepts either "e.getStackTrace" or "ExceptionUtils.getStackTrace(e)" as reading the
		// stack trace.
		return entityContainsSequence(entity, exceptionVariableName, DOT, GET_STACK_TRACE) ||
				entityContainsSequence(entity, EXCEPTION_UTILS, DOT, GET_STACK_TRACE, LEFT_PARENTHESIS,
						exceptionVariableName, RIGHT_PARENTHESIS);
	}

	private void createFinding(ShallowEntity throwEntity) {
		// The location uses the filtered content view, matching the view the syntax tree was built
		// from.
		buildFinding(FINDING_MESSAGE, buildLocation().forEntityFirstLine(throwEntity, ECodeViewOption.ETextViewOption.FILTERED_CONTENT))
				.createAndStore();
	}

	// Lets a check function throw CheckException, which java.util.function.Consumer does not
	// allow.
	@FunctionalInterface
	private interface ThrowEntityChecker {
		void check(ShallowEntity throwEntity) throws CheckException;
	}
}
