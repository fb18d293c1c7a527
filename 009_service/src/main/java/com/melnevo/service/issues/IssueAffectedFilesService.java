package com.melnevo.service.issues;

import com.google.common.collect.Lists;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.findings.calculation.AffectedFilesUtils;
import com.melnevo.index.findings.calculation.TokenElementChurnInfo;
import com.melnevo.index.findings.calculation.TokenElementChurnWithOriginInfo;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service to detect all files that are affected by a given issue, i.e. files that were changed in commits to the given
 * issue. File existence is checked for the HEAD commit of the given branch.
 */
@Path("api/projects/{project}/issues/{issueId}/affected-files")
public class IssueAffectedFilesService extends ApiBase {

	/**
	 * Upper bound on the number of paths looked up in one token element query; 2500 entries on one
	 * branch become three batches of 1000, 1000 and 500.
	 */
	private static final int AFFECTED_FILES_BATCH_SIZE = 1000;

	/** Returns all files affected by the given issue. */
	@GET
	@Operation(summary = "Get files affected by issue", description = "Retrieves the files affected by the commits to a given issue.", tags = {
			"Issues"}, responses = @ApiResponse(responseCode = "404", description = "The issue identified by given ID could not be found."))
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<TokenElementChurnWithOriginInfo> getIssueAffectedFiles(
			@Parameter(description = "ID of the issue to retrieve affected files for. The format is the connector ID of the originating issue tracker/requirements management tool "
					+ "(as specified in the connector settings in the project configuration), followed by the separator '|', followed by the ID of the issue, "
					+ "as it is provided by the external issue tracker/requirements management tool. For example, an issue with the ID \"TS-123\" is imported using "
					+ "an issue tracker connector with the connector ID \"issues1\". The expected ID is then \"issues1|TS-123\".", schema = @Schema(type = "string")) @PathParam("issueId") MelnevoIssueId issueId)
			throws StorageException {
		// The issue is checked first so an unknown ID gives 404 rather than an empty list.
		IssueIndex issueIndex = openProjectIndex(IssueIndex.class, null);
		MelnevoIssue issue = issueIndex.getIssue(issueId);
		if (issue == null) {
			throw new NotFoundException("No such issue: " + issueId);
		}
		return augmentWithFileInformation(
				AffectedFilesUtils.getAffectedFilesForIssue(issueId, getProjectStorageSystem()));
	}

	/**
	 * Decorate the given {@link TokenElementChurnInfo}s with current file information.
	 *
	 * @param entries The input entries to decorate.
	 * @return The input {@link TokenElementChurnInfo}s sorted by path, decorated with file information.
	 */
	private List<TokenElementChurnWithOriginInfo> augmentWithFileInformation(
			List<TokenElementChurnWithOriginInfo> entries) throws StorageException {
		List<TokenElementChurnWithOriginInfo> result = new ArrayList<>();

		// Early exit avoids opening any token element index when the issue has no affected files.
		if (entries.isEmpty()) {
			return result;
		}

		// We need to gather file information from possibly multiple branches, since the given entries could contain
		// files from different branches.
		Map<String, List<TokenElementChurnWithOriginInfo>> branchToEntries =
				entries.stream().collect(Collectors.groupingBy(e -> e.getCommit().getBranchName()));
		for (Map.Entry<String, List<TokenElementChurnWithOriginInfo>> branchAndEntries : branchToEntries.entrySet()) {
			String branchName = branchAndEntries.getKey();
			// Each branch gets its own index opened at that branch's head, because file existence
			// is judged at the latest commit of the branch the entry was recorded on.
			TokenElementIndex tokenElementIndex =
					TokenElementIndex.open(getProjectStorageSystem(), HistoryAccessOption.readHead(branchName));
			List<List<TokenElementChurnWithOriginInfo>> elementHistoryEntriesList =
					Lists.partition(branchAndEntries.getValue(), AFFECTED_FILES_BATCH_SIZE);
			for (List<TokenElementChurnWithOriginInfo> elementHistoryEntries : elementHistoryEntriesList) {
				processTokenElementChurnWithOriginInfoBatch(branchName, elementHistoryEntries, tokenElementIndex,
						result);
			}
		}

		// Batches are appended per branch in map order, so the final sort by path is what gives
		// callers a stable ordering.
		result.sort(TokenElementChurnWithOriginInfo.PATH_COMPARATOR);
		return result;
	}

	/**
	 * Process a batch of {@link TokenElementChurnWithOriginInfo}s and add them to the result list.
	 *
	 * @param branchName            the name of the branch the entries belong to
	 * @param elementHistoryEntries the entries to process
	 * @param tokenElementIndex     the index to use for retrieving token element information
	 * @param result                the result list to add the processed entries to
	 * @throws StorageException if an error occurs while accessing the index
	 */
	private static void processTokenElementChurnWithOriginInfoBatch(String branchName,
																	List<TokenElementChurnWithOriginInfo> elementHistoryEntries,
																	TokenElementIndex tokenElementIndex,
																	List<TokenElementChurnWithOriginInfo> result)
			throws StorageException {
		// The returned list is matched positionally with the entries, so it must have the same
		// length and order, with null where a path has no current file.
		List<TokenElementInfo> tokenElementInfos = tokenElementIndex.getTokenElements(
				CollectionUtils.map(elementHistoryEntries, TokenElementChurnInfo::getUniformPath));
		CollectionUtils.forEach(elementHistoryEntries, tokenElementInfos, (entry, tokenElementInfo) -> {
			if (tokenElementInfo == null) {
				// still add the entry, even if there is no current file information for it.
				result.add(entry);
			} else {
				// Entries whose file still exists are rebuilt with the branch head as the commit
				// to open at; all other fields are copied unchanged.
				CommitDescriptor commitToOpenAt = CommitDescriptor.latestOnBranch(branchName);
				result.add(new TokenElementChurnWithOriginInfo(entry.getCommit(), commitToOpenAt,
						entry.getIntroductionCommit(), entry.getUniformPath(), entry.getChangeType(),
						entry.getChangeEntryOrigin(), entry.getOriginPath(), entry.getOriginCommit()));
			}
		});
	}
}
