package org.solmerio.engine.sourcecode.coverage.volume;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageGroups;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;
import eu.galriro.check.framework.typetracker.abap.AbapTypeInfoExtractor;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Helper class, that computes if an element is in fact one that will add to the coverage base, i.e. *could* be
 * covered (by execution).
 * <p>
 * Examples for elements that are non-coverable are C/C++ function declarations and variable declarations, so that
 * one does not need to cover all declarations to get 100% coverage.
 * <p>
 * Note that the exact structure of the parsed file is rather important here, as the rules depend on the shallow
 * parser output of each language.
 */
public class CoverableStatementUtils {

	/** Token types that can be part of a coverable statement */
	private static final EnumSet<ETokenType> COVERAGE_REQUIRED_TOKEN_TYPES = EnumSet.of(
			// assignment
			ETokenType.EQ,
			// calls
			ETokenType.LPAREN,
			// shift / stream operator
			ETokenType.LSHIFT,
			// increment / decrement statements: PLUSPLUS, MINUSMINUS
			ETokenType.PLUSPLUS, ETokenType.MINUSMINUS,
			// compound assignments and right shift
			ETokenType.PLUSEQ, ETokenType.MINUSEQ, ETokenType.MULTEQ, ETokenType.DIVEQ, ETokenType.MODEQ,
			ETokenType.POWEREQ, ETokenType.XOREQ, ETokenType.ANDEQ, ETokenType.OREQ, ETokenType.LSHIFTEQ,
			ETokenType.RSHIFTEQ, ETokenType.RSHIFT
	);

	/** Jump keywords; declarations starting with one of these are always coverable. */
	private static final EnumSet<ETokenType> JUMP_KEYWORDS =
			EnumSet.of(ETokenType.BREAK, ETokenType.CONTINUE, ETokenType.RETURN, ETokenType.YIELD, ETokenType.THROW,
					ETokenType.GOTO);

	/**
	 * Shallow entity types that are included in coverable volume / test coverage by default. Some of these may be
	 * filtered out in {@link #isNonCoverableEntity} if the rules are met.
	 */
	private static final EnumSet<EShallowEntityType> DEFAULT_COVERABLE_ENTITY_TYPES = EnumSet.of(
			EShallowEntityType.STATEMENT,
			EShallowEntityType.ATTRIBUTE,
			EShallowEntityType.METHOD);

	/** Subtypes (case-insensitive) of entities that are never coverable. */
	private static final Set<String> FILTERED_SUBTYPES =
			new CaseInsensitiveStringSet(
					Set.of("else", "try", "finally", "ranges", "field-groups", "types", "except", "property", "empty statement"));

	/**
	 * Objective C message pattern - used to distinguish between expression statements that are function calls and
	 * message statements to Objective C objects. Function statements are not considered coverable, while message
	 * statements are.
	 */
	public static final TokenPattern OBJECTIVE_C_MESSAGE_STATEMENT_PATTERN =
			new TokenPattern()
					.sequence(ETokenType.LBRACK, EnumSet.of(ETokenType.IDENTIFIER, ETokenType.SELF, ETokenType.SUPER),
							ETokenType.IDENTIFIER)
					.skipNested(ETokenType.LBRACK, ETokenType.RBRACK, true)
					.skipTo(ETokenType.RBRACK, ETokenType.SEMICOLON);

	/**
	 * Checks whether the given statement contains at least one coverable statement, to determine whether it should be
	 * used in coverage computation. This is the case if any of its descendants is coverable, or if the statement
	 * itself is coverable and has children.
	 */
	public static boolean containsCoverableStatements(ShallowEntity statement) {
		// Collects every descendant, not just the direct children, so a coverable grandchild under
		// non-coverable intermediate blocks still counts.
		List<ShallowEntity> allEntities = ShallowEntityTraversalUtils.listAllEntities(statement.getChildren());

		boolean parentIsCoverable = !isNonCoverableEntity(statement) && statement.hasChildren();

		// An entity without children yields an empty list, which allMatch treats as all
		// non-coverable; such a leaf then counts only through parentIsCoverable, which also
		// requires children, so a childless statement always returns false here.
		return !CollectionUtils.allMatch(allEntities, e -> isNonCoverableEntity(e)) || parentIsCoverable;
	}

	/** Removes non-coverable elements from the given list of elements. */
	public static Collection<ShallowEntity> filterNonCoverableStatements(List<ShallowEntity> elements) {
		return CollectionUtils.filter(elements, element -> !isNonCoverableEntity(element));
	}

