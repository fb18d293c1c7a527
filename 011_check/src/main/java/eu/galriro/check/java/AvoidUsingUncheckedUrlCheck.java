package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;

import java.net.URL;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.markup.MarkupUtils;

/**
 *  A misconfigured URL object may lead to critical issues, such as performing server-side request forgery (SSRF) when untrusted input is used.
 *
 *  <ul>
 *  <li> TP: URL variable {@code Url} is given directly from the user without any sanitization. It later
 *  calls one of the vulnerable methods.
 *  <li> TN: URL variable {@code Url} received from a trusted resource. It may be freed from harmful inputs in this case.
 *  </ul>
 *
 *  TODO `URL` does not always represent {@link java.net.URL}
 */
@Check(id = "cqse-avoid-using-unchecked-url", languages = ELanguage.JAVA)
public class AvoidUsingUncheckedUrlCheck extends CheckImplementationBase {

	/**
	 * Method names on a tracked URL variable, or on an inline constructed URL, that produce a
	 * finding; any other method call on a tracked variable stops its tracking.
	 */
	private static final Set<String> VULNERABLE_METHODS = Set.of("getContent", "openConnection", "openStream");

	private static final String FINDINGS_MESSAGE = "Using of an unchecked " + MarkupUtils.formatAsSourceCode("URL")
			+ " object can be insecure";

	/**
	 * Splitting stops after the first top-level dot, so a match yields exactly two parts: the
	 * constructor and the rest of the chain.
	 */
	private static final int SPLIT_LIMIT = 2;

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfTypes(
				context.getAbstractSyntaxTree(getCodeViewOption()), EnumSet.of(EShallowEntityType.STATEMENT));

