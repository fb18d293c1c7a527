package com.melnevo.index.findings.phpstan;

import com.melnevo.core.index.IndexCache;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.dependencies.TypeDependencyIndex;
import com.melnevo.index.dependencies.TypeIndex;
import com.melnevo.index.resource.TokenElementIndex;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Utility that traverses the reference graph to find transitive dependencies to files.
 */
final class DependencyResolver {

	private final TypeIndex typeIndex;
	private final TypeDependencyIndex typeDependencyIndex;

	/** A lookup that returns all direct children of the parent directory of a path. Used to resolve sibling files. */
	private final FunctionWithException<String, List<String>, StorageException> siblingsLookup;

	/**
	 * Creates a new object. The directory lookups on the content index are served from a cache.
	 */
	public DependencyResolver(TypeIndex typeIndex, TypeDependencyIndex typeDependencyIndex,
							  TokenElementIndex contentIndex) {
		this.typeIndex = typeIndex;
		this.typeDependencyIndex = typeDependencyIndex;
		this.siblingsLookup = buildSiblingsLookup(contentIndex);
	}

	/**
	 * Builds the sibling lookup. For this we first retrieve all uniform paths starting with a given path. Afterwards we
	 * filter this list for just those items that are direct children.
	 */
	private static FunctionWithException<String, List<String>, StorageException> buildSiblingsLookup(
			TokenElementIndex contentIndex) {
		// A path counts as a sibling only if its parent equals the directory exactly; the prefix
		// query also returns deeper descendants and paths that merely share the string prefix,
		// such as "src/a" matching "src/ab/x.php".
		FunctionWithException<UniformPath, List<String>, StorageException> directoryLookup =
				directoryPath -> contentIndex.getUniformPathsStartingWith(directoryPath.toString()).stream()
						.map(UniformPathCompatibilityUtil::convert)
						.filter(subPath -> directoryPath.equals(subPath.getParent()))
						.map(UniformPath::toString)
						.toList();
		// Results are cached per parent directory, so all files in one directory share a single
		// index query across the whole traversal.
		var cache = new IndexCache<>(UnaryOperator.identity(), FunctionWithException.identity(), directoryLookup,
				elements -> CollectionUtils.mapWithException(elements, directoryLookup));

		// The lookup takes a file path and lists every file in that file's directory, including
		// the file itself; callers filter out already known paths.
		return path -> cache.getValue(UniformPathCompatibilityUtil.convert(path).getParent());
	}

	/**
	 * Gathers all additional paths that should also be analyzed by PHPStan. This includes
	 * <ul>
	 *     <li>all sibling files of a file under analysis</li>
	 *     <li>all elements that are referenced by a type that is also part of the file under analysis</li>
	 * </ul>
	 * This results in a transitive traversal over all relevant files. The resulting list of files can be used by
	 * PHPStan to have all required context information available in the files under test.
	 */
	public List<String> getAdditionalReferencedFiles(Set<String> tokenElementsToAnalyze) throws StorageException {
		// Seeds the known set with the inputs so the traversal never re-queues them and they are
		// excluded from the result.
		Set<String> knownPaths = new HashSet<>(tokenElementsToAnalyze);
		Set<String> pathsToAnalyze = new HashSet<>(tokenElementsToAnalyze);
		// Worklist traversal: every path is queued at most once because only paths not yet in
		// knownPaths are added, so the loop ends even on cyclic references. An empty input returns
		// an empty list at once.
		while (!pathsToAnalyze.isEmpty()) {
			String pathToAnalyze = pathsToAnalyze.iterator().next();
			pathsToAnalyze.remove(pathToAnalyze);
			Set<String> additionalPaths = Stream.of(getReferencedPaths(pathToAnalyze), getDirectoryPaths(pathToAnalyze))
					.flatMap(Function.identity())
					.filter(Predicate.not(knownPaths::contains))
					.collect(Collectors.toSet());
			// Marking new paths as known before the next iteration keeps duplicates out of the
			// queue even when two paths reference the same file.
			knownPaths.addAll(additionalPaths);
			pathsToAnalyze.addAll(additionalPaths);
		}

		// Only the newly discovered files are returned, in no defined order, since they come from
		// a HashSet.
		return knownPaths.stream().filter(Predicate.not(tokenElementsToAnalyze::contains)).toList();
	}

	/** Get all elements referenced through the TypeDependencyIndex for the given path. */
	private Stream<String> getReferencedPaths(String pathToAnalyze) throws StorageException {
		List<TypeDependencies> typeDependencies = typeDependencyIndex.getTypeDependencies(pathToAnalyze);
		// Paths without recorded type dependencies contribute no referenced files.
		if (typeDependencies == null) {
			return Stream.empty();
		}
		Set<String> additionalTypes = new HashSet<>();
		for (TypeDependencies typeDependency : typeDependencies) {
			additionalTypes.addAll(typeDependency.getDependencies());
		}
		// A type may map to several files, so the per-type collections are flattened into one
		// stream.
		return typeIndex.getFilesForTypes(additionalTypes).stream().flatMap(Collection::stream);
	}

	/** Get all elements that reside in the same directory. */
	private Stream<String> getDirectoryPaths(String pathToAnalyze) throws StorageException {
		return siblingsLookup.apply(pathToAnalyze).stream();
	}
}
