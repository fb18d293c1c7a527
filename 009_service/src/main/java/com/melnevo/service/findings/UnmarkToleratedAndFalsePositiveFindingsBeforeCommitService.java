/*
 * DELETE endpoint that removes toleration and, if requested, false-positive marks from findings,
 * as read at a given commit. It reads every blacklist entry at that commit and sorts the finding
 * IDs into tolerated and false-positive lists. It then loads the tracked findings for each list,
 * pairs them with their IDs, and removes each group from the blacklist with its own type. It
 * returns the collected IDs, tolerated first.
 */
package com.melnevo.service.findings;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.blacklisting.EFindingBlacklistType;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.PairList;

@Path("api/projects/{project}/findings/unmark-before-commit")
public class UnmarkToleratedAndFalsePositiveFindingsBeforeCommitService extends FindingsBlacklistServiceBase {
    private static final String UNMARK_FALSE_POSITIVES_PARAMETER_DESCRIPTION =
            "Whether false positive findings should be unmarked as well. " +
            "If not specified, only tolerated findings will be unmarked.";
    /**
     * Public so the query parameter name can be referenced from outside this class.
     */
    public static final String UNMARK_FALSE_POSITIVES_PARAMETER_NAME = "unmark-false-positives";

    /** Unmark all tolerated/false positive findings (optionally) before given commit. */
    @DELETE
    @RequiresProjectPermission({ EProjectPermission.VIEW, EProjectPermission.EXCLUDE_RED_FINDINGS,
            EProjectPermission.EXCLUDE_YELLOW_FINDINGS })
    @Operation(summary = "Unmark tolerated/false positive findings before given commit.", description = "Unmark all tolerated/false positive findings "
            + "that were marked before the given commit. "
            + "Also returns the ids of the unmarked findings.", responses = {
            @ApiResponse(responseCode = "400", description = "Operation is performed on unknown branch."),
            @ApiResponse(responseCode = "404", description = "Requested finding does not exist.") }, tags = {
            "Findings" })
    public List<String> unmarkToleratedAndFalsePositiveFindingsBeforeCommit(
            @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
            @Parameter(description = UNMARK_FALSE_POSITIVES_PARAMETER_DESCRIPTION) @QueryParam(UNMARK_FALSE_POSITIVES_PARAMETER_NAME) boolean isUnmarkFalsePositives)
            throws StorageException, NotFoundException {
        // The same history option is used for the blacklist read and the tracked-findings read, so
        // both reflect the same commit.
        HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
        FindingBlacklistIndex blacklistIndex = openProjectIndex(FindingBlacklistIndex.class, historyAccessOption);
        List<String> toleratedFindingIds = new ArrayList<>();
        List<String> falsePositiveFindingIds = new ArrayList<>();
        for (FindingBlacklistInfo blacklistInfo : blacklistIndex.getAllBlacklistInfos().values()) {
            // When the flag is false, a false-positive entry fails this test and also fails the
            // toleration test below, so it is skipped; any other blacklist type is always skipped.
            if (isUnmarkFalsePositives && blacklistInfo.getType() == EFindingBlacklistType.FALSE_POSITIVE) {
                falsePositiveFindingIds.add(blacklistInfo.getFindingId());
            } else if (blacklistInfo.getType() == EFindingBlacklistType.TOLERATION) {
                toleratedFindingIds.add(blacklistInfo.getFindingId());
            }
        }

        TrackedFindingsByIdIndex trackedFindingsByIdIndex =
                openProjectIndex(TrackedFindingsByIdIndex.class, historyAccessOption);
        List<TrackedFinding> toleratedFindings = trackedFindingsByIdIndex.getFindings(toleratedFindingIds);
        // zip pairs the lists by position, which relies on getFindings returning results in the
        // same order as the IDs.
        PairList<String, TrackedFinding> findingIdsToFindings = PairList.zip(toleratedFindingIds, toleratedFindings);
        removeFindingsFromBlacklist(findingIdsToFindings, blacklistIndex, EFindingBlacklistType.TOLERATION, commit);

        // When false positives are not requested this list is empty, and the removal below still
        // runs with no pairs.
        List<TrackedFinding> falsePositiveFindings = trackedFindingsByIdIndex.getFindings(falsePositiveFindingIds);
        findingIdsToFindings = PairList.zip(falsePositiveFindingIds, falsePositiveFindings);
        removeFindingsFromBlacklist(findingIdsToFindings, blacklistIndex, EFindingBlacklistType.FALSE_POSITIVE,
                commit);

        // The result lists every ID collected above: tolerated IDs first, then false-positive IDs.
        return Stream.concat(toleratedFindingIds.stream(), falsePositiveFindingIds.stream()).toList();
    }
}
