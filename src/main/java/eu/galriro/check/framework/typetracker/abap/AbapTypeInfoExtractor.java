package eu.galriro.check.framework.typetracker.abap;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeInfoExtractor;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.util.AbapLanguageFeatureParser;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Type info extractor for ABAP. Extracts the parameters of method declarations, method
 * implementations (from the declaration in the class definition), forms, function modules and
 * modules; the variables of declaration statements and attributes (DATA, CLASS-DATA, STATICS,
 * CONSTANTS, FIELD-SYMBOLS, ...), including chained declarations; and inline declarations
 * ("DATA(x)", "FINAL(x)", "FIELD-SYMBOL(&lt;fs&gt;)") in any statement. Variable names are
 * normalized (lower case, without escape characters). Type names are the type tokens as written
 * after TYPE or LIKE (e.g. "abap_bool" or "REF TO zcl_class").
 */
public class AbapTypeInfoExtractor implements ITypeInfoExtractor {

	/** The subtypes of the statements declaring variables. */
	public static final Set<String> VARIABLE_DECLARATION_SUBTYPES = Set.of("data", "class-data", "statics", "constants",
			"field-symbols", "ranges", "parameters", "select-options", "tables");

	/** The first words of attributes declaring variables (in contrast to types). */
	private static final Set<String> ATTRIBUTE_DECLARATION_WORDS = Set.of("data", "class-data", "statics",
			"constants");

	/** The words of inline declarations. */
	private static final Set<String> INLINE_DECLARATION_WORDS = Set.of("data", "final", "field-symbol");

	/** Constructor operators whose result has the given type ("VALUE type( ... )"). */
	private static final Set<String> VALUE_CONSTRUCTOR_WORDS = Set.of("value", "conv", "corresponding", "exact");

	/** Constructor operators whose result is a reference to the given type ("NEW type( ... )"). */
	private static final Set<String> REFERENCE_CONSTRUCTOR_WORDS = Set.of("new", "cast");

	/** The keywords opening a section of a parameter list. */
	private static final Set<ETokenType> PARAMETER_SECTION_TYPES = EnumSet.of(ETokenType.IMPORTING,
			ETokenType.EXPORTING, ETokenType.CHANGING, ETokenType.RETURNING, ETokenType.TABLES, ETokenType.USING);

	/** The words ending the parameters of a parameter list. */
	private static final Set<String> PARAMETER_LIST_END_WORDS = Set.of("raising", "exceptions");

	/** The words introducing the type of a parameter or variable. */
	private static final Set<String> TYPING_WORDS = Set.of("type", "like", "structure");

	/** The words that may precede the type name in a type specification. */
	private static final Set<String> TYPE_PREFIX_WORDS = Set.of("ref", "to", "standard", "sorted", "hashed", "index",
			"table", "of", "line", "range");

	/** The words of the key definition of a table type. */
	private static final Set<String> TABLE_KEY_WORDS = Set.of("with", "unique", "non-unique", "default", "empty",
			"key");

	/** The method subtypes whose header declares the parameters. */
	private static final Set<String> PROCEDURE_SUBTYPES = Set.of("form", "function", "module");

	/** The feature parser. */
	private static final AbapLanguageFeatureParser PARSER = LanguageFeatureParser.ABAP;

	/** The root entities of the file, or null if unknown. */
	private final @Nullable List<ShallowEntity> rootEntities;

	/**
	 * Constructor. The root entities are needed to find the declarations of method
	 * implementations; may be null.
	 */
	public AbapTypeInfoExtractor(@Nullable List<ShallowEntity> rootEntities) {
		this.rootEntities = rootEntities;
	}