		// Shared across all statements of the file, so a variable assigned in one statement is
		// checked in later ones; names are not scoped, so equal names in different methods share
		// one entry.
		Collection<String> urlVariables = new HashSet<>();
		for (ShallowEntity statement : statements) {
			List<IToken> tokens = statement.ownStartTokens();

			// Type lookup always uses the filtered code view, independent of the view used for the
			// statement list.
			ScopedTypeLookup typeLookup = context
					.getTypeResolution(ECodeViewOption.FILTERED)
					.getTypeLookup(statement);

			findUrlVariable(typeLookup, tokens).ifPresent(urlVariables::add);

			// Runs after the assignment scan, so a vulnerable call in the same statement as the
			// assignment is already matched.
			checkUrlVariables(tokens, urlVariables);

			checkSingleLineStatements(typeLookup, tokens);

		}
	}

	/**
	 * @implNote Does not support {@code new java.net.URL(...)}.
	 */
	private Optional<String> findUrlVariable(ScopedTypeLookup typeLookup, List<IToken> tokens) {
		// Matches `x = new T(` with a simple type name; the returned index points at the assigned
		// identifier.
		int index = TokenStreamUtils.firstTokenOfTypeSequence(
				tokens, 0, tokens.size(),
					ETokenType.IDENTIFIER,
					ETokenType.EQ,
					ETokenType.NEW,
					ETokenType.IDENTIFIER, // qualified type names are not matched
					ETokenType.LPAREN
		);

		if (index != -1) {
			// Skips the identifier and `=`, leaving a list that starts at `new`, as expected by
			// the constructor helpers.
			List<IToken> constructor = tokens.subList(index + 2, tokens.size()); // new URL(...)

			if (isUrlConstructor(constructor)) {
				if (hasVulnerableParameter(typeLookup, constructor)) {
					String variable = tokens.get(index).getText();
					return Optional.of(variable);
				}
			}
		}

		return Optional.empty();
	}


	/**
	 * <b>Note:</b>
	 * <br> Assuming we only want method calls along the construction
	 */
	private void checkUrlVariables(List<IToken> tokens, Collection<String> urlVariables) {
		List<Integer> indices = TokenStreamUtils.firstTokenOfTypeSequences(
				tokens, 0,
					ETokenType.IDENTIFIER,
					ETokenType.DOT,
					ETokenType.IDENTIFIER, // method call
					ETokenType.LPAREN
		);

		// Each index points at the receiver identifier; the method name is two tokens further,
		// past the dot.
		for (Integer index : indices) {
			IToken object = tokens.get(index);
			IToken method = tokens.get(index + 2);

			if (urlVariables.contains(object.getText())) {
				if (VULNERABLE_METHODS.contains(method.getText())) {
					// The finding is placed on the receiver token, and the variable stays tracked,
					// so each later vulnerable call is reported again.
					buildFinding(FINDINGS_MESSAGE, buildLocation().forToken(object)).createAndStore();
				}

				else {
					// Executing some other operation with it
					urlVariables.remove(object.getText());
				}
			}
		}
	}

	/**
	 * <b>Note:</b>
	 * <br> When urls were in a single line like in <code>new URL(url).getContent()</code>.
	 */
	private void checkSingleLineStatements(ScopedTypeLookup typeLookup, List<IToken> tokens) {
		List<Integer> indices = TokenStreamUtils.firstTokenOfTypeSequences(
				tokens, 0,
					ETokenType.NEW,
					ETokenType.IDENTIFIER,
					ETokenType.LPAREN
		);

		for (Integer index : indices) {
			List<List<IToken>> splitTokens =
					TokenStreamUtils.splitWithNesting(
							tokens.subList(index, tokens.size()),
							Set.of(ETokenType.DOT),
							List.of(ETokenType.LPAREN),
							List.of(ETokenType.RPAREN),
							SPLIT_LIMIT
					);

			// Fewer than two parts means no dot follows the constructor at the top level, so no
			// method is called on the new object.
			if (splitTokens.size() != SPLIT_LIMIT) {
				continue;
			}

			List<IToken> constructor = splitTokens.get(0);
			List<IToken> methodCall = splitTokens.get(1);

			if (isUrlConstructor(constructor)) {
				if (hasVulnerableParameter(typeLookup, constructor)) {
					if (isMethodCall(methodCall)) {
						String methodName = methodCall.get(0).getText();
						if (VULNERABLE_METHODS.contains(methodName)) {
							// Token 1 of the constructor part is the type name, so the finding
							// points at `URL`.
							buildFinding(FINDINGS_MESSAGE, buildLocation()
									.forToken(constructor.get(1)))
									.createAndStore();

						}
					}
				}
			}
		}

	}


	private boolean isUrlConstructor(List<IToken> constructor) {
		// Five tokens is the minimum for `new URL(x)`: new, URL, (, x, ).
		if (constructor.size() < 5) { // shorter than `new URL(x)`
			return false;
		}

		// Only the simple name is compared, so any class named URL matches, whatever its package.
		return URL.class.getSimpleName().equals(constructor.get(1).getText());
	}

	private boolean hasVulnerableParameter(ScopedTypeLookup typeLookup, List<IToken> constructor) {
		/**
		 * {@code new URL(identifier) -> identifier; new URL(identifier, ...) -> identifier, ...   --all must be safe}
		 */
		List<IToken> parameter = constructor.subList(3, constructor.size());

		/**
		 * Finding the potential elements vulnerable to SSRF
		 */
		boolean hasVariableInParameter = parameter.stream()
				.filter(t -> t.getType().isIdentifier())
				.map(IToken::getText)
				.anyMatch(text -> typeLookup.getTypeInfo(text) != null);

		boolean hasStringLiteral = parameter.stream()
				.map(IToken::getType)
				.anyMatch(ETokenType.STRING_LITERAL::equals);

		// An identifier with no type information is taken as a method name.
		boolean hasMethodInParameter = parameter.stream()
				.filter(t -> t.getType().isIdentifier())
				.map(IToken::getText)
				.anyMatch(text -> typeLookup.getTypeInfo(text) == null);

		/**
		 * Flags variables or methods as arguments: `new URL(url)` or `new URL(getDynamicInput())`
		 * */
		return hasVariableInParameter || (!hasStringLiteral && hasMethodInParameter);
	}


	/**
	 * At least three tokens are needed for `name(` plus a closing parenthesis.
	 */
	private boolean isMethodCall(List<IToken> methodCall) {
		return methodCall.size() >= 3 && TokenStreamUtils.hasTokenTypeSequence(
				methodCall, 0,
					ETokenType.IDENTIFIER,
					ETokenType.LPAREN
		);
	}

}
