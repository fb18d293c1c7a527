package com.melnevo.index.check;

import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.KeysOnlyIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Stores which uniform paths and values each check phase accessed while processing a file
 * ({@link org.solmerio.engine.persistence.index.IProjectIndex}), in both lookup directions.
 */
@Index(name = CheckPhaseResultDependencyIndex.NAME, options = EStorageOption.BRANCHED)
public class CheckPhaseResultDependencyIndex implements IProjectIndex {

    /** The name of the index. */
    public static final String NAME = "check-phase-dependencies";

    /** Separator used in the index key */
    private static final String SEPARATOR = "#-#";

    /** Prefix for the phase-first mapping direction, i.e., used first to retrieve a file. */
    private static final String PHASE_KEYWORD_FILE_PREFIX = "p";

    /** Prefix for the file-first mapping direction, i.e., used first to retrieve a phase. */
    private static final String FILE_PHASE_KEYWORD_PREFIX = "f";

    /** Infix for referencing a uniform path. */
    private static final String UNIFORM_PATH_KEYWORD_MARKER = "u";

    /** Infix for referencing a read value id. */
    private static final String VALUE_KEYWORD_MARKER = "v";

    /**
     * Holds the keys themselves. Every dependency is stored twice, once per lookup direction, and
     * both copies must be added and removed together.
     */
    private final KeysOnlyIndex<String> delegate;

    /**
     * Wraps the given store as a keys-only index, so the dependency facts are carried entirely by
     * the key strings.
     */
    public CheckPhaseResultDependencyIndex(IStore store) {
        delegate = new KeysOnlyIndex(store);
    }

    /**
     *
     * Updates for the source file with the given uniform path:
     * Which project files the phase accessed during its run.
     *
     * @param uniformPath uniform path of the analyzed source file, whose access should be stored.
     * @param pathsAccessedPerPhase Phase to list of requested source file resources lists
     * @param valuesAccessedPerPhase Phase to list of requested value ids.
     */
    public void updateDependencies(String uniformPath,
                                   Map<Class<? extends IGlobalExtractionPhase<?, ?>>, Set<String>> pathsAccessedPerPhase,
                                   Map<Class<? extends IGlobalExtractionPhase<?, ?>>, Set<String>> valuesAccessedPerPhase) throws StorageException {

        // Create keys that should exist after this method finishes
        Set<String> existentKeys = new HashSet<>();
        createKeys(uniformPath, UNIFORM_PATH_KEYWORD_MARKER, pathsAccessedPerPhase, existentKeys);
        createKeys(uniformPath, VALUE_KEYWORD_MARKER, valuesAccessedPerPhase, existentKeys);

        // Which keys needs to be deleted?
        Set<String> keysOfFile = getKeysOfFile(uniformPath);
        // Stored keys of this file that are not regenerated are stale. Because getKeysOfFile also
        // inverts the file-first keys, the matching phase-first keys are removed along with them.
        Set<String> keysThatNeedToBeDeleted = CollectionUtils.differenceSet(keysOfFile, existentKeys);
        if (!keysThatNeedToBeDeleted.isEmpty()) {
            // Empty sets skip the remove call, so a file whose dependencies did not change causes
            // no deletions.
            delegate.removeKeys(new ArrayList<>(keysThatNeedToBeDeleted));
        }

        // Which keys need to be added?
        existentKeys.removeAll(keysOfFile);
        // Only keys missing from the store are written. For example, with 4 wanted keys of which 3
        // already exist, a single key is stored. If both maps are empty, nothing is stored and all
        // old keys of the file are removed.
        delegate.storeKeys(new ArrayList<>(existentKeys));

    }

    /**
     * Gets all keys related to the given file, no matter which direction.
     */
    private Set<String> getKeysOfFile(String uniformPath) throws StorageException {
        // Get all keys of the given file using the lookup direction
        Set<String> keysOfFileLookUpWay = delegate
                .streamKeysStartingWith(FILE_PHASE_KEYWORD_PREFIX + uniformPath + SEPARATOR).collect(Collectors.toSet());

        // Invert keys, i.e., transform to what their keys would look like in the reverse direction
        Set<String> invertedKeys = new HashSet<>(invertKeys(keysOfFileLookUpWay));

        // Combine both directions
        keysOfFileLookUpWay.addAll(invertedKeys);
        // Holds both directions for the file. Phase-first keys are derived from the file-first
        // ones and never scanned, so the two must stay consistent.
        return keysOfFileLookUpWay;
    }

    private static List<String> invertKeys(Collection<String> filePhaseKeywordKeys) {
        return CollectionUtils.map(filePhaseKeywordKeys, CheckPhaseResultDependencyIndex::invertKey);
    }