	/** {@inheritDoc} */
	@Override
	public List<TypedVariable> extract(ShallowEntity entity) {
		if (entity.getType() == EShallowEntityType.METHOD) {
			return extractMethodParameters(entity);
		}
		List<IToken> tokens = entity.ownStartTokens();
		if (tokens.isEmpty()) {
			return new ArrayList<>();
		}
		String firstWord = lowerText(tokens.getFirst());
		boolean isDeclaration = entity.getType() == EShallowEntityType.STATEMENT
				&& VARIABLE_DECLARATION_SUBTYPES.contains(entity.getSubtype())
				|| entity.getType() == EShallowEntityType.ATTRIBUTE && ATTRIBUTE_DECLARATION_WORDS.contains(firstWord);
		if (isDeclaration && !(tokens.size() > 1 && tokens.get(1).getType() == ETokenType.LPAREN)) {
			return extractDeclarations(entity, tokens);
		}
		if (entity.getType() == EShallowEntityType.STATEMENT) {
			return extractInlineDeclarations(entity, tokens);
		}
		return new ArrayList<>();
	}

	/** Returns the parameters of a method, form, function module or module. */
	private List<TypedVariable> extractMethodParameters(ShallowEntity method) {
		String subtype = method.getSubtype();
		if ("method declaration".equals(subtype)) {
			return extractParameters(method, method.includedTokens());
		}
		if ("method".equals(subtype) && rootEntities != null) {
			List<IToken> declarationTokens = PARSER.getDeclarationTokensForMethod(rootEntities, method);
			if (declarationTokens != null) {
				return extractParameters(method, declarationTokens);
			}
		}
		if (PROCEDURE_SUBTYPES.contains(subtype)) {
			return extractParameters(method, method.ownStartTokens());
		}
		return new ArrayList<>();
	}

	/**
	 * Returns the parameters declared by the given tokens of a method or procedure header (such
	 * as "METHODS m IMPORTING VALUE(a) TYPE i OPTIONAL EXPORTING b TYPE string." or "FORM f USING
	 * p1 p2 TYPE i CHANGING p3."), with the given entity as declaring entity. The modifiers of
	 * a parameter are its section keyword (e.g. IMPORTING or USING), then VALUE or REFERENCE if
	 * given, then OPTIONAL or DEFAULT if given. Parameters without typing have the unknown type.
	 */
	public static List<TypedVariable> extractParameters(ShallowEntity entity, List<IToken> tokens) {
		List<TypedVariable> parameters = new ArrayList<>();
		IToken section = null;
		int i = 0;
		while (i < tokens.size()) {
			IToken token = tokens.get(i);
			String word = lowerText(token);
			if (PARAMETER_SECTION_TYPES.contains(token.getType())) {
				section = token;
				i++;
				continue;
			}
			if (PARAMETER_LIST_END_WORDS.contains(word)) {
				section = null;
			}
			if (token.getType() == ETokenType.DOT) {
				break;
			}
			if (section == null || token.getType() == ETokenType.COMMA) {
				i++;
				continue;
			}
			if (word.equals("preferred")) {
				i += 3;
				continue;
			}
			List<IToken> modifiers = new ArrayList<>();
			modifiers.add(section);
			IToken name;
			if ((word.equals("value") || word.equals("reference")) && i + 2 < tokens.size()
					&& tokens.get(i + 1).getType() == ETokenType.LPAREN) {
				modifiers.add(token);
				name = tokens.get(i + 2);
				i += 4;
			} else if (word.equals("!") && i + 1 < tokens.size()) {
				name = tokens.get(i + 1);
				i += 2;
			} else if (isName(token)) {
				name = token;
				i++;
			} else {
				i++;
				continue;
			}
			String typeName = null;
			if (i < tokens.size() && TYPING_WORDS.contains(lowerText(tokens.get(i)))) {
				int end = findTypeEnd(tokens, i + 1);
				if (end > i + 1) {
					typeName = joinAsWritten(tokens.subList(i + 1, end));
				}
				i = end;
			}
			while (i < tokens.size()) {
				ETokenType type = tokens.get(i).getType();
				if (type == ETokenType.OPTIONAL) {
					modifiers.add(tokens.get(i));
					i++;
				} else if (type == ETokenType.DEFAULT) {
					modifiers.add(tokens.get(i));
					i = skipOperand(tokens, i + 1);
				} else {
					break;
				}
			}
			parameters.add(new TypedVariable(PARSER.normalizeVariable(name.getText()), typeName, modifiers, entity));
		}
		return parameters;
	}

