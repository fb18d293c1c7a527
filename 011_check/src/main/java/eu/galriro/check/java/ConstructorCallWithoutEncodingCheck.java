/*
 * Reports constructor calls that turn bytes into characters without naming an encoding. execute
 * gathers statement and attribute entities, processTokens finds each `new Name(` in an entity's
 * own tokens, and extractParameters splits the argument tokens into top-level parameters. String
 * calls are judged by parameter count plus type lookups for byte arrays and charsets, while the
 * three reader/writer names are flagged on a single argument alone. Each hit becomes a finding
 * anchored on the constructor name token.
 */
package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Checks for occurrences of {@link String} constructors that transform a byte sequence using the platform encoding,
 * i.e. that do not take any encoding parameter.
 *
 * This check additionally reports the single-argument constructors of <code>InputStreamReader</code>,
 * <code>OutputStreamWriter</code> and <code>FileReader</code>, which also use the platform encoding.
 */
@Check(id = "cqse-constructor-call-without-encoding", languages = { ELanguage.JAVA }, parameters = {
		ECheckParameter.TYPE_RESOLUTION, ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class ConstructorCallWithoutEncodingCheck extends CheckImplementationBase {

	/** Check name */
	public static final String CHECK_NAME = "Transformation of byte sequence into String must consider encoding";

	// Token-type pattern of a constructor call; processTokens reads the name at the match index
	// plus one, so the name must be the single identifier right after new.
	private static final ETokenType[] CONSTRUCTOR_CALL_SEQUENCE = { ETokenType.NEW, ETokenType.IDENTIFIER,
			ETokenType.LPAREN };

	private static final Set<String> IO_STREAM_CONSTRUCTOR_NAMES = CollectionUtils.asHashSet("InputStreamReader",
			"OutputStreamWriter", "FileReader");

	private static final Set<String> STRING_CONSTRUCTOR_NAMES = CollectionUtils.asHashSet("String");

	// Maps an opening bracket to its closer for extractParameters, which only looks up the LPAREN
	// and LBRACE entries.
	private static final Map<ETokenType, ETokenType> MATCHING_TOKEN_TYPES = new HashMap<>();

	static {
		MATCHING_TOKEN_TYPES.put(ETokenType.LPAREN, ETokenType.RPAREN);
		MATCHING_TOKEN_TYPES.put(ETokenType.LBRACE, ETokenType.RBRACE);
		MATCHING_TOKEN_TYPES.put(ETokenType.LBRACK, ETokenType.RBRACK);
	}

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// Attributes are included so that calls in their tokens are scanned as well as those in
		// statements.
		List<ShallowEntity> selectedEntities = ShallowEntityTraversalUtils.listEntitiesOfTypes(
				context.getAbstractSyntaxTree(getCodeViewOption()),
				EnumSet.of(EShallowEntityType.STATEMENT, EShallowEntityType.ATTRIBUTE));
		for (ShallowEntity selectedEntity : selectedEntities) {
			processEntity(selectedEntity);
		}
	}

	private void processEntity(ShallowEntity entity) throws CheckException {
		// Start tokens are always scanned; end tokens are scanned only when the entity has
		// children.
		processTokens(entity, entity.ownStartTokens());
		if (entity.hasChildren()) {
			processTokens(entity, entity.ownEndTokens());
		}
	}

	private void processTokens(ShallowEntity entity, List<IToken> tokens) throws CheckException {
		// Each returned index points at the new token of one match, so callIndex + 1 is the
		// constructor name.
		List<Integer> callIndices = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, CONSTRUCTOR_CALL_SEQUENCE);
		for (Integer callIndex : callIndices) {
			IToken constructorNameToken = tokens.get(callIndex + 1);
			String constructorName = constructorNameToken.getText();
			if (STRING_CONSTRUCTOR_NAMES.contains(constructorName)) {
				// The type lookup is built only for String calls and is scoped to this entity, so
				// local variable names resolve to their declared types; it always uses the
				// FILTERED view.
				ScopedTypeLookup typeLookup = context.getTypeResolution(ECodeViewOption.FILTERED)
						.getTypeLookup(entity);
				stringCheck(typeLookup, constructorNameToken, getConstructorArgumentTokens(tokens, callIndex));
			} else if (IO_STREAM_CONSTRUCTOR_NAMES.contains(constructorName)) {
				ioStreamReaderWriterCheck(constructorNameToken, getConstructorArgumentTokens(tokens, callIndex));
			}
		}
	}

	private void stringCheck(ScopedTypeLookup tokenTypeLookup, IToken constructorNameToken,
			List<IToken> constructorArguments) {
		List<List<IToken>> parameters = extractParameters(constructorArguments);
		int numberOfParameters = parameters.size();
		// An empty argument list yields no parameters and so never a finding.
		if (numberOfParameters == 0) {
			return;
		}
		// Only calls whose first argument is recognised as a byte array are judged; any other
		// first argument is never flagged.
		if (isParameterByteArray(tokenTypeLookup, parameters.getFirst())) {
			// One argument (bytes) or three (bytes, offset, length) leave no slot for a charset,
			// so these calls are flagged outright.
			if (numberOfParameters == 1 || numberOfParameters == 3) {
				createFinding(constructorNameToken);
			} else if (numberOfParameters == 2 || numberOfParameters == 4) {
				// With two or four arguments the charset, if any, is last; e.g. new String(data,
				// "UTF-8") ends in a string literal and is not flagged, while new String(data, 0)
				// ends in an integer literal and is.
				List<IToken> lastParameter = parameters.getLast();
				if (parameterIsNotCharsetOrString(tokenTypeLookup, lastParameter)) {
					createFinding(constructorNameToken);
				}
			}
		}
	}

	private void ioStreamReaderWriterCheck(IToken constructorNameToken, List<IToken> constructorArguments) {
		List<List<IToken>> parameters = extractParameters(constructorArguments);
		int numberOfParameters = parameters.size();
		// Exactly one argument means no charset was given, e.g. new InputStreamReader(in); calls
		// with two or more arguments are not flagged.
		if (numberOfParameters == 1) {
			createFinding(constructorNameToken);
		}
	}

	// Returns true only when the last argument is known not to be a charset or charset name: a
	// lone identifier must resolve to another type, a lone literal must not be a string literal,
	// and an expression ending in .name is judged by the type of name; any other expression, such
	// as a method call, returns false.
	private static boolean parameterIsNotCharsetOrString(ScopedTypeLookup tokenTypeLookup,
			List<IToken> parameterTokens) {
		if (parameterTokens.size() == 1) {
			IToken parameterToken = parameterTokens.getFirst();
			ETokenType parameterTokenType = parameterToken.getType();
			if (parameterTokenType == ETokenType.IDENTIFIER) {
				return identifierTypeNotStringOrCharset(parameterToken, tokenTypeLookup);
			}
			return parameterTokenType != ETokenType.STRING_LITERAL;
		} else if (TokenStreamUtils.endsWith(parameterTokens, ETokenType.DOT, ETokenType.IDENTIFIER)) {
			return identifierTypeNotStringOrCharset(parameterTokens.getLast(), tokenTypeLookup);
		}
		return false;
	}

	// An identifier the lookup cannot resolve returns false and is never flagged; generic
	// arguments are dropped before the type name is compared with String and Charset.
	private static boolean identifierTypeNotStringOrCharset(IToken identifier, ScopedTypeLookup tokenTypeLookup) {
		TypedVariable typeInfo = tokenTypeLookup.getTypeInfo(identifier.getText());
		if (typeInfo != null) {
			String typeName = typeInfo.getTypeNameWithoutGenericTypeParameter();
			return !typeName.equals("String") && !typeName.equals("Charset");
		}
		return false;
	}

	// Recognises four byte-array forms: an identifier declared as byte[], an expression ending in
	// .getBytes() or .toByteArray(), a cast starting with (byte[]), and an array creation new
	// byte[] {...} ending in a closing brace.
	private static boolean isParameterByteArray(ScopedTypeLookup tokenTypeLookup, List<IToken> parameterTokens) {
		if (parameterTokens.size() == 1 && parameterTokens.getFirst().getType() == ETokenType.IDENTIFIER) {
			TypedVariable typeInfo = tokenTypeLookup.getTypeInfo(parameterTokens.getFirst().getText());
			if (typeInfo != null && typeInfo.getTypeNameWithoutGenericTypeParameter().equals("byte[]")) {
				return true;
			}
		}
		// E.g. s.getBytes() is five tokens, so the test at lastIndex - 3 sees . getBytes ( ); the
		// cast and creation forms need six or more tokens.
		if (parameterTokens.size() > 4) {
			int lastIndex = parameterTokens.size() - 1;
			if (endsWithMethodCall(parameterTokens, lastIndex, "getBytes")
					|| endsWithMethodCall(parameterTokens, lastIndex, "toByteArray")) {
				return true;
			}
			if (parameterTokens.size() >= 6) {
				// && binds tighter than ||, so the closing-brace test applies only to the array
				// creation form.
				return isCastToByteArray(parameterTokens)
						|| isByteArrayConstruction(parameterTokens)
								&& parameterTokens.get(lastIndex).getType() == ETokenType.RBRACE;
			}
		}
		return false;
	}

	private static boolean endsWithMethodCall(List<IToken> parameterTokens, int lastIndex, String methodName) {
		// Compares the last four tokens by text, so only argument-less calls of the named method
		// match.
		return TokenStreamTextUtils.hasSequence(parameterTokens, lastIndex - 3, ".", methodName, "(", ")");
	}

	private static boolean isByteArrayConstruction(List<IToken> parameterTokens) {
		return TokenStreamTextUtils.hasSequence(parameterTokens, 0, "new", "byte", "[", "]", "{");
	}

	private static boolean isCastToByteArray(List<IToken> parameterTokens) {
		return TokenStreamTextUtils.hasSequence(parameterTokens, 0, "(", "byte", "[", "]", ")");
	}

	private static List<IToken> getConstructorArgumentTokens(List<IToken> tokens, Integer callIndex) {
		return TokenStreamUtils.tokensBetweenWithNesting(tokens, callIndex, ETokenType.LPAREN, ETokenType.RPAREN);
	}

	// Splits argument tokens at top-level commas, copying each parenthesised or braced group whole
	// so its inner commas don't split; e.g. a , f ( b , c ) , d gives [a], [f ( b , c )], [d]. An
	// empty trailing buffer is dropped, so no tokens give no parameters.
	private static List<List<IToken>> extractParameters(List<IToken> constructorArgumentTokens) {
		List<List<IToken>> parameters = new ArrayList<>();
		List<IToken> buffer = new ArrayList<>();
		int i = 0;
		while (i < constructorArgumentTokens.size()) {
			IToken currentToken = constructorArgumentTokens.get(i);
			if (currentToken.getType() == ETokenType.LPAREN || currentToken.getType() == ETokenType.LBRACE) {
				buffer.add(currentToken);
				List<IToken> tokensBetweenWithNesting = TokenStreamUtils.tokensBetweenWithNesting(
						constructorArgumentTokens, i, currentToken.getType(), MATCHING_TOKEN_TYPES.get(currentToken.getType()));
				buffer.addAll(tokensBetweenWithNesting);
				// Skips the inner tokens and lands on the matching closer, which the next line
				// copies and steps past.
				i += tokensBetweenWithNesting.size() + 1;
				buffer.add(constructorArgumentTokens.get(i++));
			} else if (currentToken.getType() == ETokenType.COMMA) {
				parameters.add(buffer);
				buffer = new ArrayList<>();
				i++;
			} else {
				buffer.add(currentToken);
				i++;
			}
		}
		if (!buffer.isEmpty()) {
			parameters.add(buffer);
		}
		return parameters;
	}

	private void createFinding(IToken constructorNameToken) {
		buildFinding("Transformation of byte sequence into `String` uses platform encoding",
				buildLocation().forToken(constructorNameToken)).createAndStore();
	}
}
