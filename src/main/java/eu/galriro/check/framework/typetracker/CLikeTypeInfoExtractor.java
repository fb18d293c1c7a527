package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Type info extractor for the C-like languages Java, C#, C and C++: parameters of methods and
 * lambdas, variables of declaration statements and attributes, enum literals and the variables
 * declared in the headers of for, foreach, catch, try-with-resources, using and fixed statements.
 * Type names are the type tokens as written, separated by a blank only between two words (e.g.
 * "unsigned int", "Map<String,Integer>", "byte[]"); varargs become arrays.
 */
/* package */ class CLikeTypeInfoExtractor implements ITypeInfoExtractor {

	/** Subtypes of statements whose header may declare variables. */
	private static final Set<String> HEADER_DECLARING_SUBTYPES = Set.of("for", "foreach", "catch", "try", "using",
			"fixed");

	/** Subtype of local variable declaration statements. */
	private static final String LOCAL_VARIABLE_SUBTYPE = "local variable";

	/** Subtype of enum literal attributes. */
	private static final String ENUM_LITERAL_SUBTYPE = "enum literal";

	/** Parameter modifiers (C#) that are not part of the type. */
	private static final Set<ETokenType> PARAMETER_MODIFIERS = EnumSet.of(ETokenType.PARAMS, ETokenType.REF,
			ETokenType.OUT, ETokenType.IN, ETokenType.THIS);

	/** The feature parser of the language. */
	private final CLikeLanguageFeatureParserBase parser;

	/** Constructor. */
	/* package */ CLikeTypeInfoExtractor(CLikeLanguageFeatureParserBase parser) {
		this.parser = parser;
	}

	/** {@inheritDoc} */
	@Override
	public List<TypedVariable> extract(ShallowEntity entity) {
		switch (entity.getType()) {
		case METHOD:
			return extractParameters(entity);
		case ATTRIBUTE:
			if (ENUM_LITERAL_SUBTYPE.equals(entity.getSubtype())) {
				return extractEnumLiteral(entity);
			}
			return extractDeclaration(entity, cutAtBody(entity.ownStartTokens()));
		case STATEMENT:
			if (LOCAL_VARIABLE_SUBTYPE.equals(entity.getSubtype())) {
				return extractDeclaration(entity, cutAtBody(entity.ownStartTokens()));
			}
			if (HEADER_DECLARING_SUBTYPES.contains(entity.getSubtype())) {
				return extractHeaderDeclarations(entity);
			}
			return new ArrayList<>();
		default:
			return new ArrayList<>();
		}
	}

	/** Returns the enum literal as variable of the enum type. */
	private static List<TypedVariable> extractEnumLiteral(ShallowEntity literal) {
		List<TypedVariable> result = new ArrayList<>();
		ShallowEntity enumType = literal.getParent();
		if (literal.getName() != null) {
			result.add(new TypedVariable(literal.getName(), enumType == null ? null : enumType.getName(), List.of(),
					literal));
		}
		return result;
	}

	/**
	 * Returns the tokens before the first top-level brace, "=>" or semicolon (the declaration part of
	 * a C# property, a brace initialization or a statement).
	 */
	private static List<IToken> cutAtBody(List<IToken> tokens) {
		int depth = 0;
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK) {
				depth++;
			} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK) {
				depth--;
			} else if (depth == 0 && (type == ETokenType.LBRACE || type == ETokenType.EQGT || type == ETokenType.DOUBLE_ARROW
					|| type == ETokenType.SEMICOLON)) {
				return tokens.subList(0, i);
			}
		}
		return tokens;
	}

	/** Returns the variables of the declaration tokens, e.g. "final int a = 1, b[]". */
	private List<TypedVariable> extractDeclaration(ShallowEntity entity, List<IToken> declarationTokens) {
		List<TypedVariable> result = new ArrayList<>();
		List<IToken> modifiers = new ArrayList<>();
		List<IToken> tokens = skipAnnotations(declarationTokens, modifiers);
		List<List<IToken>> declarators = parser.splitVariableTokens(tokens);
		if (declarators.isEmpty()) {
			return result;
		}
		List<IToken> first = declarators.getFirst();
		IToken firstName = parser.getVariableNameFromTokens(first);
		if (firstName == null) {
			return result;
		}
		int nameIndex = first.indexOf(firstName);
		List<IToken> typeTokens = splitOffModifiers(first.subList(0, nameIndex), modifiers);
		if (typeTokens.isEmpty()) {
			return result;
		}
		String typeName = typeText(typeTokens);
		result.add(new TypedVariable(firstName.getText(), typeName + arraySuffix(first, nameIndex), modifiers, entity));
		for (List<IToken> declarator : declarators.subList(1, declarators.size())) {
			int index = firstIdentifierIndex(declarator);
			if (index >= 0) {
				String declaratorType = typeText(withoutDeclaratorMarkers(typeTokens)) + typeText(declarator.subList(0, index));
				result.add(new TypedVariable(declarator.get(index).getText(), declaratorType + arraySuffix(declarator, index),
						modifiers, entity));
			}
		}
		return result;
	}

	/**
	 * Returns the type tokens without trailing pointer and reference markers, which belong to the
	 * first declarator only (as in "int *a, b").
	 */
	private static List<IToken> withoutDeclaratorMarkers(List<IToken> typeTokens) {
		int end = typeTokens.size();
		while (end > 1 && (typeTokens.get(end - 1).getType() == ETokenType.MULT
				|| typeTokens.get(end - 1).getType() == ETokenType.AND)) {
			end--;
		}
		return typeTokens.subList(0, end);
	}

	/** Returns the index of the first identifier in the tokens or -1. */
	private static int firstIdentifierIndex(List<IToken> tokens) {
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.IDENTIFIER) {
				return i;
			}
		}
		return -1;
	}

	/** Returns "[]" for each bracket pair following the name before an initializer (as in "int a[]"). */
	private static String arraySuffix(List<IToken> declarator, int nameIndex) {
		StringBuilder suffix = new StringBuilder();
		for (IToken token : declarator.subList(nameIndex + 1, declarator.size())) {
			if (token.getType() == ETokenType.EQ) {
				break;
			}
			if (token.getType() == ETokenType.LBRACK) {
				suffix.append("[]");
			}
		}
		return suffix.toString();
	}

	/**
	 * Removes leading annotations (Java "@Name(...)", C# "[Attribute]") from the tokens, adding
	 * their tokens to the modifiers.
	 */
	private static List<IToken> skipAnnotations(List<IToken> tokens, List<IToken> modifiers) {
		int i = 0;
		while (i < tokens.size()) {
			ETokenType type = tokens.get(i).getType();
			int end;
			if (type == ETokenType.AT_OPERATOR && i + 1 < tokens.size()
					&& tokens.get(i + 1).getType() != ETokenType.INTERFACE) {
				end = i + 2;
				while (end + 1 < tokens.size() && tokens.get(end).getType() == ETokenType.DOT) {
					end += 2;
				}
				if (end < tokens.size() && tokens.get(end).getType() == ETokenType.LPAREN) {
					end = closingIndex(tokens, end) + 1;
				}
			} else if (type == ETokenType.LBRACK) {
				end = closingIndex(tokens, i) + 1;
			} else {
				break;
			}
			end = Math.min(end, tokens.size());
			modifiers.addAll(tokens.subList(i, end));
			i = end;
		}
		return tokens.subList(i, tokens.size());
	}

	/** Returns the index of the token closing the parenthesis or bracket at the index (or the last index). */
	private static int closingIndex(List<IToken> tokens, int openIndex) {
		int depth = 0;
		for (int i = openIndex; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK) {
				depth++;
			} else if ((type == ETokenType.RPAREN || type == ETokenType.RBRACK) && --depth == 0) {
				return i;
			}
		}
		return tokens.size() - 1;
	}

	/**
	 * Splits the leading modifiers (such as "final", "static" or C#'s "ref") off the tokens before a
	 * name, adds them to the modifiers and returns the remaining type tokens.
	 */
	private List<IToken> splitOffModifiers(List<IToken> tokensBeforeName, List<IToken> modifiers) {
		List<IToken> declarationModifiers = parser.getModifiersAndTypeFromTokens(tokensBeforeName).getFirst();
		int start = Math.min(declarationModifiers.size(), tokensBeforeName.size());
		while (start < tokensBeforeName.size() && (PARAMETER_MODIFIERS.contains(tokensBeforeName.get(start).getType())
				|| parser.getModifiersAndTypeFromTokens(tokensBeforeName.subList(start, start + 1)).getFirst()
						.size() == 1)) {
			start++;
		}
		modifiers.addAll(tokensBeforeName.subList(0, start));
		return tokensBeforeName.subList(start, tokensBeforeName.size());
	}

	/**
	 * Returns the type as text: the token texts, separated by a blank only between two words.
	 * A trailing varargs ellipsis is written as array.
	 */
	/* package */ static String typeText(List<IToken> typeTokens) {
		StringBuilder text = new StringBuilder();
		IToken previous = null;
		for (IToken token : typeTokens) {
			if (previous != null && isWord(previous.getText()) && isWord(token.getText())) {
				text.append(' ');
			}
			text.append(token.getText());
			previous = token;
		}
		String result = text.toString();
		if (result.endsWith("...")) {
			result = result.substring(0, result.length() - 3) + "[]";
		}
		return result;
	}

	/** Returns whether the text starts and ends with a letter, digit or underscore. */
	private static boolean isWord(String text) {
		return !text.isEmpty() && isWordCharacter(text.charAt(0)) && isWordCharacter(text.charAt(text.length() - 1));
	}

	/** Returns whether the character may be part of a word. */
	private static boolean isWordCharacter(char character) {
		return Character.isLetterOrDigit(character) || character == '_' || character == '$';
	}

	/** Returns the parameters of a method, function, constructor or lambda. */
	private List<TypedVariable> extractParameters(ShallowEntity method) {
		List<TypedVariable> result = new ArrayList<>();
		List<IToken> tokens = method.ownStartTokens();
		List<List<IToken>> parameters = parser.getSplitParameterTokens(method);
		if (parameters.isEmpty()) {
			IToken lambdaParameter = getUnparenthesizedLambdaParameter(tokens);
			if (lambdaParameter != null) {
				result.add(new TypedVariable(lambdaParameter.getText(), null, List.of(), method));
			}
			return result;
		}
		if (parameters.size() == 1 && parameters.getFirst().size() == 1
				&& parameters.getFirst().getFirst().getType() == ETokenType.VOID) {
			return result;
		}
		for (List<IToken> parameter : parameters) {
			TypedVariable variable = extractParameter(method, parameter);
			if (variable != null) {
				result.add(variable);
			}
		}
		return result;
	}

	/**
	 * Returns the parameter of a lambda without parentheses (such as "x -> {" or "async x => {") or
	 * null.
	 */
	private static @Nullable IToken getUnparenthesizedLambdaParameter(List<IToken> tokens) {
		for (int i = 0; i + 1 < tokens.size(); i++) {
			ETokenType next = tokens.get(i + 1).getType();
			if (tokens.get(i).getType() == ETokenType.IDENTIFIER
					&& (next == ETokenType.ARROW || next == ETokenType.EQGT || next == ETokenType.DOUBLE_ARROW)) {
				return tokens.get(i);
			}
		}
		return null;
	}

	/**
	 * Returns the parameter declared by the tokens. An unnamed parameter (as in a C++ declaration)
	 * gets the empty name, an untyped lambda parameter the unknown type.
	 */
	private @Nullable TypedVariable extractParameter(ShallowEntity method, List<IToken> parameterTokens) {
		List<IToken> modifiers = new ArrayList<>();
		List<IToken> tokens = skipAnnotations(parameterTokens, modifiers);
		if (tokens.isEmpty()) {
			return null;
		}
		IToken name = parser.getVariableNameFromTokens(tokens);
		if (name == null) {
			if (tokens.size() == 1 && tokens.getFirst().getType() == ETokenType.IDENTIFIER
					&& method.getSubtype().equals("lambda")) {
				return new TypedVariable(tokens.getFirst().getText(), null, modifiers, method);
			}
			List<IToken> typeTokens = splitOffModifiers(withoutDefaultValue(tokens), modifiers);
			return new TypedVariable("", typeTokens.isEmpty() ? null : typeText(typeTokens), modifiers, method);
		}
		int nameIndex = tokens.indexOf(name);
		List<IToken> typeTokens = splitOffModifiers(tokens.subList(0, nameIndex), modifiers);
		String typeName = null;
		if (!typeTokens.isEmpty()) {
			typeName = typeText(typeTokens) + arraySuffix(tokens, nameIndex);
		}
		return new TypedVariable(name.getText(), typeName, modifiers, method);
	}

	/** Returns the tokens before a default value ("= ..."). */
	private static List<IToken> withoutDefaultValue(List<IToken> tokens) {
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.EQ) {
				return tokens.subList(0, i);
			}
		}
		return tokens;
	}

	/**
	 * Returns the variables declared in the parenthesized header of a block statement: the
	 * initializer of a for loop, the variable of a foreach loop, a caught exception, or the
	 * resources of try and using statements.
	 */
	private List<TypedVariable> extractHeaderDeclarations(ShallowEntity statement) {
		List<TypedVariable> result = new ArrayList<>();
		List<IToken> tokens = statement.ownStartTokens();
		int open = -1;
		for (int i = 0; i < tokens.size() && i < 3; i++) {
			if (tokens.get(i).getType() == ETokenType.LPAREN) {
				open = i;
				break;
			}
		}
		if (open < 0) {
			return result;
		}
		List<IToken> header = tokens.subList(open + 1, closingIndex(tokens, open));
		for (List<IToken> part : splitTopLevel(header, EnumSet.of(ETokenType.SEMICOLON))) {
			List<IToken> declaration = cutAtTopLevel(part, EnumSet.of(ETokenType.COLON, ETokenType.IN));
			result.addAll(extractDeclaration(statement, declaration));
			if (statement.getSubtype().equals("for") || statement.getSubtype().equals("foreach")) {
				break;
			}
		}
		return result;
	}

	/** Splits the tokens at the top-level tokens of the given types. */
	private static List<List<IToken>> splitTopLevel(List<IToken> tokens, Set<ETokenType> separators) {
		List<List<IToken>> parts = new ArrayList<>();
		List<IToken> rest = tokens;
		while (true) {
			List<IToken> part = cutAtTopLevel(rest, separators);
			parts.add(part);
			if (part.size() == rest.size()) {
				return parts;
			}
			rest = rest.subList(part.size() + 1, rest.size());
		}
	}

	/** Returns the tokens before the first top-level token of the given types. */
	private static List<IToken> cutAtTopLevel(List<IToken> tokens, Set<ETokenType> types) {
		int depth = 0;
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE) {
				depth++;
			} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.RBRACE) {
				depth--;
			} else if (depth == 0 && types.contains(type)) {
				return tokens.subList(0, i);
			}
		}
		return tokens;
	}
}
