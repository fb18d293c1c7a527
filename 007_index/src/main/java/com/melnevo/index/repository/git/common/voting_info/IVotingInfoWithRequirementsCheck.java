package com.melnevo.index.repository.git.common.voting_info;

import com.melnevo.index.repository.git.common.TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult;

/**
 * For IVotingInfo objects that support Voting in cases where some analyzed data is missing for voting.
 * {@link #getVotingRequirementsCheckerResult()} checks if all requirements are fulfilled and the voting can be performed.
 */
public interface IVotingInfoWithRequirementsCheck extends IVotingInfo {
    /**
     * The vote is negative when this result reports unfulfilled requirements, unless there is
     * nothing relevant to check.
     */
    ETestingIntegrationRequirementsCheckerResult getVotingRequirementsCheckerResult();
}