	/**
	 * Returns the variables of a declaration statement or attribute, e.g. "DATA: a TYPE i, b TYPE
	 * REF TO zcl_c." Structures declared with BEGIN OF ... END OF yield one variable without
	 * type. The modifier of each variable is the declaring keyword.
	 */
	private static List<TypedVariable> extractDeclarations(ShallowEntity entity, List<IToken> tokens) {
		List<TypedVariable> variables = new ArrayList<>();
		List<IToken> modifiers = List.of(tokens.getFirst());
		int structureDepth = 0;
		for (List<IToken> part : splitChain(tokens)) {
			if (part.isEmpty()) {
				continue;
			}
			String word = lowerText(part.getFirst());
			if (word.equals("begin") && part.size() > 2) {
				structureDepth++;
				if (structureDepth == 1) {
					variables.add(new TypedVariable(PARSER.normalizeVariable(part.get(2).getText()), null, modifiers,
							entity));
				}
				continue;
			}
			if (word.equals("end") && part.size() > 1 && lowerText(part.get(1)).equals("of")) {
				structureDepth--;
				continue;
			}
			if (structureDepth > 0 || !isName(part.getFirst())) {
				continue;
			}
			String typeName = null;
			for (int i = 1; i < part.size(); i++) {
				if (TYPING_WORDS.contains(lowerText(part.get(i)))) {
					typeName = joinAsWritten(part.subList(i + 1, findTypeEnd(part, i + 1)));
					break;
				}
			}
			variables.add(new TypedVariable(PARSER.normalizeVariable(part.getFirst().getText()), typeName, modifiers,
					entity));
		}
		return variables;
	}

