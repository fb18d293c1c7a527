package eu.galriro.check.cs;

import static eu.galriro.check.framework.scanner.ETokenType.*;

import com.google.common.collect.Sets;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.languages.cs.CsShallowParser;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Abstract check for detecting the usage of a parameter modifier on parameters.
 */
public abstract class NoParameterModifierBase extends CheckImplementationBase {

	/** Group index of the method name. */
	private static final int METHOD_NAME_GROUP_INDEX = 1;

	/** Pattern to find the methode name. */
	private static final TokenPattern METHOD_DECLARATION_PATTERN = new TokenPattern()
			.sequence(IDENTIFIER)
			.group(METHOD_NAME_GROUP_INDEX)
			.skipTo(LPAREN);

	/** Subtype name to be excluded. */
	private static final Set<String> ANONYMOUS_FUNCTION_SUBTYPE_NAMES = Sets.newHashSet(
			"anonymous method",
			"anonymous function",
			"lambda"
	);

	/** The modifier to detect and create findings for. */
	private final ETokenType modifier;

	/** The group of the matched parameter*/
	private static final int PARAMETER_GROUP_INDEX = 0;

	/** to searching for the modifiers those are specific for each different language */
	private TokenPattern modifiedParametersPattern;

	/** Modified Identifier position in the matching pattern */
	private final int identifierInMatchIndex = 0;

	/** The current processing language */
	protected ELanguage language;

	/**
	 * Constructs a new check, detecting the given modifier on a parameter.
	 */
	protected NoParameterModifierBase(ETokenType modifier) {
		this.modifier = modifier;
	}

	@Override
	public void execute() throws CheckException {
		// Only METHOD entities are inspected, so lambdas and anonymous methods reach processEntity
		// only if the parser reports them as methods; processEntity drops those subtypes.
		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.METHOD);
		// The early return keeps setModifiedParametersPatterBasedOnLanguage from reading the first
		// element of an empty list.
		if (methods.isEmpty()) {
			return;
		}
		// The pattern is rebuilt on each run from the language of the first method's file and
		// stays unset if the language is unknown or unsupported.
		setModifiedParametersPatterBasedOnLanguage(methods);

		for (ShallowEntity method : methods) {
			// A cheap token test skips methods without the modifier before running the pattern.
			if (TokenStreamUtils.contains(method.ownStartTokens(), modifier)) {
				processEntity(method);
			}
		}
	}

	/**
	 * Set the modifiedParametersPattern based on different syntaxes for the different languages
	 */
	protected void setModifiedParametersPatterBasedOnLanguage(List<ShallowEntity> entities) {
		// All methods come from the same file, so the first one decides the language for every
		// method in this run.
		language = TokenStreamUtils.getLanguage(entities.get(0).getAllTokensOfFile());
		if (language == null) {
			return;
		}
		switch (language) {
			case PLSQL:
				// In PL/SQL the parameter name comes before the modifier, for example "p IN OUT",
				// so the identifier token is taken.
				modifiedParametersPattern = new TokenPattern()
						.sequence(IDENTIFIER, modifier)
						.group(PARAMETER_GROUP_INDEX);
				break;
			case ESQL:
				// Here the modifier comes before the name, and group 0 takes the token matched
				// first, which is the modifier.
				modifiedParametersPattern = new TokenPattern()
						.sequence(modifier).sequence(IDENTIFIER)
						.group(PARAMETER_GROUP_INDEX);
				break;
			case CS:
				// In C# the modifier is followed by a type, either dotted identifiers or any run
				// of text up to a comma or closing parenthesis, then the name and a comma or ")".
				// For "ref System.Int32 x," the name x is taken.
				modifiedParametersPattern = new TokenPattern()
						.sequence(modifier)
						.alternative(
								new TokenPattern().sequence(CsShallowParser.VALID_IDENTIFIERS)
										.repeated(DOT, CsShallowParser.VALID_IDENTIFIERS),
								new TokenPattern().regex("[^,)]+")
						)
						.sequence(CsShallowParser.VALID_IDENTIFIERS)
						.group(PARAMETER_GROUP_INDEX)
						.alternative(
								new TokenPattern().sequence(COMMA),
								new TokenPattern().sequence(RPAREN)
						);
				break;
			default:
				// The pattern stays unset here, so getModifiedTokens would fail for methods of
				// this language.
				LogManager.getLogger().error("Language '{}' not supported!", language.getReadableName());
		}
	}


	/** Processes a single entity */
	protected void processEntity(ShallowEntity entity) throws CheckException {

		if (ANONYMOUS_FUNCTION_SUBTYPE_NAMES.contains(entity.getSubtype())) {
			return;
		}

		// Only the out modifier has this exemption; extern methods with ref parameters are still
		// reported.
		if (modifier == OUT && TokenStreamUtils.contains(entity.ownStartTokens(), EXTERN)) {
			// out parameters of extern methods are not reported
			return;
		}

		List<String> modifiedParameters = getModifiedTokens(entity).stream().map(IToken::getText).toList();

		TokenPatternMatch methodDeclaration = METHOD_DECLARATION_PATTERN.findFirstMatch(
				entity.ownStartTokens());
		// An identifier followed later by "(" is assumed to exist in every method header; without
		// it the group lookup below would fail.
		CCSMAssert.isNotNull(methodDeclaration);

		String methodName = methodDeclaration.getMatchGroup(METHOD_NAME_GROUP_INDEX).getFirst().getTokens().get(0).getText();
		
		// One finding per modified parameter, all placed on the method's first line.
		for (String parameter : modifiedParameters) {
			String message = String.format("Avoid `%s` for parameter `%s` in method `%s`", modifier.name().toLowerCase(), parameter, methodName);
			buildFinding(message, buildLocation().forEntityFirstLine(entity)).createAndStore();
		}
	}


	/** Returns the modified tokens */
	protected List<IToken> getModifiedTokens(ShallowEntity entity) {
		// Group 0 may hold several tokens; only its first token is kept as the parameter name.
		return modifiedParametersPattern.findAll(entity.ownStartTokens()).stream()
				.map(match -> match.getMatchGroup(PARAMETER_GROUP_INDEX).getFirst().getTokens().get(0))
				.toList();
	}
}