	/**
	 * Check whether the given entity is non-coverable. I.e. whether it does not have to be covered for 100% code
	 * coverage. If this method returns <code>true</code> the element will not be part of the coverable volume.
	 */
	private static boolean isNonCoverableEntity(ShallowEntity entity) {
		List<IToken> includedTokens = entity.includedTokens();

		// Checked first because the language lookup below reads the first token and would fail on
		// an empty token list.
		if (includedTokens.isEmpty() || FILTERED_SUBTYPES.contains(entity.getSubtype())) {
			return true;
		}

		if (entity.getType() == EShallowEntityType.ATTRIBUTE
				&& EFeatureToggle.SKIP_CLASS_ATTRIBUTES_FOR_COVERAGE.isEnabled()) {
			return true;
		}

		// The language comes from the first token, not from the file, so mixed-language token
		// streams are classified per entity.
		ELanguage language = includedTokens.getFirst().getLanguage();

		// dart prefers "get foo => bar" to be coverable
		if (isDartGetter(entity, language)) {
			return false;
		}

		// Runs before the per-language switch, so for most languages a method entity never reaches
		// the declaration rules.
		if (isDefinitelyNonCoverableMethodEntity(entity, language)) {
			return true;
		}

		// Message sends are forced coverable before the C-family rules, which would otherwise drop
		// them as plain expression statements.
		if (language == ELanguage.OBJECTIVE_C
				&& isObjectMessagingStatement(entity)) {
			return false;
		}
		return switch (language) {
			case ABAP -> isNonCoverableType(entity, language) || isNonCoverableAbapStatement(entity);

			case ADA -> isNonCoverableType(entity, language) || isWhenWithinCase(entity);

			case C, CPP, OBJECTIVE_C, OBJECTIVE_CPP ->
					isNonCoverableDeclaration(entity, language) || isNonCoverableCStatement(entity, includedTokens);

			case GROOVY, PYTHON -> isNonCoverableType(entity, language);

			// In IEC 61131 only statements count; methods and attributes from the default set are
			// excluded.
			case IEC61131 -> entity.getType() != EShallowEntityType.STATEMENT;

			case SWIFT -> !isCoverableInSwift(entity);

			default -> isNonCoverableDeclaration(entity, language);
		};
	}

	private static boolean isDartGetter(ShallowEntity entity, ELanguage language) {
		return language == ELanguage.DART
				&& entity.getType() == EShallowEntityType.METHOD
				&& entity.includedTokens().stream().anyMatch(token -> token.getType() == ETokenType.GET);
	}

	private static boolean isCoverableInSwift(ShallowEntity entity) {
		// struct fields
		if (entity.getType() == EShallowEntityType.ATTRIBUTE && entity.getSubtype().equals("attribute")) {
			// true for closure expressions, etc.
			if (entity.hasChildren()) {
				return true;
			}

			// A static struct field without children is never coverable, even when it has an
			// initializer.
			if (TokenStreamUtils.containsAny(entity.ownStartTokens(), ETokenType.STATIC)) {
				return false;
			}

			// An instance field is coverable only when it is initialized, for example "var x = 1".
			var previousIsAssignment = TokenStreamUtils.containsSequence(entity.ownStartTokens(), ETokenType.EQ);
			return previousIsAssignment;
		}

		// annotations within structs, e.g. @propertyWrapper
		if (entity.getType() == EShallowEntityType.META
				&& "annotation".equals(entity.getSubtype())
				&& hasParentOfSubtype(entity, "struct")) {
			return true;
		}

		if (entity.getType() == EShallowEntityType.METHOD && !hasParentOfSubtype(entity, "protocol")) {
			return true;
		}

		return false;
	}

	private static boolean isDefinitelyNonCoverableMethodEntity(ShallowEntity entity, ELanguage lang) {

		if (entity.getType() != EShallowEntityType.METHOD) {
			return false;
		}

		// C# methods are handled in isNonCoverableDeclaration
		if (lang == ELanguage.CS) {
			return false;
		}

		// swift: only method declarations within protocols are non-coverable
		if (lang == ELanguage.SWIFT) {
			return hasParentOfSubtype(entity, "protocol");
		}

		if (lang == ELanguage.JAVASCRIPT) {
			// nested methods are non-coverable, except assigned functions/lambdas and exports
			return entity.getParent() != null
					&& !Arrays.asList("assigned function", "assigned lambda").contains(entity.getSubtype())
					&& !"exports".equals(entity.getName());
		}
		return true;
	}

