package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.PreprocessedTokenStreamUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Language feature parser for C++, also used for C. */
public class CppLanguageFeatureParser extends CLikeLanguageFeatureParserBase {

	/** Regular expression matching a valid C/C++ identifier. */
	public static final String VALID_IDENTIFIER_PATTERN = "[a-zA-Z_][a-zA-Z0-9_]*";

	/**
	 * Token types that are keywords only in the Microsoft C++/CLI dialect and are plain
	 * identifiers in standard C++.
	 */
	public static final Set<ETokenType> MS_CPP_CLI_KEYWORDS = EnumSet.of(ETokenType.DELEGATE, ETokenType.EVENT,
			ETokenType.FINALLY, ETokenType.IN, ETokenType.OVERRIDE, ETokenType.SAFE_CAST, ETokenType.SEALED);

	/** Separator of namespace and class qualifiers. */
	private static final String SCOPE_SEPARATOR = "::";

	/** Keywords of the built-in types. */
	private static final Set<ETokenType> PRIMITIVE_TYPES = EnumSet.of(ETokenType.VOID, ETokenType.BOOL,
			ETokenType.CHAR, ETokenType.WCHAR_T, ETokenType.SHORT, ETokenType.INT, ETokenType.LONG, ETokenType.FLOAT,
			ETokenType.DOUBLE, ETokenType.SIGNED, ETokenType.UNSIGNED, ETokenType.AUTO);

	/** Token types that may precede a unary operator (i.e. cannot end an operand). */
	private static final Set<ETokenType> OPERAND_END_TYPES = EnumSet.of(ETokenType.IDENTIFIER, ETokenType.RPAREN,
			ETokenType.RBRACK, ETokenType.INTEGER_LITERAL, ETokenType.FLOATING_POINT_LITERAL, ETokenType.THIS);

	/** Constructor. */
	CppLanguageFeatureParser(ELanguage language) {
		// The modifier keywords are passed inline: static fields of this class may not be initialized yet
		// when the shared instance is created during the initialization of LanguageFeatureParser.
		super(language, Set.of("std::exception", "exception"), EnumSet.of(ETokenType.STATIC, ETokenType.EXTERN,
				ETokenType.INLINE, ETokenType.VIRTUAL, ETokenType.EXPLICIT, ETokenType.FRIEND, ETokenType.MUTABLE,
				ETokenType.REGISTER, ETokenType.THREAD_LOCAL, ETokenType.CONSTEXPR));
	}

	/** Returns whether the token is a built-in type keyword or a (user defined) type name. */
	public boolean isTypeToken(IToken token) {
		return PRIMITIVE_TYPES.contains(token.getType()) || token.getType() == ETokenType.IDENTIFIER
				|| token.getType() == ETokenType.GT;
	}

	/** Returns whether the declaration of the entity carries the "virtual" keyword. */
	public boolean isVirtual(ShallowEntity entity) {
		return containsInHeader(entity, ETokenType.VIRTUAL);
	}

	/** Returns whether the declaration (without parameters and body) contains one of the types. */
	private static boolean containsInHeader(ShallowEntity entity, ETokenType... types) {
		Set<ETokenType> typeSet = EnumSet.of(types[0], types);
		return getHeaderTokens(entity).stream().anyMatch(token -> typeSet.contains(token.getType()));
	}

	/** Returns whether the attribute entity is declared const or constexpr. */
	public boolean isConstant(ShallowEntity entity) {
		return containsInHeader(entity, ETokenType.CONST, ETokenType.CONSTEXPR);
	}

