package com.melnevo.index.dependencies.javascript;

import com.melnevo.index.dependencies.DependencyExtractorBase;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.javascript.JavascriptDependencyUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Extractor for ECMAScript6 (ES6) dependencies.
 * <p>
 * Extracts dependencies from ES6 import statements as well as TypeScript type dependencies. Also uses a hack to extract
 * dependencies from older Javascript code using require().
 * <p>
 * The core of this extractor {@link JavascriptDependencyExtractor#resolveDependency(boolean, String, List)} aims to find
 * the corresponding module's identifier based on a relative or absolute file path or a package name. Relative paths are
 * handled by iterating over the imported types and checking if they are present. If not, the dependency is thrown out.
 * Absolute paths are handled similarly, but there is a possibility that the dependency could also have been a third
 * party dependency of a node module, which need to be considered, because they are often empty imports. For resolving these, the
 * dependency will get a prefix corresponding to the node module. For unanchored paths, like third party imports or possibly misidentified
 * absolute paths, a heuristic is used to check for the first identifier making up the import, by taking the whole path,
 * transforming it to TypeScript path description and then checking every provided type for overlaps with the import. If
 * that is not successful, the import is either thrown out or handled as a third party dependency.
 * <p>
 * To enable dependencies to third party modules, e.g. node imports, enable the {@code includeThirdPartyDependencies} setting.
 *
 */
public class JavascriptDependencyExtractor extends DependencyExtractorBase {

	/**
	 * Matches .tsx, .ts or .d.ts at the end, so that a.d.ts is cut to a rather than to a.d.
	 */
	private static final String TYPESCRIPT_FILE_EXTENSION_REGEX = "(\\.tsx$|(\\.d)?\\.ts$)";
	private TypescriptPathMappings pathMappings;

	@Override
	public List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo) throws StorageException {
		// Must run before any resolution call, since resolvePathMappings reads this field for the
		// current file.
		pathMappings = dependencyExtractionIndexes.tsconfigPathsIndex.getKnownPathMappings(uniformPath);

		ListMap<String, ElementLocation> dependencyLocations = new ListMap<>();

		ES6DependencyExtractor es6Extractor = new ES6DependencyExtractor(this);
		CommonJSDependencyExtractor commonJSExtractor = new CommonJSDependencyExtractor(this);

		// Results from all three extractors are merged, so the same type may appear with several
		// locations.
		dependencyLocations.addAll(es6Extractor.getDependenciesLocations(tokenElementInfo));
		dependencyLocations.addAll(getTypeScriptDependencies(tokenElementInfo));
		dependencyLocations.addAll(commonJSExtractor.getDependenciesLocations(tokenElementInfo));

		return List.of(createTypeDependencies(tokenElementInfo, dependencyLocations));
	}

	private ListMap<String, ElementLocation> getTypeScriptDependencies(TokenElementInfo tokenElementInfo) {
		// triple-slash directive imports are extracted from the meta entities
		ListMap<String, ElementLocation> locations = new ListMap<>();
		for (ShallowEntity entity : tokenElementInfo.getShallowEntitiesWithoutPreprocessorTokens()) {
			if (entity.getType() == EShallowEntityType.META &&
					entity.getSubtype().equals("triple slash directive import")) {
				// Reduces a directive like path="./x.d.ts" /> to ./x.d.ts by keeping the text
				// after the last equals sign and removing quotes and the closing tag.
				String referencePath = StringUtils.removeWhitespace(entity.getName());
				referencePath = StringUtils.getLastPart(referencePath, '=');
				referencePath = StringUtils.removeAll(referencePath, "/>", "\"", "'");

				// if this is a .d.ts import, we remove the file extension so that it can later be resolved by
				// our own file extension resolution logic
				Matcher extensionMatcher = Pattern.compile(TYPESCRIPT_FILE_EXTENSION_REGEX).matcher(referencePath);
				// Only TypeScript file references are resolved; any other reference is skipped.
				if (!extensionMatcher.find()) {
					// cannot resolve, anyway
					continue;
				}

				referencePath = referencePath.substring(0, extensionMatcher.start());

				String typeName = createTypeNameFromPathOrEntityName(referencePath);
				String fileType = JavascriptDependencyUtils.createFileType(typeName);
				// The dependency is kept only if some type exists under that file type.
				if (typeLookupEnvironment.hasTypeWithPrefix(fileType)) {
					locations.add(fileType, createDependencyLocation(tokenElementInfo, entity));
				}

			}
		}
		return locations;
	}

	/** Creates the {@link TypeDependencies} having the file type of the uniform path as type */
	private static TypeDependencies createTypeDependencies(TokenElementInfo tokenElementInfo, ListMap<String, ElementLocation> locations) {
		String fileTypePrefix = JavascriptDependencyUtils.convertUniformPathToTypeFormat(tokenElementInfo.getUniformPath());
		return new TypeDependencies(JavascriptDependencyUtils.createFileType(fileTypePrefix), locations);
	}

	/** Creates an {@link ElementLocation} for the first token from the token element info at the beginning of the provided entity */
	protected static TextRegionLocation createDependencyLocation(TokenElementInfo tokenElementInfo, ShallowEntity entity) {
		// Points at the single first token of the entity, not at its whole range.
		return DependencyExtractorBase.createLocation(tokenElementInfo.getUniformPath(),
				tokenElementInfo.getTokens().get(entity.getStartTokenIndex()));
	}

	private String createTypeNameFromPathOrEntityName(String relativePath) {
		relativePath = StringUtils.removeAll(relativePath, "\"", "'");
		String fullPath = UniformPathUtils.resolveRelativePath(uniformPath, relativePath);
		return JavascriptDependencyUtils.normalizeSlashes(fullPath);
	}

	/**
	 * @return A list containing one module id corresponding to the uniform path of a star import like {@code import x from '...'}
	 */
	protected List<String> resolveStarDependency(String importString) {
		return resolveDependency(true, importString, Collections.emptyList());
	}

	/**
	 * @return A list containing one module id corresponding to the uniform path of a single import like {@code import { x } from '...'}
	 */
	protected List<String> resolveSingleDependency(String importString, String member) {
		return resolveMemberDependencies(importString, Collections.singletonList(member));
	}

	/**
	 * @return A list containing module ids corresponding to the uniform paths of the provided members
	 */
	protected List<String> resolveMemberDependencies(String importString, List<String> members) {
		return resolveDependency(false, importString, members);
	}

	/**
	 * This is the core method of this extractor. It handles path resolution and dependency type resolution.
	 * The differentiation of a star import {@code import x from '...'} at, vs a single import {@code import {y} from '...'}
	 * is somewhat reflected in {@code starImport} and {@code members}.
	 *
	 * @param starImport  Whether the expression includes a {@code *} , indicating an import with an identifier like {@code x}
	 * @param importString the import string in the expression, either a relative path, a path relative to the parent directory or a module identifier (also called {@code package name})
	 * @param members A list of importing members. can be identifiers like {@code x}, {@code y} in {@code import { x, y } from '...'}, or constants like {@code defaultExport} if there is a default export {@code import x from '...'}
	 * @return The list of module ids of the importing members.
	 */
	private List<String> resolveDependency(boolean starImport, String importString, List<String> members) {
		// Strips the first and last character, which assumes the string still carries its quotes;
		// a string shorter than two characters would throw.
		String unquotedImportString = importString.substring(1, importString.length() - 1);
		// Mappings are applied first, so a mapped path can turn into a relative one and take the
		// relative branch.
		unquotedImportString = resolvePathMappings(unquotedImportString);
		// Checked before the absolute checks, so a bare name that resolves to a known type next to
		// this file is treated as relative.
		if (isRelativePath(unquotedImportString, starImport)) {
			return handleRelativePath(starImport, members, unquotedImportString);
		}

		if (unquotedImportString.startsWith("file://")) {
			return handleAbsolutePath(starImport, members, unquotedImportString.substring("file://".length()));
		}

		if (unquotedImportString.startsWith("/")) {
			return handleAbsolutePath(starImport, members, unquotedImportString);
		}

		return handleUnanchoredPath(starImport, unquotedImportString, members);
	}
	
	private boolean isRelativePath(String unquotedImportString, boolean starImport) {
		if (unquotedImportString.startsWith(".")) {
			return true;
		}

		// A bare path like utils/x counts as relative only if the resolved type or, for star
		// imports, its file type is known.
		String typePrefix = JavascriptDependencyUtils.convertUniformPathToTypeFormat(UniformPathUtils.resolveRelativePath(uniformPath,unquotedImportString));
		if (starImport) {
			typePrefix = JavascriptDependencyUtils.createFileType(typePrefix);
		}
		return typeLookupEnvironment.hasTypeWithPrefix(typePrefix);
	}

	private String resolvePathMappings(String importString) {
		if (importString.startsWith(".")) {
			// path mappings do not apply to relative paths
			return importString;
		}
		
		// The first mapping whose target has a known type wins; mapping order therefore decides
		// ties.
		List<String> potentialResolutions = pathMappings.resolvePathPrefix(importString);
		for (String potentialResolution : potentialResolutions) {
			String typeFormat = JavascriptDependencyUtils.convertUniformPathToTypeFormat(potentialResolution);

			if (typeLookupEnvironment.hasTypeWithPrefix(typeFormat)) {
				
				// the Javascript analysis normally only deals with relative paths in ES6 imports,
				// so we need to transform any normal paths from path mappings to our internal representation.
				// otherwise, our analysis would be difficult.
				String relativePath = Path.of(UniformPathUtils.getParentPath(uniformPath)).relativize(Path.of(potentialResolution)).toString();
				// The dot-slash prefix makes the result start with a dot so that isRelativePath
				// accepts it.
				if (!relativePath.startsWith("../")) {
					relativePath = "./" + relativePath;
				}
				return relativePath;					
			}
		}
		
		return importString;
	}

	private List<String> handleHeuristically(boolean starImport, String unquotedImportString, List<String> members) {
		if (starImport) {
			return handleStarImportHeuristically(unquotedImportString);
		}

		return handleImportHeuristically(unquotedImportString, members);
	}

	/**
	 * Given an import string, use a heuristic to check if there is a possible dependency with overlapping types (e.g. module.id and something.module.id).
	 * This made sense for our module environment. Node dependencies are normally specified with a module id only like {@code import * as angular from 'angular'},
	 * so we only have one member and an ID. If this were to change, and only a prefix was given instead of the full
	 * identifier, the analysis would not know from which module to take which member. This could be improved by probably
	 * checking all protocols typed objects, whether they have a property with the given name.
	 */
	private List<String> handleStarImportHeuristically(String unquotedImportString) {
		String normalized = JavascriptDependencyUtils.convertUniformPathToTypeFormat(unquotedImportString).toLowerCase();

		String starImportType;
		// First tries the path itself, then path.index, reflecting the folder-with-index-file
		// convention.
		if (typeLookupEnvironment.getTypeWithSuffixOverlap(normalized).isPresent()) {
			starImportType = typeLookupEnvironment.getTypeWithSuffixOverlap(normalized).get();
		}
		else if (typeLookupEnvironment.getTypeWithSuffixOverlap(String.join(".", normalized, "index")).isPresent()) {
			starImportType = typeLookupEnvironment.getTypeWithSuffixOverlap(String.join(".", normalized, "index")).get();
		}
		else {
			if (settings.includeThirdPartyDependencies) {
				// it might be a node module, in which case we assume, that there are enough dependencies,
				// so that we find its entry point. in this case only the module identifier is present.
				return Collections.singletonList("file:".concat(normalized));
			}
			
			return Collections.emptyList();
		}

		// Only matches that are file types count for a star import; a matching member type is
		// dropped.
		if (starImportType.startsWith("file:")) {
			return Collections.singletonList(starImportType);
		}

		return Collections.emptyList();
	}

	/**
	 * Handle a potential import with members at an unanchored identifier by heuristically checking member individually
	 */
	private List<String> handleImportHeuristically(String unquotedImportString, List<String> members) {
		// Avoids members.get(0) on an empty list.
		if (members.isEmpty()) {
			return Collections.emptyList();
		}

		List<String> results = new ArrayList<>(members.size());
		String prefix = JavascriptDependencyUtils.convertUniformPathToTypeFormat(unquotedImportString);


		// The first member decides between the plain prefix and the prefix.index; the other
		// members reuse that choice.
		String firstSuffix = members.get(0);
		Optional<String> possibleTypeForFirstSuffix = typeLookupEnvironment.getTypeWithSuffixOverlap(
				String.join(".", prefix, firstSuffix));

		if (possibleTypeForFirstSuffix.isPresent()) {
			results.add(possibleTypeForFirstSuffix.get());
		}
		else {
			Optional<String> possibleTypeForFirstSuffixWithIndexAppended = typeLookupEnvironment.getTypeWithSuffixOverlap(
					String.join(".", prefix, "index", firstSuffix));

			if (!possibleTypeForFirstSuffixWithIndexAppended.isPresent()) {
				// If the first member cannot be found, all members are treated as third-party or
				// discarded, and the rest are not looked up.
				return prefixIfThirdPartyDependencyEnabled(prefix, members);
			}

			results.add(possibleTypeForFirstSuffixWithIndexAppended.get());
			prefix = String.join(".", prefix, "index");
		}

		// Remaining members that are not found are dropped silently, so the result can be shorter
		// than members.
		for (String suffix : members.subList(1, members.size())) {
			Optional<String> possibleTypeForSuffix = typeLookupEnvironment.getTypeWithSuffixOverlap(
					String.join(".", prefix, suffix));
			possibleTypeForSuffix.ifPresent(results::add);
		}
		return results;
	}

	/**
	 * Handle an unanchored path string like {@code module-id}, that could be a third-party id or a misidentified absolute path
	 */
	private List<String> handleUnanchoredPath(boolean starImport, String unquotedImportString, List<String> members) {
		/* the unanchored state of this identifier is unknown
		 * it is unclear, if we speak about a node module or an absolute path,
		 * so heuristically check for overlap of the identifier in the types, if there is some typing
		 */
		return handleHeuristically(starImport, unquotedImportString, members);
	}

	/**
	 * Handle an absolute path string, like {@code /my/path/to/module} that could have been misidentified
	 */
	private List<String> handleAbsolutePath(boolean starImport, List<String> members, String unquotedImportString) {
		// Absolute paths are not resolved against the file system; they use the same heuristic as
		// unanchored paths.
		return handleUnanchoredPath(starImport, unquotedImportString, members);
	}

	private List<String> prefixIfThirdPartyDependencyEnabled(String thirdPartyPrefix, List<String> suffixes) {
		if (settings.includeThirdPartyDependencies) {
			// Yields prefix.member for each member, e.g. lodash with map gives lodash.map.
			return CollectionUtils.map(suffixes, suffix -> String.join(".", thirdPartyPrefix, suffix));
		}

		return Collections.emptyList();
	}

	/**
	 * Handle a relative path {@code ./my/relative/module}
	 */
	private List<String> handleRelativePath(boolean starImport, List<String> suffixes, String unquotedImportString) {
		String typePrefix = JavascriptDependencyUtils.convertUniformPathToTypeFormat(UniformPathUtils.resolveRelativePath(uniformPath,unquotedImportString));
		if (starImport) {
			// if it is a star import, let's check the modules type
			typePrefix = JavascriptDependencyUtils.createFileType(typePrefix);
		}

		/* tsc has the convention that a folder counts as module if there is an index.ts file in it
		 * so if an index type exists below the prefix, it is used instead */
		if (!typeLookupEnvironment.hasTypeWithPrefix(typePrefix)) {
			return Collections.emptyList();
		}
		String possibleIndexTypePrefix = String.join(".", typePrefix, "index");
		// An index module below the prefix takes precedence over the folder itself.
		if (typeLookupEnvironment.hasTypeWithPrefix(possibleIndexTypePrefix)) {
			typePrefix = possibleIndexTypePrefix;
		}

		if (starImport) {
			// A star import needs an exact known type, not merely a prefix match.
			if (typeLookupEnvironment.isKnownType(typePrefix)) {
				return Collections.singletonList(typePrefix);
			} else {
				return Collections.emptyList();
			}
		}

		List<String> result = new ArrayList<>(suffixes.size());
		for (String suffix : suffixes) {
			String fullType = String.join(".", typePrefix, suffix);
			// Members that are not exact known types are skipped.
			if (typeLookupEnvironment.isKnownType(fullType)) {
				result.add(fullType);
			}
		}
		return result;
	}
}
