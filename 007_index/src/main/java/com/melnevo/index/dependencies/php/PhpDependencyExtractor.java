package com.melnevo.index.dependencies.php;

import com.melnevo.index.dependencies.DependencyExtractorBase;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Extracts all dependencies between types from a PHP source file.
 * <p>
 * Currently supports:
 * <ul>
 * <li>Arbitrarily nested type dependencies</li>
 * <li>Variable and constant scopes</li>
 * <li>Method and function scopes</li>
 * </ul>
 * Supported defining constructs (can all declare arbitrarily nested
 * dependencies):
 * <ul>
 * <li>Classes</li>
 * <li>Interfaces</li>
 * <li>Traits</li>
 * <li>Methods</li>
 * <li>Functions</li>
 * <li>Global variables and constants</li>
 * </ul>
 * Currently <b>NOT</b> supported is Anonymous classes. All dependencies inside
 * Anonymous classes are dependencies of the enclosing method/function.
 * <p>
 * All dependencies declared by nested types are considered declared by their
 * outermost type. This means that if one would request all dependencies of the
 * outermost class, it would contain all dependencies of the nested classes.
 */
public class PhpDependencyExtractor extends DependencyExtractorBase {

	/** The subtypes of the <code>require</code> statements in PHP. */
	private static final Set<String> REQUIRE_SUBTYPES = new HashSet<>(
			Arrays.asList("require", "require_once", "include", "include_once"));

	/**
	 * Set of {@link ETokenType} that lead to previously encountered identifiers
	 * being ignored.
	 */
	private static final EnumSet<ETokenType> IGNORED_IDENTIFIER_PREDECESSORS = EnumSet.of(ETokenType.ARROW,
			ETokenType.CLASS, ETokenType.FUNCTION, ETokenType.DOUBLE_COLON);

	/** Holds the collected dependencies */
	private final List<TypeDependencies> dependencies = new ArrayList<>();

