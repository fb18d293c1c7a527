package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Type info extractor for Objective-C and Objective-C++. Handles the parameters of Objective-C
 * methods ("- (void)set:(nullable NSString *)value") and property declarations ("@property
 * (nonatomic, nullable) NSString *name;"); everything else is extracted with the C++ rules. The
 * modifiers of a parameter are the keywords within its type parentheses (such as nullability
 * annotations); those of a property are its attributes and the keywords of its type.
 */
/* package */ class ObjCTypeInfoExtractor implements ITypeInfoExtractor {

	/** Subtype of property declarations. */
	private static final String PROPERTY_SUBTYPE = "property";

	/** The extractor for the C++ parts of the language. */
	private final CLikeTypeInfoExtractor cppExtractor = new CLikeTypeInfoExtractor(LanguageFeatureParser.CPP);

	/** {@inheritDoc} */
	@Override
	public List<TypedVariable> extract(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		if (entity.getType() == EShallowEntityType.METHOD && !tokens.isEmpty()
				&& (tokens.getFirst().getType() == ETokenType.MINUS || tokens.getFirst().getType() == ETokenType.PLUS)) {
			return extractMethodParameters(entity, tokens);
		}
		if (PROPERTY_SUBTYPE.equals(entity.getSubtype())) {
			return extractProperty(entity, tokens);
		}
		return cppExtractor.extract(entity);
	}

	/** Returns the parameters of an Objective-C method: each "name:(type)variable" part. */
	private static List<TypedVariable> extractMethodParameters(ShallowEntity method, List<IToken> tokens) {
		List<TypedVariable> result = new ArrayList<>();
		for (int i = 0; i + 1 < tokens.size(); i++) {
			if (tokens.get(i).getType() != ETokenType.COLON) {
				continue;
			}
			List<IToken> modifiers = new ArrayList<>();
			List<IToken> typeTokens = new ArrayList<>();
			int nameIndex = i + 1;
			if (tokens.get(i + 1).getType() == ETokenType.LPAREN) {
				int close = closingParenthesis(tokens, i + 1);
				splitTypeAndModifiers(tokens.subList(i + 2, close), typeTokens, modifiers);
				nameIndex = close + 1;
			}
			if (nameIndex < tokens.size() && tokens.get(nameIndex).getType() == ETokenType.IDENTIFIER) {
				String typeName = typeTokens.isEmpty() ? "id" : CLikeTypeInfoExtractor.typeText(typeTokens);
				result.add(new TypedVariable(tokens.get(nameIndex).getText(), typeName, modifiers, method));
				i = nameIndex;
			}
		}
		return result;
	}

	/** Returns the variable declared by a property. */
	private static List<TypedVariable> extractProperty(ShallowEntity property, List<IToken> tokens) {
		List<TypedVariable> result = new ArrayList<>();
		List<IToken> modifiers = new ArrayList<>();
		int start = 0;
		while (start < tokens.size() && !tokens.get(start).getText().replace("@", "").equals("property")) {
			start++;
		}
		if (start == tokens.size()) {
			start = 0;
		} else {
			// skip "@property" and its attribute list
			start++;
			if (start < tokens.size() && tokens.get(start).getType() == ETokenType.LPAREN) {
				int close = closingParenthesis(tokens, start);
				modifiers.addAll(tokens.subList(start + 1, close));
				start = close + 1;
			}
		}
		int end = tokens.size();
		while (end > start && tokens.get(end - 1).getType() != ETokenType.IDENTIFIER) {
			end--;
		}
		if (end - 1 <= start) {
			return result;
		}
		List<IToken> typeTokens = new ArrayList<>();
		splitTypeAndModifiers(tokens.subList(start, end - 1), typeTokens, modifiers);
		result.add(new TypedVariable(tokens.get(end - 1).getText(), CLikeTypeInfoExtractor.typeText(typeTokens),
				modifiers, property));
		return result;
	}

	/**
	 * Splits the tokens of a type into the nullability and other annotation keywords (modifiers)
	 * and the remaining type tokens.
	 */
	private static void splitTypeAndModifiers(List<IToken> tokens, List<IToken> typeTokens, List<IToken> modifiers) {
		for (IToken token : tokens) {
			if (token.getType() == ETokenType.NULLABLE || token.getType() == ETokenType.NONNULL
					|| token.getText().startsWith("_Null") || token.getText().startsWith("_Nonnull")
					|| token.getText().startsWith("__null") || token.getText().startsWith("__nonnull")) {
				modifiers.add(token);
			} else {
				typeTokens.add(token);
			}
		}
	}

	/** Returns the index of the parenthesis closing the one at the index (or the last index). */
	private static int closingParenthesis(List<IToken> tokens, int openIndex) {
		int close = TokenStreamUtils.findMatchingClosingToken(tokens, openIndex + 1, ETokenType.LPAREN,
				ETokenType.RPAREN);
		if (close < 0) {
			return tokens.size() - 1;
		}
		return close;
	}
}
