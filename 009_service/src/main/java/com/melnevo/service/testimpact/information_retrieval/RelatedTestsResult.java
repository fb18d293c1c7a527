package com.melnevo.service.testimpact.information_retrieval;

import com.melnevo.index.testimpact.suggestion.change_based.TestScoringDetails;

import java.util.List;
import java.util.Set;

/**
 * @param matchingTestImplementations the tests that match the search
 * @param matchingTestsWithoutCovering  the number of tests that match but have no covered code
 * @param queryTerms the query terms used for the search
 */
public record RelatedTestsResult (List<TestScoringDetails> matchingTestImplementations, int matchingTestsWithoutCovering, Set<String> queryTerms) {
}