	/**
	 * Backslash is handed to the base class, which presumably lets it join qualified names such as
	 * "A\B" into one identifier.
	 */
	public PhpDependencyExtractor() {
		super(ETokenType.BACKSLASH);
	}

	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo) throws SolmeRioException {
		DependencyExtractingPhpShallowEntityVisitor visitor = new DependencyExtractingPhpShallowEntityVisitor();
		// The visitor adds type-level entries to the dependencies field while traversing, and
		// global ones are added afterwards.
		ShallowEntity.traverse(tokenElementInfo.getRawShallowEntities(), visitor);

		ListMap<String, ElementLocation> globalDependencies = visitor.getGlobalDependencies();
		// A file whose only dependencies sit inside types gets no entry for its uniform path.
		if (!globalDependencies.getKeys().isEmpty()) {
			dependencies.add(new TypeDependencies(tokenElementInfo.getUniformPath(), globalDependencies));
		}

		return dependencies;
	}

	/** {@link PhpShallowEntityVisitorBase} for extracting the dependencies. */
	private class DependencyExtractingPhpShallowEntityVisitor extends PhpShallowEntityVisitorBase {

		/**
		 * Maps types used via the <code>use</code>-statement. The key is the used name
		 * (or alias), the value the original name. Due to their nature,
		 * <code>use</code>-statements are namespace-scoped and are therefore retained
		 * while visiting namespace children
		 */
		private final Map<String, String> usedEntities = new HashMap<>();

		/** Collects all dependencies that are contained outside type declarations */
		private final ListMap<String, ElementLocation> globalDependencies = new ListMap<>();

		@Override
		public boolean visit(ShallowEntity entity) {
			switch (entity.getType()) {
			case META:
				if (isUseStatement(entity)) {
					handleUseStatement(entity);
				} else if (isRequireStatement(entity)) {
					handleRequireStatement(entity);
				}
				// Returning false stops descent into children of handled entities; only the
				// default branch goes on into children.
				return false;
			case METHOD:
			case STATEMENT:
				handleTokens(entity.includedTokens());
				// Method and statement dependencies outside types go to the file-level map, and
				// the identifier buffer is emptied for the next entity.
				globalDependencies.addAll(collectDependencies());

				return false;
			case TYPE:
				// we treat the whole type as declared by this type and remove
				// dependencies on itself
				handleTokens(entity.includedTokens());

				// The type is qualified before self-dependencies are removed, so that the key
				// matches how resolved types are named.
				String qualifiedTypeName = getQualifiedName(entity.getName());
				ListMap<String, ElementLocation> typeDependencies = collectDependencies();
				// Removes references of the type to itself, for example static calls on its own
				// name.
				typeDependencies.removeCollection(qualifiedTypeName);
				dependencies.add(new TypeDependencies(qualifiedTypeName, typeDependencies));

				return false;
			default:
				return super.visit(entity);
			}
		}

		/**
		 * Collects type dependencies from the currently collected identifiers and
		 * clears the identifiers list.
		 *
		 * @return the collected and resolved dependencies.
		 */
		private ListMap<String, ElementLocation> collectDependencies() {
			ListMap<String, ElementLocation> typeDependencies = new ListMap<>();
			for (int i = 0; i < identifiers.size(); i++) {
				String identifier = identifiers.getFirst(i);
				TextRegionLocation location = identifiers.getSecond(i);
				// Names are resolved against the namespace current at collection time, not the one
				// where they were first seen.
				String resolvedType = resolveType(identifier, getCurrentNamespace());
				if (resolvedType != null) {
					typeDependencies.add(resolvedType, location);
				}
			}
			// Clearing keeps identifiers from one entity out of the next entity's dependencies.
			identifiers.clear();

			return typeDependencies;
		}

		/** Gets the collected global dependencies. */
		public ListMap<String, ElementLocation> getGlobalDependencies() {
			return globalDependencies;
		}

		/**
		 * Handles the given <code>use</code> statement by retaining the used entities.
		 */
		private void handleUseStatement(ShallowEntity useStatement) {

			StringBuilder originalName = new StringBuilder();
			// Both names share one builder until "as" appears; without an alias, the key and the
			// value are the same string.
			StringBuilder typeAliasName = originalName;

			List<IToken> tokens = useStatement.includedTokens();
			for (IToken token : tokens) {
				ETokenType type = token.getType();
				if (type == ETokenType.USE || type == ETokenType.FUNCTION || type == ETokenType.CONST) {
					continue;
				} else if (type == ETokenType.IDENTIFIER || type == ETokenType.BACKSLASH) {
					typeAliasName.append(token.getText());
				} else if (type == ETokenType.AS) {
					// After "as" the following identifiers form only the alias, so "use A\B as C"
					// maps "C" to "A\B".
					typeAliasName = new StringBuilder();
				} else if (type == ETokenType.SEMICOLON) {
					break;
				} else {
					// Grouped or comma-separated use forms contain other tokens and fail here.
					throw new UnsupportedOperationException("Unexpected token: " + token);
				}
			}

			// A later use with the same alias replaces the earlier mapping.
			usedEntities.put(typeAliasName.toString(), originalName.toString());
		}

		/**
		 * Handles a <code>require X;</code> statement by extracting the X and if X is a
		 * file known to melnevo adds a dependency on it.
		 */
		private void handleRequireStatement(ShallowEntity requireStatement) {
			List<IToken> tokens = requireStatement.includedTokens();

			for (IToken token : tokens) {
				if (token.getType() != ETokenType.STRING_LITERAL) {
					continue;
				}

				String text = token.getText();
				// remove the string literal '<text>'
				String requiredFile = text.substring(1, text.length() - 1);

				// The include lookup must be set for PHP extraction; a null value raises an
				// exception here.
				Optional<String> resolvedFile = Objects.requireNonNull(dependencyExtractionIndexes.fileIncludeLookup)
						.resolveIncludeToUniformPath(requiredFile, uniformPath);

				// Only includes that resolve to a known file are recorded, each at the location of
				// its literal token.
				resolvedFile.ifPresent(s -> globalDependencies.add(s, createLocation(uniformPath, token)));
			}
		}

		/** Returns true if the given entity is a PHP use statement */
		private boolean isUseStatement(ShallowEntity entity) {
			return entity.getType() == EShallowEntityType.META && entity.getSubtype().equals("use");
		}

		private boolean isRequireStatement(ShallowEntity entity) {
			return entity.getType() == EShallowEntityType.META && REQUIRE_SUBTYPES.contains(entity.getSubtype());
		}

		/** Handles token relevant for dependency detection. */
		private void handleTokens(Collection<IToken> tokens) {
			for (IToken token : tokens) {
				switch (token.getType()) {
				case IDENTIFIER:
					if (!shouldIgnoreIdentifier(token)) {
						handleIdentifier(token);
					}
					break;
				case BACKSLASH:
					// Backslashes are buffered so that qualified names can be rebuilt across
					// tokens.
					currentIdentifierTokens.add(token);
					break;
				default:
					// Any other token ends a pending qualified name, which is flushed as one
					// identifier.
					if (!currentIdentifierTokens.isEmpty()) {
						addCurrentIdentifier(uniformPath);
						currentIdentifierTokens.clear();
					}
					break;
				}

				// This is updated for every token, ignored ones included, so that the next
				// identifier can check its predecessor.
				previousTokenType = token.getType();
			}
		}

		/**
		 * Identifiers that are preceded by certain tokens should be ignored since there
		 * is no use in tracking these dependencies and it would also cause issues in
		 * the analysis. Currently it skips identifiers preceded by any of the following
		 * tokens:
		 * <ul>
		 * <li><code>-></code></li>
		 * <li><code>class</code></li>
		 * <li><code>function</code></li>
		 * <li><code>::</code></li>
		 * </ul>
		 */
		private boolean shouldIgnoreIdentifier(IToken identifier) {
			return isVariable(identifier) || IGNORED_IDENTIFIER_PREDECESSORS.contains(previousTokenType);
		}

		/**
		 * Returns true if the identifier is a variable identifier i.e. if it starts
		 * with a $
		 */
		private boolean isVariable(IToken token) {
			return token.getText().startsWith("$");
		}

		/**
		 * Resolves a type from a used identifier and any use statements that have been
		 * encountered so far. It requires the current context i.e. the currently used
		 * class or namespace, since if there are any <code>use</code>-statements,
		 * identifiers may be short names that have been aliased via
		 * <code>use SomeNamespace\SomeClass</code> and thus starts with
		 * <code>SomeClass</code>. This method attempts to resolve the Types that these
		 * identifiers will resolve to via aliasing.
		 *
		 * @param identifier    the used identifier
		 * @param ownNamespace  the current context.
		 * @return the resolved Type
		 */
		private String resolveType(String identifier, String ownNamespace) {
			// A leading separator marks a fully qualified name; it is stripped before lookup, and
			// there is no fallback to use statements.
			if (identifier.startsWith(PhpDependencyAnalysisUtils.NAMESPACE_SEPARATOR)) {
				// this is a fully qualified name -> can resolve directly
				identifier = identifier.substring(1);
				if (typeLookupEnvironment.isKnownType(identifier)) {
					return typeLookupEnvironment.lookupType(identifier).getName();
				}
				return null;
			}

			boolean qualifiedIdentifier = identifier.contains(PhpDependencyAnalysisUtils.NAMESPACE_SEPARATOR);
			// A qualified name that is not known as a whole still falls through to the namespace-
			// and use-relative resolution below.
			if (qualifiedIdentifier && typeLookupEnvironment.isKnownType(identifier)) {
				return typeLookupEnvironment.lookupType(identifier).getName();
			}

			return resolveUnqualifiedType(identifier, ownNamespace);
		}

		/**
		 * Resolves an unqualified type e.g. <code>MyClass</code>. This method looks for
		 * the identifier as well as using any use-statements that have been encountered
		 * so far to resolve the correct qualified name and therefore the full
		 * identifier. For example if one has
		 * <code>use some\MyClassNamespace\MyClass;</code>. Calling this method with
		 * <code>MyClass</code> as identifier then re-resolves it to
		 * <code>some\MyClassNamespace\MyClass</code>
		 *
		 * @param identifier    the unqualified identifier.
		 * @param ownNamespace  the classes own namespace. prepended to the identifier.
		 * @return the resolved type, or null of none can be found.
		 */
		private String resolveUnqualifiedType(String identifier, String ownNamespace) {
			// The current namespace takes precedence over any imported name.
			String type = PhpDependencyAnalysisUtils.toQualifiedName(ownNamespace, identifier);
			if (typeLookupEnvironment.isKnownType(type)) {
				return typeLookupEnvironment.lookupType(type).getName();
			}

			// An exact alias match comes before the suffix search below.
			if (usedEntities.get(identifier) instanceof String explicitType
					&& typeLookupEnvironment.isKnownType(explicitType)) {
				return typeLookupEnvironment.lookupType(explicitType).getName();
			}

			// The iteration order of the HashMap decides which match wins when several imports
			// fit.
			for (String usedEntity : usedEntities.values()) {
				if (usedEntity.endsWith(PhpDependencyAnalysisUtils.NAMESPACE_SEPARATOR + identifier)
						&& typeLookupEnvironment.isKnownType(usedEntity)) {
					return typeLookupEnvironment.lookupType(usedEntity).getName();
				}

				// Handles a relative name under an imported namespace, e.g. use "A\B" plus "B\C"
				// gives "A\B\B\C".
				type = PhpDependencyAnalysisUtils.toQualifiedName(usedEntity, identifier);
				if (typeLookupEnvironment.isKnownType(type)) {
					return typeLookupEnvironment.lookupType(type).getName();
				}
			}
			return null;
		}
	}
}