	/**
	 * Returns whether the type entity is a top-level class, i.e. is only nested in namespaces (if
	 * at all).
	 */
	public boolean isTopLevelClass(ShallowEntity type) {
		for (ShallowEntity parent = type.getParent(); parent != null; parent = parent.getParent()) {
			if (parent.getType() != EShallowEntityType.MODULE) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns whether the entity has internal linkage, i.e. is declared static or lies in an
	 * anonymous namespace.
	 */
	public boolean entityHasInternalLinkage(ShallowEntity entity) {
		if (containsInHeader(entity, ETokenType.STATIC)) {
			return true;
		}
		for (ShallowEntity parent = entity.getParent(); parent != null; parent = parent.getParent()) {
			if (parent.getType() == EShallowEntityType.MODULE && parent.getName() == null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns whether the function entity is a method of a class, i.e. is declared in a class or
	 * its name is qualified with a class name (such as "Foo::bar").
	 */
	public boolean isCppMethod(ShallowEntity entity) {
		ShallowEntity parent = entity.getParent();
		return parent != null && parent.getType() == EShallowEntityType.TYPE
				|| containsInHeader(entity, ETokenType.SCOPE);
	}

	/** Returns whether the function entity is a declaration without a body. */
	public boolean isMethodDeclaration(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		return entity.getType() == EShallowEntityType.METHOD && !tokens.isEmpty()
				&& tokens.getLast().getType() == ETokenType.SEMICOLON;
	}

	/** Returns whether the function entity declares the return type void. */
	public boolean hasVoidReturnType(ShallowEntity entity) {
		return "void".equals(getReturnType(entity));
	}

	/** Returns whether the function entity declares its return type with "auto". */
	public boolean hasAutoReturnType(ShallowEntity entity) {
		return containsInHeader(entity, ETokenType.AUTO);
	}

	/**
	 * Returns whether the function entity is declared not to return, via "[[noreturn]]",
	 * "_Noreturn" or a noreturn attribute.
	 */
	public boolean isNoreturn(ShallowEntity entity) {
		return getHeaderTokens(entity).stream().anyMatch(token -> token.getType() == ETokenType.NORETURN
				|| token.getText().equals("noreturn") || token.getText().equals("_Noreturn"));
	}

	/**
	 * Returns the names of the types used as template arguments in the given tokens, such as "T"
	 * for "vector<T> v". The list may be modified by the caller.
	 */
	public List<String> getGenericTypeNames(List<IToken> tokens) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() != ETokenType.LT) {
				continue;
			}
			int close = findClosing(tokens, i);
			for (List<IToken> argument : splitVariableTokens(tokens.subList(i + 1, close))) {
				if (!argument.isEmpty()) {
					names.add(getPlainTypeName(TokenStreamTextUtils.concatTokenTexts(argument)));
				}
			}
		}
		return names;
	}

	/**
	 * Returns whether the type name denotes the given fully qualified type name, either directly
	 * or by qualifying it with one of the imported namespaces.
	 */
	public boolean matchesFullQualifiedTypeName(String typeName, Collection<String> importedNamespaces,
			String fullQualifiedTypeName) {
		String name = typeName.startsWith(SCOPE_SEPARATOR) ? typeName.substring(2) : typeName;
		if (name.equals(fullQualifiedTypeName)) {
			return true;
		}
		return importedNamespaces.stream()
				.anyMatch(namespace -> (namespace + SCOPE_SEPARATOR + name).equals(fullQualifiedTypeName));
	}

	/**
	 * Returns whether the tokens use a pointer operator: a dereference, a pointer declarator or
	 * a member access through a pointer.
	 */
	public boolean containsPointerOperator(List<IToken> tokens) {
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.POINTERTO || type == ETokenType.ARROW) {
				return true;
			}
			if (type == ETokenType.MULT && (i == 0 || !OPERAND_END_TYPES.contains(tokens.get(i - 1).getType())
					|| isTypeDeclarator(tokens, i))) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether the "*" at the given index follows a type in a declaration such as "int *p". */
	private boolean isTypeDeclarator(List<IToken> tokens, int index) {
		IToken previous = tokens.get(index - 1);
		return PRIMITIVE_TYPES.contains(previous.getType()) || index == 1 && previous.getType() == ETokenType.IDENTIFIER;
	}

	/** Returns whether the tokens take the address of something with the unary "&" operator. */
	public boolean containsAddressOfUsage(List<IToken> tokens) {
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.AND
					&& (i == 0 || !OPERAND_END_TYPES.contains(tokens.get(i - 1).getType())
							&& !PRIMITIVE_TYPES.contains(tokens.get(i - 1).getType()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the type aliases declared in the given tokens by "typedef Type Alias;" or "using
	 * Alias = Type;", mapping each alias name to the tokens of the aliased type.
	 */
	public Map<String, List<IToken>> getAliasMapping(List<IToken> tokens) {
		Map<String, List<IToken>> aliases = new HashMap<>();
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type != ETokenType.TYPEDEF && type != ETokenType.USING) {
				continue;
			}
			int end = i + 1;
			while (end < tokens.size() && tokens.get(end).getType() != ETokenType.SEMICOLON) {
				end++;
			}
			List<IToken> declaration = tokens.subList(i + 1, end);
			if (type == ETokenType.TYPEDEF && declaration.size() > 1
					&& declaration.getLast().getType() == ETokenType.IDENTIFIER) {
				aliases.put(declaration.getLast().getText(), declaration.subList(0, declaration.size() - 1));
			} else if (type == ETokenType.USING && declaration.size() > 2
					&& declaration.get(0).getType() == ETokenType.IDENTIFIER
					&& declaration.get(1).getType() == ETokenType.EQ) {
				aliases.put(declaration.get(0).getText(), declaration.subList(2, declaration.size()));
			}
			i = end;
		}
		return aliases;
	}

	/**
	 * Replaces each identifier in the given tokens that is an alias of the given mapping (see
	 * {@link #getAliasMapping(List)}) by the tokens of the aliased type.
	 */
	public List<IToken> resolveAliases(List<IToken> tokens, Map<String, List<IToken>> aliases) {
		List<IToken> resolved = new ArrayList<>();
		for (IToken token : tokens) {
			List<IToken> aliased = aliases.get(token.getText());
			if (token.getType() == ETokenType.IDENTIFIER && aliased != null) {
				resolved.addAll(aliased);
			} else {
				resolved.add(token);
			}
		}
		return resolved;
	}

	/**
	 * Returns whether the parameters are those of a copy constructor of the given class, i.e. a
	 * single reference to the (possibly const or volatile) class.
	 */
	public boolean isCopyConstructor(List<List<IToken>> parameters, String className) {
		return isSingleReferenceTo(parameters, className, ETokenType.AND);
	}

	/**
	 * Returns whether the parameters are those of a move constructor of the given class, i.e. a
	 * single rvalue reference to the class.
	 */
	public boolean isMoveConstructor(List<List<IToken>> parameters, String className) {
		return isSingleReferenceTo(parameters, className, ETokenType.ANDAND);
	}

	/**
	 * Returns whether there is exactly one parameter, whose type (ignoring const and volatile) is
	 * the class name followed by the given reference token.
	 */
	private static boolean isSingleReferenceTo(List<List<IToken>> parameters, String className,
			ETokenType referenceType) {
		if (parameters.size() != 1) {
			return false;
		}
		List<IToken> typeTokens = parameters.getFirst().stream()
				.filter(token -> token.getType() != ETokenType.CONST && token.getType() != ETokenType.VOLATILE)
				.toList();
		return typeTokens.size() >= 2 && typeTokens.get(0).getText().equals(className)
				&& typeTokens.get(1).getType() == referenceType;
	}

	/**
	 * Returns whether the own start tokens of the (preprocessed) entity, e.g. the head of a
	 * statement with its condition, contain tokens created by a macro expansion.
	 */
	public boolean containsMacroExpandedContent(ShallowEntity entity) {
		return PreprocessedTokenStreamUtils.containsMacroExpandedContent(entity.ownStartTokens());
	}
}
