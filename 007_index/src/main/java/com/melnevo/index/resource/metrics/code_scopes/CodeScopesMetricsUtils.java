package com.melnevo.index.resource.metrics.code_scopes;

import com.melnevo.index.resource.CodeScopesMappingIndex;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.CodeScopeUniformPath;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility functions for conversion between code-scope paths and non-code-scope paths.
 */
public final class CodeScopesMetricsUtils {

	/** The path component used for the root path of all code-scopes in the hierarchical metric index. */
	public static final String CODE_SCOPES_ROOT_PATH = UniformPath.EType.CODE_SCOPES.getPrefix();

	/** @return true if the given uniform path refers to the root container directory of code-scopes */
	public static boolean isCodeScopesRootPath(String uniformPath) {
		// A trailing slash is ignored, so the root matches with or without it.
		return StringUtils.stripSuffix(uniformPath, "/").equals(CODE_SCOPES_ROOT_PATH);
	}

	/** @return true if the given uniform path refers to a directory representing a specific code scope. */
	public static boolean isCodeScopeBasePath(String uniformPath) {
		// A scope base path has exactly two segments: the code-scopes root and the scope name.
		return isCodeScopesPath(uniformPath) && UniformPathUtils.splitPath(uniformPath).length == 2;
	}

	/** @return true if the given uniform path is a path to a code-scope file or directory */
	public static boolean isCodeScopesPath(String uniformPath) {
		// A plain prefix test, so any string beginning with the root prefix counts, even without a
		// following slash.
		return uniformPath.startsWith(CODE_SCOPES_ROOT_PATH);
	}

	/**
	 * Removes the code-scope path prefix (the code-scopes root segment and the scope name) from the path if the path
	 * is a code-scope path. Else returns the path unchanged.
	 */
	public static String removeCodeScopesPathPrefix(String uniformPath) {
		if (!CodeScopesMetricsUtils.isCodeScopesPath(uniformPath)) {
			return uniformPath;
		}

		if (CodeScopesMetricsUtils.isCodeScopesRootPath(uniformPath)) {
			// The root has no scope or code part, so nothing remains after the prefix is removed.
			return "";
		}

		// Drops the root segment and the scope name; for a two-segment base path the result is the
		// empty path.
		return UniformPathUtils.removeFirstSegments(uniformPath, 2);
	}

	/**
	 * @param uniformPath path to the code-scope path (code-scopes root, scope name and further path segments).
	 * @return empty set if the uniform path is not a code-scope path. Else the set of all paths in the given code
	 * scope starting at the given path.
	 */
	public static Set<UniformPath> getAllSubPathsInSameCodeScope(CodeScopesMappingIndex codeScopesMappingIndex,
			String uniformPath) throws StorageException {
		return getAllSubPathsInSameCodeScope(codeScopesMappingIndex, UniformPathCompatibilityUtil.convert(uniformPath));
	}

	/**
	 * @see #getAllSubPathsInSameCodeScope(CodeScopesMappingIndex, String)
	 */
	public static Set<UniformPath> getAllSubPathsInSameCodeScope(CodeScopesMappingIndex codeScopesMappingIndex,
			UniformPath uniformPath) throws StorageException {
		if (!uniformPath.isCodeScopesPath()) {
			return Collections.emptySet();
		}

		// The root covers all scopes, so every mapped path is returned.
		if (uniformPath.isRoot()) {
			return codeScopesMappingIndex.getAllMappings().keySet();
		}

		UniformPath codePath = uniformPath.resolveToCodePath();
		// Keeps only paths of this scope that are the resolved code path or lie below it.
		return codeScopesMappingIndex
				.getPathsInCodeScope(uniformPath.getCodeScope().orElseThrow()).stream()
				.filter(path -> codePath.hasDescendant(path) || codePath.equals(path)).collect(Collectors.toSet());
	}

	/**
	 * Returns a map from code paths to their code-scope paths.
	 *
	 * @param codeScopePath code-scope path.
	 * @return if the given code-scope path is the root, a map from all mapped code paths to the code-scope path of
	 * their code scope. Otherwise, a map from all paths in the same code scope at or below the given path to the
	 * corresponding path in that code scope.
	 */
	public static Map<UniformPath, UniformPath> getRecursivePathMappings(CodeScopesMappingIndex codeScopesMappingIndex,
			UniformPath codeScopePath) throws StorageException {
		// At the root every mapped path keeps its own scope; below it, all results take the scope
		// of the given path.
		if (codeScopePath.isRoot()) {
			return codeScopesMappingIndex.getAllMappings().entrySet().stream()
					.collect(Collectors.toMap(Map.Entry::getKey,
							entry -> ((CodeUniformPath) entry.getKey()).asCodeScopePath(entry.getValue())));
		} else {
			// Reparsed as a code-scope path so the scope can be read from it; the path must name a
			// scope or orElseThrow fails.
			CodeScopeUniformPath parsedCodeScopePath = CodeScopeUniformPath
					.parse(codeScopePath.toStringAsMigrationFrontier());
			return getAllSubPathsInSameCodeScope(codeScopesMappingIndex, parsedCodeScopePath).stream()
					.collect(Collectors.toMap(path -> path,
							codePath -> ((CodeUniformPath) codePath)
									.asCodeScopePath(parsedCodeScopePath.getCodeScope().orElseThrow())));
		}
	}

	/**
	 * Only static helpers; instantiation is refused.
	 */
	private CodeScopesMetricsUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