	private static boolean isNonCoverableCStatement(ShallowEntity entity, List<IToken> includedTokens) {
		// check the specific constellations that can be global or class scope declarations
		if (entity.getType() == EShallowEntityType.ATTRIBUTE) {
			if ("global variable".equals(entity.getSubtype())) {
				return true;
			} else if (hasParentOfSubtype(entity, "struct")) {
				return true;
			} else if ("enum literal".equals(entity.getSubtype())) {
				return true;
			}
		}
		// Attributes that match none of the three scope cases fall through to the compile-time
		// check like any other statement.
		return isCompileTimeEvaluatedCStatement(entity, includedTokens);
	}

	/** Checks whether the given {@link ShallowEntity} contains statements that are compile-time evaluated. */
	private static boolean isCompileTimeEvaluatedCStatement(ShallowEntity entity, List<IToken> includedTokens) {
		if (!includedTokens.isEmpty()
				&& includedTokens.get(0).getType() == ETokenType.STATIC_ASSERT) {
			return true;
		}
		// Token 0 is the "if" keyword and token 1 must be "constexpr", as in "if constexpr (...)";
		// the size guard keeps get(1) in range.
		return "if".equals(entity.getSubtype()) && includedTokens.size() > 2
				&& includedTokens.get(1).getType() == ETokenType.CONSTEXPR;
	}

	private static boolean isNonCoverableDeclaration(ShallowEntity entity, ELanguage language) {
		// If the input element marks a constructor with the initializer list, filtering
		// shall not take place.
		if (ShallowParsingUtils.isConstructorWithInitializerList(language, entity)) {
			return false;
		}

		if (isNonCoverableType(entity, language)) {
			return true;
		}

		List<IToken> includedTokens = entity.includedTokens();

		// Jump statements such as "return;" or "break;" hold none of the coverage-requiring
		// tokens, so they are kept before that check can drop them.
		if (JUMP_KEYWORDS.contains(includedTokens.getFirst().getType())) {
			return false;
		}

		if (language == ELanguage.CPP) {
			// A null result means neither C++ rule applied, and the generic switch below decides.
			Boolean isNonCoverable = isCppNonCoverableConstantOrInitialization(entity, includedTokens);
			if (isNonCoverable != null) {
				return isNonCoverable;
			}
		}

		return switch (language) {
			case CS -> {
				// The statement after "=>" is the whole body, so it must stay coverable even
				// without assignment or call tokens.
				if (isCsExpressionBodiedMethodContent(entity)) {
					yield false;
				}
				if (isCsAutoProperty(entity)) {
					yield false;
				}
				if (entity.getType() == EShallowEntityType.METHOD) {
					yield true;
				}
				// Remaining C# statements need an assignment, call or similar token; one that has
				// them is still dropped when it is a "const" declaration.
				if (!containsCoverageRequiringTokenTypes(language, includedTokens)) {
					yield true;
				}
				yield TokenStreamUtils.contains(includedTokens, ETokenType.CONST);
			}

			case GO -> {
				// Variables inside functions are always coverable, even without an initializer.
				if (isNonTopLevelGoVariable(entity)) {
					yield false;
				}
				if (!containsCoverageRequiringTokenTypes(language, includedTokens)) {
					yield true;
				}
				// Package-level variables run at initialization rather than from tests, so even
				// initialized ones are excluded.
				yield isTopLevelGoVariable(entity);
			}

			// Kotlin skips the token check: everything is coverable except top-level declarations
			// containing "const".
			case KOTLIN -> isTopLevelKotlinConstant(entity, includedTokens);

			case JAVA -> {
				if (!containsCoverageRequiringTokenTypes(language, includedTokens)) {
					yield true;
				}
				yield isPrimitiveJavaConstant(includedTokens);
			}

			case JAVASCRIPT -> {
				if (isJavaScriptEnum(language, entity)) {
					yield false;
				}

				if (!containsCoverageRequiringTokenTypes(language, includedTokens)) {
					yield true;
				}
				yield isJavaScriptNonCoverableDeclaration(entity);
			}

			default -> {
				if (!containsCoverageRequiringTokenTypes(language, includedTokens)) {
					yield true;
				}
				yield false;
			}
		};
	}

	/** Returns true if the given fragment contains token types that indicate a coverable statement. */
	private static boolean containsCoverageRequiringTokenTypes(ELanguage language, List<IToken> tokens) {
		return TokenStreamUtils.containsAny(tokens, COVERAGE_REQUIRED_TOKEN_TYPES) || containsCppRShift(language, tokens);
	}

