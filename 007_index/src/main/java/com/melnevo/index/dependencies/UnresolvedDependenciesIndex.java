package com.melnevo.index.dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * An index holding for each file, all unresolved dependencies to other types.
 * The index also allows to efficiently request for each type, the files that
 * have this type as a dependency.
 * <p>
 * To efficiently query both: files for types of types for a given file, two types of entries are used:
 * <ul>
 *     <li>Path:Types</li>
 *     <li>Types:Paths</li>
 *  </ul>
 * This enables efficient throw away of entries for a deleted / changed file which has an unknown number of dependencies.
 * </p>
 */
@Index(name = "unresolved-dependencies", options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED })
public class UnresolvedDependenciesIndex implements IProjectIndex {

    private final ValueIndex<ArrayList<String>> delegateIndex;

    // The two key-prefixes for Paths and Types to store them in a single index.
    private static final String PATH_KEY_PREFIX = "path:";
    private static final String TYPE_KEY_PREFIX = "type:";

    public UnresolvedDependenciesIndex(IStore store) {
        delegateIndex = ValueIndex.forSerializable(store);
    }

    /**
     * Remove all occurrences of the path from this index.
     */
    public void removePaths(Collection<String> paths) throws StorageException {
        // Both the path entries and the reverse type entries must be cleaned; otherwise
        // getPathsForTypes would still report deleted files.
        List<String> pathKeys = createPathKeys(paths);
        List<String> keysToDelete = new ArrayList<>(pathKeys);

        // Remove 'paths' from all entries that reference the given types.
        List<String> typesToUpdate = new ArrayList<>(getTypesForPaths(paths));
        List<ArrayList<String>> values = delegateIndex.getValues(createTypeKeys(typesToUpdate));
        PairList<String, ArrayList<String>> valuesToWrite = new PairList<>();
        for (int i = 0; i < typesToUpdate.size(); i++) {
            String type = typesToUpdate.get(i);
            // getValues returns results in key order, with null for a missing key; that is why the
            // index i matches types and values.
            if (values.get(i) == null) {
                // If there is no entry: nothing to be done
                continue;
            }
            ArrayList<String> newValues = new ArrayList<>(values.get(i));
            newValues.removeAll(paths);
            // A type entry with no paths left is deleted rather than stored empty.
            if (newValues.isEmpty()) {
                keysToDelete.add(createTypeKey(type));
            } else {
                valuesToWrite.add(createTypeKey(type), newValues);
            }
        }

        // Remove from the index:
        // * The pathMapsToTypes entry for all deleted paths
        // * All reverse references to the given paths
        // * All reverse references to types where now no paths are left
        delegateIndex.removeValues(keysToDelete);
        delegateIndex.setValues(valuesToWrite);
    }

    public void setUnresolvedDependencies(PairList<String, ArrayList<String>> pathsWithUnresolvedTypes)
            throws StorageException {
        // Reverse entries are rebuilt from the stored path-to-types lists of the updated paths, so
        // a type that a file no longer references loses that file.
        Set<String> pathsToUpdate = new HashSet<>(pathsWithUnresolvedTypes.extractFirstList());
        // Update all reverse references
        List<ArrayList<String>> typeLists = delegateIndex
                .getValues(createPathKeys(pathsWithUnresolvedTypes.extractFirstList()));
        List<String> types = typeLists.stream()
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .distinct()
                .collect(Collectors.toList());

        List<ArrayList<String>> pathLists = delegateIndex.getValues(createTypeKeys(types));
        SetMap<String, String> typeToPaths = new SetMap<>();
        for (int i = 0; i < types.size(); i++) {
            List<String> paths = pathLists.get(i);
            if (paths == null) {
                // If the paths list is null, there is nothing to do.
                continue;
            }
            // Remove old paths
            // This is necessary, as we do not know if the found dependencies are actually old or new.
            paths.removeAll(pathsToUpdate);
            typeToPaths.addAll(types.get(i), paths);
        }

        PairList<String, ArrayList<String>> valuesToWrite = new PairList<>();
        // A path listed with no types still writes an empty path entry, but adds no reverse
        // entries.
        for (int i = 0; i < pathsWithUnresolvedTypes.size(); i++) {
            String path = pathsWithUnresolvedTypes.getFirst(i);
            // Create the new type -> paths from the path -> types
            for (String type : pathsWithUnresolvedTypes.getSecond(i)) {
                typeToPaths.add(type, path);
            }
            // Create the path -> types
            valuesToWrite.add(createPathKey(path), pathsWithUnresolvedTypes.getSecond(i));
        }

        // A type left with an empty set after the removal above is rewritten as an empty list, not
        // deleted; this differs from removePaths.
        for (String type : typeToPaths.getKeys()) {
            // Create the type -> paths from the path -> types
            valuesToWrite.add(createTypeKey(type), new ArrayList<>(typeToPaths.getCollectionOrEmpty(type)));
        }

        // Write the path -> types and type -> paths entries
        delegateIndex.setValues(valuesToWrite);
    }

    /**
     * Key for the mapping path to type-list.
     */
    private static String createPathKey(String path) {
        return PATH_KEY_PREFIX + path;
    }

    /**
     * Key for the mapping type to path list.
     */
    private static String createTypeKey(String type) {
        return TYPE_KEY_PREFIX + type;
    }

    /**
     * Create the keys for all paths
     */
    private static List<String> createPathKeys(Collection<String> paths) {
        return CollectionUtils.map(paths, UnresolvedDependenciesIndex::createPathKey);
    }

    /**
     * Create the keys for all types.
     */
    private static List<String> createTypeKeys(Collection<String> types) {
        return CollectionUtils.map(types, UnresolvedDependenciesIndex::createTypeKey);
    }

    /**
     * Return the paths for all given types. The paths are returned from the type:path mapping.
     */
    public Set<String> getPathsForTypes(Collection<String> types) throws StorageException {
        // Missing types are skipped, and paths shared by several types appear once.
        return delegateIndex.getValues(createTypeKeys(types))
                .stream()
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    /**
     * Return the types for the given paths. The types are found in the path:types mapping.
     */
    private Set<String> getTypesForPaths(Collection<String> paths) throws StorageException {
        return delegateIndex.getValues(createPathKeys(paths))
                .stream()
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    /** Provide an easy to understand string for debug purposes by returning all mappings. */
    public String debugStringRepresentation() throws StorageException {
        return delegateIndex.getAllEntries().toString();
    }
}
