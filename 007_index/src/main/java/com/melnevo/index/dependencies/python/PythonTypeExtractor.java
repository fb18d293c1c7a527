package com.melnevo.index.dependencies.python;

import com.melnevo.index.dependencies.TypeExtractorBase;
import com.melnevo.index.dependencies.type.Type;
import com.melnevo.index.resource.TokenElementIndex;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.sourcecode.shallowparser.ShallowParserUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Extracts Python types from a Python file. */
public class PythonTypeExtractor extends TypeExtractorBase {

	private final TokenElementIndex contentIndex;

	/** Caches the package names for already processed folders. */
	private final Map<String, String> folderToPackageCache = new HashMap<>();

	public PythonTypeExtractor(TokenElementIndex contentIndex) {
		this.contentIndex = contentIndex;
	}

	@Override
	public List<Type> extractTypes(String uniformPath, String content, ELanguage language)
			throws SolmeRioException {
		// The package comes from the parent folder, so a file in the root folder has an empty
		// package.
		String packageName = getPackageForFolder(UniformPathUtils.getParentPath(uniformPath));
		if (PythonDependencyExtractor.isInitPy(uniformPath)) {
			// An __init__.py declares no types of its own; it contributes only its package name.
			return getTypesForInitPy(packageName);
		}
		String pythonModule = getQualifiedModuleName(packageName, uniformPath);
		List<String> typeNames = new ArrayList<>();
		for (ShallowEntity entity : getClasses(uniformPath, content, language)) {
			typeNames.add(getQualifiedName(pythonModule, entity.getName()));
		}
		// The module itself is always a type as well, so top-level code can be a dependency source
		// and target.
		typeNames.add(pythonModule);
		return toTypes(typeNames);
	}

	/**
	 * Returns the qualified name of a Python file given by its uniform path and
	 * the given packageName of the surrounding folder.
	 */
	public static String getQualifiedModuleName(String packageName, String uniformPath) {
		// For example, package "a.b" and path "a/b/c.py" give "a.b.c". With an empty package, the
		// result is just "c".
		return getQualifiedName(packageName,
				UniformPathUtils.getElementName(FileSystemUtils.getFilenameWithoutExtension(uniformPath)));
	}

	/**
	 * Returns the types for <code>__init__.py</code> which can be derived purely
	 * from the surrounding package name.
	 */
	private static List<Type> getTypesForInitPy(String packageName) {
		// An __init__.py in the root folder has no package, so it yields no types.
		if (StringUtils.isEmpty(packageName)) {
			return Collections.emptyList();
		}
		return toTypes(Collections.singletonList(packageName));
	}

	/** Fully qualifies the name of a Python type given its package or module. */
	public static String getQualifiedName(String packageName, String name) {
		if (StringUtils.isEmpty(packageName)) {
			return name;
		}
		return packageName + "." + name;
	}

	/** Returns a list of all Python classes in a given Python file. **/
	private static List<ShallowEntity> getClasses(String uniformPath, String content, ELanguage language)
			throws SolmeRioException {
		List<ShallowEntity> entities = ShallowParserUtils.createParser(language)
				.parseTopLevel(ScannerUtils.getTokens(content, language, uniformPath));
		List<ShallowEntity> types = ShallowEntityTraversalUtils.listEntitiesOfType(entities, EShallowEntityType.TYPE);
		// Only the "class" subtype counts; other TYPE entities are not turned into types.
		return CollectionUtils.filter(types, type -> type.getSubtype().equals("class"));
	}

	/**
	 * Returns the package name for an entire folder.
	 * <p>
	 * Concretely, this is the uniform path of the folder, where all directory
	 * separators are replaced with dots.
	 */
	public String getPackageForFolder(String uniformPath) throws StorageException {
		return getPackageForFolder(uniformPath, contentIndex, folderToPackageCache);
	}

	/**
	 * Returns the package name for an entire folder, see
	 * {@link #getPackageForFolder(String)}.
	 * <p>
	 * For folders that do not contain an __init__.py, we assume that it is
	 * meant to be the package itself.
	 */
	public static String getPackageForFolder(String uniformPath, TokenElementIndex contentIndex,
			 Map<String, String> folderToPackageCache)
			throws StorageException {
		return getPackageForFolder(uniformPath, contentIndex, folderToPackageCache, false);
	}

	/**
	 * Returns the package name for an entire folder, see
	 * {@link #getPackageForFolder(String)}.
	 *
	 * @param requireInitPy
	 *            whether a folder without an __init__.py yields the empty
	 *            package.
	 */
	private static String getPackageForFolder(String uniformPath, TokenElementIndex contentIndex,
											  Map<String, String> folderToPackageCache, boolean requireInitPy) throws StorageException {
		// Empty path is the root, which ends the recursion with the empty package.
		if (StringUtils.isEmpty(uniformPath)) {
			return "";
		}
		if (folderToPackageCache.containsKey(uniformPath)) {
			return folderToPackageCache.get(uniformPath);
		}
		// Each folder costs one index lookup the first time. The result is cached per folder path.
		boolean hasInitPy = hasInitPy(uniformPath, contentIndex);

		String packageName;
		// Only reached while walking upward: a parent without __init__.py ends the package chain.
		// The result is not cached, because the same folder asked for directly (requireInitPy
		// false) still gets its own name.
		if (!hasInitPy && requireInitPy) {
			packageName = "";
		} else {
			String folderName = UniformPathUtils.getElementName(uniformPath);
			String parentPath = UniformPathUtils.getParentPath(uniformPath);
			// The parent must have an __init__.py only if this folder has one. So a folder without
			// __init__.py still starts a package of its own, and the chain continues through
			// ancestors as long as they have __init__.py files.
			packageName = getQualifiedName(
					getPackageForFolder(parentPath, contentIndex, folderToPackageCache, hasInitPy), folderName);
			folderToPackageCache.put(uniformPath, packageName);
		}
		return packageName;
	}

	/** Returns true if the given folder contains an `__init__.py` file. */
	private static boolean hasInitPy(String folderUniformPath, TokenElementIndex contentIndex)
			throws StorageException {
		return (contentIndex
				.getTokenElement(
						UniformPathUtils.concatenate(folderUniformPath, PythonDependencyExtractor.INIT_PY))
				!= null);
	}

	@Override
	public List<String> getPathsToRecompute(String uniformPath, TokenElementIndex contentIndex) throws StorageException {
		// Changing an __init__.py changes the package of its folder, so the direct files of that
		// folder are recomputed too.
		List<String> pathsToRecompute = new ArrayList<>(Collections.singleton(uniformPath));
		if (PythonDependencyExtractor.isInitPy(uniformPath)) {
			// The trailing slash keeps sibling folders that share the name as a prefix from
			// matching.
			String parentPath = StringUtils.ensureEndsWith(UniformPathUtils.getParentPath(uniformPath), "/");
			List<String> childPaths = contentIndex.getUniformPathsStartingWith(parentPath);

			childPaths = childPaths.stream()
					.filter(path -> !path.equals(uniformPath)
							&& StringUtils.stripPrefix(path, parentPath).indexOf('/') == -1)
					.collect(Collectors.toList());
			pathsToRecompute.addAll(childPaths);
		}

		return pathsToRecompute;
	}
}