	/** Checks whether the tokens contain two adjacent '>' tokens, i.e. a right shift, in C and derived languages. */
	private static boolean containsCppRShift(ELanguage language, List<IToken> tokens) {
		if (!LanguageGroups.C_AND_DERIVATIVES.contains(language)) {
			return false;
		}
		// A right shift is scanned as two GT tokens so that nested generic closers like "A<B<C>>"
		// parse; adjacency by offset tells the two apart.
		for (int i : TokenStreamUtils.findAll(tokens, ETokenType.GT)) {
			// A GT at the last position has no successor; since findAll lists indices in order, no
			// later GT can pair either.
			if (tokens.size() == i + 1) {
				return false;
			}
			IToken current = tokens.get(i);
			IToken next = tokens.get(i + 1);
			// Offsets one apart mean no space between, e.g. GT at offset 10 and 11 gives ">>"; ">
			// >" at 10 and 12 does not count.
			if (next.getType() == ETokenType.GT && current.getOffset() + 1 == next.getOffset()) {
				// no whitespace --> shift operator
				// two greater than operators that are quite apart from each other do not count
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks whether the token pattern matches an Object Messaging statement.
	 *
	 * @param entity {@link ShallowEntity} that could be a Object Messaging statement, e.g. [[SUPER doTask] getTask]
	 */
	private static boolean isObjectMessagingStatement(ShallowEntity entity) {
		List<IToken> ownStartTokens = entity.ownStartTokens();
		// Only simple statements qualify; the pattern may match anywhere in the start tokens, so
		// nested sends like "[[super a] b]" match too.
		return "simple statement".equals(entity.getSubtype()) && OBJECTIVE_C_MESSAGE_STATEMENT_PATTERN.matchesAnywhere(ownStartTokens);
	}

	/**
	 * Checks whether the given {@link ShallowEntity} element has parents with the specified subtype. Subtype checks are
	 * case-insensitive.
	 */
	private static boolean hasParentOfSubtype(ShallowEntity statement, String subtype) {
		// Only the direct parent is compared; grandparents are not searched.
		return statement.getParent() != null
				&& subtype.equalsIgnoreCase(statement.getParent().getSubtype());
	}

	private static boolean isNonCoverableType(ShallowEntity entity, ELanguage language) {
		if (language == ELanguage.JAVASCRIPT
				&& (entity.getType() == EShallowEntityType.META && "commonjs require".equals(entity.getSubtype()) || isJavaScriptEnum(language, entity))) {
			return false;
		}

		return !DEFAULT_COVERABLE_ENTITY_TYPES.contains(entity.getType());
	}

	/**
	 * Checks whether this statement represents a method body in the form of {@code () => ...}.
	 */
	private static boolean isCsExpressionBodiedMethodContent(ShallowEntity statement) {
		ShallowEntity parent = statement.getParent();
		if (parent != null && (parent.getType() == EShallowEntityType.METHOD || parent.getType() == EShallowEntityType.ATTRIBUTE)) {
			IToken lastParentToken = CollectionUtils.getLast(parent.ownStartTokens());
			// A parent header ending in "=>" marks an expression-bodied member; getLast returns
			// null for an empty header, which is handled.
			return lastParentToken != null && lastParentToken.getType() == ETokenType.DOUBLE_ARROW;
		} else {
			return false;
		}
	}

	/** Returns whether this is an auto-property get or set (e.g. {@code int Foo { get; }}). */
	private static boolean isCsAutoProperty(ShallowEntity statement) {
		if (statement.getType() != EShallowEntityType.METHOD) {
			return false;
		}

		// properties associated with interfaces look the same as auto-properties, but here we actually have
		// to call the getter. So we only declare the get/set of an auto-property as non-coverable, if it's
		// not declared within an interface
		if (statement.getParent() != null && hasParentOfSubtype(statement.getParent(), "interface")) {
			return false;
		}

		String subtype = statement.getSubtype();
		return "empty get".equals(subtype) || "empty set".equals(subtype);
	}

	/**
	 * Checks for a C++ statement whether it is non-coverable as (global) constant, or as static class attribute
	 * that has to be covered. Returns <code>null</code> if neither applies.
	 */
	private static @Nullable Boolean isCppNonCoverableConstantOrInitialization(ShallowEntity statement,
			List<IToken> includedTokens) {
		if (isCppClassConstant(statement, includedTokens)) {
			return true;
		}

		// A childless statement with "{}" in its tokens, such as brace initialization "Foo f{};",
		// is coverable.
		if (statement.getChildren().isEmpty() &&
				TokenStreamUtils.containsSequence(includedTokens, ETokenType.LBRACE, ETokenType.RBRACE)) {
			return false;
		}

		// A simple statement with children and a brace in its own start tokens is treated as an
		// initializer with nested entities and excluded.
		if (!statement.getChildren().isEmpty()
				&& "simple statement".equals(statement.getSubtype())
				&& TokenStreamUtils.contains(statement.ownStartTokens(), ETokenType.LBRACE)) {
			return true;
		}

		return null;
	}

	/** Verify if a given entity is a c++ static const attribute */
	private static boolean isCppClassConstant(ShallowEntity entity, List<IToken> includedTokens) {
		return entity.getType() == EShallowEntityType.ATTRIBUTE
				&& TokenStreamUtils.containsAll(includedTokens, ETokenType.STATIC, ETokenType.CONST);
	}

	private static boolean isJavaScriptNonCoverableDeclaration(ShallowEntity entity) {
		if (entity.getType() == EShallowEntityType.META) {
			// only commonjs require is coverable
			return !"commonjs require".equals(entity.getSubtype());
		}
		return isJavaScriptEmptyInterfaceAttribute(entity);
	}

	/**
	 * Returns whether the entity is an empty attribute within an <code>interface</code>, e.g. `static methodName;`.
	 * Such attributes are non-coverable.
	 */
	private static boolean isJavaScriptEmptyInterfaceAttribute(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.ATTRIBUTE &&
				entity.getChildren().isEmpty() && hasParentOfSubtype(entity, "interface");
	}

	private static boolean isJavaScriptEnum(ELanguage language, ShallowEntity entity) {
		return language == ELanguage.JAVASCRIPT
				&& entity.getType() == EShallowEntityType.TYPE
				&& "enum".equals(entity.getSubtype());
	}

	/**
	 * Check if the given includedTokens belong to a primitive constant declaration where the values is clear at compile
	 * time
	 */
	private static boolean isPrimitiveJavaConstant(List<IToken> includedTokens) {

		// Six tokens is the shortest such form, e.g. "static final int X = 1;", counting the
		// trailing semicolon.
		if (includedTokens.size() < 6) {
			return false;
		}

		// Relies on the last token being the terminator, so "= value ;" occupies the last three
		// positions.
		if (includedTokens.get(includedTokens.size() - 3).getType() != ETokenType.EQ) {
			return false;
		}

		IToken assignedValue = includedTokens.get(includedTokens.size() - 2);
		ETokenType assignedValueType = assignedValue.getType();
		// An identifier also counts, so a constant initialized from another constant is treated as
		// known at compile time.
		boolean isLiteralAssignment = assignedValueType.isLiteral() || assignedValueType == ETokenType.IDENTIFIER;
		if (!isLiteralAssignment) {
			return false;
		}

		return TokenStreamUtils.containsAll(includedTokens, ETokenType.STATIC, ETokenType.FINAL);
	}

	/** Check if a given entity is a kotlin constant declared at top level (outside of classes) */
	private static boolean isTopLevelKotlinConstant(ShallowEntity statement, List<IToken> includedTokens) {
		return statement.getParent() == null && TokenStreamUtils.contains(includedTokens, ETokenType.CONST);
	}

	private static boolean isTopLevelGoVariable(ShallowEntity statement) {
		return statement.getParent() == null && isGoVariable(statement);
	}

	private static boolean isNonTopLevelGoVariable(ShallowEntity statement) {
		return statement.getParent() != null && isGoVariable(statement);
	}

	private static boolean isGoVariable(ShallowEntity statement) {
		return statement.getType() == EShallowEntityType.ATTRIBUTE &&
				("constant".equals(statement.getSubtype()) || "variable".equals(statement.getSubtype()));
	}

	/** Returns whether this is a non-coverable ABAP statement. */
	private static boolean isNonCoverableAbapStatement(ShallowEntity statement) {
		String subtype = statement.getSubtype();
		// Subtypes are matched exactly as listed in the ABAP type extractor, not
		// case-insensitively.
		return AbapTypeInfoExtractor.VARIABLE_DECLARATION_SUBTYPES.contains(subtype);
	}

	/**
	 * Checks whether the given {@link ShallowEntity} element is a method or statement in the form of
	 * <code>when <cond> [|...]</code> within a <code>case ... is</code> block.
	 */
	private static boolean isWhenWithinCase(ShallowEntity element) {
		return "when".equalsIgnoreCase(element.getSubtype()) && hasParentOfSubtype(element, "case");
	}

}
