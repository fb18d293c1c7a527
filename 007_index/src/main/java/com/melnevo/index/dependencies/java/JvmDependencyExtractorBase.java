package com.melnevo.index.dependencies.java;

import com.google.common.collect.ImmutableSet;
import com.melnevo.index.dependencies.DependencyExtractorBase;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for JVM languages as they have a common structure of dependencies (imports).
 */
public abstract class JvmDependencyExtractorBase extends DependencyExtractorBase {

	/** {@link ETokenType}s found in import statements and package information. */
	protected final Set<ETokenType> commonCases = ImmutableSet.of(ETokenType.PACKAGE, ETokenType.DOT, ETokenType.MULT,
			ETokenType.CLASS_LITERAL, ETokenType.IDENTIFIER);

	/** Imported packages: package name and location. */
	public final PairList<String, TextRegionLocation> starImports = new PairList<>();

	/** Imported classes: qualified class name and location. */
	public final PairList<String, TextRegionLocation> typeImports = new PairList<>();

	/**
	 * The package of the Java file currently being parsed. Used to resolve unqualified type names.
	 */
	protected String ownPackage;

	/**
	 * The fully qualified name of the Java class (declaring type) currently being parsed. Used to exclude
	 * dependencies of a class to itself.
	 */
	protected String ownTypeName;
	/** Are we currently parsing an import declaration? */
	protected boolean inImport;

	/** Are we currently parsing a static import declaration? */
	protected boolean inStaticImport;

	/** Are we currently parsing a package declaration? */
	protected boolean inPackage;

	/** Constructor. */
	protected JvmDependencyExtractorBase(ETokenType... namespaceSeparators) {
		super(namespaceSeparators);
	}

	protected List<TypeDependencies> collectDependencies() throws SolmeRioException {
		// Keyed by resolved type name; a type used at several places keeps every location.
		ListMap<String, ElementLocation> dependencies = new ListMap<>();
		for (int i = 0; i < typeImports.size(); ++i) {
			String typeImport = typeImports.getFirst(i);
			String resolved = resolveImportedType(typeImport, settings.includeThirdPartyDependencies);
			// Unresolved imports outside java. and javax. are registered with the lookup
			// environment; standard API types are dropped silently.
			if (resolved == null && !isJavaStandardApiType(typeImport)) {
				typeLookupEnvironment.registerUnresolvedType(typeImport);
			} else if (resolved != null && !resolved.equals(ownTypeName)) {
				dependencies.add(resolved, typeImports.getSecond(i));
			}
		}
		for (int i = 0; i < identifiers.size(); ++i) {
			String resolvedType = resolveType(identifiers.getFirst(i));
			if (resolvedType != null && !resolvedType.equals(ownTypeName)) {
				dependencies.add(resolvedType, identifiers.getSecond(i));
			}
		}
		// Star imports are added as-is only when no known type lives in that package, i.e. they
		// point at third-party code.
		if (settings.includeThirdPartyDependencies) {
			for (int i = 0; i < starImports.size(); ++i) {
				String importedEntity = starImports.getFirst(i);
				String packageName = getPackageFromStarImport(importedEntity);
				if (!typeLookupEnvironment.hasTypeWithPrefix(packageName + ".")) {
					dependencies.add(importedEntity, starImports.getSecond(i));
				}
			}
		}
		// One file yields exactly one TypeDependencies entry, owned by the type named after the
		// file.
		return Collections.singletonList(new TypeDependencies(ownTypeName, dependencies));
	}

	/**
	 * Whether the given fully qualified classname stems from the standard API provided by Java.
	 * 
	 * @param fullQualifiedClassname
	 *            - the full qualified name of a java class.
	 * @return whether or not the given classname stems from the standard java api.
	 */
	private static boolean isJavaStandardApiType(String fullQualifiedClassname) {
		return StringUtils.startsWithOneOf(fullQualifiedClassname, "java.", "javax.");
	}

	protected void handleEndOfStatement() {
		if (inImport) {
			if (inStaticImport) {
				// For "import static a.B.*" the trailing ".*" is stripped so a.B is recorded as a
				// type import.
				if (ETokenType.MULT == previousTokenType) {
					removeLastPartOfCurrentIdentifier(ETokenType.DOT);
					typeImports.add(getCurrentIdentifierText(), createLocation(uniformPath, currentIdentifierTokens));
				}
				// Static imports are also recorded as identifiers so that the member's owner type
				// resolves through resolveType.
				addCurrentIdentifier(uniformPath);
			} else {
				if (ETokenType.MULT == previousTokenType) {
					starImports.add(getCurrentIdentifierText(), createLocation(uniformPath, currentIdentifierTokens));
				} else {
					// A bare "import" followed directly by a statement end leaves no tokens;
					// recording it would add an empty name.
					if (currentIdentifierTokens.isEmpty()) {
						// Import case without anything found after it
						return;
					}
					typeImports.add(getCurrentIdentifierText(), createLocation(uniformPath, currentIdentifierTokens));
				}
			}
		} else if (inPackage) {
			ownPackage = getCurrentIdentifierText();
		} else if (inIdentifier) {
			addCurrentIdentifier(uniformPath);
		}

		// Runs for every branch, so flags never leak into the next statement.
		resetAtTheEndOfStatement();
	}

	@Override
	protected void handleIdentifier(IToken token) {
		// Two identifiers in a row, as in "void foo", end the previous name before the new one
		// starts.
		if (previousTokenType == ETokenType.IDENTIFIER) {
			// we are in a situation like public void foo() {}
			// -> end of declaration
			handleEndOfStatement();
		}
		inIdentifier = true;
		currentIdentifierTokens.add(token);
	}

