package eu.galriro.check.cpp.misra;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.ICheckContext;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * <h2>cqse-functions-in-prototype-form</h2>
 *
 * <h3>Summary</h3>
 * <p>Checks for function declarations and definitions which are not in prototype form.</p>
 *
 * <h3>Description</h3>
 * <p>This check enforces that functions are in prototype form, i.e. all parameters are named. To
 * additionally require an explicit void for empty parameter lists, the
 * {@link #checkVoidForEmptyParameters} option should be enabled.</p>
 *
 * <h3>Example</h3>
 * <p>Examples of <b>problematic</b> prototypes:</p>
 *
 * <ul>
 *   <li><code>int test(int);</code></li>
 * </ul>
 *
 * <p>Alternative prototype representation for <b>non-problematic</b> prototypes:</p>
 *
 * <ul>
 *   <li><code>int test(int arg);</code></li>
 * </ul>
 *
 * <h3>Configuration</h3>
 * <ul>
 *   <li><b>Force to explicitly specify void for functions without parameters:</b>
 *       Checks whether void is missing in the parameter list of a C function.</li>
 * </ul>
 *
 * <h3>Exclusion Pattern Support</h3>
 * <p>This is a Single File Check. When excluding files, you can either include the entire file or
 * explicitly include only the lines that represent a violation. In the first case, violations will
 * be suppressed when their start line is contained in the excluded text region. In the second case,
 * violations will be suppressed when their covered line range fully encloses the given excluded
 * text region.</p>
 *
 */
@Check(id = "cqse-functions-in-prototype-form", languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C },
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class FunctionsInPrototypeFormCheck extends CheckImplementationBase {

	@CheckOption(name = "Force to explicitly specify void for functions without parameters", description =
			"Enable this to check Misra conformance. "
			+ "In C a function with the following signature 'int foo()' takes an unspecified "
			+ "number of arguments. To explicitly specify that the function takes no arguments "
			+ "void should be used eg. 'int foo(void)'. "
			+ "In C++ this is not the case and enabling this check leads to false positives.")
	private boolean checkVoidForEmptyParameters = false;

	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	/** Multi-Token pattern to find function pointer declarations. */
	private static final TokenPattern FUNCTION_POINTER_PATTERN = new TokenPattern().sequence(ETokenType.LPAREN, ETokenType.MULT,
			ETokenType.IDENTIFIER, ETokenType.RPAREN).skipNested(ETokenType.LPAREN, ETokenType.RPAREN, false).group(0);

	@Override
	public void execute() throws CheckException {
		// Type names are gathered in the first pass, so the later declaration pass can tell types
		// from constructor arguments in the same file.
		Set<String> namesOfTypesDefinedInCurrentFile = new HashSet<>();

		List<ShallowEntity> entities = context.getAbstractSyntaxTree(getCodeViewOption());

		for (ShallowEntity type : ShallowEntityTraversalUtils.listEntitiesOfType(entities, EShallowEntityType.TYPE)) {
			namesOfTypesDefinedInCurrentFile.add(type.getName());
			// Only typedefs are checked here, as they may declare function pointer types with
			// parameter lists.
			if (type.getSubtype().equals("typedef")) {
				processTypedef(type);
			}
		}

		for (ShallowEntity method : ShallowEntityTraversalUtils.listEntitiesOfType(entities, EShallowEntityType.METHOD)) {
			// A "function declaration" may also be a variable initialised through a constructor
			// call, so it goes through the constructor heuristic. Definitions and function
			// pointers are checked directly.
			if (method.getSubtype().equals("function declaration")) {
				processFunctionDeclaration(method, namesOfTypesDefinedInCurrentFile);
			} else if (method.getSubtype().equals("function")
					|| method.getSubtype().equals("function pointer declaration")) {
				processMethod(method);
			}
		}
	}

	/**
	 * Checks the parameters of the given function declaration, unless they look like the arguments
	 * of a constructor invocation. This is assumed if a parameter is a C++ style argument, or if no
	 * parameter before such an argument looks like a data type.
	 */
	private void processFunctionDeclaration(ShallowEntity functionDeclarationEntity,
			Set<String> namesOfDefinedTypes) throws CheckException {

		List<List<IToken>> parameters = LanguageFeatureParser.CPP.getSplitParameterTokens(functionDeclarationEntity);

		if (!areArgumentsForConstructorInvocation(parameters,
				namesOfDefinedTypes)) {
			processParameters(functionDeclarationEntity, parameters);
		}
	}

	// With no parameters it returns false, so empty lists are still checked for missing void.
	// Parameters are scanned in order: an argument-like token means an invocation, and a known
	// type means a declaration. If neither is found, the entity is treated as an invocation.
	private static boolean areArgumentsForConstructorInvocation(List<List<IToken>> parameters,
			Set<String> namesOfDefinedTypes) {
		if (parameters.isEmpty()) {
			return false;
		}
		for (List<IToken> parameter : parameters) {
			if (isCppArgument(parameter)) {
				return true;
			}

			// The whole parameter text is compared, so only a parameter that is a bare type name
			// matches. For example, `size_t` matches, but `size_t n` does not.
			String parameterName = TokenStreamTextUtils.concatTokenTexts(parameter);
			if (isCppDataType(parameterName, namesOfDefinedTypes)) {
				return false;
			}
		}
		return true;
	}

	/** Returns {@code true} in case the given parameter is a C++ style argument. */
	private static boolean isCppArgument(List<IToken> parameter) {
		// A single token counts as an argument only if it is a literal, as in `Foo x(5);`.
		if (parameter.size() == 1) {
			return parameter.get(0).getType().isLiteral();
		}
		for (IToken token : parameter) {
			ETokenType currentType = token.getType();
			// Braces, member access or commas inside one parameter only appear in expressions, not
			// in parameter declarations.
			if (currentType == ETokenType.LBRACE || currentType == ETokenType.DOT || currentType == ETokenType.COMMA) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns {@code true} in case the given parameters looks like a C++ data type, based on a
	 * naive heuristic: The name ends with {@code _t} or is in the set of defined types of the current
	 * file.
	 */
	private static boolean isCppDataType(String parameterName, Set<String> namesOfDefinedTypes) {
		return parameterName.endsWith("_t") || namesOfDefinedTypes.contains(parameterName);
	}

	/**
	 * This extracts the parameters of a the given entity in case it's a typedef declaring a function
	 * pointer.
	 */
	private void processTypedef(ShallowEntity entity) throws CheckException {
		// The group holds the parenthesised list following `(*name)`. Typedefs without that shape
		// are ignored.
		TokenPatternMatch match = FUNCTION_POINTER_PATTERN.findFirstMatch(entity.ownStartTokens());
		if (match == null) {
			return;
		}
		List<IToken> parameterTokens = TokenStreamUtils
				.tokensBetweenWithNesting(match.groupTokens(0), ETokenType.LPAREN, ETokenType.RPAREN);
		processParameters(entity, LanguageFeatureParser.CPP.splitVariableTokens(parameterTokens));
	}

	/**
	 * Checks the parameters of the given method. Templated methods whose parameters all stem from
	 * the template parameters are skipped.
	 *
	 * @param entity shall be the method entity to check
	 * @throws CheckException {@code CheckException}
	 */
	private void processMethod(ShallowEntity entity) throws CheckException {
		List<List<IToken>> parameters = LanguageFeatureParser.CPP.getSplitParameterTokens(entity);
		// Parameters are checked unless the method is templated and all of its parameters refer to
		// template parameters or have a commented name.
		if (!isTemplatedMethod(entity) || !allMethodParametersAreInTemplateSpecialization(entity,
				parameters)) {
			processParameters(entity, parameters);
		}
	}

	/**
	 * Checks for each parameter that there is a name specified.
	 *
	 * @param entity      shall be the entity for which the findings are created
	 * @param parameters  the parameters to be checked.
	 * @throws CheckException {@code CheckException}
	 */
	private void processParameters(ShallowEntity entity, List<List<IToken>> parameters)
			throws CheckException {
		// The void finding appears only for an empty list with the option enabled. An empty list
		// with the option disabled reports nothing.
		if (parameters.isEmpty() && checkVoidForEmptyParameters) {
			buildFinding("Not in prototype form, missing ``void`` in parameter list",
					buildLocation().forTokens(entity.ownStartTokens())).createAndStore();
		} else {
			for (List<IToken> parameter : parameters) {
				if (parameter.isEmpty()) {
					continue;
				}

				// A leading void, as in `(void)`, or an ellipsis ends the scan, because the
				// remaining parameters are not checked.
				if (parameter.get(0).getType() != ETokenType.VOID
						&& !TokenStreamUtils.contains(parameter, ETokenType.ELLIPSIS)) {
					// WHERE is turned into an identifier so that a parameter named `where` is
					// recognised as a name.
					parameter = substituteWhereToken(parameter);
					String type = getParameterType(context, parameter);
					IToken variableName = getParameterVariableName(context, parameter);

					if (variableName == null || StringUtils.isEmpty(type)) {
						if (entity.getSubtype().equals("function")
								&& isCommentedParameterName(parameter)) {
							continue;
						}
						buildFinding("Not all parameter names are specified",
								buildLocation().forTokens(entity.ownStartTokens())).createAndStore();
						// At most one finding is created per entity, located at its start tokens.
						break;
					}
				} else {
					break;
				}
			}
		}
	}

	private static String getParameterType(ICheckContext context, List<IToken> parameter) {
		if (context.getLanguage() == ELanguage.CPP || context.getLanguage() == ELanguage.CPP_MS_CLI) {
			return LanguageFeatureParser.CPP.getVariableTypeFromTokens(parameter);
		}
		return LanguageFeatureParser.C.getVariableTypeFromTokens(parameter);
	}

	private static IToken getParameterVariableName(ICheckContext context, List<IToken> parameter) {
		if (context.getLanguage() == ELanguage.CPP || context.getLanguage() == ELanguage.CPP_MS_CLI) {
			return LanguageFeatureParser.CPP.getVariableNameFromTokens(parameter);
		}
		return LanguageFeatureParser.C.getVariableNameFromTokens(parameter);
	}

	/** Returns <code>true</code> if the given entity is a templated method entity. */
	private static boolean isTemplatedMethod(ShallowEntity entity) {
		// A method counts as templated when the entity directly before it is a template entity.
		ShallowEntity previousEntity = ShallowEntityTraversalUtils.getPreviousEntity(entity);
		if (previousEntity == null) {
			return false;
		}
		return previousEntity.getSubtype().equals("template");
	}

	/**
	 * Returns <code>true</code> if every method parameter either uses a template parameter or is
	 * followed by a comment.
	 * @throws CheckException {@code CheckException}
	 */
	private boolean allMethodParametersAreInTemplateSpecialization(ShallowEntity methodEntity,
			List<List<IToken>> methodParameters) throws CheckException {
		ShallowEntity templateEntity = ShallowEntityTraversalUtils.getPreviousEntity(methodEntity);
		List<List<IToken>> templateParameters = getTemplateParameters(templateEntity);
		for (List<IToken> methodParameter : methodParameters) {
			if (!existsInTemplateParameters(methodParameter, templateParameters)
					&& !isCommentedParameterName(methodParameter)) {
				return false;
			}
		}
		return true;
	}

	/** Returns the split parameters between the {@code LT} and {@code GT} tokens of the given entity. */
	private static List<List<IToken>> getTemplateParameters(ShallowEntity templateEntity) {
		if (templateEntity == null) {
			return Collections.emptyList();
		}
		List<IToken> templateParameters = TokenStreamUtils
				.tokensBetweenWithNesting(templateEntity.ownStartTokens(), ETokenType.LT, ETokenType.GT);
		return LanguageFeatureParser.CPP.splitVariableTokens(templateParameters);
	}

	/**
	 * Returns <code>true</code> when at least one token of {@code methodParameter} matches a token
	 * type and token text from any of the templateParameters.
	 */
	private static boolean existsInTemplateParameters(List<IToken> methodParameter,
			List<List<IToken>> templateParameters) {
		for (List<IToken> templateParameter : templateParameters) {
			// A match needs the same type and text for any single token, so `T* p` matches
			// template parameter `T`.
			if (methodParameter.stream().anyMatch(
					token -> TokenStreamUtils.getTokenByTypeAndText(templateParameter, token.getText(),
							Collections.singleton(token.getType())) != null)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns <code>true</code> when the parameter is directly followed by a traditional comment,
	 * e.g. a commented-out parameter name.
	 */
	private boolean isCommentedParameterName(List<IToken> parameter) throws CheckException {
		// Looks up the token right after the parameter in the full token stream of the code view,
		// since comments are absent from the parameter list. It requires a non-empty parameter.
		List<IToken> tokens = context.getTokens(getCodeViewOption());
		int parameterIndex = TokenStreamUtils.indexOfByOffset(tokens, parameter.get(0).getOffset());
		return parameterIndex + parameter.size() < tokens.size()
				&& tokens.get(parameterIndex + parameter.size()).getType() == ETokenType.TRADITIONAL_COMMENT;
	}

	/**
	 * Create tokens where every WHERE token is substituted by an IDENTIFIER token.
	 */
	private static List<IToken> substituteWhereToken(List<IToken> tokens) {
		List<IToken> tokensWithSubstitutions = new ArrayList<>();
		for (IToken token : tokens) {
			if (token.getType() == ETokenType.WHERE) {
				token = token.newToken(ETokenType.IDENTIFIER, token.getOffset(), token.getLineNumber(),
						token.getText(), token.getOriginId());
			}
			tokensWithSubstitutions.add(token);
		}
		return tokensWithSubstitutions;
	}
}
