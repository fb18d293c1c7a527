package eu.galriro.check.framework.util;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/** Language feature parser for C#. */
public class CsLanguageFeatureParser extends CLikeLanguageFeatureParserBase {

	/** Constructor. */
	CsLanguageFeatureParser() {
		// The modifier keywords are passed inline: static fields of this class may not be initialized yet
		// when the shared instance is created during the initialization of LanguageFeatureParser.
		super(ELanguage.CS, Set.of("Exception", "System.Exception", "SystemException", "System.SystemException",
				"ApplicationException", "System.ApplicationException"), EnumSet.of(ETokenType.PUBLIC, ETokenType.PROTECTED,
				ETokenType.PRIVATE, ETokenType.INTERNAL, ETokenType.STATIC, ETokenType.READONLY, ETokenType.CONST,
				ETokenType.ABSTRACT, ETokenType.VIRTUAL, ETokenType.OVERRIDE, ETokenType.SEALED, ETokenType.NEW,
				ETokenType.EXTERN, ETokenType.UNSAFE, ETokenType.VOLATILE, ETokenType.ASYNC));
	}

	/**
	 * Returns a matcher for the keywords of the C# primitive (built-in value) types, such as int
	 * or bool.
	 */
	public ITokenMatcher primitiveTypeToken() {
		return ITokenMatcher.anyOfType(ETokenType.BOOL, ETokenType.BYTE, ETokenType.SBYTE, ETokenType.CHAR,
				ETokenType.DECIMAL, ETokenType.DOUBLE, ETokenType.FLOAT, ETokenType.INT, ETokenType.UINT,
				ETokenType.LONG, ETokenType.ULONG, ETokenType.SHORT, ETokenType.USHORT);
	}

	/** Returns a pattern matching a class header up to the name of the base class. */
	public TokenPattern classExtendsPattern() {
		return new TokenPattern().sequence(ETokenType.COLON);
	}

	/**
	 * Returns the argument tokens of the "this(...)" or "base(...)" call in the header of the
	 * given constructor entity, or an empty list if it has none.
	 */
	public List<IToken> getConstructorCallParameterTokens(ShallowEntity constructor) {
		List<IToken> tokens = constructor.ownStartTokens();
		int parameterListStart = getParameterListStart(tokens);
		if (parameterListStart < 0) {
			return new ArrayList<>();
		}
		int colon = findClosing(tokens, parameterListStart) + 1;
		if (colon + 2 >= tokens.size() || tokens.get(colon).getType() != ETokenType.COLON
				|| tokens.get(colon + 2).getType() != ETokenType.LPAREN) {
			return new ArrayList<>();
		}
		return tokens.subList(colon + 3, findClosing(tokens, colon + 2));
	}

	/**
	 * Returns the name of the namespace declared among the given top-level entities, including
	 * the names of directly nested namespaces (such as "A.B" for "namespace A { namespace B"),
	 * or an empty optional if there is none.
	 */
	public Optional<String> getNamespace(List<ShallowEntity> entities) {
		List<String> names = new ArrayList<>();
		Optional<ShallowEntity> namespace = findNamespace(entities);
		while (namespace.isPresent() && namespace.get().getName() != null) {
			names.add(namespace.get().getName());
			namespace = findNamespace(namespace.get().getChildren());
		}
		if (names.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(String.join(".", names));
	}

	/** Returns the first namespace entity among the given entities. */
	private static Optional<ShallowEntity> findNamespace(List<ShallowEntity> entities) {
		return entities.stream().filter(entity -> entity.getType() == EShallowEntityType.MODULE).findFirst();
	}
}