	/**
	 * Splits the tokens of a (chained) declaration after its keyword and an optional colon at the
	 * top-level commas, up to the final period.
	 */
	private static List<List<IToken>> splitChain(List<IToken> tokens) {
		List<List<IToken>> parts = new ArrayList<>();
		int start = 1;
		if (start < tokens.size() && tokens.get(start).getType() == ETokenType.COLON) {
			start++;
		}
		int depth = 0;
		for (int i = start; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LPAREN) {
				depth++;
			} else if (type == ETokenType.RPAREN) {
				depth--;
			} else if (depth == 0 && (type == ETokenType.COMMA || type == ETokenType.DOT)) {
				parts.add(tokens.subList(start, i));
				start = i + 1;
			}
		}
		if (start < tokens.size()) {
			parts.add(tokens.subList(start, tokens.size()));
		}
		return parts;
	}

	/**
	 * Returns the inline declarations ("DATA(x)", "FINAL(x)", "FIELD-SYMBOL(&lt;fs&gt;)") of the
	 * statement. The type is derived from a constructor expression assigned to the declaration
	 * ("DATA(x) = NEW zcl_c( )" yields "REF TO zcl_c"), otherwise it is unknown.
	 */
	private static List<TypedVariable> extractInlineDeclarations(ShallowEntity entity, List<IToken> tokens) {
		List<TypedVariable> variables = new ArrayList<>();
		for (int i = 0; i + 3 < tokens.size(); i++) {
			if (!INLINE_DECLARATION_WORDS.contains(lowerText(tokens.get(i)))
					|| tokens.get(i + 1).getType() != ETokenType.LPAREN
					|| tokens.get(i + 3).getType() != ETokenType.RPAREN) {
				continue;
			}
			variables.add(new TypedVariable(PARSER.normalizeVariable(tokens.get(i + 2).getText()),
					getConstructedType(tokens, i + 4), List.of(tokens.get(i)), entity));
		}
		return variables;
	}

	/**
	 * Returns the type of a constructor expression assigned at the index ("= NEW type( ..."), or
	 * null if there is none or its type is inferred ("#").
	 */
	private static @Nullable String getConstructedType(List<IToken> tokens, int index) {
		if (index + 3 >= tokens.size() || tokens.get(index).getType() != ETokenType.EQ) {
			return null;
		}
		String operator = lowerText(tokens.get(index + 1));
		int typeEnd = skipOperand(tokens, index + 2);
		if (typeEnd >= tokens.size()) {
			return null;
		}
		String typeName = joinAsWritten(tokens.subList(index + 2, typeEnd));
		if (typeName.endsWith("(")) {
			typeName = typeName.substring(0, typeName.length() - 1);
		}
		if (typeName.equals("#")) {
			return null;
		}
		if (REFERENCE_CONSTRUCTOR_WORDS.contains(operator)) {
			return "REF TO " + typeName;
		}
		if (VALUE_CONSTRUCTOR_WORDS.contains(operator)) {
			return typeName;
		}
		return null;
	}

	/**
	 * Returns the index after the type specification starting at the given index, such as "REF
	 * TO zcl_c", "STANDARD TABLE OF ty_s WITH DEFAULT KEY" or "zcl_c=&gt;ty_t".
	 */
	private static int findTypeEnd(List<IToken> tokens, int start) {
		int i = start;
		while (i < tokens.size()) {
			String word = lowerText(tokens.get(i));
			if (word.equals("any") && i + 1 < tokens.size() && lowerText(tokens.get(i + 1)).equals("table")) {
				i++;
			} else if (word.equals("table") && !(i + 1 < tokens.size() && lowerText(tokens.get(i + 1)).equals("of"))) {
				// a generic table type such as "STANDARD TABLE"
				return i + 1;
			} else if (TYPE_PREFIX_WORDS.contains(word)) {
				i++;
			} else {
				break;
			}
		}
		if (i < tokens.size() && tokens.get(i).getType() != ETokenType.DOT) {
			i = skipOperand(tokens, i);
		}
		if (i < tokens.size() && lowerText(tokens.get(i)).equals("with")) {
			while (i < tokens.size() && TABLE_KEY_WORDS.contains(lowerText(tokens.get(i)))) {
				i++;
			}
		}
		return i;
	}

	/**
	 * Returns the index after the operand starting at the index: the token and the tokens directly
	 * attached to it without whitespace (as in "zcl_c=&gt;c_value" or "ls_struct-field").
	 */
	private static int skipOperand(List<IToken> tokens, int start) {
		int i = start + 1;
		while (i < tokens.size() && isAttached(tokens.get(i - 1), tokens.get(i))
				&& tokens.get(i).getType() != ETokenType.DOT && tokens.get(i).getType() != ETokenType.COMMA
				&& tokens.get(i).getType() != ETokenType.COLON) {
			i++;
		}
		return Math.min(i, tokens.size());
	}

	/** Returns whether the second token directly follows the first one without whitespace. */
	private static boolean isAttached(IToken first, IToken second) {
		return second.getOffset() == first.getEndOffset() + 1;
	}

	/** Returns the texts of the tokens, separated by a blank where the code has whitespace. */
	private static String joinAsWritten(List<IToken> tokens) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < tokens.size(); i++) {
			if (i > 0 && !isAttached(tokens.get(i - 1), tokens.get(i))) {
				text.append(' ');
			}
			text.append(tokens.get(i).getText());
		}
		return text.toString();
	}

	/**
	 * Returns whether the token may be a variable name: ABAP allows most keywords as names, and
	 * field symbols are written in angle brackets.
	 */
	private static boolean isName(IToken token) {
		return token.getText().matches("[A-Za-z_/<][\\w/<>~-]*");
	}

	/** Returns the lower-case text of the token. */
	private static String lowerText(IToken token) {
		return token.getText().toLowerCase(Locale.ROOT);
	}
}
