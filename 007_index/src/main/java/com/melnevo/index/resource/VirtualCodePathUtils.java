package com.melnevo.index.resource;

import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import com.melnevo.index.resource.metrics.code_scopes.CodeScopesMetricsUtils;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/**
 * Functions for handling paths of virtual trees, such as architecture trees, code-scope trees, and individual
 * specification items. Resolves them into actual code paths.
 */
public final class VirtualCodePathUtils {

	/**
	 * Resolve the given {@code uniformPath} possibly existing in a virtual path tree into individual code paths.
	 */
	public static Set<UniformPath> resolveToCodePaths(UniformPath uniformPath, ProjectStorageSystem storageSystem,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// CODE and SPEC_ITEM paths already are concrete paths and resolve to themselves; only
		// architecture and code-scope paths need an index lookup. Any other type is rejected.
		return switch (uniformPath.getType()) {
			case ARCHITECTURE -> getArchitectureCodePaths(uniformPath, storageSystem, historyAccessOption);
			case CODE_SCOPES -> getCodeScopeCodePaths(uniformPath, storageSystem, historyAccessOption);
			case SPEC_ITEM, CODE -> Set.of(uniformPath);
			default -> throw new IllegalArgumentException("Unexpected type of uniform path: %s".formatted(uniformPath));
		};
	}

	/**
	 * Create a predicate that determines whether a given {@link UniformPath} is included in the tree resolved at the
	 * given {@code capturedPath}.
	 *
	 * @param capturedPath
	 *            the path to resolve; if null, the predicate accepts every path.
	 * @see #resolveToCodePaths(UniformPath, ProjectStorageSystem, HistoryAccessOption)
	 */
	public static Predicate<UniformPath> includedInResolvedTree(@Nullable UniformPath capturedPath,
			ProjectStorageSystem storageSystem, HistoryAccessOption historyAccessOption) throws StorageException {
		if (capturedPath == null) {
			// A null captured path means "no restriction", so the predicate accepts every path
			// without touching storage.
			return ignored -> true;
		}

		// Resolution happens once here, not per test, so the returned predicate does no storage
		// access.
		Set<UniformPath> capturedCodePath = resolveToCodePaths(capturedPath, storageSystem, historyAccessOption);
		return isIncludedInTree(capturedCodePath);
	}

	/** @see #isIncludedInTree(Set, UniformPath) */
	public static Predicate<UniformPath> isIncludedInTree(Set<UniformPath> capturedCodePath) {
		return path -> isIncludedInTree(capturedCodePath, path);
	}

	/** Returns whether the given path is one of the given paths or lies below one of them. */
	public static boolean isIncludedInTree(Set<UniformPath> capturedCodePath, UniformPath path) {
		// Exact membership is checked first, and ancestry second, so a path counts as included if
		// it equals a resolved path or lies below one.
		return capturedCodePath.contains(path) || capturedCodePath.stream().anyMatch(path::hasAncestor);
	}

