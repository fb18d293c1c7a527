/*
 * For C files, reports declarations whose type is not written out. These cover global variables
 * and attributes, the parameters of function declarations, constructor-subtype methods that are
 * not recognised as methods, and function-pointer typedefs that lack a return type or parameter
 * types. execute walks the syntax tree three times, by the entity types ATTRIBUTE, METHOD and
 * TYPE, and dispatches on subtype strings. Each path trims the relevant tokens and hands them to
 * checkType, which stores a finding when LanguageFeatureParser.CPP finds no type among them.
 * Within one parameter list, checking stops at the first finding.
 */
package eu.galriro.check.cpp.misra;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Checks that all variables, functions, struct/union members and typedefs always have a type specified explicitly.
 */
@Check(id = "cqse-types-shall-be-explicitly-specified", languages = { ELanguage.C }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE,
		ECheckParameter.TYPE_RESOLUTION })
public class TypesShallBeExplicitlySpecifiedCheck extends CheckImplementationBase {

	// Group indices used in TYPEDEF_PATTERN. Group 0 collects the tokens from typedef up to the
	// opening parenthesis; group 1 collects the parenthesised parameter list.
	private static final int TYPEDEF_RETURN_TYPE_GROUP = 0;
	private static final int TYPEDEF_PARAMETERS_GROUP = 1;

