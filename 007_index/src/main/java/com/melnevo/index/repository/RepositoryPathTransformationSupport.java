package com.melnevo.index.repository;

import com.google.common.base.Suppliers;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.pattern.PatternTransformationList;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.RegexReplacement;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Utility class for mapping paths of files and folders from repositories.
 */
public class RepositoryPathTransformationSupport {

    /**
     * Parameter that controls whether the repository identifier is prepended to all paths during path mapping.
     *
     * @see #repositoryIdentifier
     * @see #prependRepositoryIdentifier
     */
    public static final String PREPEND_REPOSITORY_IDENTIFIER = "prepended-repository-identifier";

    /** Key for the path transformation. */
    public static final String PATH_TRANSFORMATION_PARAMETER = "path-transformation";

    /** The repository identifier used for uniform path construction. */
    private final Supplier<String> repositoryIdentifier;

    /**
     * The repository path index.
     */
    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private RepositoryOriginalPathIndex originalPathIndex;

    /**
     * Map from uniform paths to versioned resource paths. We fill this in memory and only store it at once at the end.
     */
    private final Map<String, String> originalPathValues = new HashMap<>();

    /**
     * Controls whether to explicitly prepend the repository identifier to all paths passed to Melnevo.
     */
    @StepParameter(value = PREPEND_REPOSITORY_IDENTIFIER, optional = true)
    private boolean prependRepositoryIdentifier = false;

    /** See #transformPath() */
    @StepParameter(value = PATH_TRANSFORMATION_PARAMETER, optional = true)
    @VisibleForTesting
    final PairList<String, String> pathTransformation = new PairList<>();

    /**
     * Holds the pre-computed PatternTransformationList, that is derived from {@link #pathTransformation}.
     */
    private final Supplier<PatternTransformationList> pathTransformationList =
            Suppliers.memoize(() -> pathTransformation.stream()
                                                      .map(pair -> new RegexReplacement(pair.getFirst(), pair.getSecond()))
                                                      .collect(Collectors
                                                                       .toCollection(PatternTransformationList::new)));


    /**
     * Create a new RepositoryPathTransformationSupport for a repository with the given ID.
     *
     * @param repositoryIdentifier The identifier of the repository for which to create this tranformation support
     */
    public RepositoryPathTransformationSupport(Supplier<String> repositoryIdentifier) {
        this.repositoryIdentifier = repositoryIdentifier;
    }

    /**
     * Records a path transformation from a {@link RepositoryChangeEntry} for later storing in the
     * {@link RepositoryOriginalPathIndex}.
     */
    public UniformPath recordPathTransformation(RepositoryChangeEntry changeEntry) {
        UniformPath uniformPath = getUniformPath(changeEntry);
        // The map is keyed by uniform path, so if two repository paths transform to the same
        // uniform path, only the one recorded last is kept.
        originalPathValues.put(uniformPath.toStringAsMigrationFrontier(),
                changeEntry.getRepositoryPath().toStringAsMigrationFrontier());
        return uniformPath;
    }

    /**
     * Adds all recorded original paths transformations to the index.
     */
    public void persistRecordedPathTransformations() throws StorageException {
        if (!originalPathValues.isEmpty()) {
            // The map is not cleared here, so calling this again writes the same entries a second
            // time. An empty map skips the store call entirely.
            originalPathIndex.addAll(repositoryIdentifier.get(), originalPathValues);
        }
    }

    /**
     * Removes the mapping for deleted paths in the {@link RepositoryOriginalPathIndex}.
     */
    public void removeStoredPathTransformations(List<UniformPath> deletedPaths) throws StorageException {
        // Unlike persisting, this writes straight to the index rather than buffering first.
        originalPathIndex.removeAll(repositoryIdentifier.get(),
                UniformPathCompatibilityUtil.asUniformPathStrings(deletedPaths));
    }

    /**
     * Get the uniform path for the repository path of the given change.
     */
    public UniformPath getUniformPath(RepositoryChangeEntry change) {
        return transformPath(change.getRepositoryPath());
    }

    /**
     * Get the uniform path of the origin of this change if the change is a copy or move.
     * <p>
     * If it is not a copy or move, this method returns null.
     */
    protected UniformPath getUniformOriginPath(RepositoryChangeEntry change) {
        // The origin path is null for changes that are neither copies nor moves, and transformPath
        // passes that null through.
        return transformPath(change.getOriginPath());
    }

    /**
     * Applies the configured path transformations and, if enabled, prepends the repository identifier. Returns null for
     * a null path.
     */
    public UniformPath transformPath(@Nullable UniformPath path) {
        if (path == null) {
            return null;
        }
        String transformedPath = path.toString();

        // The memoized list is built on first use, so changes to pathTransformation after that are
        // ignored.
        if (!pathTransformationList.get().isEmpty()) {
            // The replacements run on the raw path, before the repository identifier is prepended,
            // so the patterns never see the identifier.
            transformedPath = pathTransformationList.get().applyTransformation(transformedPath);
        }

        if (prependRepositoryIdentifier) {
            transformedPath =
                    UniformPathUtils.concatenate(repositoryIdentifier.get(), transformedPath);
        }

        // Cleaning runs after concatenation, so separators left over from either step are
        // normalized before parsing.
        return UniformPath.parse(UniformPathUtils.cleanPath(transformedPath));
    }

    /**
     * Maps a list of uniform paths to their original paths in the version control system.
     */
    List<String> untransformPaths(List<String> paths) throws StorageException {
        Map<String, String> mapping = originalPathIndex.getRepositoryPaths(repositoryIdentifier.get(), paths);
        // A path with no stored mapping maps to null in the returned list, at the same position as
        // its input.
        return CollectionUtils.map(paths, mapping::get);
    }
}
