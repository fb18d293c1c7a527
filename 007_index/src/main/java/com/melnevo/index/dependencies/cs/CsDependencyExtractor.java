package com.melnevo.index.dependencies.cs;

import com.melnevo.index.dependencies.DependencyExtractorBase;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.dependencies.type.AttributeDefinition;
import com.melnevo.index.dependencies.type.Type;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Extracts dependencies between types in C# source code.
 */
public class CsDependencyExtractor extends DependencyExtractorBase {

	/** Keywords of primitive types, after which an identifier is a declared name. */
	private static final EnumSet<ETokenType> PRIMITIVE_TYPE_KEYWORDS = EnumSet.of(
			ETokenType.BYTE,
			ETokenType.SBYTE,
			ETokenType.INT,
			ETokenType.UINT,
			ETokenType.SHORT,
			ETokenType.USHORT,
			ETokenType.LONG,
			ETokenType.ULONG,
			ETokenType.FLOAT,
			ETokenType.DOUBLE,
			ETokenType.CHAR,
			ETokenType.BOOL,
			ETokenType.OBJECT,
			ETokenType.STRING,
			ETokenType.DECIMAL
	);

	/** Keywords after which an identifier is a declared name. */
	private static final EnumSet<ETokenType> TYPE_DECLARATION_KEYWORDS = EnumSet.of(
			ETokenType.CLASS,
			ETokenType.VOID,
			ETokenType.INTERFACE,
			ETokenType.ENUM,
			ETokenType.RECORD
	);

	/** List of elements that have been imported via using statements. */
	private final PairList<String, ElementLocation> importedElements = new PairList<>();

	/**
	 * Map of "using aliases" i.e. in C# it is possible to refer to classes and namespaces via their shorter
	 * names.
	 */
	private final Map<String, String> usingAliases = new HashMap<>();

