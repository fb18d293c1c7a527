/*
 * Serves a GET endpoint that returns the history of a single method, identified by a file uniform
 * path and a character offset range at a given commit. The handler first checks read permission on
 * the requested cross-annotation projects. It then sets the per-request fields inherited from
 * MethodHistoryServiceBase and collects entries back to the baseline timestamp. The last tested
 * timestamp is computed before any filtering, and the entries are afterwards narrowed by an
 * optional repository log filter built from the bean parameters.
 */
package com.melnevo.service.testgap.method_history;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.commits.RepositoryLogFilter;
import com.melnevo.service.commits.ResourceAndMethodHistoryFilter;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Returns the commit history of the given method. In contrast to the log history, this service shows every change done
 * to the method. If the method is moved in the hierarchy, the previous history is also shown.
 */
@Path("api/projects/{project}/methods/history/{uniformPath: .*}")
public class MethodHistoryService extends MethodHistoryServiceBase {

	/**
	 * Public names of the query parameters, so other code can refer to them instead of repeating
	 * the literals.
	 */
	public static final String START_OFFSET_PARAMETER_NAME = "start-offset";
	public static final String END_OFFSET_PARAMETER_NAME = "end-offset";
	public static final String BASELINE_TIMESTAMP_PARAMETER_NAME = "baseline-timestamp";

	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get method history", description = "Returns the method history entries including changes, renamings or"
			+ " movements and points in time where method has been tested.", tags = "Project")
	public MethodHistoryEntriesWrapper getMethodHistory(
			@Parameter(description = "Uniform path to retrieve the metric history for.", required = true, allowEmptyValue = true)
			@PathParam("uniformPath") String uniformPath,
			@Parameter(description = "The character-based offset in file on which the method starts (at the specified time).", required = true)
			@QueryParam(START_OFFSET_PARAMETER_NAME) int startOffset,
			@Parameter(description = "The character-based offset in file on which the method ends (at the specified time).", required = true)
			@QueryParam(END_OFFSET_PARAMETER_NAME) int endOffset,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for "
					+ "which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
			@QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "The partitions from which coverage uploads should be retrieved. If not set, all partitions in the project are used.")
			@QueryParam("partitions") Set<String> partitions,
			@Parameter(description = "The cross-annotation projects to retrieve execution information from.")
			@QueryParam("cross-annotation-project-patterns")
			List<PublicProjectId> crossAnnotationProjects,
			@Parameter(description = "The baseline until to compute detailed history.", allowEmptyValue = true)
			@QueryParam(BASELINE_TIMESTAMP_PARAMETER_NAME)
			long baselineTimestamp,
			@BeanParam RepositoryLogFilter repositoryLogFilter) throws StorageException {
		// Permissions on the cross-annotation projects are checked before any index is opened or
		// any state is set.
		getPermissions().checkReadInProjects(crossAnnotationProjects);

		// Partitions are stored exactly as given, which may be null; unlike the changelog
		// endpoint, no default set of all partitions is filled in here.
		this.partitions = partitions;
		this.repositoryLogIndex = openProjectIndex(RepositoryLogIndex.class, null);
		this.userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		initializeCrossAnnotator(crossAnnotationProjects);

		CommitDescriptor endCommit = resolve(commit);
		// The method is located by the raw offsets from the request, interpreted at the resolved
		// commit.
		OffsetBasedRegion region = new OffsetBasedRegion(startOffset, endOffset);

		SortedSet<UserResolvedMethodHistoryEntry> entries =
				collectMethodHistoryEntries(uniformPath, endCommit, region, baselineTimestamp);

		// Computed from the unfiltered entries, so the repository log filter below cannot change
		// the reported last tested time.
		long lastTestedTimestamp = getLastTestedTimestamp(entries);

		// The commit alert index is opened through the project storage system with no history
		// option, and the unresolved commit's branch name is passed along.
		ResourceAndMethodHistoryFilter filter =
				ResourceAndMethodHistoryFilter.createFromFilterParam(repositoryLogFilter,
						getProjectStorageSystem().openProjectIndex(CommitAlertIndex.class, null)
						, commit.getBranchName());

		// When the factory yields null, the entries are returned exactly as collected.
		if (filter != null) {
			entries = filter.filterMethodHistoryEntries(entries, repositoryLogIndex,
					openProjectIndex(RepositoryLogFileIndex.class, null));
		}

		// The wrapper re-sorts the possibly filtered entries into reverse natural order.
		return new MethodHistoryEntriesWrapper(entries, crossAnnotationExecutionProjects, lastTestedTimestamp);
	}
}