	/** Returns the code paths included in the architecture element path. */
	private static Set<UniformPath> getArchitectureCodePaths(UniformPath uniformPath, ProjectStorageSystem storageSystem,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// Guards against a path whose reported type and architecture check disagree.
		if (!uniformPath.isArchitecturePath()) {
			throw new IllegalArgumentException("Uniform path '%s' is not an architecture path".formatted(uniformPath));
		}

		ContainerIndex containerIndex = storageSystem.openProjectIndex(ContainerIndex.class, "container",
				historyAccessOption);
		// The prefix is made container-aware before the mapping lookup, so leaf paths are found
		// for paths that point into containers.
		String stringPath = ResourceServiceUtils.getUniformPathPrefixContainerAware(containerIndex,
				uniformPath.toStringAsMigrationFrontier());
		MetricsToArchitectureMetricsMappingIndex metricToArchMapping = storageSystem
				.openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, historyAccessOption);
		var leafPaths = ArchitectureMetricsUtils.getLeafPaths(metricToArchMapping, stringPath);
		return UniformPathCompatibilityUtil.convertSet(leafPaths);
	}

	/** Returns the code paths included in this code-scope element path. */
	private static Set<UniformPath> getCodeScopeCodePaths(UniformPath uniformPath, ProjectStorageSystem storageSystem,
			HistoryAccessOption historyAccessOption) throws StorageException {
		if (!uniformPath.isCodeScopesPath()) {
			throw new IllegalArgumentException("Uniform path '%s' is not a code-scope path".formatted(uniformPath));
		}

		// The code-scope root covers the whole code tree, so it resolves to the code root without
		// opening the mapping index.
		if (uniformPath.isRoot()) {
			return Set.of(UniformPath.codeRoot());
		}

		var index = storageSystem.openProjectIndex(CodeScopesMappingIndex.class, historyAccessOption);
		return CodeScopesMetricsUtils.getAllSubPathsInSameCodeScope(index, uniformPath);
	}

	/**
	 * Returns a {@link IVirtualPathLookup lookup} function that maps a {@link UniformPath} into the given
	 * {@code basePath} via a supported root of a virtual path tree.
	 */
	public static IVirtualPathLookup getVirtualPathLookup(UniformPath basePath, ProjectStorageSystem storageSystem,
			HistoryAccessOption historyAccessOption) throws StorageException {
		return switch (basePath.getType()) {
			case ARCHITECTURE -> architecturePathLookup(basePath, storageSystem, historyAccessOption);
			case CODE_SCOPES -> codeScopePathLookup(basePath, storageSystem, historyAccessOption);
			// Code and spec item paths already sit in their own tree, so the lookup maps every
			// path to itself.
			case SPEC_ITEM, CODE -> Optional::of;
			default -> throw new IllegalArgumentException("Unexpected type of uniform path: %s".formatted(basePath));
		};
	}

	/**
	 * Creates a {@link IVirtualPathLookup lookup} function that maps each (recursive) child into the given
	 * architecture {@code basePath}.
	 */
	private static IVirtualPathLookup architecturePathLookup(UniformPath basePath, ProjectStorageSystem storageSystem,
			HistoryAccessOption historyAccessOption) throws StorageException {
		CCSMAssert.isTrue(basePath.isArchitecturePath(),
				() -> "Expected \"%s\" to be an architecture path".formatted(basePath));

		var index = storageSystem.openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, historyAccessOption);
		Map<String, String> uniformPathToPathInTreemap = ArchitectureMetricsUtils.getRecursivePathMappings(index, basePath.toString());
		// Paths missing from the mapping give an empty Optional, which drops them from the virtual
		// tree.
		return p -> Optional.ofNullable(uniformPathToPathInTreemap.get(p.toString())).map(UniformPathCompatibilityUtil::convert);
	}

	/**
	 * Creates a {@link IVirtualPathLookup lookup} function that maps each (recursive) child into the given code-scope
	 * {@code basePath}.
	 */
	private static IVirtualPathLookup codeScopePathLookup(UniformPath basePath, ProjectStorageSystem storageSystem,
			HistoryAccessOption historyAccessOption) throws StorageException {
		CCSMAssert.isTrue(basePath.isCodeScopesPath(),
				() -> "Expected \"%s\" to be a code-scope path".formatted(basePath));

		// At the root, we simply need to assign every leaf to its code-scope, if existing.
		if (basePath.isRoot()) {
			CodeScopesMappingIndex index = storageSystem.openProjectIndex(CodeScopesMappingIndex.class,
					historyAccessOption);
			// All mappings are loaded once up front, so each lookup afterwards is a map access;
			// paths with no code scope map to empty.
			Map<UniformPath, CodeScopeName> mappings = index.getAllMappings();
			return p -> Optional.of(p).map(mappings::get).map(p::asCodeScopePath);
		}

		// For non-root paths, any path either
		// * is not included in the `codeScope` (drop it), or
		// * is included (move it into the `codeScope`).
		CodeScopeName codeScope = basePath.getCodeScope().orElseThrow(
				() -> new IllegalStateException("Non-root path '%s' doesn't have a code-scope?".formatted(basePath)));
		// Inclusion is resolved through the same code-scope resolution as resolveToCodePaths, so
		// lookup and resolution agree on which paths belong to the scope.
		Predicate<UniformPath> includedInResolved = includedInResolvedTree(basePath, storageSystem,
				historyAccessOption);
		return p -> Optional.of(p)
				.filter(includedInResolved) //
				.map(path -> path.asCodeScopePath(codeScope));
	}

	/** Maps a {@link UniformPath} into a path of a virtual tree, if it has one there. */
	public interface IVirtualPathLookup {
		/**
		 * An empty result means the path has no place in the virtual tree and should be skipped.
		 */
		Optional<UniformPath> lookupVirtualPath(UniformPath path);
	}

	private VirtualCodePathUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
