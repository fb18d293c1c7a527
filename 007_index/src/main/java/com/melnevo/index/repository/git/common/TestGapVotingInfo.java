/*
 * Holds the number of test gaps and the untested methods behind a test gap vote, and renders the
 * vote as a sentence.
 */
package com.melnevo.index.repository.git.common;

import com.melnevo.index.testgap.assessment.AssessedTgaData;

import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;

public record TestGapVotingInfo(
        TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult votingRequirementsCheckerResult,
        int numberOfTestGaps, List<AssessedTgaData.AssessedMethodData> untestedMethods,
        boolean includeTestGapsInChangedCode) {


    /**
     * See {@link #votingRequirementsCheckerResult}, {@link #numberOfTestGaps} and {@link #includeTestGapsInChangedCode}.
     * @return a human-readable description of the test gap vote
     */
    public String toReadableDescription() {
        // If the requirements check failed, its reason replaces the whole description.
        if (!votingRequirementsCheckerResult().isRequirementsFulfilled()) {
            return votingRequirementsCheckerResult().getFailureReason();
        }
        // The leading space is needed because the text is appended after either the count or "No".
        StringBuilder consideredMethodsDescriptionBuilder = new StringBuilder(" untested added ");
        if (includeTestGapsInChangedCode()) {
            consideredMethodsDescriptionBuilder.append("or changed ");
        }
        String consideredMethodsDescription = consideredMethodsDescriptionBuilder.append("method").toString();

        // The method noun is pluralized according to numberOfTestGaps, before the period and the
        // optional note are added.
        consideredMethodsDescription = StringUtils.pluralize(consideredMethodsDescription, numberOfTestGaps);

        consideredMethodsDescription = consideredMethodsDescription + ".";
        // When changed code is excluded, the note tells readers why untested changed methods were
        // not counted.
        if (!includeTestGapsInChangedCode()) {
            consideredMethodsDescription = consideredMethodsDescription + " Untested changed methods do not affect the vote.";
        }

        // For example, 2 gaps with changed code included gives "This pull request has 2" followed
        // by the plural of " untested added or changed method" and a period.
        if (numberOfTestGaps > 0) {
            return "This pull request has " + numberOfTestGaps + consideredMethodsDescription;
        }
        return "No" + consideredMethodsDescription;
    }
}
