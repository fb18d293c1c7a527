package com.melnevo.index.dependencies;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CaseInsensitiveMap;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Used to create {@link ITypeLookupEnvironment}s for file-sets that should be
 * mutually visible.
 */
public class TypeLookupEnvironmentFactory {

	/**
	 * All {@link TypeInfo}'s indexed by their uniform path.
	 */
	private final Map<String, TypeInfo> uniformPathToTypes;

	/**
	 * Contains for each file the {@link ProjectModule}s that contains the file
	 */
	private final SetMap<String, ProjectModule> sourceFileToProjectModules;

	/**
	 * Contains for each {@link ProjectModule} the files it contains
	 */
	private final SetMap<String, String> projectModuleToSourceFiles;

	/**
	 * All {@link ProjectModule}s available in the {@link ProjectModuleIndex}
	 * indexed by their name.
	 */
	private final CaseInsensitiveMap<ProjectModule> projectModulesByName;

	/** Caches lookup environments. Uses the names of the {@link ProjectModule}s as keys. */
	private final Map<String, ITypeLookupEnvironment> lookupEnvironmentCache;

	/** Caches which files are visible to files in a given set of {@link ProjectModule}s */
	private final Map<String, Set<String>> visibleFilesCache;

	/** For files that have no project module, we allow visibility to all known types */
	private TypeLookupEnvironment allTypesLookupEnvironment;

	/** Constructor */
	public TypeLookupEnvironmentFactory(ITypeIndex typeIndexCache, ProjectModuleIndex projectModuleIndex)
			throws StorageException {
		uniformPathToTypes = new CaseInsensitiveMap<>();
		// The subclass exists only to make the per-file module lookup case-insensitive on the
		// path.
		sourceFileToProjectModules = new SetMap<>(new CaseInsensitiveMap<>(), SetMap.ESetFactory.HASHSET) {
			private static final long serialVersionUID = 1L;
		};
		projectModuleToSourceFiles = new SetMap<>(new CaseInsensitiveMap<>(), SetMap.ESetFactory.HASHSET) {
			private static final long serialVersionUID = 1L;
		};
		projectModulesByName = new CaseInsensitiveMap<>();
		lookupEnvironmentCache = new HashMap<>();
		visibleFilesCache = new HashMap<>();
		allTypesLookupEnvironment = null;

		PairList<String, ProjectModule> projectModules = projectModuleIndex.getAllProjectModules();
		for (int i = 0; i < projectModules.size(); i++) {
			ProjectModule projectModule = projectModules.getSecond(i);
			projectModulesByName.put(projectModules.getFirst(i), projectModule);

			Set<String> sourceFiles = getSourceFiles(projectModule, typeIndexCache);
			for (String sourceFile : sourceFiles) {
				sourceFileToProjectModules.add(sourceFile, projectModule);
			}
			// The module name is used as the key here, while projectModulesByName uses the first
			// element of the index pair.
			projectModuleToSourceFiles.addAll(projectModule.getName(), sourceFiles);
		}
		// Types are loaded after the modules; a file assigned to a module but missing from this
		// map just contributes no types.
		uniformPathToTypes.putAll(typeIndexCache.getUniformPathToTypesMap());
	}

	/**
	 * Gets all source files to which the given {@link ProjectModule} refers to.
	 */
	private static Set<String> getSourceFiles(ProjectModule projectModule, ITypeIndex typeIndex)
			throws StorageException {
		Set<String> sourceFiles = new HashSet<>();
		if (projectModule.isIncludeAllSourcesFromContainingDirectory()) {
			String parentPath = UniformPathUtils.getParentPath(projectModule.getName());
			// A module at the root sees every file. Otherwise the trailing "/" keeps a sibling
			// like "src2" from matching the parent "src".
			if (StringUtils.isEmpty(parentPath)) {
				sourceFiles.addAll(typeIndex.getAllFiles());
			} else {
				sourceFiles.addAll(typeIndex.getFilesWithPathPrefix(parentPath + "/"));
			}
		} else {
			sourceFiles.addAll(projectModule.getSourceFiles());
		}
		return sourceFiles;
	}

	/** Creates a {@link ITypeLookupEnvironment} for the given uniform path. */
	public ITypeLookupEnvironment getLookupEnvironment(String uniformPath, ELanguage language) {
		Set<ProjectModule> sourceModules = sourceFileToProjectModules.getCollection(uniformPath);
		if (sourceModules == null || sourceModules.isEmpty()) {
			// The all-types environment is built once. Its case sensitivity is fixed by the
			// language of the first call that creates it, and later calls reuse it for any
			// language.
			if (allTypesLookupEnvironment == null) {
				allTypesLookupEnvironment = new TypeLookupEnvironment(uniformPathToTypes.values(),
						language == ELanguage.PHP);
			}
			return allTypesLookupEnvironment;
		}
		// Files with the same set of modules share one environment. The language is not part of
		// the key, so a PHP request may reuse an environment built case-sensitively for another
		// language, or the reverse.
		String cacheKey = makeCacheKey(sourceModules);
		if (lookupEnvironmentCache.containsKey(cacheKey)) {
			return lookupEnvironmentCache.get(cacheKey);
		}
		Set<TypeInfo> visibleTypes = new HashSet<>(getVisibleTypes(sourceModules));
		TypeLookupEnvironment lookupEnvironment = new TypeLookupEnvironment(visibleTypes, language == ELanguage.PHP);
		lookupEnvironmentCache.put(cacheKey, lookupEnvironment);
		return lookupEnvironment;
	}

