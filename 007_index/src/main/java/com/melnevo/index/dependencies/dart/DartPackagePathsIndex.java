package com.melnevo.index.dependencies.dart;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * An index that saves mappings between package names and their uniform path.
 * The uniform paths are taken from the <code>lib</code> folder of the package.
 * It is populated from the <code>pubspec.yaml</code> files of the packages.
 */
@Index(name = "dart-package-paths", options = EStorageOption.BRANCHED)
public class DartPackagePathsIndex implements IProjectIndex {

	/**
	 * The name of the file that should be used on the package uniform path in
	 * order to retrieve the contained yaml to retrieve the name.
	 */
	public static final String PUBSPEC_YAML_FILENAME = "pubspec.yaml";

	/**
	 * The delegate value index that maps package names to uniform paths.
	 */
	private final ValueIndex<String> delegate;

	/** Constructor */
	public DartPackagePathsIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Stores the mappings into the store.
	 */
	public void storePackageNamesForUniformPaths(
			PairList<String, String> packageNamesWithUniformPaths)
					throws StorageException {
		// Keys are package names, so a second pubspec declaring the same name overwrites the
		// earlier path.
		delegate.setValues(packageNamesWithUniformPaths);
	}

	/**
	 * Removes all mappings whose uniform path is included in the given list of paths.
	 *
	 * @param uniformPaths paths to remove
	 */
	public void removeStoredPackageNamesForPaths(List<String> uniformPaths) throws StorageException {
		// The match is on the stored path, i.e. the lib folder path, not the pubspec path. Callers
		// must map pubspec paths to lib paths first.
		List<String> keysToDelete =
				delegate.getAllEntries().stream()
						.filter(entry -> uniformPaths.contains(entry.getSecond()))
						.map(ImmutablePair::getFirst)
						.toList();

		delegate.removeValues(keysToDelete);
	}

	/** Returns the uniform path corresponding to the given package name. */
	public Optional<String> getUniformPathForPackageName(String packageName)
			throws StorageException {
		// An absent package yields an empty Optional. An empty string value is still present and
		// means the package root is the repository root.
		return Optional.ofNullable(delegate.getValue(packageName));
	}
}
