package eu.galriro.check.framework.shallowparser.util;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Predicates for selecting shallow entities, e.g. simple getters and setters or annotated
 * entities. They are also the building blocks of the expressions parsed by
 * {@link EntitySelectionExpressionParser}.
 */
public class EntitySelectionPredicates {

	/** The sub types of meta entities that annotate the subsequent entity. */
	private static final Set<String> ANNOTATION_SUB_TYPES = Set.of("annotation", "attribute annotation", "decorator");

	/** Constructor. */
	private EntitySelectionPredicates() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns a predicate selecting entities of the given type. */
	public static Predicate<ShallowEntity> ofType(EShallowEntityType type) {
		return entity -> entity.getType() == type;
	}

	/** Returns a predicate selecting types (classes, interfaces, ...). */
	public static Predicate<ShallowEntity> type() {
		return ofType(EShallowEntityType.TYPE);
	}

	/**
	 * Returns a predicate selecting entities that are directly preceded by an annotation (or C#
	 * attribute, or decorator) of the given simple name. A leading "@" of the name is ignored.
	 */
	public static Predicate<ShallowEntity> annotated(String annotationName) {
		String name = annotationName.startsWith("@") ? annotationName.substring(1) : annotationName;
		return entity -> {
			ShallowEntity previous = ShallowEntityTraversalUtils.getPreviousSiblingEntity(entity);
			while (previous != null && previous.getType() == EShallowEntityType.META
					&& ANNOTATION_SUB_TYPES.contains(previous.getSubtype())) {
				if (name.equals(previous.getName())) {
					return true;
				}
				previous = ShallowEntityTraversalUtils.getPreviousSiblingEntity(previous);
			}
			return false;
		};
	}

	/**
	 * Returns a predicate selecting entities that carry the given modifier (e.g. "public", "export", "override",
	 * "redefinition"), ignoring case: as a token of their own header, or, where the language declares the visibility
	 * by section (ABAP), through the "visibility" meta entity of the section they stand in.
	 */
	public static Predicate<ShallowEntity> modifier(String modifier) {
		return entity -> entity.ownStartTokens().stream().anyMatch(token -> token.getText().equalsIgnoreCase(modifier))
				|| modifier.equalsIgnoreCase(getSectionVisibility(entity));
	}

	/** Returns the name of the nearest preceding "visibility" sibling of the entity, or null if there is none. */
	private static @Nullable String getSectionVisibility(ShallowEntity entity) {
		ShallowEntity previous = ShallowEntityTraversalUtils.getPreviousSiblingEntity(entity);
		while (previous != null) {
			if (previous.getType() == EShallowEntityType.META && previous.getSubtype().equals("visibility")) {
				return previous.getName();
			}
			previous = ShallowEntityTraversalUtils.getPreviousSiblingEntity(previous);
		}
		return null;
	}

	/** Returns a predicate selecting declarations without body (sub types like "method declaration"). */
	public static Predicate<ShallowEntity> declaration() {
		return entity -> entity.getSubtype().endsWith("declaration");
	}

	/** Returns a predicate selecting the entities in the given language. */
	public static Predicate<ShallowEntity> language(ELanguage language) {
		return entity -> !entity.ownStartTokens().isEmpty() && entity.ownStartTokens().get(0).getLanguage() == language;
	}

	/**
	 * Returns a predicate selecting simple getters: methods named "get..." or "is..." without
	 * parameters whose only statement returns an attribute ("return x;" or "return this.x;").
	 */
	public static Predicate<ShallowEntity> simpleGetter() {
		return entity -> isSimpleGetter(entity, false);
	}

	/** Same as {@link #simpleGetter()}, but the name prefix may have any case (e.g. "GetValue"). */
	public static Predicate<ShallowEntity> simpleGetterCaseInsensitive() {
		return entity -> isSimpleGetter(entity, true);
	}

	/**
	 * Returns a predicate selecting simple setters: methods named "set..." with one parameter whose
	 * only statement assigns an identifier to an attribute ("x = y;" or "this.x = y;").
	 */
	public static Predicate<ShallowEntity> simpleSetter() {
		return entity -> isSimpleSetter(entity, false);
	}

	/** Same as {@link #simpleSetter()}, but the name prefix may have any case (e.g. "SetValue"). */
	public static Predicate<ShallowEntity> simpleSetterCaseInsensitive() {
		return entity -> isSimpleSetter(entity, true);
	}

	/**
	 * Returns a predicate selecting simple C# property getters: "get;", "get => x;" and
	 * "get { return x; }" (also with "this.x").
	 */
	public static Predicate<ShallowEntity> simpleCSharpGetter() {
		return entity -> isAccessor(entity, "get") && (isAutoOrExpressionAccessor(entity, true)
				|| hasSingleStatement(entity, EntitySelectionPredicates::isReturnOfAttribute));
	}

	/**
	 * Returns a predicate selecting simple C# property setters: "set;", "set => x = value;" and
	 * "set { x = value; }" (also with "this.x").
	 */
	public static Predicate<ShallowEntity> simpleCSharpSetter() {
		return entity -> isAccessor(entity, "set") && (isAutoOrExpressionAccessor(entity, false)
				|| hasSingleStatement(entity, EntitySelectionPredicates::isAssignmentToAttribute));
	}

