package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Language feature parser for Objective-C and Objective-C++. Both extend C (C++) and share its
 * rules; this parser adds the Objective-C class and method syntax.
 */
public class ObjectiveCLanguageFeatureParser extends CppLanguageFeatureParser {

	/** The root class of the Objective-C exceptions. */
	private static final String NS_EXCEPTION = "NSException";

	/** The return type of Objective-C methods that do not declare one. */
	private static final String DEFAULT_RETURN_TYPE = "id";

	/** Constructor. */
	ObjectiveCLanguageFeatureParser(ELanguage language) {
		super(language);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Besides the generic C++ exception classes, this is the Objective-C root class NSException.
	 */
	@Override
	public boolean isGenericExceptionClass(String exceptionClassName) {
		return NS_EXCEPTION.equals(exceptionClassName) || super.isGenericExceptionClass(exceptionClassName);
	}

	/**
	 * Returns the name of the superclass given after the colon in the header of the type entity,
	 * such as "NSObject" for "@interface Foo : NSObject &lt;NSCopying&gt;" (or "Bar" for the
	 * Swift class "class Foo: Bar, Baz"), or an empty optional if the header names none.
	 */
	public Optional<String> getSuperClassName(ShallowEntity type) {
		List<IToken> tokens = type.ownStartTokens();
		int depth = 0;
		for (int i = 0; i + 1 < tokens.size(); i++) {
			ETokenType tokenType = tokens.get(i).getType();
			if (tokenType == ETokenType.LBRACE) {
				break;
			}
			if (tokenType == ETokenType.LT || tokenType == ETokenType.LPAREN) {
				depth++;
			} else if (tokenType == ETokenType.GT || tokenType == ETokenType.RPAREN) {
				depth--;
			} else if (tokenType == ETokenType.COLON && depth == 0) {
				IToken next = tokens.get(i + 1);
				if (next.getType() == ETokenType.IDENTIFIER) {
					return Optional.of(next.getText());
				}
				return Optional.empty();
			}
		}
		return Optional.empty();
	}

	/**
	 * Returns the nullability annotations (such as "nullable" or "_Nonnull") and other modifiers
	 * of the return type of the given method together with the return type as text without them,
	 * or null if the method has no return type. For an Objective-C method ("- (nullable NSString
	 * *)name") the return type is given in parentheses after the "-" or "+" and is "id" if it is
	 * missing; for a C function it precedes the name.
	 */
	public @Nullable Pair<List<IToken>, String> getReturnTypeAndModifiers(ShallowEntity method) {
		List<IToken> tokens = method.ownStartTokens();
		List<IToken> modifiers = new ArrayList<>();
		List<IToken> returnTypeTokens;
		if (!tokens.isEmpty() && (tokens.getFirst().getType() == ETokenType.MINUS
				|| tokens.getFirst().getType() == ETokenType.PLUS)) {
			if (tokens.size() < 2 || tokens.get(1).getType() != ETokenType.LPAREN) {
				return Pair.createPair(modifiers, DEFAULT_RETURN_TYPE);
			}
			returnTypeTokens = tokens.subList(2, findClosing(tokens, 1));
		} else {
			List<IToken> header = getHeaderTokens(method);
			if (header.size() < 2) {
				return null;
			}
			modifiers.addAll(getModifiersAndTypeFromTokens(header).getFirst());
			// the name of the function is no part of the return type
			returnTypeTokens = header.subList(Math.min(modifiers.size(), header.size() - 1), header.size() - 1);
		}
		List<IToken> typeTokens = new ArrayList<>();
		for (IToken token : returnTypeTokens) {
			if (isNullabilityAnnotation(token)) {
				modifiers.add(token);
			} else {
				typeTokens.add(token);
			}
		}
		if (typeTokens.isEmpty()) {
			return null;
		}
		return Pair.createPair(modifiers, TokenStreamTextUtils.concatTokenTexts(typeTokens));
	}

	/**
	 * Returns whether the token is a nullability annotation, as a keyword ("nullable", "nonnull")
	 * or as a type qualifier ("_Nullable", "_Nonnull", "_Null_unspecified" and their older forms
	 * with two underscores).
	 */
	private static boolean isNullabilityAnnotation(IToken token) {
		String text = token.getText();
		return token.getType() == ETokenType.NULLABLE || token.getType() == ETokenType.NONNULL
				|| text.startsWith("_Null") || text.startsWith("_Nonnull") || text.startsWith("__null")
				|| text.startsWith("__nonnull");
	}
}