	// Matches the function-pointer form "typedef RET ( * name ) ( PARAMS )". The helpers below
	// strip the bracketing tokens that each group still carries.
	private static final TokenPattern TYPEDEF_PATTERN = new TokenPattern()
			.skipNested(ETokenType.TYPEDEF, ETokenType.LPAREN, false)
			.group(TYPEDEF_RETURN_TYPE_GROUP)
			.sequence(ETokenType.MULT, ETokenType.IDENTIFIER, ETokenType.RPAREN)
			.skipNested(ETokenType.LPAREN, ETokenType.RPAREN, false)
			.group(TYPEDEF_PARAMETERS_GROUP);

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {

		List<ShallowEntity> entities = context.getAbstractSyntaxTree(getCodeViewOption());

		for (ShallowEntity attribute : ShallowEntityTraversalUtils.listEntitiesOfType(entities, EShallowEntityType.ATTRIBUTE)) {
			// Attributes with any other subtype are not checked.
			if (!attribute.getSubtype().equals("global variable") && !attribute.getSubtype().equals("attribute")) {
				continue;
			}
			checkTypeOfVariableDeclaration(attribute);
		}

		for (ShallowEntity method : ShallowEntityTraversalUtils.listEntitiesOfType(entities, EShallowEntityType.METHOD)) {
			if (method.getSubtype().equals("constructor declaration") || method.getSubtype().equals("constructor")) {
				checkConstructor(method);
			} else if (method.getSubtype().equals("function declaration")) {
				checkFunctionDeclaration(method);
			}
		}

		for (ShallowEntity type : ShallowEntityTraversalUtils.listEntitiesOfType(entities, EShallowEntityType.TYPE)) {
			if (type.getSubtype().equals("typedef")) {
				checkTypdef(type);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	private void checkTypdef(ShallowEntity typedef) {

		// The match is null when the typedef is not in function-pointer form, and both helpers
		// then return without a finding.
		TokenPatternMatch match = TYPEDEF_PATTERN.findFirstMatch(typedef.ownStartTokens());

		// A missing return type is reported alone, so a typedef gets at most one finding from
		// these two checks.
		if (checkTypedefReturnType(typedef, match)) {
			return;
		}

		checkTypedefParameters(typedef, match);
	}

	private void checkTypedefParameters(ShallowEntity entity, TokenPatternMatch match) {
		if (match == null || !match.hasGroup(TYPEDEF_PARAMETERS_GROUP)) {
			return;
		}

		List<IToken> typeTokens = match.groupTokens(TYPEDEF_PARAMETERS_GROUP);
		// Removing the outer parentheses leaves only the comma-separated parameters for
		// splitVariableTokens.
		typeTokens = TokenStreamUtils.removeAtFront(typeTokens, ETokenType.LPAREN);
		typeTokens = TokenStreamUtils.removeAtEnd(typeTokens, ETokenType.RPAREN);

		List<List<IToken>> parameterTokensList = LanguageFeatureParser.CPP.splitVariableTokens(typeTokens);
		checkParameterTypes(entity, parameterTokensList);
	}

	private boolean checkTypedefReturnType(ShallowEntity entity, TokenPatternMatch match) {
		if (match == null || !match.hasGroup(TYPEDEF_RETURN_TYPE_GROUP)) {
			return false;
		}

		List<IToken> typeTokens = match.groupTokens(TYPEDEF_RETURN_TYPE_GROUP);
		typeTokens = TokenStreamUtils.removeAtFront(typeTokens, ETokenType.TYPEDEF);
		// Example: "typedef ( * cb ) ( int )" gives group 0 "typedef (", which is empty after
		// stripping and so is reported.
		typeTokens = TokenStreamUtils.removeAtEnd(typeTokens, ETokenType.LPAREN);

		if (typeTokens.isEmpty()) {
			buildFinding("Type specification missing: Missing return type for typedef `" + entity.getName() + "`", buildLocation()
					.forEntity(entity)).createAndStore();
			return true;
		}

		return false;
	}

	private void checkFunctionDeclaration(ShallowEntity functionDeclaration) {
		List<List<IToken>> parameterTokens = LanguageFeatureParser.CPP.getSplitParameterTokens(functionDeclaration);
		checkParameterTypes(functionDeclaration, parameterTokens);
	}

	private void checkParameterTypes(ShallowEntity entity, List<List<IToken>> parameterTokensList) {

		for (List<IToken> parameterTokens : parameterTokensList) {
			// The skips leave only parameters that have a name after more than one token; the
			// filters run in this order.
			if (hasAtMostOneToken(parameterTokens)) {
				continue;
			}

			if (isStructOrEnumParameter(parameterTokens)) {
				continue;
			}

			if (isVoidOrEllipsis(parameterTokens)) {
				continue;
			}

			// A true result means a finding was stored, and the remaining parameters of this
			// entity are then skipped.
			if (checkType(parameterTokens, "Type specification missing: Missing parameter type for `" + entity.getName() + "`")) {
				break;
			}
		}
	}

	private static boolean hasAtMostOneToken(List<IToken> parameterTokens) {
		// Despite its name, this also returns true when the last token is not an identifier. For
		// example, an unnamed "char *" parameter is skipped, and so is a lone "x".
		return parameterTokens.size() <= 1 || !TokenStreamUtils.endsWith(parameterTokens, ETokenType.IDENTIFIER);
	}

	private static boolean isStructOrEnumParameter(List<IToken> parameterTokens) {
		if (parameterTokens.size() > 1) {
			// Example: "struct s p" starts with STRUCT and ends with an identifier, so it counts
			// as typed.
			return EnumSet.of(ETokenType.STRUCT, ETokenType.ENUM)
					.contains(parameterTokens.get(0).getType()) && TokenStreamUtils.endsWith(parameterTokens, ETokenType.IDENTIFIER);
		}
		return false;
	}

	private void checkConstructor(ShallowEntity constructor) {
		if (!LanguageFeatureParser.CPP.isCppMethod(constructor)) {
			buildFinding("Type specification missing: Missing return type for `" + constructor.getName() + "`", buildLocation()
					.forTokens(constructor.ownStartTokens())).createAndStore();
		}
	}

	private void checkTypeOfVariableDeclaration(ShallowEntity typedef) {
		if (isStructOrUnionOrEnumVariable(typedef)) {
			return;
		}

		List<IToken> tokens = typedef.ownStartTokens();
		// Cuts at the first top-level "=" or ",", ignoring those nested in <> or {}. This keeps
		// initializers and later declarators away from the type parser; for example "x = 5" is
		// reduced to "x".
		int offset = TokenStreamUtils
				.findFirstTopLevel(tokens, ITokenMatcher.anyOfType(ETokenType.EQ, ETokenType.COMMA), List.of(ETokenType.LT, ETokenType.LBRACE),
						List.of(ETokenType.GT, ETokenType.RBRACE));
		if (offset != -1) {
			tokens = tokens.subList(0, offset);
		}

		checkType(tokens, "Type specification missing: Missing declaration type for `" + typedef.getName() + "`");
	}

	private static boolean isStructOrUnionOrEnumVariable(ShallowEntity entity) {
		ShallowEntity previousEntity = ShallowEntityTraversalUtils.getPreviousEntity(entity);
		// A declaration that follows a struct, union or enum entity not closed by ";" is taken as
		// a variable of that type, as in "struct s {...} v;". When the previous entity is the
		// parent, this is the first child and cannot be such a variable.
		if (previousEntity == null || previousEntity == entity.getParent()) {
			return false;
		}
		return Set.of("struct", "union", "enum").contains(previousEntity.getSubtype()) && previousEntity.getAllTokensOfFile()
				.get(previousEntity.getEndTokenIndex() - 1)
				.getType() != ETokenType.SEMICOLON;
	}

	private boolean checkType(List<IToken> typeTokens, String message) {
		if (isCppUnionTypeDeclaration(typeTokens)) {
			return false;
		}

		// The second element is the type text, and null means the parser found no type in these
		// tokens.
		String type = LanguageFeatureParser.CPP.getModifiersAndTypeFromTokens(typeTokens).getSecond();
		if (type == null) {
			buildFinding(message, buildLocation().forTokens(typeTokens)).createAndStore();
			return true;
		}

		return false;
	}

	private static boolean isCppUnionTypeDeclaration(List<IToken> typeTokens) {
		int unionIndex = TokenStreamUtils
				.findFirstTopLevel(typeTokens, ETokenType.UNION, List.of(ETokenType.LBRACE), List.of(ETokenType.RBRACE));
		if (unionIndex == -1) {
			return false;
		}

		// Only a tagged union opened right away, "union NAME {", is exempt; containsSequence
		// checks the three tokens starting at the union keyword.
		return TokenStreamUtils
				.containsSequence(typeTokens, unionIndex, unionIndex + 3, ETokenType.UNION, ETokenType.IDENTIFIER, ETokenType.LBRACE);
	}

	private static boolean isVoidOrEllipsis(List<IToken> parameterTokens) {
		if (parameterTokens.size() == 1) {
			ETokenType type = parameterTokens.get(0).getType();
			return type == ETokenType.VOID || type == ETokenType.ELLIPSIS;
		} else if (parameterTokens.size() > 1) {
			// A parameter of several tokens is exempt only when its second token is the ellipsis.
			ETokenType type = parameterTokens.get(1).getType();
			return type == ETokenType.ELLIPSIS;
		}

		return false;
	}

}
