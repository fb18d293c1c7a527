/*
 * Turns one Python file's parsed entities into dependency records. The file's dotted module name
 * comes from its folder's package name. Each top-level class yields one record named after the
 * class, and all other top-level entities are pooled into one record named after the module. For
 * each record, import and from statements are gathered, split into one token list per imported
 * name, rebuilt as a dotted name with leading dots resolved against the package, then resolved and
 * given a location in this file. Folder-to-package lookups are cached per extractor instance, so
 * repeated lookups for the same folder skip the content index.
 */
package com.melnevo.index.dependencies.python;

import com.melnevo.index.dependencies.DependencyExtractorBase;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/** Dependency extractor for Python. */
public class PythonDependencyExtractor extends DependencyExtractorBase {

	static private final Logger LOGGER = LogManager.getLogger();

	/** Name of the package initialization file in Python */
	public static final String INIT_PY = "__init__.py";

	/** See {@link PythonTypeExtractor#folderToPackageCache} */
	private final Map<String, String> folderToPackageCache = new HashMap<>();

	/**
	 * Returns an empty list for a root-level __init__.py; otherwise class records come in entity
	 * order and the module record, if any, comes last.
	 */
	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo) throws SolmeRioException {
		List<TypeDependencies> typeDependencies = new ArrayList<>();

		// This compares the whole path, so it matches only an __init__.py at the project root,
		// which has no folder to take a package name from.
		if (INIT_PY.equals(uniformPath)) {
			LOGGER.error(
					"Found a top-level __init__.py. Please re-configure your project such that the containing folder "
							+ "is below the root folder of the Melnevo project");
			return typeDependencies;
		}

		List<ShallowEntity> topLevelEntities = new ArrayList<>();
		// Package lookups read the content index, so a storage failure is rethrown as a
		// SolmeRioException.
		try {
			String packageName = PythonTypeExtractor.getPackageForFolder(UniformPathUtils.getParentPath(uniformPath),
					dependencyExtractionIndexes.contentIndex, folderToPackageCache);
			String moduleName;
			// For example, "a/b/__init__.py" in package "a.b" is module "a.b" itself, while
			// "a/b/c.py" becomes "a.b.c".
			if (isInitPy(uniformPath)) {
				moduleName = packageName;
			} else {
				moduleName = PythonTypeExtractor.getQualifiedModuleName(packageName, uniformPath);
			}

			for (ShallowEntity shallowEntity : tokenElementInfo
					.getShallowEntitiesWithoutPreprocessorTokens()) {

				// Only classes get their own record; functions, imports and plain statements at
				// top level are collected for the module record.
				if (LanguageFeatureParser.PYTHON.isClass(shallowEntity)) {
					extractDependenciesForClass(typeDependencies, packageName, moduleName, shallowEntity);
				} else {
					topLevelEntities.add(shallowEntity);
				}
			}
			extractDependenciesForTopLevelEntities(typeDependencies, topLevelEntities, packageName, moduleName);
		} catch (StorageException e) {
			throw new SolmeRioException(e);
		}
		return typeDependencies;
	}

	private void extractDependenciesForClass(List<TypeDependencies> typeDependencies, String packageName,
											 String moduleName, ShallowEntity shallowEntity) {
		// The record is named module plus class name, for example "a.b.c.Foo", and only the
		// class's children are searched for imports.
		Pair<String, ListMap<String, ElementLocation>> classDependencies = extractDependenciesFromType(
				packageName, PythonTypeExtractor.getQualifiedName(moduleName, shallowEntity.getName()),
				shallowEntity.getChildren(), settings.includeThirdPartyDependencies);
		typeDependencies.add(new TypeDependencies(classDependencies.getFirst(), classDependencies.getSecond()));
	}

	private void extractDependenciesForTopLevelEntities(List<TypeDependencies> typeDependencies,
														List<ShallowEntity> topLevelEntities, String packageName, String moduleName) {
		// A file that holds nothing but classes gets no module record.
		if (!topLevelEntities.isEmpty()) {
			Pair<String, ListMap<String, ElementLocation>> topLevelDependencies = extractDependenciesFromType(
					packageName, moduleName, topLevelEntities, settings.includeThirdPartyDependencies);
			typeDependencies.add(new TypeDependencies(topLevelDependencies.getFirst(),
					topLevelDependencies.getSecond()));
		}
	}

	/**
	 * Takes a list of shallow entities representing a Python type, and returns
	 * the name of the importing type together with the resolved types imported
	 * in that type and the locations of the imports.
	 **/
	private Pair<String, ListMap<String, ElementLocation>> extractDependenciesFromType(String packageName,
																					   String importingType, List<ShallowEntity> content, boolean includeThirdPartyDependencies) {
		// Insertion order keeps the records in source order. A name imported twice keeps its first
		// position but takes the tokens of its last occurrence, so each extracted name gets one
		// location.
		Map<String, List<IToken>> imports = new LinkedHashMap<>();
		extractAllImports(packageName, content, imports);
		ListMap<String, ElementLocation> dependencies = new ListMap<>();
		reformatAndFilterImports(includeThirdPartyDependencies, imports, dependencies);
		return new Pair<>(importingType, dependencies);
	}

	private static void extractAllImports(String packageName, List<ShallowEntity> content,
										  Map<String, List<IToken>> imports) {
		for (ShallowEntity shallowEntity : ShallowEntityTraversalUtils.getAllEntities(content)) {
			// Only META entities whose subtype is import or from count as imports.
			if (shallowEntity.getType() == EShallowEntityType.META && (shallowEntity.getSubtype().equals("import")
					|| shallowEntity.getSubtype().equals("from"))) {
				imports.putAll(handleImport(packageName, shallowEntity));
			}
		}
	}

	private void reformatAndFilterImports(boolean includeThirdPartyDependencies,
										  Map<String, List<IToken>> imports, ListMap<String, ElementLocation> dependencies) {
		for (Map.Entry<String, List<IToken>> singleImport : imports.entrySet()) {
			// Names for which resolveImportedType returns null are left out, and the third-party
			// flag is passed on to it.
			String resolvedType = resolveImportedType(singleImport.getKey(), includeThirdPartyDependencies);
			if (resolvedType != null) {
				dependencies.add(resolvedType,
						createLocation(uniformPath, singleImport.getValue()));
			}
		}
	}

	private static Map<String, List<IToken>> handleImport(String packageName, ShallowEntity importEntity) {
		List<IToken> importTokens = importEntity.ownStartTokens();
		Map<String, List<IToken>> imports = new LinkedHashMap<>();
		// For "from p import a, b" the shared prefix "from p import" is put in front of each item,
		// giving token lists for "p.a" and "p.b".
		if (TokenStreamUtils.contains(importTokens, ETokenType.COMMA)) {
			List<IToken> pathTokens = new ArrayList<>();
			if (TokenStreamUtils.contains(importTokens, ETokenType.FROM)) {
				// The split point is just after the IMPORT token, so the prefix keeps the keyword
				// and extractImportType still inserts the dot before each item.
				int splitPosition = TokenStreamUtils.firstTokenMatching(importTokens, ETokenType.IMPORT) + 1;
				pathTokens = importTokens.subList(0, splitPosition);
				importTokens = importTokens.subList(splitPosition, importTokens.size());
			}
			List<List<IToken>> importsSplit = TokenStreamUtils.split(importTokens, ETokenType.COMMA);
			for (List<IToken> tokenList : importsSplit) {
				List<IToken> tokens = Stream.concat(pathTokens.stream(), tokenList.stream())
						.collect(Collectors.toList());
				imports.put(extractImportType(packageName, tokens), tokens);
			}
		} else {
			imports.put(extractImportType(packageName, importTokens), importTokens);
		}
		return imports;
	}

	/**
	 * Extract a valid dependency from tokens of any of the valid Python imports
	 * forms: <br>
	 * • <code>import module_name, ..</code> <br>
	 * • <code>import module_name as name, ..</code> <br>
	 * • <code>from package_name [. module_name] import item, ..</code> <br>
	 * • <code>from package_name [. module_name] import (item_1, item_2 as
	 * shorthand ..)</code> <br>
	 * • <code>from .package_name [. module_name] import item</code> <br>
	 * • <code>from . import item</code> <br>
	 * • <code>from .. package_name [. module_name] import item</code> <br>
	 * • <code>from ..module_name import item</code> <br>
	 * • <code>from __future__ import statement</code><br>
	 */
	private static String extractImportType(String packageName, List<IToken> importTokens) {
		// This stays false until the first IMPORT or FROM token, so nothing before that keyword is
		// appended; a second keyword adds a separating dot between the path and the item.
		boolean previousMetaToken = false;
		StringBuilder importBuilder = new StringBuilder();
		for (IToken token : importTokens) {
			// With package "a.b", a leading dot starts the builder as "a.b.". With an empty
			// package the dot is dropped, so "from . import x" yields just "x".
			if (importBuilder.length() == 0 && token.getType() == ETokenType.DOT) {
				if (!StringUtils.isEmpty(packageName)) {
					importBuilder.append(packageName);
					importBuilder.append(token.getText());
				}
			} else if (token.getType() == ETokenType.DOT && importBuilder.charAt(importBuilder.length() - 1) == '.') {
				// Each further dot that follows a dot climbs one package level: "a.b." is cut back
				// to "a." after its previous dot, so "from ..m import x" gives "a.m.x". If there
				// is no earlier dot, the builder stays unchanged.
				int previousDotIndex = importBuilder.lastIndexOf(".", importBuilder.length() - 2);
				if (previousDotIndex != -1) {
					importBuilder.delete(previousDotIndex + 1, importBuilder.length());
				}
			} else if (token.getType() == ETokenType.IMPORT || token.getType() == ETokenType.FROM) {
				if (previousMetaToken && !importBuilder.toString().isEmpty()) {
					importBuilder.append('.');
				}
				previousMetaToken = true;
			} else if (token.getType() == ETokenType.AS) {
				// The alias is ignored, so "import a as b" yields "a".
				break;
			} else {
				appendTokenIfValid(previousMetaToken, importBuilder, token);
			}
		}
		return importBuilder.toString();
	}

	private static void appendTokenIfValid(boolean previousMetaToken, StringBuilder importBuilder, IToken token) {
		// Only identifiers and dots after the keyword are kept; other tokens, such as parentheses,
		// are skipped.
		if (previousMetaToken && (token.getType() == ETokenType.IDENTIFIER || token.getType() == ETokenType.DOT)) {
			importBuilder.append(token.getText());
		}
	}

	/** Determines if the given uniform path is an __init__.py file **/
	public static boolean isInitPy(String uniformPath) {
		// Only the last path segment is compared, so __init__.py files in any folder match, unlike
		// the whole-path check in extractDependencies.
		return UniformPathUtils.getElementName(uniformPath).equals(INIT_PY);
	}
}
