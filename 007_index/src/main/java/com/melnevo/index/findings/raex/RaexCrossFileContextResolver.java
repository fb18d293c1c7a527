package com.melnevo.index.findings.raex;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.index.dependencies.DependencyListIndex;
import com.melnevo.index.dependencies.TypeIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Resolves cross-file context needed for certain RA"EX rules.
 *
 * Some rules need information (e.g. attribute type definition, super-type definitions) from related files to produce
 * correct results. This resolver determines which context files are needed based on the changed files and the enabled
 * rules.
 */
public class RaexCrossFileContextResolver {

	/** Rules that need attribute definition + usage files as context. */
	static final List<String> CHECKS_REQUIRING_VALIDATED_NOT_NULL_CONTEXT = List.of("S3900");

	/** Rules that need the super type definitions as context. */
	static final List<String> CHECKS_REQUIRING_SUPER_TYPE_CONTEXT = List.of("SA1648");

	/** The attribute whose definition matters for S3900, matched as a type name suffix. */
	private static final String VALIDATED_NOT_NULL_ATTRIBUTE = "ValidatedNotNullAttribute";

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TypeIndex typeIndex;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "dependencies")
	private DependencyListIndex dependencyIndex;

	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "inverse-dependencies")
	private DependencyListIndex inverseDependencyIndex;

	/**
	 * Resolves context file paths that should be included in the RA"EX scan input but must not be reported findings
	 * themselves.
	 */
	public Set<String> resolveContextFiles(Set<String> changedFilePaths,
			Set<String> enabledRules) throws StorageException {
		Set<String> contextFiles = new HashSet<>();

		// Context is only gathered when at least one rule that needs it is enabled, because the
		// type index scans below cost lookups.
		if (enabledRules.stream().anyMatch(CHECKS_REQUIRING_VALIDATED_NOT_NULL_CONTEXT::contains)) {
			contextFiles.addAll(getValidatedNotNullRelatedFiles(changedFilePaths));
		}

		if (enabledRules.stream().anyMatch(CHECKS_REQUIRING_SUPER_TYPE_CONTEXT::contains)) {
			contextFiles.addAll(getSuperTypeDefinitionFiles(changedFilePaths));
		}

		// Changed files are analysed anyway, so they are removed here. The returned set holds only
		// files whose findings must not be reported.
		contextFiles.removeAll(changedFilePaths);
		return contextFiles;
	}

	/**
	 * For each changed file, returns all other files that define a type with the same full qualified name,
	 * so that a complete scope token element can be built (partial class handling).
	 */
	public List<String> resolvePartialClassFiles(Set<String> changedFilePaths) throws StorageException {
		// Type names are collected from all changed files and made distinct, so a type declared in
		// several changed files is looked up once.
		List<String> changedTypes = typeIndex
				.getTypeNamesForFiles(new ArrayList<>(changedFilePaths))
				.stream()
				.flatMap(Collection::stream)
				.distinct()
				.toList();

		return typeIndex.getFilesForTypes(changedTypes)
				.stream()
				.flatMap(Collection::stream)
				.distinct()
				.filter(path -> !changedFilePaths.contains(path))
				.toList();
	}

	/**
	 * Returns the files defining a type whose name ends with the {@link #VALIDATED_NOT_NULL_ATTRIBUTE},
	 * and files using such an attribute that the changed files depend on.
	 */
	private Set<String> getValidatedNotNullRelatedFiles(Set<String> changedFilePaths) throws StorageException {
		// Matching is by suffix, so every type ending in this attribute name qualifies, whatever
		// its namespace or prefix.
		List<String> attributeTypes = typeIndex.getAllTypeNames().stream()
				.filter(name -> name.endsWith(VALIDATED_NOT_NULL_ATTRIBUTE))
				.toList();

		// With no such attribute type in the index there is nothing to resolve, so the dependency
		// lookups are skipped.
		if (attributeTypes.isEmpty()) {
			return new HashSet<>();
		}

		Set<String> attributeDefinitionFiles = new HashSet<>();

		for (List<String> perType : typeIndex.getFilesForTypes(attributeTypes)) {
			attributeDefinitionFiles.addAll(perType);
		}

		// This set is a union over all changed files, not a per-file set.
		Set<String> changedFileDeps = dependencyIndex.getDependencyUnion(changedFilePaths);
		Set<String> filesUsingAttribute = inverseDependencyIndex.getDependencyUnion(attributeDefinitionFiles);
		// Only users of the attribute that the changed files depend on are kept. Otherwise every
		// user in the code base would become context.
		filesUsingAttribute.retainAll(changedFileDeps);

		Set<String> result = new HashSet<>(attributeDefinitionFiles);
		result.addAll(filesUsingAttribute);
		return result;
	}

	/**
	 * Iteratively resolves the superTypes of the changed files to find their type definition files.
	 * Stops when no new super types can be resolved.
	 *
	 * @implNote Type Files are determined via a heuristic: the super type is compared
	 * with the types declared in the file
	 */
	private Set<String> getSuperTypeDefinitionFiles(Set<String> changedFilePaths) throws StorageException {
		Set<String> result = new HashSet<>();
		Set<String> frontier = new HashSet<>(changedFilePaths);
		// All files we have already iterated over, so we never re-resolve the same file
		Set<String> visitedFiles = new HashSet<>(changedFilePaths);

		while (!frontier.isEmpty()) {
			// An empty set here means no frontier file declares a super type, so no later round
			// could find anything either. Stopping skips the dependency lookup.
			Set<String> superTypeNames = typeIndex.getSuperTypeNames(new ArrayList<>(frontier));
			if (superTypeNames.isEmpty()) {
				break;
			}

			// Only inspect dependencies of the newest frontier files.
			Set<String> dependencyFiles = dependencyIndex.getDependencyUnion(frontier);
			// Only dependencies of the frontier are searched for super types. A super type defined
			// in a file the frontier does not depend on is therefore never found.
			Set<String> newSuperTypeFiles = filterFilesDefiningTypes(dependencyFiles, superTypeNames);
			// Keep traversing only newly discovered files so class-to-interface/class-to-class cycles terminate.
			newSuperTypeFiles.removeAll(visitedFiles);
			result.addAll(newSuperTypeFiles);
			visitedFiles.addAll(newSuperTypeFiles);
			// The next round starts only from files found in this round, so each file's super
			// types are looked up at most once.
			frontier = newSuperTypeFiles;
		}

		return result;
	}

	/**
	 * Filters candidate files to those that define a type matching one of the given super type names.
	 */
	private Set<String> filterFilesDefiningTypes(Set<String> candidateFiles,
			Set<String> unqualifiedTypes) throws StorageException {
		Set<String> result = new HashSet<>();
		List<String> fileList = new ArrayList<>(candidateFiles);
		// This relies on the returned list lining up index-by-index with fileList. A null entry
		// means no type names are known for that file, and that file is skipped.
		List<List<String>> typeNamesPerFile = typeIndex.getTypeNamesForFiles(fileList);
		for (int i = 0; i < fileList.size(); i++) {
			List<String> typeNames = typeNamesPerFile.get(i);
			if (typeNames != null && typeNames.stream()
					.anyMatch(qualifiedName -> matchesUnqualifiedType(qualifiedName, unqualifiedTypes))) {
				result.add(fileList.get(i));
			}
		}
		return result;
	}

	private static boolean matchesUnqualifiedType(String qualifiedName, Set<String> unqualifiedTypes) {
		return unqualifiedTypes.stream()
				.anyMatch(type -> qualifiedName.equals(type) || qualifiedName.endsWith("." + type));
	}
}
