/*
 * Builds type descriptions from ABAP source text. The text is scanned into tokens, run through
 * AbapPreprocessor and shallow-parsed at top level; the resulting entities are then searched for
 * class and interface definitions (with supertype, declared methods, aliases and attributes),
 * types definitions, a per-file static block and free-standing functions. All extracted types are
 * returned sorted by name. The helpers are static and share no state, but removeSequence and
 * removeModifierTokens change the token list they are given, so callers pass their own mutable
 * copy.
 */
package com.melnevo.index.dependencies.abap;

import com.melnevo.index.dependencies.TypeExtractorBase;
import com.melnevo.index.dependencies.type.AliasMethodSignature;
import com.melnevo.index.dependencies.type.AttributeDefinition;
import com.melnevo.index.dependencies.type.DetailedMethodSignature;
import com.melnevo.index.dependencies.type.MethodSignature;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.preprocessor.abap.AbapPreprocessor;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Predicate;

import org.solmerio.engine.abap.AbapUtils;
import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.shallowparser.ShallowParserUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Logic for detecting types in ABAP files.
 * <ul>
 * <li>Class and interface definitions</li>
 * <li>Types from type definitions</li>
 * <li>Apart from {@link EAbapObjectType#CLAS} and {@link EAbapObjectType#INTF}, every file gets an empty static
 * block type named after the file.</li>
 * <li>Functions which are not defined inside classes or interfaces</li>
 * </ul>
 * Methods are recognized for classes and interfaces, including aliased methods from interfaces.
 * Attributes of classes and interfaces are recognized as well.
 */
public class AbapTypeExtractor extends TypeExtractorBase {

	/**
	 * Token types collected as modifiers of a declared method, in the order they appear in its
	 * start tokens.
	 */
	private static final ITokenMatcher METHOD_MODIFIER_TOKEN_TYPES = ITokenMatcher
			.anyOfType(ETokenType.REDEFINITION, ETokenType.ABSTRACT);
	/**
	 * Token classes accepted as a name piece when extractTypeName decides how to join type tokens.
	 */
	private static final EnumSet<ETokenType.ETokenClass> IDENTIFIER_OR_KEYWORD = EnumSet
			.of(ETokenType.ETokenClass.IDENTIFIER, ETokenType.ETokenClass.KEYWORD);
	/**
	 * Accessor tokens that may link two name pieces into one class or interface member type in
	 * extractTypeName.
	 */
	private static final EnumSet<ETokenType> TYPE_MEMBER_TYPE_ACCESSOR = EnumSet
			.of(ETokenType.EQGT, ETokenType.ARROW, ETokenType.TILDE);
	private static final Predicate<ShallowEntity> IS_CLASS_OR_INTERFACE_DEFINITION = e -> CollectionUtils
			.asHashSet("class definition", "interface definition").contains(e.getSubtype());
	private static final Predicate<ShallowEntity> IS_TYPES_DEFINITION = e -> "types".equals(e.getSubtype());

	@Override
	public List<com.melnevo.index.dependencies.type.Type> extractTypes(String uniformPath, String content,
			ELanguage language) throws SolmeRioException {
		List<com.melnevo.index.dependencies.type.Type> extractedTypes = new ArrayList<>();
		List<IToken> tokens = ScannerUtils.getTokens(content, language, uniformPath);
		tokens = new AbapPreprocessor().preprocess(uniformPath, tokens);
		List<ShallowEntity> entities = ShallowParserUtils.createParser(language).parseTopLevel(tokens);

		// Only the list returned by parseTopLevel is filtered here, so this loop sees only
		// top-level definitions.
		for (ShallowEntity classOrInterfaceDefinition : CollectionUtils.filter(entities,
				IS_CLASS_OR_INTERFACE_DEFINITION)) {
			extractedTypes.add(buildClassOrInterfaceType(uniformPath, classOrInterfaceDefinition));
		}

		for (ShallowEntity attributeEntity : ShallowEntityTraversalUtils.selectEntities(entities,
				IS_TYPES_DEFINITION)) {
			// A types definition becomes a type that carries only a name, built from the path and
			// the entity.
			extractedTypes.add(
					new com.melnevo.index.dependencies.type.Type(AbapTypeNameUtils.buildTypeName(uniformPath, attributeEntity)));
		}

		// The object type derived from the path decides the two branches below: extra class lookup
		// for programs, and the static block for everything except classes and interfaces.
		EAbapObjectType elementType = AbapUtils.createElementNameFromPath(uniformPath).getObjectType();

		if (elementType == EAbapObjectType.PROG) {
			// For programs, class and interface definitions are also collected through
			// selectEntities, in addition to the top-level filter above.
			for (ShallowEntity classOrInterfaceDefinition : ShallowEntityTraversalUtils
					.selectEntities(entities, IS_CLASS_OR_INTERFACE_DEFINITION)) {
				extractedTypes.add(buildClassOrInterfaceType(uniformPath, classOrInterfaceDefinition));
			}
		}

		if (!EnumSet.of(EAbapObjectType.CLAS, EAbapObjectType.INTF).contains(elementType)) {
			// Add an empty static block for every file type except .clas and .intf.
			extractedTypes.add(new com.melnevo.index.dependencies.type.Type(
					AbapUtils.createElementNameFromPath(uniformPath).getUniqueName(), Collections.emptyList(),
					Collections.emptyList(), Collections.emptyList()));

		}

		// A function counts only if its subtype is "function" and it has no parent or a parent
		// that is not a class or interface definition; it gets a name-only type keyed by
		// createUniqueFunctionIdentifier.
		for (ShallowEntity method : ShallowEntityTraversalUtils.listEntitiesOfType(entities, EShallowEntityType.METHOD)) {
			if ((method.getParent() == null || !IS_CLASS_OR_INTERFACE_DEFINITION.test(method.getParent())) && "function".equals(method.getSubtype())) {
				extractedTypes.add(new com.melnevo.index.dependencies.type.Type(createUniqueFunctionIdentifier(method.getName()),
						Collections.emptyList(), Collections.emptyList(), Collections.emptyList()));
			}
		}

		// Sorting by name makes the result order independent of where definitions appear in the
		// source.
		return CollectionUtils.sort(extractedTypes, Comparator.comparing(com.melnevo.index.dependencies.type.Type::getName));
	}

	/**
	 * Creates class or interface types with all attributes and methods included
	 */
	private static com.melnevo.index.dependencies.type.Type buildClassOrInterfaceType(String uniformPath, ShallowEntity classDefinition)
			throws SolmeRioException {
		List<IToken> classOrInterfaceDefinitionTokens = classDefinition.ownStartTokens();
		// The supertype is the token two places after INHERITING, that is right after FROM; the
		// size check stops a statement cut short after FROM from indexing past the end. For CLASS
		// lcl DEFINITION INHERITING FROM lcl_base, the match is at index 3 and index 5 gives
		// lcl_base. Only the first match is used, so there is at most one supertype.
		int inheritingIndex = TokenStreamUtils.firstTokenOfTypeSequence(classOrInterfaceDefinitionTokens, 0, ETokenType.INHERITING, ETokenType.FROM);
		List<String> supertypes = Collections.emptyList();
		if (inheritingIndex != -1 && classOrInterfaceDefinitionTokens.size() > inheritingIndex + 2) {
			String supertype = classOrInterfaceDefinitionTokens.get(inheritingIndex + 2).getText();
			supertypes = Collections.singletonList(supertype);
		}

		List<MethodSignature> methods = new ArrayList<>();
		// Declared method signatures come first, followed by alias signatures.
		methods.addAll(extractMethodDefinitionSignaturesFromClassDefinition(classDefinition));
		methods.addAll(extractMethodAliasSignaturesFromClassDefinition(classDefinition));

		String typeName = AbapTypeNameUtils.buildTypeName(uniformPath, classDefinition);

		List<AttributeDefinition> attributes = extractAttributesFromClassDefinition(classDefinition);
		return new com.melnevo.index.dependencies.type.Type(typeName, attributes, supertypes, methods);
	}

	private static List<AttributeDefinition> extractAttributesFromClassDefinition(ShallowEntity classDefinition) {
		List<AttributeDefinition> attributes = new ArrayList<>();
		// Only direct ATTRIBUTE children are examined; attributes of nested entities are not
		// reached.
		for (ShallowEntity attributeEntity : ShallowEntityTraversalUtils.listEntitiesOfTypeNonRecursive(classDefinition.getChildren(),
				EShallowEntityType.ATTRIBUTE)) {

			// Skip entities without start tokens
			List<IToken> tokens = attributeEntity.ownStartTokens();
			if (tokens.isEmpty()) {
				continue;
			}

			// Strip final dot token for easier token stream operations
			if (TokenStreamUtils.endsWith(tokens, ETokenType.DOT)) {
				tokens = tokens.subList(0, tokens.size() - 1);
			}

			// Only the shapes DATA name TYPE ... and CLASS-DATA name TYPE ... are kept; forms such
			// as LIKE are skipped.
			if (!TokenStreamUtils.startsWith(tokens, ETokenType.CLASS_DATA, ETokenType.IDENTIFIER, ETokenType.TYPE)
					&& !TokenStreamUtils.startsWith(tokens, ETokenType.DATA, ETokenType.IDENTIFIER, ETokenType.TYPE)) {
				continue;
			}

			// The leading statement token (DATA or CLASS_DATA) is the first modifier, which tells
			// instance from static attributes.
			List<ETokenType> modifiers = new ArrayList<>(Collections.singletonList(tokens.getFirst().getType()));

			// Tokens after TYPE are copied into a new list, so the in-place removals below leave
			// the entity's own tokens alone. For DATA mt TYPE STANDARD TABLE OF string, this gives
			// [STANDARD, TABLE, OF, string]; after removal it is [string], and the modifiers are
			// [DATA, TABLE].
			List<IToken> typeTokens = new ArrayList<>(CollectionUtils.subListFrom(tokens, 3));
			modifiers.addAll(removeModifierTokens(typeTokens));

			String type = extractTypeName(typeTokens);
			String name = tokens.get(1).getText();
			attributes.add(new AttributeDefinition(name, type, modifiers));
		}
		return attributes;
	}

	/**
	 * Joins the type pieces of attribute definitions.
	 */
	private static String extractTypeName(List<IToken> typeTokens) {
		// A one- or two-token type starting with an identifier or keyword keeps the first token
		// text with its case unchanged. Three pieces linked by an accessor are joined by spaces
		// and lower-cased, e.g. ZCL_A => TY_B gives "zcl_a => ty_b". Anything else joins all
		// remaining tokens in lower case.
		if (typeTokens.size() < 3
				&& IDENTIFIER_OR_KEYWORD.contains(typeTokens.getFirst().getType().getTokenClass())) {
			return typeTokens.getFirst().getText();
		} else if (IDENTIFIER_OR_KEYWORD.contains(typeTokens.get(0).getType().getTokenClass())
				&& TYPE_MEMBER_TYPE_ACCESSOR.contains(typeTokens.get(1).getType())
				&& IDENTIFIER_OR_KEYWORD.contains(typeTokens.get(2).getType().getTokenClass())) {
			// If we have a class/interface type, we join [identifier, (= | => |
			// ~), identifier] sequences
			return TokenStreamTextUtils.concatTokenTexts(typeTokens.subList(0, 3), " ").toLowerCase();
		} else {
			// Otherwise, we take the rest of the tokens joined by spaces
			return TokenStreamTextUtils.concatTokenTexts(typeTokens, " ").toLowerCase();
		}
	}

	/**
	 * Removes keywords like READ_ONLY, RANGE, TABLE, etc. from the token stream and
	 * returns them as a list of {@link ETokenType}s
	 */
	private static List<ETokenType> removeModifierTokens(List<IToken> typeTokens) {
		List<ETokenType> modifiers = new ArrayList<>();
		// Order matters here: each sequence is removed once, at its first occurrence. The table
		// variants are tried from most specific to bare TABLE OF, so a STANDARD, SORTED or HASHED
		// prefix is removed with it, and the short-circuit removes only one variant.
		if (removeSequence(typeTokens, ETokenType.READ_ONLY)) {
			modifiers.add(ETokenType.READ_ONLY);
		}
		if (removeSequence(typeTokens, ETokenType.RANGE, ETokenType.OF)) {
			modifiers.add(ETokenType.RANGE);
		}
		if (removeSequence(typeTokens, ETokenType.STANDARD, ETokenType.TABLE, ETokenType.OF)
				|| removeSequence(typeTokens, ETokenType.SORTED, ETokenType.TABLE, ETokenType.OF)
				|| removeSequence(typeTokens, ETokenType.HASHED, ETokenType.TABLE, ETokenType.OF)
				|| removeSequence(typeTokens, ETokenType.TABLE, ETokenType.OF)) {
			modifiers.add(ETokenType.TABLE);
		}
		if (removeSequence(typeTokens, ETokenType.LINE, ETokenType.OF)) {
			modifiers.add(ETokenType.LINE);
		}
		if (removeSequence(typeTokens, ETokenType.REF, ETokenType.TO)) {
			modifiers.add(ETokenType.REF);
		}
		return modifiers;
	}

	/**
	 * Searches for the first occurrence of a sequence in a token stream and removes it if found.
	 *
	 * @return true if the sequence was found and is removed
	 */
	private static boolean removeSequence(List<IToken> tokens, ETokenType... typeSequence) {
		// Only the first occurrence is found; clearing the subList view removes those tokens from
		// the given list itself, so the list must be mutable.
		int start = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 0, typeSequence);
		if (start != -1) {
			int end = start + typeSequence.length;
			if (end > start) {
				tokens.subList(start, end).clear();
			}
			return true;
		}
		return false;
	}

	/**
	 * Creates a list of method signatures including modifiers and parameters for the methods declared in the given
	 * class definition.
	 */
	private static Collection<DetailedMethodSignature> extractMethodDefinitionSignaturesFromClassDefinition(
			ShallowEntity classDefinition) {
		List<DetailedMethodSignature> methods = new ArrayList<>();
		for (ShallowEntity methodEntity : ShallowEntityTraversalUtils
				.listEntitiesOfTypeNonRecursive(classDefinition.getChildren(), EShallowEntityType.METHOD)) {

			// Only entities with subtype "method declaration" become signatures; other METHOD
			// children are skipped.
			if (!"method declaration".equals(methodEntity.getSubtype())) {
				continue;
			}

			List<TypedVariable> parameters = LanguageFeatureParser.ABAP.getTypeInfoForMethodParameters(methodEntity,
					methodEntity.includedTokens());

			// findAll yields positions in the start tokens, which are mapped back to their token
			// types; for METHODS run REDEFINITION. the modifiers are [REDEFINITION]. No return
			// type is recorded, so null is passed.
			List<ETokenType> modifiers = CollectionUtils.map(
					TokenStreamUtils.findAll(methodEntity.ownStartTokens(), METHOD_MODIFIER_TOKEN_TYPES),
					index -> methodEntity.ownStartTokens().get(index).getType());
			methods.add(new DetailedMethodSignature(methodEntity.getName(), modifiers, null, parameters,
					MethodSignature.EMethodType.METHOD));
		}

		return methods;
	}

	/**
	 * Searches for alias methods defined in interfaces and creates corresponding {@link AliasMethodSignature}s.
	 */
	private static Collection<AliasMethodSignature> extractMethodAliasSignaturesFromClassDefinition(
			ShallowEntity classDefinition) {
		List<AliasMethodSignature> methods = new ArrayList<>();

		// Alias statements are parsed as "META" entities
		for (ShallowEntity aliasStatement : ShallowEntityTraversalUtils
				.listEntitiesOfTypeNonRecursive(classDefinition.getChildren(), EShallowEntityType.META)) {
			// The statement must match this exact token shape from its first token, so positions
			// 1, 3 and 5 are the alias name, interface and interface method. ALIASES run FOR
			// if_task~execute. gives ("run", "if_task", "execute").
			if (!TokenStreamUtils.hasTokenTypeSequence(aliasStatement.ownStartTokens(), 0, ETokenType.ALIASES,
					ETokenType.IDENTIFIER, ETokenType.FOR, ETokenType.IDENTIFIER, ETokenType.TILDE,
					ETokenType.IDENTIFIER, ETokenType.DOT)) {
				continue;
			}

			String implementedMethodName = aliasStatement.ownStartTokens().get(1).getText();
			String interfaceName = aliasStatement.ownStartTokens().get(3).getText();
			String interfaceMethodName = aliasStatement.ownStartTokens().get(5).getText();

			methods.add(new AliasMethodSignature(implementedMethodName, interfaceName, interfaceMethodName));
		}
		return methods;
	}

	/**
	 * Creates a unique identifier for function with the given name for type
	 * identification purposes.
	 */
	public static String createUniqueFunctionIdentifier(String functionName) {
		// Upper-casing makes the identifier independent of source case: both my_func and My_Func
		// become "MY_FUNC@function", and the suffix keeps function types apart from other type
		// names.
		return functionName.toUpperCase() + "@function";
	}
}