	/** Type dependencies determined during parsing. */
	private final List<TypeDependencies> typeDependencies = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	public List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo) {
		// The extractor reuses its fields across calls, so state from the previous file must be
		// cleared before traversal.
		reset();

		// Raw shallow entities are used, so preprocessor-like directives are not applied.
		ShallowEntity.traverse(tokenElementInfo.getRawShallowEntities(), new DependencyExtractingTypeVisitor());

		// The returned list is the extractor's own field and is cleared again on the next call.
		return typeDependencies;
	}

	/** Resets the parsing context. Made so the state isn't shared between multiple runs. */
	private void reset() {
		typeDependencies.clear();
		usingAliases.clear();
		importedElements.clear();
	}

	private class DependencyExtractingTypeVisitor extends CsTypeVisitorBase {

		/** Constructor. */
		protected DependencyExtractingTypeVisitor() {
			// Passes false to the base visitor.
			super(false);
		}

		/**
		 * Stores whether the tokens between parentheses directly follow a class constructor call
		 * (as opposed to a method call)
		 */
		private boolean inClassConstructorCall = false;

		/**
		 * Stores whether the tokens between parentheses follow a typeof expression.
		 */
		private boolean inTypeOfExpression = false;

		/**
		 * Stores the attribute names of the current and all super types to be resolved contained in the current type.
		 */
		private Set<String> attributes = CollectionUtils.emptySet();

		/** {@inheritDoc} */
		@Override
		public boolean visit(ShallowEntity entity) {
			super.visit(entity);

			// Using statements must be processed as they are met, because later types resolve
			// identifiers against the aliases and imports collected so far.
			if (isUsingStatement(entity)) {
				visitUsingStatement(entity);
			} else if (isAnnotation(entity)) {
				collectIdentifiers(entity);
			}

			return true;
		}

		/** Visits a using statement and stores the imported namespace or type. */
		private void visitUsingStatement(ShallowEntity entity) {
			// Tokens between USING and the semicolon are joined without separators, so "System .
			// IO" becomes "System.IO".
			List<String> parts = new ArrayList<>();
			UnmodifiableList<IToken> tokens = entity.includedTokens();

			String alias = null;
			boolean staticUsing = false;

			// skip USING keyword as first and SEMICOLON as last token.
			for (int i = 1; i < tokens.size() - 1; i++) {
				IToken token = tokens.get(i);

				// Everything before "=" becomes the alias; the parts list is restarted for the
				// aliased target.
				if (token.getType() == ETokenType.EQ) {
					alias = StringUtils.concat(parts, "");
					parts.clear();
				} else if (token.getType() == ETokenType.STATIC) {
					staticUsing = true;
				} else {
					parts.add(token.getText());
				}
			}

			String importedElement = StringUtils.concat(parts, "");

			// An alias equal to its target adds nothing and falls through to the normal import
			// path.
			if (alias != null && !alias.equals(importedElement)) {
				usingAliases.put(alias, importedElement);
			} else if (staticUsing) {
				// where we use a static using statement we need to collect dependencies to the namespace
				collectIdentifiers(entity);
			} else {
				// Relative imports are qualified against the enclosing namespace before being
				// stored.
				importedElements.add(
						resolveImportedNamespace(getCurrentNamespace(), importedElement),
						createLocation(uniformPath, tokens)
				);
			}
		}

		/**
		 * If the {@code importedNamespace} is already a known namespace or we are currently
		 * not enclosed in a namespace, we already have the qualified namespace.
		 * Otherwise, we check whether {@code currentNamespace + "." + importedNamespace} is a namespace.
		 * If that is also not the case and we are (recursively) nested in namespaces, we retry with a shortened current
		 * namespace.
		 * This gives us the qualified namespace in a majority of cases.
		 */
		private String resolveImportedNamespace(String currentNamespace, String importedNamespace) {
			// A namespace counts as known if any known type name starts with it plus a dot.
			if (!typeLookupEnvironment.hasTypeWithPrefix(importedNamespace + ".")
					&& !StringUtils.isEmpty(currentNamespace)) {
				String qualifiedNamespace = toQualifiedName(currentNamespace, importedNamespace);
				if (typeLookupEnvironment.hasTypeWithPrefix(qualifiedNamespace + ".")) {
					return qualifiedNamespace;
				}
				// With current namespace "A.B" and import "C", "A.B.C" is tried first, then "A.C";
				// if neither exists, "C" is returned unchanged.
				if (currentNamespace.indexOf('.') != -1) {
					// we can try a shorter version of the current namespace
					return resolveImportedNamespace(
							StringUtils.removeLastPart(currentNamespace, '.'),
							importedNamespace
					);
				}
			}

			// we have hit the root namespace, the namespace must therefore be full-qualified
			return importedNamespace;
		}

		private boolean isUsingStatement(ShallowEntity entity) {
			return entity.getType() == EShallowEntityType.META
					&& entity.getSubtype().equals(ETokenType.USING.name().toLowerCase());
		}

		private boolean isAnnotation(ShallowEntity entity) {
			return entity.getType() == EShallowEntityType.META
					&& entity.getSubtype().equals("attribute annotation");
		}

		@Override
		protected void visitType(ShallowEntity entity) {
			String namespace = getCurrentNamespace();
			String currentType = toQualifiedName(namespace, entity.getName());

			// Computed per type so accesses to own or inherited attributes are not mistaken for
			// type references.
			attributes = getAllAttributeNames(namespace, currentType, new HashSet<>());

			// collect usages of identifiers -> potential type dependencies
			collectIdentifiers(entity);

			// extract dependencies from found identifiers
			ListMap<String, ElementLocation> dependencies = new ListMap<>();
			collectDependenciesFromIdentifiers(namespace, currentType, dependencies);

			// Only imported namespaces that no known type lies in are reported, as third-party
			// dependencies.
			if (settings.includeThirdPartyDependencies) {
				collectThirdPartyDependencies(dependencies);
			}

			typeDependencies.add(new TypeDependencies(currentType, dependencies));

			// Identifier state is reset so tokens of this type cannot leak into the next visited
			// type.
			inIdentifier = false;

			// clean up
			currentIdentifierTokens.clear();
			identifiers.clear();
		}

		/**
		 * The seen-set stops endless recursion through cyclic or repeated supertype chains; a
		 * revisited type contributes nothing.
		 */
		private Set<String> getAllAttributeNames(String namespace, String typeName, Set<String> seenTypes) {
			if (seenTypes.contains(typeName)) {
				return CollectionUtils.emptySet();
			}
			seenTypes.add(typeName);

			Set<String> attributeNames = new HashSet<>();
			Type type = typeLookupEnvironment.lookupType(typeName);
			if (type != null) {
				attributeNames.addAll(getOwnAttributes(type).stream()
						.map(attribute -> attribute.name).collect(Collectors.toSet()));
				attributeNames.addAll(getAllAttributeNamesFromSuperTypes(namespace, type, seenTypes));
			}
			return attributeNames;
		}

		private List<AttributeDefinition> getOwnAttributes(Type type) {
			List<AttributeDefinition> attributes = type.getAttributes();
			if (attributes == null) {
				return CollectionUtils.emptyList();
			}
			return attributes;
		}

		private Set<String> getAllAttributeNamesFromSuperTypes(String namespace, Type type,
															   Set<String> seenTypes) {
			List<String> superTypes = type.getSuperTypes();
			if (superTypes == null) {
				return CollectionUtils.emptySet();
			}

			Set<String> result = new HashSet<>();
			for (String superType : superTypes) {
				Optional<String> resolvedSuperType = resolveType(superType, namespace, type.getName());
				if (resolvedSuperType.isPresent()) {
					// The supertype's own namespace is used for resolving its supertypes, e.g.
					// "A.B.C" gives "A.B".
					String superTypeNamespace = StringUtils.removeLastPart(resolvedSuperType.get(), '.');
					result.addAll(getAllAttributeNames(superTypeNamespace, resolvedSuperType.get(), seenTypes));
				}
			}

			return result;
		}

		private void collectThirdPartyDependencies(ListMap<String, ElementLocation> dependencies) {
			for (int i = 0; i < importedElements.size(); i++) {
				String importedNamespace = importedElements.getFirst(i);

				if (!typeLookupEnvironment.hasTypeWithPrefix(importedNamespace + ".")) {
					dependencies.add(importedNamespace, importedElements.getSecond(i));
				}
			}
		}

		/** Collects all dependencies from the previously detected identifiers. */
		private void collectDependenciesFromIdentifiers(String namespace, String currentType,
														ListMap<String, ElementLocation> dependencies) {
			for (int i = 0; i < identifiers.size(); i++) {
				String identifier = identifiers.getFirst(i);

				// check if the identifier could be a reference to a known type
				Optional<String> resolvedType = resolveType(identifier, namespace, currentType);

				// ensure no self-dependency exists
				if (resolvedType.isPresent() && !resolvedType.get().equals(currentType)) {
					dependencies.add(resolvedType.get(), identifiers.getSecond(i));
				}
			}
		}

		/**
		 * Collects all identifiers contained in the entity together with their location.
		 * This is achieved by tracking all {@link ETokenType#IDENTIFIER} separated by {@link ETokenType#DOT} tokens
		 * together forming a longer name.
		 * It additionally tries to exclude all identifiers that belong to attribute/property names of the type to be
		 * resolved.
		 * Note that the {@link ETokenType#DOT} token does not terminate a previous identifier.
		 */
		private void collectIdentifiers(ShallowEntity entity) {
			// handle declaration part of e.g. attribute
			for (IToken token : entity.ownStartTokens()) {
				visitToken(token);
			}

			// handle the body of e.g. methods in C# (excluding other types)
			for (ShallowEntity childEntity : entity.getChildren()) {
				// Nested types are visited separately and would otherwise be attributed to the
				// outer type.
				if (isType(childEntity)) {
					// the type will be handled on its own
					continue;
				}

				List<IToken> includedTokens = childEntity.includedTokens();
				// The empty check guards against subList on an empty token list.
				if (isEnumLiteral(childEntity) && !includedTokens.isEmpty()) {
					// we need to skip the first token since in
					// contrast to other languages it is the enum name
					// (e.g. "Choice = 3" whereas the token "Choice"
					// is contained and thus handled as dependency)
					includedTokens = includedTokens.subList(1, includedTokens.size());
				}

				for (IToken token : includedTokens) {
					visitToken(token);
				}
			}

			// handle closing parenthesis, brace or square bracket of entities with children
			if (entity.hasChildren()) {
				for (IToken token : entity.ownEndTokens()) {
					visitToken(token);
				}
			}
		}

		/**
		 * C# enums can have values which can lead to false dependencies, such as
		 * {@code public enum Choice { SOMETHING = DefinedTypeWhichIsValid }}
		 */
		private boolean isEnumLiteral(ShallowEntity entity) {
			return entity.getType() == EShallowEntityType.ATTRIBUTE && entity.getSubtype().equals("enum literal");
		}

		private boolean isType(ShallowEntity entity) {
			return entity.getType() == EShallowEntityType.TYPE && TYPE_SUBTYPES.contains(entity.getSubtype());
		}

		/**
		 * Handles a single token of the currently visited type.
		 */
		private void visitToken(IToken token) {
			switch (token.getType()) {
				case IDENTIFIER -> handleIdentifier(token);
				case DOT -> addNamespaceSeparatorIfInIdentifier(token);
				// Unlike other tokens, a bracket does not terminate the current identifier.
				case LBRACK -> {
					// a square bracket ends a preceding constructor call context
					inClassConstructorCall = false;
				}
				default -> handleToken(token);
			}
			// Every token updates the previous type, which handleIdentifier relies on to classify
			// the next identifier.
			previousTokenType = token.getType();
		}

		/**
		 * Checks whether the scanned identifier gets extended by another identifier or whether it completes a
		 * scanned identifier. Identifiers directly following type keywords are declared names and are skipped, as
		 * are accesses to attributes of the current type.
		 */
		private void handleIdentifier(IToken identifierToken) {
			// Two identifiers in a row, e.g. "Foo bar", mean the first was a complete type name.
			if (previousTokenType == ETokenType.IDENTIFIER && !currentIdentifierTokens.isEmpty()) {
				// we have found a new identifier -> store the previous one
				addCurrentIdentifier(uniformPath);
				currentIdentifierTokens.clear();
			} else if (PRIMITIVE_TYPE_KEYWORDS.contains(previousTokenType) ||
					TYPE_DECLARATION_KEYWORDS.contains(previousTokenType)) {
				// we are currently in a variable declaration or method declaration
				currentIdentifierTokens.clear();
			} else if (previousTokenType == ETokenType.DOT) {
				// The accumulated text ends in a dot here, e.g. "attr." becomes "attr".
				String previousIdentifier = StringUtils.stripSuffix(getCurrentIdentifierText(), ".");
				// Access through an own attribute, e.g. "attr.Member", is dropped rather than
				// treated as a type.
				if (this.attributes.contains(previousIdentifier)) {
					currentIdentifierTokens.clear();
				} else if (!currentIdentifierTokens.isEmpty()) {
					currentIdentifierTokens.add(identifierToken);
				}
			} else {
				// start of a new identifier
				currentIdentifierTokens.clear();
				currentIdentifierTokens.add(identifierToken);
			}

			inIdentifier = true;
		}

		/**
		 * Handles a single token encountered in a type.
		 */
		private void handleToken(IToken token) {
			if (token.getType() == ETokenType.NEW) {
				// a following parenthesis belongs to a constructor call
				inClassConstructorCall = true;
			}
			if (token.getType() == ETokenType.TYPEOF) {
				inTypeOfExpression = true;
			}

			// Only a token directly terminating an identifier triggers storage; the flag is reset
			// afterwards either way.
			if (inIdentifier && !currentIdentifierTokens.isEmpty()) {
				handleTokenInIdentifier(token);
			}
			inIdentifier = false;
		}

		/**
		 * Handles a non-identifier token that terminates the current identifier.
		 * A LPAREN of a method call or an EQ implies a method call or the use of the assignment operator on an
		 * attribute, in which case the last part of the identifier is removed before it is stored.
		 */
		private void handleTokenInIdentifier(IToken token) {
			// A LPAREN after a method identifier (and not after a constructor) indicates a method call.
			boolean isMethodCall = token.getType() == ETokenType.LPAREN && !inClassConstructorCall;
			// A typeof operand is always stored, even when its name equals an attribute.
			if (!isMethodCall && token.getType() != ETokenType.EQ) {
				if (inTypeOfExpression || !attributes.contains(getCurrentIdentifierText())) {
					addCurrentIdentifier(uniformPath);
				}
			} else {
				// if we encounter an equals sign or a method call,
				// we remove the last part (the method or attribute name) of the current identifier
				int lastDotIndex = TokenStreamUtils.lastTokenMatching(currentIdentifierTokens, ETokenType.DOT);
				if (lastDotIndex != -1) {
					removeLastPartOfCurrentIdentifier(ETokenType.DOT);
					if (!currentIdentifierTokens.isEmpty()) {
						addCurrentIdentifier(uniformPath);
					}
				}
			}

			// These flags only apply to the first terminating token after NEW or TYPEOF.
			inClassConstructorCall = false;
			inTypeOfExpression = false;

			// the current identifier has been handled
			currentIdentifierTokens.clear();
		}

		/**
		 * Checks whether the {@code identifier} is currently known and can be resolved to an namespace or type.
		 */
		private Optional<String> resolveType(String identifier, String ownNamespace, String ownType) {
			if (typeLookupEnvironment.isKnownType(identifier)) {
				return Optional.of(identifier);
			}

			// Aliases are followed recursively; an alias chain that loops back would not terminate
			// here.
			if (usingAliases.containsKey(identifier)) {
				return resolveType(usingAliases.get(identifier), ownNamespace, ownType);
			}

			// resolve relative to the own type, the own namespace and the imported namespaces
			Optional<String> type = resolveUnqualifiedType(identifier, ownNamespace, ownType);
			if (type.isPresent()) {
				return type;
			}

			// using aliases are allowed to refer to namespaces
			// -> "using W = System.Windows;" and "W.Window" can resolve to "System.Windows.Window"
			type = resolveTypeViaNamespaceAlias(identifier, ownNamespace, ownType);
			if (type.isPresent()) {
				return type;
			}

			// class and namespace names can clash, thus omit the last part and try again to circumvent this issue
			// -> "foo.Bar.foo" will first try to resolve "foo.Bar" if that does not point to a type try again with "foo"
			//    and even "foo.Bar" could have both a class and namespace named "Bar"
			if (identifier.indexOf('.') != -1 && !hasSelfExpandingAlias(identifier)) {
				type = resolveType(StringUtils.removeLastPart(identifier, '.'), ownNamespace, ownType);
				if (type.isPresent()) {
					return type;
				}
			}

			// namespace references are allowed to be relative e.g. "namespace long.and.boring.name { namespace inner {} }"
			// the content of the inner namespace can reference "long.and.boring.name.other" as "other"
			// thus we try the identifier relative to each enclosing part of our current namespace
			String namespace = ownNamespace;
			// Starting from "A.B.C", the names "A.B.id" and then "A.id" are tried; the full own
			// namespace is covered by resolveUnqualifiedType.
			while (namespace.indexOf('.') != -1) {
				namespace = StringUtils.removeLastPart(namespace, '.');
				String qualifiedName = namespace + "." + identifier;
				if (typeLookupEnvironment.isKnownType(qualifiedName)) {
					return Optional.of(qualifiedName);
				}
			}

			return Optional.empty();
		}

		/**
		 * Alias resolution is a trivial replacement but using kinds of aliases with themselves leads to an
		 * incorrect resolution. E.g. the following config is broken but not detected by the compiler:
		 * <pre>
		 * {@code
		 *  using System = System.Windows;
		 *  using System.Windows = System.Windows.Window;
		 *
		 *  Window.Information
		 * }
		 * </pre>
		 * where 'type resolution via namespace alias' destroys data.
		 */
		private boolean hasSelfExpandingAlias(String identifier) {
			for (String alias : usingAliases.keySet()) {
				// This is a plain string prefix test, so alias "Sys" also matches identifier
				// "System".
				if (identifier.startsWith(alias) && usingAliases.get(alias).startsWith(alias)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Uses the knowledge of namespace alias declarations to resolve a type against the using alias.
		 * The resolution accounts for 3 scenarios:
		 * <pre>{@code
		 *   using <alias> = <qualified-namespace-identifier>;
		 *   using <alias> = <un-qualified-namespace-identifier>;
		 *   using <un-qualified-namespace-identifier> = <un-qualified-namespace-identifier>;
		 * }</pre>
		 */
		private Optional<String> resolveTypeViaNamespaceAlias(String identifier, String ownNamespace, String ownType) {
			for (String alias : usingAliases.keySet()) {

				// The dot ensures only whole leading segments are replaced, e.g. alias "W" matches
				// "W.Window" but not "Wx".
				if (identifier.startsWith(alias + ".")) {

					String namespace = usingAliases.get(alias);
					// With "W" mapped to "System.Windows", "W.Window" becomes
					// "System.Windows.Window".
					String typeName = namespace + StringUtils.stripPrefix(identifier, alias);

					// Are we dealing with a scenario, where we have to prevent a recursive resolution:
					// `using System = System.Windows;` and `System.Windows.Window`?
					// We must not try to find `System.Windows` and create a self-dependency.
					if (namespace.startsWith(alias) && identifier.startsWith(alias)) {
						return Optional.empty();
					}

					return resolveType(typeName, ownNamespace, ownType);
				}
			}
			return Optional.empty();
		}

		/**
		 * Order of precedence: nested type of the own type, own namespace, imported namespaces,
		 * then parent namespaces via recursion.
		 */
		private Optional<String> resolveUnqualifiedType(String identifier, String ownNamespace, String ownType) {
			String innerType = toQualifiedName(ownType, identifier);
			if (typeLookupEnvironment.isKnownType(innerType)) {
				return Optional.of(innerType);
			}

			String type = toQualifiedName(ownNamespace, identifier);
			if (typeLookupEnvironment.isKnownType(type)) {
				return Optional.of(type);
			}

			for (String importedNamespace : importedElements.extractFirstList()) {
				type = toQualifiedName(importedNamespace, identifier);
				if (typeLookupEnvironment.isKnownType(type)) {
					return Optional.of(type);
				}
			}

			// Each recursion drops one namespace segment, but the own-type lookup is repeated
			// unchanged.
			if (ownNamespace.indexOf('.') != -1) {
				return resolveUnqualifiedType(identifier, StringUtils.removeLastPart(ownNamespace, '.'), ownType);
			}

			return Optional.empty();
		}
	}
}