    /**
     * Inverts the key from {@link #FILE_PHASE_KEYWORD_PREFIX} to {@link #PHASE_KEYWORD_FILE_PREFIX} direction.
     */
    private static String invertKey(String filePhaseKeywordKey) {
        // Drops the one-character direction prefix and splits at the first separator only. Path
        // and phase-plus-keyword are then swapped. For example, "fa/b#-#P#-#ux" becomes
        // "pP#-#ux#-#a/b". A uniform path that contains the separator would split wrongly.
        String[] filenameAndPhaseKeyword = filePhaseKeywordKey.substring(1).split(SEPARATOR, 2);
        return PHASE_KEYWORD_FILE_PREFIX + filenameAndPhaseKeyword[1] + SEPARATOR + filenameAndPhaseKeyword[0];
    }

    /**
     * Creates the index keys in both lookup directions.
     *
     * @param uniformPath      uniform path of the analyzed file.
     * @param keyword          keyword that marks this type of key.
     * @param pathsPerPhase    The keywords (paths or values) accessed by each phase.
     * @param result           Collection where to append the created keys.
     */
    private static void createKeys(String uniformPath, String keyword,
                                   Map<Class<? extends IGlobalExtractionPhase<?, ?>>, Set<String>> pathsPerPhase,
                                   Set<String> result) {

        // For each accessed keyword the same fact is written in both directions, so invertKey on
        // the file-first key gives exactly the phase-first key.
        for (Entry<Class<? extends IGlobalExtractionPhase<?, ?>>, Set<String>> pathsOfPhase : pathsPerPhase
                .entrySet()) {
            String phase = pathsOfPhase.getKey().getName();

            for (String pathOfPhase : pathsOfPhase.getValue()) {
                // Phase-first key, laid out as phase, marked keyword, then path. This allows
                // prefix scans by phase and keyword that yield the paths.
                result.add(PHASE_KEYWORD_FILE_PREFIX + phase + SEPARATOR + keyword + pathOfPhase + SEPARATOR + uniformPath);
                // File-first key, laid out as path, phase, then marked keyword. This allows a
                // prefix scan of everything one file accessed.
                result.add(FILE_PHASE_KEYWORD_PREFIX + uniformPath + SEPARATOR + phase + SEPARATOR + keyword + pathOfPhase);
            }
        }
    }

    /** Returns the files for which the given check-phase accessed the given values. */
    public Set<String> getPathsForAccessedValues(String checkPhase, Set<String> accessedValues)
            throws StorageException {
        return getPathsForAccessedKeywords(checkPhase, accessedValues, VALUE_KEYWORD_MARKER);
    }

    /** Returns the files for which the given check-phase read the given uniform paths. */
    public Set<String> getPathsForAccessedUniformPaths(String checkPhase, Set<String> accessedKeywords)
            throws StorageException {
        return getPathsForAccessedKeywords(checkPhase, accessedKeywords, UNIFORM_PATH_KEYWORD_MARKER);
    }

    private Set<String> getPathsForAccessedKeywords(String checkPhase, Set<String> accessedKeywords,
                                                    String keywordMarker) throws StorageException {

        // Below 50 keywords, one prefix scan per keyword is run. From 50 upward, the whole phase
        // and marker range is scanned once and filtered in memory. An empty set returns an empty
        // result without any store access.
        if (accessedKeywords.size() < 50) {
            // For small accessedKeywords we can look up every keyword individually
            Set<String> uniformPaths = new HashSet<>();
            for (String keyword : accessedKeywords) {
                // The trailing separator keeps keyword "ab" from matching keys for "abc".
                String lookUpPrefix = (PHASE_KEYWORD_FILE_PREFIX + checkPhase + SEPARATOR + keywordMarker + keyword
                        + SEPARATOR);
                uniformPaths.addAll(delegate
                        .streamKeysStartingWith(lookUpPrefix)
                        .map(key -> StringUtils.stripPrefix(key, lookUpPrefix))
                        .collect(Collectors.toSet()));
            }
            return uniformPaths;
        }

        // For larger keyword sets all paths of keywordMarker are looked up and filtered in memory
        String lookUpPrefix = PHASE_KEYWORD_FILE_PREFIX + checkPhase + SEPARATOR + keywordMarker;
        // The remainder after the prefix is the keyword, a separator, then the path. Splitting at
        // the first separator assumes the keyword itself does not contain the separator.
        return delegate.streamKeysStartingWith(lookUpPrefix).map(key -> StringUtils.stripPrefix(key, lookUpPrefix))
                .map(keywordAndPath -> keywordAndPath.split(SEPARATOR, 2))
                .filter(keywordAndPath -> accessedKeywords.contains(keywordAndPath[0]))
                .map(keywordAndPath -> keywordAndPath[1]).collect(Collectors.toSet());
    }


    /** Removes all keys in both directions that belong to one of the given files. */
    public void removeDependenciesOfFiles(List<String> uniformPaths) throws StorageException {
        List<String> keysToRemove = new ArrayList<>();

        // Collect the keys of both directions for each file
        for (String uniformPath : uniformPaths) {
            // Duplicate paths add the same keys more than once. The list is passed to removeKeys
            // unchanged.
            keysToRemove.addAll(getKeysOfFile(uniformPath));
        }

        if (!keysToRemove.isEmpty()) {
            delegate.removeKeys(keysToRemove);
        }
    }

}
