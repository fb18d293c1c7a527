/*
 * Builds the change history of one resource as repository log file entries and returns it
 * oldest-first relative to the order of collection. Steps: resolve the requested end commit, strip
 * an architecture path prefix, and load the element history for the path up to that commit. The
 * history is then walked, following origin paths across renames or copies until an ADD entry ends
 * it. Finally the commit filter is applied, if one was created, and the tail is trimmed to the
 * requested count.
 */
package com.melnevo.service.repository;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.utils.HistoryUtils;
import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.repository.RepositoryLogFileHistoryEntry;
import com.melnevo.index.repository.RepositoryLogFileIndex;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.history.EElementHistoryChangeType;
import com.melnevo.index.repository.history.ElementHistoryEntry;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.commits.RepositoryLogFilter;
import com.melnevo.service.commits.ResourceAndMethodHistoryFilter;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Builds a resources history. */
@Path("api/projects/{project}/{uniformPath}/resource-history")
public class ResourceHistoryService extends ApiBase {

	/**
	 * The element history showing the current resource.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get resource history", description = "Returns repository log file entries for a specific path, i.e."
			+
			" the association between files and repository log entries.", tags = { "Project" })
	public List<RepositoryLogFileHistoryEntry> getResourceHistory(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which" +
					" the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@BeanParam RepositoryLogFilter repositoryLogFilter,
			@PathParam("uniformPath") String uniformPath,
			@Parameter(description = "This parameter limits the number of returned entries to the newest ones. If all parameters should"
					+ " be returned, either omit the parameter or use 0 instead.") @DefaultValue("0") @QueryParam("number-of-entries") int numberOfEntries)
			throws StorageException {
		// The end commit bounds the history lookup. The branch name used for the filter, however,
		// is read from the unresolved parameter.
		CommitDescriptor endCommit = resolve(commit);

		IBranchingLayer elementHistoryBranchingLayer = openBranchingLayerInProject("elementhistory",
				ElementHistoryIndex.class);
		ProjectStorageSystem projectStorageSystem = getProjectStorageSystem();

		// The factory may return null, in which case the filter step below is skipped.
		ResourceAndMethodHistoryFilter filter = ResourceAndMethodHistoryFilter.createFromFilterParam(
				repositoryLogFilter,
				projectStorageSystem.openProjectIndex(CommitAlertIndex.class, null),
				commit.getBranchName());

		// Architecture artifact paths are looked up by their plain path, and that stripped path is
		// also the one written into the returned entries.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		}

		List<ElementHistoryEntry> elementHistoryList = HistoryUtils.getEntryHistory(uniformPath,
				endCommit, 0, openCommitDescriptorIndex(),
				elementHistoryBranchingLayer);

		// reverse history for easier traversal
		Collections.reverse(elementHistoryList);
		// Start 0 means the history is not bounded from below.
		List<RepositoryLogFileHistoryEntry> entries = createRepositoryLogFileEntries(
				elementHistoryBranchingLayer,
				0,
				uniformPath,
				elementHistoryList);

		// reverse the collected entries back
		Collections.reverse(entries);

		if (filter != null) {
			entries = filter.filterLogFileHistoryEntries(entries,
					openProjectIndex(RepositoryLogIndex.class, null),
					openProjectIndex(RepositoryLogFileIndex.class, null));
		}

		// Zero or a negative count returns every entry.
		if (numberOfEntries < 1) {
			return entries;
		}
		// Keeps the last numberOfEntries elements. For example, 10 entries with a count of 3 give
		// fromIndex 7 and return elements 7 to 9, while a count of 20 gives fromIndex 0 and
		// returns all 10.
		int fromIndex = Math.max(0, entries.size() - numberOfEntries);
		return entries.subList(fromIndex, entries.size());
	}

	/**
	 * Walks the given list from its last index down to 0, adding one entry per history element
	 * labelled with the path currently being followed. Because the caller reversed the list first,
	 * this visits the elements in the order getEntryHistory produced them. The walk stops after an
	 * ADD entry. On an origin change it switches to the origin path and its history up to the
	 * origin commit, and continues there.
	 */
	private List<RepositoryLogFileHistoryEntry> createRepositoryLogFileEntries(IBranchingLayer elementHistoryBranchingLayer,
			long start, String uniformPath, List<ElementHistoryEntry> elementHistoryList) throws AssertionError, StorageException {
		List<RepositoryLogFileHistoryEntry> entries = new ArrayList<>();

		for (int i = elementHistoryList.size() - 1; i >= 0; --i) {
			ElementHistoryEntry elementHistory = elementHistoryList.get(i);
			entries.add(new RepositoryLogFileHistoryEntry(
					UniformPathCompatibilityUtil.convert(uniformPath), elementHistory));
			// A null change type throws NullPointerException here. An ADD entry is still added
			// before the loop stops.
			if (Objects.requireNonNull(elementHistory.getChangeType()) == EElementHistoryChangeType.ADD) {
				break;
			}
			// follow the history of the origin element
			if (EElementHistoryChangeType.ORIGIN_CHANGE.contains(elementHistory.getChangeType())) {
				// Reassigning the path makes every later entry carry the origin path instead of
				// the requested one.
				uniformPath = elementHistory.getOriginPath();
				elementHistoryList = HistoryUtils.getEntryHistory(uniformPath,
						elementHistory.getOriginCommit(), start,
						openCommitDescriptorIndex(), elementHistoryBranchingLayer);
				// reverse history for easier traversal
				Collections.reverse(elementHistoryList);
				// Setting i to the new size makes the loop's --i start at the last index of the
				// new list. For example, a new list of 4 sets i to 4, and the next element read is
				// index 3.
				i = elementHistoryList.size();
			}
		}

		return entries;
	}

}
