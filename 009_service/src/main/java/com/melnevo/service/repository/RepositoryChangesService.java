/*
 * REST endpoints that list repository change entries, either across the whole project or for one
 * named repository. The endpoints come in two shapes: all changes at an optional commit, or the
 * changes for one path at a given revision and branch. Each endpoint only picks which index to
 * open, the project-wide one or the per-repository one, and passes it to a shared private helper.
 * The helpers work on RepositoryChangeIndexBase, so the same logic serves both kinds of index.
 */
package com.melnevo.service.repository;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.index.repository.RepositoryChangeEntry;
import com.melnevo.index.repository.RepositoryChangeIndex;
import com.melnevo.index.repository.RepositoryChangeIndexBase;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service container for all repository changes endpoints
 */
@Path("api/projects/{project}/repository/changes")
public class RepositoryChangesService extends ApiBase {

    /**
     * Project-wide listing. The t parameter selects the commit, and when it is left at its default
     * the full unfiltered change set is returned.
     */
    @GET
    @Operation(summary = "Return all repository changes", description = "Returns all changes in the project at the specified commit", tags = {
            "Project"})
    @RequiresProjectPermission(EProjectPermission.VIEW)
    public Collection<RepositoryChangeEntry> getChanges(
            @QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit)
            throws StorageException {
        // The project-wide index covers every repository of the project.
        RepositoryChangeIndexBase repositoryChangeIndex = openProjectRepositoryChangeIndex();
        return getAllChanges(commit, repositoryChangeIndex);
    }

    /**
     * Same as getChanges, but limited to the index of the single repository named in the path.
     */
    @GET
    @Operation(summary = "Return all changes in the given repository", description = "Returns all changes in the specified repository at the specified commit", tags = {
            "Project"})
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Path("repository/{repository}")
    public Collection<RepositoryChangeEntry> getRepositoryChanges(@PathParam("repository") String repository,
            @QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit)
            throws StorageException {
        // The repository name is turned into an index name, so an unknown repository gives
        // whatever that index holds rather than a dedicated error here.
        RepositoryChangeIndexBase repositoryChangeIndex = openSingleRepositoryChangeIndex(repository);
        return getAllChanges(commit, repositoryChangeIndex);
    }

    /**
     * Path, revision and branch are all required, and together they form a single file key for the
     * lookup.
     */
    @GET
    @Operation(summary = "Return repository changes for path/revision", description = "Returns the changes in the project for the specified path at the specified revision", tags = {
            "Project"})
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Path("revision")
    public Collection<RepositoryChangeEntry> getChangesForRevision(
            @QueryParam("path") @Parameter(required = true) UniformPath path,
            @QueryParam("revision") @Parameter(required = true) String revision,
            @QueryParam("branch") @Parameter(required = true) String branch) throws StorageException {
        RepositoryChangeIndexBase repositoryChangeIndex = openProjectRepositoryChangeIndex();
        return getSingleRevisionChanges(path, revision, branch, repositoryChangeIndex);
    }

    /**
     * Per-repository variant of getChangesForRevision. The lookup is the same, only the index
     * differs.
     */
    @GET
    @Operation(summary = "Return repository changes for path/revision in the given repository", description = "Returns the changes in the specified repository for the specified path at the specified revision", tags = {
            "Project"})
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Path("repository/{repository}/revision")
    public Collection<RepositoryChangeEntry> getRepositoryChangesForRevision(@PathParam("repository") String repository,
            @QueryParam("path") @Parameter(required = true) UniformPath path,
            @QueryParam("revision") @Parameter(required = true) String revision,
            @QueryParam("branch") @Parameter(required = true) String branch) throws StorageException {
        RepositoryChangeIndexBase repositoryChangeIndex = openSingleRepositoryChangeIndex(repository);
        return getSingleRevisionChanges(path, revision, branch, repositoryChangeIndex);
    }

    /**
     * Shared by both listing endpoints so that the default-at-head shortcut and commit resolution
     * behave the same for project and repository scope.
     */
    private Collection<RepositoryChangeEntry> getAllChanges(UnresolvedCommitDescriptor commit,
            RepositoryChangeIndexBase repositoryChangeIndex) throws StorageException {
        if (commit.isDefaultAtHead()) {
            // to save some time in the default case we return all without filtering
            return repositoryChangeIndex.getChanges();
        }
        // Any other descriptor, such as an explicit timestamp or a branch-prefixed timestamp, is
        // resolved to a concrete commit first and the entries are filtered for it.
        return repositoryChangeIndex.getEntriesForCommit(resolve(commit));
    }

    /**
     * Builds the key from path, revision and branch with the index's own makeFileKey, so the key
     * format is defined in one place.
     */
    private static List<RepositoryChangeEntry> getSingleRevisionChanges(UniformPath path, String revision,
            String branch, RepositoryChangeIndexBase repositoryChangeIndex) throws StorageException {
        // Only the part of the key from its seventh character onward is used. The result is a list
        // holding a single key that is passed to getEntries.
        return repositoryChangeIndex.getEntries(
                List.of(RepositoryChangeIndexBase.makeFileKey(path, revision, branch).substring(6)), true);
    }

    private ProjectRepositoryChangeIndex openProjectRepositoryChangeIndex() throws StorageException {
        return openProjectIndex(ProjectRepositoryChangeIndex.class, null);
    }

    /**
     * Uses the three-argument openProjectIndex with the index name derived from the repository.
     * The project-wide variant above needs no name.
     */
    private RepositoryChangeIndex openSingleRepositoryChangeIndex(String repository) throws StorageException {
        return openProjectIndex(RepositoryChangeIndex.class, RepositoryChangeIndex.getIndexName(repository), null);
    }

}
