/*
 * Serves a project's parse log entries over REST in two ways. For a single element, it returns the
 * entries stored for the commit that last changed that element, found through the repository log.
 * For the whole project, it returns one sorted page of all entries. Both endpoints read the
 * project's ParseLogIndex and return entries in their natural order.
 */
package com.melnevo.service.system.parse_log;

import com.melnevo.core.log.parse.ParseLogEntry;
import com.melnevo.core.log.parse.ParseLogIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.repository.RepositoryLastChangeUtils;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Web service for accessing parse log */
@Path("api/projects/{project}/parse-log")
public class ParseLogService extends ApiBase {

    /** REST path that gives the parse log entries associated with a single element/file. */
    @GET
    @Path("element")
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Operation(summary = "List parse log of single element", description = "Lists all parse log entries for the element with given uniform path.", tags = "Logging")
    public List<ParseLogEntry> getParseLogElement(@QueryParam("uniform-path") @Parameter(description = "The uniform path for which parse log entries should be retrieved.") String uniformPath, @QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.", allowEmptyValue = true) UnresolvedCommitDescriptor commit) throws StorageException {
        // Resolves the optional commit parameter and looks up the last repository change of the
        // element for it. The index below is then queried with that change's commit, not with the
        // requested one.
        Optional<RepositoryLogEntryAggregate> lastChange = RepositoryLastChangeUtils.findLastChangeForElement(uniformPath, resolve(commit), true, getProjectStorageSystem(), LogManager.getLogger());
        // Without a recorded change there is no commit to query the index with, so an empty list
        // is returned instead of an error.
        if (lastChange.isEmpty()) {
            return Collections.emptyList();
        }
        ParseLogIndex index = openProjectIndex(ParseLogIndex.class, null);
        List<ParseLogEntry> logs = index.getParseLogEntries(uniformPath, lastChange.get().getCommit());
        return CollectionUtils.sort(logs);
    }

    /**
     * Guarded by the global system-status permission, unlike the element listing, which only needs
     * view rights on the project.
     */
    @GET
    @Path("all")
    @RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
    @Operation(summary = "List parse log of project", description = "Lists all parse log entries for the project.", tags = "Logging")
    public List<ParseLogEntry> listAllParseLogEntries(
            @QueryParam("start") @DefaultValue("0") @Parameter(description = "The logs will start at this given index.", allowEmptyValue = true
            ) int startIndex,
            @QueryParam("max") @DefaultValue("50") @Parameter(description = "Limits the number of returned logs to the given number.", allowEmptyValue = true
            ) int maxResults
    ) throws StorageException {
        // Unlike the element endpoint, this reads every entry of the project and sorts all of them
        // in memory before paging, so the page boundaries stay the same across requests as long as
        // the entries don't change.
        ParseLogIndex parseLogIndex = openProjectIndex(ParseLogIndex.class, null);
        List<ParseLogEntry> parseLogEntries = parseLogIndex.getAllParseLogEntries();
        Collections.sort(parseLogEntries);
        // Clamping keeps subList in range. With 120 entries, start=100 and max=50 give start 100
        // and end min(150, 120) = 120, which is 20 entries. start=200 is clamped to 120, which
        // gives an empty page rather than an exception.
        int start = Math.min(startIndex, parseLogEntries.size());
        int end = Math.min(start + maxResults, parseLogEntries.size());
        // subList returns a view backed by the sorted list, not a copy.
        return parseLogEntries.subList(start, end);
    }
}