	/** Resets all fields when starting a new file. */
	protected void resetFieldsBeforeExtraction() {
		// The lists are public fields reused across files, so they must be emptied before each
		// extraction.
		typeImports.clear();
		starImports.clear();
		ownPackage = null;
		ownTypeName = null;
	}

	/** Resets data that is collected when seeing certain tokens. */
	protected void resetAtTheEndOfStatement() {
		currentIdentifierTokens.clear();
		inImport = false;
		inStaticImport = false;
		inIdentifier = false;
		inPackage = false;
	}

	protected String resolveType(String identifier) throws SolmeRioException {
		// Dropping the last segment each time means "a.b.C.field" resolves to a.b.C once that is
		// known; an unqualified leftover goes to import lookup.
		boolean qualifiedIdentifier = identifier.indexOf('.') != -1;
		if (!qualifiedIdentifier) {
			return resolveUnqualifiedType(identifier);
		} else if (typeLookupEnvironment.isKnownType(identifier)) {
			return identifier;
		}
		// Recursion ends because every step removes one dot-separated part.
		return resolveType(StringUtils.removeLastPart(identifier, '.'));
	}

	/**
	 * Resolves an unqualified type given the imports and the package this file is part of.
	 */
	protected String resolveUnqualifiedType(String identifier) throws SolmeRioException {
		// Explicit type imports take precedence over same-package types, which take precedence
		// over star imports.
		for (String typeImport : typeImports.extractFirstList()) {

			// If the typeImport is fully qualified, e.g. foo.bar.Baz and identifier is Baz.Inner, the following check
			// matches correctly. If typeImport is Baz.Inner and identifier is Baz, it does not match. This case has to
			// be handled by #resolveType instead.
			if (typeImport.endsWith("." + identifier)) {
				return resolveType(typeImport);
			}
		}
		// If no package was seen, ownPackage is null and this yields "null.X", which the lookup
		// normally does not know.
		String type = ownPackage + "." + identifier;
		if (typeLookupEnvironment.isKnownType(type)) {
			return type;
		}

		for (String starImport : starImports.extractFirstList()) {
			type = getPackageFromStarImport(starImport) + "." + identifier;
			if (typeLookupEnvironment.isKnownType(type)) {
				return type;
			}
		}

		return null;
	}

	/**
	 * Returns the package from a star import (remove ".*").
	 */
	private static String getPackageFromStarImport(String starImport) {
		// Assumes the text ends in ".*"; "a.b.*" becomes "a.b".
		return starImport.substring(0, starImport.length() - 2);
	}

	@Override
	public List<TypeDependencies> extractDependencies(TokenElementInfo tokenElement) throws SolmeRioException {
		// Must run before ownTypeName is set, since the reset clears it.
		resetFieldsBeforeExtraction();

		ownTypeName = getFullyQualifiedClassName(uniformPath, tokenElement);
		for (IToken token : getRawTokensWithoutComments(tokenElement)) {
			extractDependenciesForToken(token);
		}

		return collectDependencies();
	}

	/** Handles tokens that can occur in arbitrary statements. */
	protected void handleCommonCase(IToken token) {
		switch (token.getType()) {
		case PACKAGE:
			inPackage = true;
			break;
		case DOT:
		case MULT:
			if (inIdentifier) {
				currentIdentifierTokens.add(token);
			}
			break;
		case CLASS_LITERAL:
			// "a.b.String.class" drops its trailing DOT so the identifier becomes a.b.String.
			if (inIdentifier && previousTokenType == ETokenType.DOT) {
				// a.b.String.class
				// we skip the .class here and handle it like
				// a.b.String
				currentIdentifierTokens.remove(currentIdentifierTokens.size() - 1);
			}
			break;
		case IDENTIFIER:
			handleIdentifier(token);
			break;
		default:
			break;
		}
	}

	/** Executes a different action in dependent of the type of token. */
	protected void extractDependenciesForToken(IToken token) {
		ETokenType type = token.getType();
		// Any token outside the listed kinds, STATIC and IMPORT ends the current statement.
		if (commonCases.contains(type)) {
			handleCommonCase(token);
		} else if (type == ETokenType.STATIC) {
			if (inImport) {
				inStaticImport = true;
			}
		} else if (type == ETokenType.IMPORT) {
			inImport = true;
		} else {
			handleEndOfStatement();
		}

		// Saved after handling so the handlers above still see the token before this one.
		previousTokenType = token.getType();
	}

	/** Returns the fully qualified class name for the current element. */
	private static String getFullyQualifiedClassName(String path, TokenElementInfo tokenElementInfo) {
		String packageNamePrefix = LanguageFeatureParser.JAVA.getPackageName(tokenElementInfo
				.getShallowEntitiesWithPreprocessorTokens()).map(s -> s + ".").orElse("");
		return packageNamePrefix + getClassName(path);
	}

	/**
	 * Strips the extension of the file and the directory names, if the file is within the Java directory structure.
	 */
	private static String getClassName(String path) {
		// "src/a/Foo.java" loses ".java" and the separator dot, giving "src/a/Foo".
		String result = path.substring(0, path.length() - UniformPathUtils.getExtension(path).length() - 1);
		// Separators are normalized so a backslash path also splits at the last directory.
		int index = FileSystemUtils.normalizeSeparators(result).lastIndexOf('/');
		if (index < 0) {
			return result;
		}
		return result.substring(index + 1);
	}

}
