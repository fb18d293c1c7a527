/*
 * Dumps or clears a project's staged pre-commit uploads. The GET walks every commit recorded in
 * the branching layer of the "pre-commit-staging" store. For each commit it reopens
 * PreCommitUploadStagingIndex at that commit's branch and timestamp, reads the commit info and
 * renders it as a short indented block; blocks are separated by blank lines. The DELETE opens the
 * same store name and clears it as a whole. Both endpoints are project-scoped but require the
 * administrative global permission.
 */
package com.melnevo.service.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.precommit.PreCommitUploadCommit;
import com.melnevo.index.precommit.PreCommitUploadStagingIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Debugging service for the {@link PreCommitUploadStagingIndex}.
 */
@Path("api/projects/{project}/debug/pre-commit-staging")
public class DebugPreCommitUploadStagingIndexService extends ApiBase {

	/** Returns the contents of the index in human-readable form. */
	@GET
	@Operation(description = "Dumps the currently staged pre-commit requests.", tags = { "Debugging" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String getIndexContents() throws StorageException {
		// The store name here must match the one in deleteIndexContents so both endpoints act on
		// the same data.
		IBranchingLayer layer = openBranchingLayerInProject("pre-commit-staging",
				PreCommitUploadStagingIndex.class);

		List<String> formattedPreCommitInfos = new ArrayList<>();
		for (IBranchCommitInfo indexEntry : layer.getCommitInfos()) {
			// Each layer entry's branch and timestamp become the read point, so getCommitInfo
			// returns the info recorded for that particular staged commit.
			PreCommitUploadStagingIndex index = openProjectIndex(PreCommitUploadStagingIndex.class,
					HistoryAccessOption.readTimestamp(indexEntry.getBranchName(), indexEntry.getTimestamp()));
			// The commit info in this store must be a PreCommitUploadCommit; any other type fails
			// the request with a ClassCastException.
			formattedPreCommitInfos.add(format((PreCommitUploadCommit) index.getCommitInfo()));
		}

		return StringUtils.concat(formattedPreCommitInfos, "\n\n");
	}

	private static String format(PreCommitUploadCommit commit) {
		// Example block for 2 new, 1 changed and 0 deleted files: "commit: C", then tab-indented
		// lines for user, parent and "files new/changed/deleted: 2/1/0".
		return "commit: " + commit.getCommit() + "\n" + "\tuser: " + commit.getUsername() + "\n" + "\tparent: "
				+ commit.getParentCommit() + "\n" + "\tfiles new/changed/deleted: " + commit.getNewFiles().size() + "/"
				+ commit.getChangedFiles().size() + "/" + commit.getDeletedFiles().size();
	}

	/** Resets the index! */
	@DELETE
	@Operation(description = "Deletes the currently staged pre-commit requests.", tags = { "Debugging" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void deleteIndexContents() throws StorageException {
		// Opens the raw store rather than the index, so clearing removes all staged entries at
		// once instead of one commit at a time.
		IStore store = openStoreInProject("pre-commit-staging",
				PreCommitUploadStagingIndex.class);
		StorageUtils.clearStore(store);
	}
}
