/*
 * Derives file-level dependencies of a Dart file from its import statements. Each file counts as a
 * type whose name comes from formatPathAsType, and each import URI is sorted by scheme. Package
 * imports are mapped through the DartPackagePathsIndex to a path in the repository, dart: and
 * relative imports become type names directly, and other schemes are only logged. Every candidate
 * passes through addDependencyIfEnabled, which records the import token's location under the
 * target type.
 */
package com.melnevo.index.dependencies.dart;

import com.melnevo.index.dependencies.DependencyExtractorBase;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;

public class DartDependencyExtractor extends DependencyExtractorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo) throws StorageException {
		List<TypeDependencies> dependencies = new ArrayList<>();

		// pubspec.yaml files have no imports to extract, so they yield an empty list rather than
		// an entry for the file.
		if (uniformPath.endsWith(DartPackagePathsIndex.PUBSPEC_YAML_FILENAME)) {
			return dependencies;
		}

		ListMap<String, ElementLocation> dependenciesOfCurrentFile = new ListMap<>();
		String currentFileAsType = formatPathAsType(uniformPath);

		// The callback returns false for every entity, so children are not descended into and only
		// imports among the given entities themselves are inspected.
		ShallowEntity.traverse(tokenElementInfo.getRawShallowEntities(), entity -> {
			if (!isImport(entity)) {
				return false;
			}

			Optional<IToken> importToken = getStringTokenOfImport(entity);
			if (importToken.isEmpty()) {
				LOGGER.warn("Import statement in {} has unexpected format, ignoring: {}", uniformPath,
						TokenStreamTextUtils.concatTokenTexts(entity.includedTokens()));
				return false;
			}

			// Single quotes and then double quotes are removed, so 'package:a/b.dart' becomes
			// package:a/b.dart.
			String importUri = StringUtils
					.removeDoubleQuotes(StringUtils.removeSingleQuotes(importToken.get().getText()));
			if (importUri.startsWith("package:")) {
				processPackageImport(importToken.get(), importUri, currentFileAsType, dependenciesOfCurrentFile);
			} else if (importUri.startsWith("dart:")) {
				processDartFrameworkImport(importToken.get(), importUri, dependenciesOfCurrentFile);
			} else if (!importUri.contains(":")) {
				/*
				 * An import URI without a colon has no scheme, so it is treated as a relative
				 * import.
				 */
				processRelativeImport(importToken.get(), importUri, dependenciesOfCurrentFile);
			} else {
				LOGGER.warn("Unknown or unsupported Dart import in file {}: {}", uniformPath, importUri);
			}
			/*
			 * We traversed the shallow entity enough. The tokens of the import statement
			 * were already inspected.
			 */
			return false;
		});

		// One entry per file is added even when no import qualified, with an empty dependency map.
		dependencies.add(new TypeDependencies(currentFileAsType, dependenciesOfCurrentFile));

		return dependencies;
	}

	/**
	 * Takes the first string literal in the statement, which for import 'a.dart' as a; is
	 * 'a.dart'.
	 */
	private static @NonNull Optional<IToken> getStringTokenOfImport(ShallowEntity entity) {
		return entity.includedTokens().stream().filter(token -> token.getType() == ETokenType.STRING_LITERAL)
				.findFirst();
	}

	private static boolean isImport(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.META && entity.getSubtype().equals("import");
	}

	private void processPackageImport(IToken importToken, String rawImport, String currentFileAsType,
			ListMap<String, ElementLocation> dependenciesOfCurrentFile) {
		String importWithoutPackageKeyword = StringUtils
				.stripPrefix(rawImport, "package:");

		// Example: package:foo/src/a.dart gives package name foo; if the index maps foo to
		// pkgs/foo/lib, the dependency path becomes pkgs/foo/lib/src/a.dart and its type
		// pkgs.foo.lib.src.a.
		String packageName = StringUtils.getFirstPart(importWithoutPackageKeyword, "/");

		try {
			Optional<String> rootPathOfPackageDeclaredInRepo = dependencyExtractionIndexes.dartPackagePathsIndex
					.getUniformPathForPackageName(packageName);
			if (rootPathOfPackageDeclaredInRepo.isPresent()) {
				String uniformPathOfDependency = rootPathOfPackageDeclaredInRepo.get();
				// An empty root path gets no separator, so the joined path has no leading slash.
				if (!uniformPathOfDependency.isEmpty()) {
					uniformPathOfDependency += "/";
				}
				uniformPathOfDependency += StringUtils
						.stripPrefix(rawImport, "package:" + packageName + "/");

				String dependencyAsType = formatPathAsType(uniformPathOfDependency);

				// A file importing itself through its own package URI is not recorded.
				if (!currentFileAsType.equals(dependencyAsType)) {
					addDependencyIfEnabled(dependenciesOfCurrentFile, dependencyAsType, importToken);
				}
			} else if (settings.includeThirdPartyDependencies) {
				/*
				 * Packages that are not declared in the repository are considered third party
				 * packages and are only included if includeThirdPartyDependencies is set. The
				 * package path is kept without the 'package:' keyword.
				 */
				addDependencyIfEnabled(dependenciesOfCurrentFile, formatPathAsType(importWithoutPackageKeyword), importToken);
			}
		} catch (StorageException exception) {
			// On a storage error only this import is dropped; the rest of the file is still
			// processed.
			LOGGER.error("Error reading from dart paths index", exception);
		}
	}

	private void processDartFrameworkImport(IToken importToken, String importUri,
			ListMap<String, ElementLocation> dependenciesOfCurrentFile) {
		addDependencyIfEnabled(dependenciesOfCurrentFile, formatPathAsType(importUri), importToken);
	}

	private void processRelativeImport(IToken importToken, String importUri,
			ListMap<String, ElementLocation> dependenciesOfCurrentFile) {
		// A leading ./ is removed before the URI is resolved against the current file's uniform
		// path.
		importUri = StringUtils.stripPrefix(importUri, "./");
		String importedFilePath = UniformPathUtils.resolveRelativePath(uniformPath, importUri);

		addDependencyIfEnabled(dependenciesOfCurrentFile, formatPathAsType(importedFilePath), importToken);
	}

	private void addDependencyIfEnabled(ListMap<String, ElementLocation> dependenciesOfCurrentFile, String typePath,
			IToken importToken) {
		// With third-party dependencies enabled every candidate is kept; otherwise only targets
		// the type lookup environment already knows are kept, which also applies to dart: imports.
		if (settings.includeThirdPartyDependencies || typeLookupEnvironment.isKnownType(typePath)) {
			dependenciesOfCurrentFile.add(typePath, createLocation(uniformPath, importToken));
		}
	}

	private static String formatPathAsType(String path) {
		// Dots are replaced before slashes, so dots in file names never turn into separators:
		// lib/src/my.widget.dart becomes lib/src/my.widget, then lib/src/my_widget, then
		// lib.src.my_widget.
		return StringUtils.stripSuffix(path, ".dart").replace(".", "_").replace("/", ".");
	}
}