	/**
	 * Removes from toUniformPaths all paths that are not visible to fromUniformPath.
	 */
	public Set<String> reduceToVisibleFiles(String fromUniformPath, Collection<String> toUniformPaths) {
		Set<ProjectModule> sourceModules = sourceFileToProjectModules.getCollection(fromUniformPath);
		if (CollectionUtils.isNullOrEmpty(sourceModules)) {
			// A file with no module sees everything, which matches the all-types environment
			// above.
			return new HashSet<>(toUniformPaths);
		}

		String cacheKey = makeCacheKey(sourceModules);
		Set<String> visibleFiles = visibleFilesCache.computeIfAbsent(cacheKey, key -> getVisibleFiles(sourceModules));

		return CollectionUtils.intersectionSet(toUniformPaths, visibleFiles);
	}

	/**
	 * Gets all {@link TypeInfo} visible to the files contained within at least one
	 * of the given {@link ProjectModule}s
	 */
	private Set<TypeInfo> getVisibleTypes(Set<ProjectModule> sourceModules) {
		return getTypesForFiles(getVisibleFiles(sourceModules));
	}

	/**
	 * Gets all files that are visible to the files contained within at least one of
	 * the given {@link ProjectModule}s
	 */
	private Set<String> getVisibleFiles(Set<ProjectModule> sourceModules) {
		Set<ProjectModule> visibleModules = getReferencedModules(sourceModules);
		// Files of the file's own modules are always visible, in addition to the files of the
		// modules they reference.
		Set<String> visibleFiles = new HashSet<>(getContainedFiles(sourceModules));
		visibleFiles.addAll(getContainedFiles(visibleModules));
		return visibleFiles;
	}

	/**
	 * Gets all files in the given {@link ProjectModule}s
	 */
	private Set<String> getContainedFiles(Set<ProjectModule> modules) {
		Set<String> visibleFiles = new HashSet<>();
		for (ProjectModule module : modules) {
			visibleFiles.addAll(projectModuleToSourceFiles.getCollectionOrEmpty(module.getName()));
		}
		return visibleFiles;
	}

	/**
	 * Gets the {@link TypeInfo}s for all the given uniform paths
	 */
	private Set<TypeInfo> getTypesForFiles(Set<String> files) {
		Set<TypeInfo> visibleTypes = new HashSet<>();
		for (String file : files) {
			TypeInfo typeInfo = uniformPathToTypes.get(file);
			if (typeInfo != null) {
				visibleTypes.add(typeInfo);
			}
		}
		return visibleTypes;
	}

	/**
	 * Gets all {@link ProjectModule}s which types can be visible to the types in
	 * one of the source {@link ProjectModule}s.
	 */
	private Set<ProjectModule> getReferencedModules(Set<ProjectModule> sourceModules) {
		Set<ProjectModule> referencedModules = new HashSet<>();
		IdentityHashSet<ProjectModule> seenModules = new IdentityHashSet<>();
		for (ProjectModule sourceModule : sourceModules) {
			referencedModules.addAll(getReferencedModules(sourceModule, seenModules));
		}
		return referencedModules;
	}

	/**
	 * Gets all {@link ProjectModule}s which types can be visible to the types of
	 * the given module. Transitive usages only get resolved if the module is
	 * marked to include transitive usages. The seen modules prevent cycles.
	 */
	private Set<ProjectModule> getReferencedModules(ProjectModule module, IdentityHashSet<ProjectModule> seenModules) {
		// Modules are marked as seen before recursing, and the set is shared across all source
		// modules. A module already reached from an earlier source is not expanded again, though
		// it is still added as a direct reference.
		seenModules.add(module);
		Set<ProjectModule> referencedModules = new HashSet<>();
		for (String moduleReference : module.getModuleReferences()) {
			ProjectModule resolvedModule = resolveModuleReference(moduleReference);
			if (resolvedModule != null) {
				referencedModules.add(resolvedModule);
				// Only modules flagged transitive follow references further; otherwise just the
				// direct references are returned.
				if (module.isTransitiveReferences() && !seenModules.contains(resolvedModule)) {
					referencedModules.addAll(getReferencedModules(resolvedModule, seenModules));
				}
			}
		}
		return referencedModules;
	}

	/**
	 * Resolve a name of a {@link ProjectModule} to the actual {@link ProjectModule}
	 * instance.
	 */
	private ProjectModule resolveModuleReference(String moduleReference) {
		// Exact case-insensitive lookup comes first. After that, a reference ending in a module
		// name, such as "x/y/mod" for "mod", resolves to the first such name in key iteration
		// order.
		if (projectModulesByName.containsKey(moduleReference)) {
			return projectModulesByName.get(moduleReference);
		}
		for (String moduleName : projectModulesByName.keySet()) {
			if (StringUtils.endsWithIgnoreCase(moduleReference, moduleName)) {
				return projectModulesByName.get(moduleName);
			}
		}
		return null;
	}

	/**
	 * Creates a unique cache key for a given list of {@link ProjectModule}s with an
	 * unique string composed of the module names.
	 */
	private static String makeCacheKey(Collection<ProjectModule> projectModules) {
		// Sorting makes the key independent of set iteration order, so equal module sets share one
		// cache entry.
		return StringUtils.concat(CollectionUtils.sort(projectModules));
	}
}