	/** Returns whether the entity is a simple getter (see {@link #simpleGetter()}). */
	private static boolean isSimpleGetter(ShallowEntity entity, boolean ignoreCase) {
		return isNamedMethod(entity, ignoreCase, "get", "is") && getParameterTokens(entity).isEmpty()
				&& hasSingleStatement(entity, EntitySelectionPredicates::isReturnOfAttribute);
	}

	/** Returns whether the entity is a simple setter (see {@link #simpleSetter()}). */
	private static boolean isSimpleSetter(ShallowEntity entity, boolean ignoreCase) {
		List<IToken> parameterTokens = getParameterTokens(entity);
		return isNamedMethod(entity, ignoreCase, "set") && !parameterTokens.isEmpty()
				&& TokenStreamUtils.getTopLevelCommaIndices(parameterTokens, 0, parameterTokens.size()).isEmpty()
				&& hasSingleStatement(entity, EntitySelectionPredicates::isAssignmentToAttribute);
	}

	/** Returns whether the entity is a non-lambda method whose name starts with one of the prefixes. */
	private static boolean isNamedMethod(ShallowEntity entity, boolean ignoreCase, String... prefixes) {
		String name = entity.getName();
		if (entity.getType() != EShallowEntityType.METHOD || name == null
				|| ShallowParsingUtils.isLambdaMethod(entity)) {
			return false;
		}
		if (ignoreCase) {
			name = name.toLowerCase(Locale.ROOT);
		}
		for (String prefix : prefixes) {
			if (name.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/** Returns the tokens between the first parentheses of the method header. */
	private static List<IToken> getParameterTokens(ShallowEntity method) {
		List<IToken> header = method.ownStartTokens();
		int open = TokenStreamUtils.firstTokenMatching(header, ETokenType.LPAREN);
		if (open == -1) {
			return List.of();
		}
		return TokenStreamUtils.tokensBetweenWithNesting(header, open, ETokenType.LPAREN, ETokenType.RPAREN);
	}

	/** Returns whether the entity has exactly one child, a statement matching the predicate. */
	private static boolean hasSingleStatement(ShallowEntity entity, Predicate<List<IToken>> statementPredicate) {
		List<ShallowEntity> children = entity.getChildren();
		return children.size() == 1 && children.get(0).getType() == EShallowEntityType.STATEMENT
				&& statementPredicate.test(children.get(0).includedTokens());
	}

	/** Returns whether the entity is a C# accessor with the given name. */
	private static boolean isAccessor(ShallowEntity entity, String accessorName) {
		ShallowEntity parent = entity.getParent();
		return entity.getType() == EShallowEntityType.METHOD && entity.getSubtype().equals(accessorName)
				&& parent != null && parent.getSubtype().equals("property");
	}

	/**
	 * Returns whether the accessor has no body ("get;") or an expression body that returns
	 * (getter) or assigns (setter) an attribute.
	 */
	private static boolean isAutoOrExpressionAccessor(ShallowEntity accessor, boolean getter) {
		if (accessor.hasChildren()) {
			return false;
		}
		List<IToken> tokens = TokenStreamUtils.removeAtEnd(accessor.includedTokens(), ETokenType.SEMICOLON);
		int arrow = TokenStreamUtils.firstTokenMatching(tokens, ETokenType.DOUBLE_ARROW);
		if (arrow == -1) {
			return tokens.size() == 1;
		}
		List<IToken> expression = tokens.subList(arrow + 1, tokens.size());
		if (getter) {
			return isAttributeReference(expression);
		}
		return isAssignmentToAttribute(expression);
	}

	/** Returns whether the statement tokens are "return x;" or "return this.x;". */
	private static boolean isReturnOfAttribute(List<IToken> tokens) {
		if (tokens.isEmpty() || tokens.get(0).getType() != ETokenType.RETURN) {
			return false;
		}
		return isAttributeReference(TokenStreamUtils.removeAtEnd(tokens.subList(1, tokens.size()),
				ETokenType.SEMICOLON));
	}

	/** Returns whether the statement tokens are "x = y;" or "this.x = y;" with identifiers x and y. */
	private static boolean isAssignmentToAttribute(List<IToken> tokens) {
		List<IToken> assignment = TokenStreamUtils.removeAtEnd(tokens, ETokenType.SEMICOLON);
		int equals = TokenStreamUtils.firstTokenMatching(assignment, ETokenType.EQ);
		if (equals == -1 || equals != assignment.size() - 2) {
			return false;
		}
		ETokenType valueType = assignment.getLast().getType();
		return isAttributeReference(assignment.subList(0, equals))
				&& (valueType == ETokenType.IDENTIFIER || valueType == ETokenType.VALUE);
	}

	/** Returns whether the tokens are "x" or "this.x" for an identifier x. */
	private static boolean isAttributeReference(List<IToken> tokens) {
		if (tokens.size() == 3) {
			return tokens.get(0).getType() == ETokenType.THIS && tokens.get(1).getType() == ETokenType.DOT
					&& tokens.get(2).getType() == ETokenType.IDENTIFIER;
		}
		return tokens.size() == 1 && tokens.get(0).getType() == ETokenType.IDENTIFIER;
	}
}
