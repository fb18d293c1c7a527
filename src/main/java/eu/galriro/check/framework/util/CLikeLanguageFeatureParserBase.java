package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Base class of the language feature parsers for C-like languages (Java, C#, C, C++). Answers
 * questions about modifiers, annotations, parameters, variable declarations and types.
 */
public abstract class CLikeLanguageFeatureParserBase extends LanguageFeatureParser {

	/** Subtypes of the meta entities created for annotations and (C#) attributes. */
	private static final Set<String> ANNOTATION_SUBTYPES = Set.of("annotation", "attribute annotation");

	/** Token types opening a nesting level. */
	private static final Set<ETokenType> OPENING_TYPES = EnumSet.of(ETokenType.LPAREN, ETokenType.LBRACK,
			ETokenType.LBRACE, ETokenType.LT);

	/** Token types closing a nesting level. */
	private static final Set<ETokenType> CLOSING_TYPES = EnumSet.of(ETokenType.RPAREN, ETokenType.RBRACK,
			ETokenType.RBRACE, ETokenType.GT);

	/** Token types that only modify a declaration and are not part of its type. */
	private final Set<ETokenType> modifierTypes;

	/** Constructor. */
	protected CLikeLanguageFeatureParserBase(ELanguage language, Set<String> genericExceptionClassNames,
			Set<ETokenType> modifierTypes) {
		super(language, genericExceptionClassNames);
		this.modifierTypes = modifierTypes;
	}

	/**
	 * Returns the feature parser for the given language, or an empty optional if the language is
	 * not a C-like language with a feature parser.
	 */
	public static Optional<CLikeLanguageFeatureParserBase> getInstance(ELanguage language) {
		return switch (language) {
			case JAVA -> Optional.of(JAVA);
			case CPP -> Optional.of(CPP);
			case C -> Optional.of(C);
			case CS -> Optional.of(CS);
			default -> Optional.empty();
		};
	}

	/**
	 * Returns the annotation entities directly preceding the given entity, in source order. These
	 * are the annotations that apply to the entity.
	 */
	public static List<ShallowEntity> getAnnotations(ShallowEntity entity) {
		ShallowEntity parent = entity.getParent();
		if (parent == null) {
			return new ArrayList<>();
		}
		List<ShallowEntity> siblings = parent.getChildren();
		int index = siblings.indexOf(entity);
		int start = index;
		while (start > 0 && isAnnotation(siblings.get(start - 1))) {
			start--;
		}
		return new ArrayList<>(siblings.subList(Math.max(start, 0), Math.max(index, 0)));
	}

	/** Returns whether the entity is an annotation (or C# attribute) meta entity. */
	private static boolean isAnnotation(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.META && ANNOTATION_SUBTYPES.contains(entity.getSubtype());
	}

	/**
	 * Returns whether the entity is annotated with one of the given annotations. The names may be
	 * simple or fully qualified; an annotation matches if either its simple name or the name as
	 * written in the code is contained.
	 */
	public static boolean hasAnnotation(ShallowEntity entity, Set<String> annotationNames) {
		return getAnnotations(entity).stream().anyMatch(annotation -> annotationNames.contains(annotation.getName())
				|| annotationNames.contains(getWrittenAnnotationName(annotation)));
	}

	/** Returns the (possibly qualified) name of the annotation as written after the "@". */
	protected static String getWrittenAnnotationName(ShallowEntity annotation) {
		StringBuilder name = new StringBuilder();
		List<IToken> tokens = annotation.ownStartTokens();
		for (int i = 1; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type != ETokenType.IDENTIFIER && type != ETokenType.DOT) {
				break;
			}
			name.append(tokens.get(i).getText());
		}
		return name.toString();
	}

	/** Returns whether the declaration of the entity carries the "static" modifier. */
	public static boolean isStatic(ShallowEntity entity) {
		return getHeaderTokens(entity).stream().anyMatch(token -> token.getType() == ETokenType.STATIC);
	}

	/** Returns whether the declaration of the entity carries the "abstract" modifier. */
	public static boolean isAbstract(ShallowEntity entity) {
		return getHeaderTokens(entity).stream().anyMatch(token -> token.getType() == ETokenType.ABSTRACT);
	}

	/**
	 * Returns the start tokens of the entity that precede its parameter list, body or initializer,
	 * i.e. the modifiers, type and name.
	 */
	protected static List<IToken> getHeaderTokens(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACE || type == ETokenType.EQ
					|| type == ETokenType.SEMICOLON) {
				return tokens.subList(0, i);
			}
		}
		return tokens;
	}

	/**
	 * Reduces a type name to its plain name by removing generic or template arguments, array
	 * brackets, pointer and reference markers and surrounding whitespace. For example
	 * "std::vector<int>*" becomes "std::vector".
	 */
	public static String getPlainTypeName(String typeName) {
		StringBuilder plain = new StringBuilder();
		int depth = 0;
		for (char c : typeName.toCharArray()) {
			if (c == '<') {
				depth++;
			} else if (c == '>') {
				depth--;
			} else if (depth == 0 && c != '[' && c != ']' && c != '*' && c != '&') {
				plain.append(c);
			}
		}
		return plain.toString().trim();
	}

	/**
	 * Splits the parameter list of the given method entity into the tokens of the individual
	 * parameters. Returns an empty list if the entity has no parameter list or no parameters.
	 */
	public List<List<IToken>> getSplitParameterTokens(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		int open = getParameterListStart(tokens);
		if (open < 0) {
			return new ArrayList<>();
		}
		int close = findClosing(tokens, open);
		return splitVariableTokens(tokens.subList(open + 1, close));
	}

	/** Returns the index of the opening parenthesis of the parameter list, or -1 if there is none. */
	protected int getParameterListStart(List<IToken> tokens) {
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.LPAREN) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the tokens of the annotations (Java "@Name(...)", C# "[Name(...)]") of the parameters
	 * in the given method header tokens. If only the arguments are requested, only the tokens
	 * within the argument parentheses of the annotations are returned, otherwise the whole
	 * annotations.
	 */
	public List<IToken> getParameterAnnotations(List<IToken> methodHeaderTokens, boolean onlyArguments) {
		List<IToken> result = new ArrayList<>();
		int open = getParameterListStart(methodHeaderTokens);
		if (open < 0) {
			return result;
		}
		int close = findClosing(methodHeaderTokens, open);
		for (List<IToken> parameter : splitVariableTokens(methodHeaderTokens.subList(open + 1, close))) {
			int i = 0;
			while (i < parameter.size()) {
				ETokenType type = parameter.get(i).getType();
				int end;
				if (type == ETokenType.AT_OPERATOR) {
					end = i + 1;
					while (end < parameter.size() && (parameter.get(end).getType() == ETokenType.IDENTIFIER
							|| parameter.get(end).getType() == ETokenType.DOT)) {
						end++;
					}
					if (end < parameter.size() && parameter.get(end).getType() == ETokenType.LPAREN) {
						end = findClosing(parameter, end) + 1;
					}
				} else if (type == ETokenType.LBRACK && i == 0) {
					// a C# attribute section in front of the parameter
					end = findClosing(parameter, i) + 1;
				} else {
					i++;
					continue;
				}
				List<IToken> annotation = parameter.subList(i, Math.min(end, parameter.size()));
				if (onlyArguments) {
					int argumentsStart = TokenStreamUtils.firstTokenMatching(annotation, ETokenType.LPAREN);
					if (argumentsStart >= 0) {
						result.addAll(annotation.subList(argumentsStart + 1, findClosing(annotation, argumentsStart)));
					}
				} else {
					result.addAll(annotation);
				}
				i = end;
			}
		}
		return result;
	}

	/**
	 * Returns the tokens in which the variable with the given name is read. Assignment targets
	 * ("x = 1"), declarations ("int x;") and calls of methods of the same name ("x()") are no
	 * reads. A field may also be read through a qualifier ("this.x", "other.x"); a local variable
	 * is only read by its plain name. If the variable is shadowed (e.g. a field hidden by a
	 * parameter of the same name), its plain name denotes the other variable and is no read of it.
	 */
	public List<IToken> getVariableReadsFromTokens(List<IToken> tokens, String variableName, boolean isField,
			boolean isShadowed) {
		List<IToken> reads = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (token.getType() != ETokenType.IDENTIFIER || !token.getText().equals(variableName)) {
				continue;
			}
			ETokenType previous = i > 0 ? tokens.get(i - 1).getType() : null;
			ETokenType next = i + 1 < tokens.size() ? tokens.get(i + 1).getType() : null;
			boolean qualified = previous == ETokenType.DOT;
			if (next == ETokenType.EQ || next == ETokenType.LPAREN || previous == ETokenType.IDENTIFIER
					|| qualified && !isField || !qualified && isShadowed) {
				continue;
			}
			reads.add(token);
		}
		return reads;
	}

	/**
	 * Returns the index of the token closing the nesting level opened at the given index, or the
	 * size of the list if it is not closed.
	 */
	protected static int findClosing(List<IToken> tokens, int openIndex) {
		int depth = 0;
		for (int i = openIndex; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (OPENING_TYPES.contains(type)) {
				depth++;
			} else if (CLOSING_TYPES.contains(type)) {
				depth--;
				if (depth == 0) {
					return i;
				}
			}
		}
		return tokens.size();
	}

	/**
	 * Splits the tokens of a comma separated list (parameters, declared variables, template
	 * arguments) at the commas that are not nested in parentheses, brackets, braces or angle
	 * brackets. Returns an empty list for empty input.
	 */
	public List<List<IToken>> splitVariableTokens(List<IToken> tokens) {
		List<List<IToken>> result = new ArrayList<>();
		if (tokens.isEmpty()) {
			return result;
		}
		int depth = 0;
		int start = 0;
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (OPENING_TYPES.contains(type)) {
				depth++;
			} else if (CLOSING_TYPES.contains(type)) {
				depth = Math.max(0, depth - 1);
			} else if (type == ETokenType.COMMA && depth == 0) {
				result.add(tokens.subList(start, i));
				start = i + 1;
			}
		}
		result.add(tokens.subList(start, tokens.size()));
		return result;
	}

	/**
	 * Returns the tokens of a single variable or parameter declaration without its initializer
	 * and without trailing array brackets.
	 */
	private static List<IToken> getDeclaratorTokens(List<IToken> tokens) {
		int end = tokens.size();
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.EQ) {
				end = i;
				break;
			}
		}
		while (end > 0 && tokens.get(end - 1).getType() == ETokenType.RBRACK) {
			int open = end - 1;
			while (open > 0 && tokens.get(open).getType() != ETokenType.LBRACK) {
				open--;
			}
			end = open;
		}
		return tokens.subList(0, end);
	}

	/**
	 * Returns the name token of a single variable or parameter declaration (such as "const int x
	 * = 5"), or null if the declaration has no name (such as an unnamed parameter "int").
	 */
	public @Nullable IToken getVariableNameFromTokens(List<IToken> tokens) {
		List<IToken> declarator = getDeclaratorTokens(tokens);
		if (declarator.size() < 2) {
			return null;
		}
		IToken last = declarator.getLast();
		if (last.getType() != ETokenType.IDENTIFIER) {
			return null;
		}
		return last;
	}

	/**
	 * Returns the type of a single variable or parameter declaration as text, without modifiers
	 * and name, or null if no type can be found.
	 */
	public @Nullable String getVariableTypeFromTokens(List<IToken> tokens) {
		return getModifiersAndTypeFromTokens(tokens).getSecond();
	}

	/**
	 * Splits a single variable or parameter declaration into its leading modifier tokens and its
	 * type text (without the name). The type is null if the declaration contains no type.
	 */
	public Pair<List<IToken>, @Nullable String> getModifiersAndTypeFromTokens(List<IToken> tokens) {
		List<IToken> declarator = getDeclaratorTokens(tokens);
		if (getVariableNameFromTokens(tokens) != null) {
			declarator = declarator.subList(0, declarator.size() - 1);
		}
		int typeStart = 0;
		while (typeStart < declarator.size() && modifierTypes.contains(declarator.get(typeStart).getType())) {
			typeStart++;
		}
		List<IToken> modifiers = new ArrayList<>(declarator.subList(0, typeStart));
		List<IToken> typeTokens = declarator.subList(typeStart, declarator.size());
		if (typeTokens.isEmpty()) {
			return Pair.createPair(modifiers, null);
		}
		return Pair.createPair(modifiers, TokenStreamTextUtils.concatTokenTexts(typeTokens));
	}

	/**
	 * Returns the name tokens of all variables declared by the given declaration tokens, such as
	 * a and b for "public IntPtr a, b = x;".
	 */
	public List<IToken> getVariableNamesFromTokens(List<IToken> tokens) {
		List<IToken> declaration = tokens;
		if (!declaration.isEmpty() && declaration.getLast().getType() == ETokenType.SEMICOLON) {
			declaration = declaration.subList(0, declaration.size() - 1);
		}
		List<IToken> names = new ArrayList<>();
		List<List<IToken>> declarators = splitVariableTokens(declaration);
		for (int i = 0; i < declarators.size(); i++) {
			List<IToken> declarator = declarators.get(i);
			if (i == 0) {
				IToken name = getVariableNameFromTokens(declarator);
				if (name != null) {
					names.add(name);
				}
			} else {
				declarator.stream().filter(token -> token.getType() == ETokenType.IDENTIFIER).findFirst()
						.ifPresent(names::add);
			}
		}
		return names;
	}

	/** Returns whether the given statement tokens declare at least one variable. */
	public boolean isVariableDeclaration(List<IToken> tokens) {
		if (tokens.isEmpty() || tokens.getFirst().getType() == ETokenType.RETURN) {
			return false;
		}
		List<IToken> first = splitVariableTokens(tokens).getFirst();
		List<IToken> declarator = getDeclaratorTokens(first);
		if (declarator.size() < 2 || getVariableNameFromTokens(first) == null) {
			return false;
		}
		IToken beforeName = declarator.get(declarator.size() - 2);
		return beforeName.getType() != ETokenType.DOT && beforeName.getType().getTokenClass() != ETokenType.ETokenClass.OPERATOR
				|| isTypeSuffix(beforeName.getType());
	}

	/** Returns whether the token type may end a type (such as a pointer or generic closing). */
	private static boolean isTypeSuffix(ETokenType type) {
		return type == ETokenType.GT || type == ETokenType.MULT || type == ETokenType.AND
				|| type == ETokenType.RBRACK;
	}

	/**
	 * Returns the return type of the given method entity as text, or null if it has none (such as
	 * a constructor).
	 */
	public @Nullable String getReturnType(ShallowEntity method) {
		List<IToken> header = getHeaderTokens(method);
		if (header.size() < 2) {
			return null;
		}
		return getModifiersAndTypeFromTokens(header).getSecond();
	}

	/**
	 * Returns the types of the parameters of the given method entity as text, in declaration
	 * order. A parameter without a recognizable type yields an empty optional.
	 */
	public List<Optional<String>> getParameterTypeNames(ShallowEntity method) {
		List<Optional<String>> typeNames = new ArrayList<>();
		for (List<IToken> parameter : getSplitParameterTokens(method)) {
			typeNames.add(Optional.ofNullable(getVariableTypeFromTokens(parameter)));
		}
		return typeNames;
	}
}
