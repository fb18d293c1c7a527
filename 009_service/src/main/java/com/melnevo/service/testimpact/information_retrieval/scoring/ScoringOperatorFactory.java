package com.melnevo.service.testimpact.information_retrieval.scoring;

import com.melnevo.index.tests.information_retrieval.data.Term;
import com.melnevo.service.testimpact.information_retrieval.ITfIdfGroundTruth;

import org.solmerio.lib.commons.collections.CounterSet;
import org.jspecify.annotations.Nullable;

public class ScoringOperatorFactory {

	/**
	 * Creates the scoring operator instance for the given scoring algorithm and search and query arguments
	 *
	 * @param scoringOperator The chosen scoring algorithm by the user, BM25 if null
	 * @param groundTruth The stored ground truth data for the ITfIdfGroundTruth-like interface
	 * @param changeRequestTerms The term distribution count in the current query
	 * @param calculateTopK How many top contributing terms to keep from the scoring computation
	 *
	 * @return the scoring operator instance to use for the current search
	 */
	public static IScoringOperator createScoringOperator(
			@Nullable EScoringOperator scoringOperator,
			ITfIdfGroundTruth groundTruth,
			CounterSet<Term> changeRequestTerms,
			int calculateTopK
	) {
		// A null algorithm choice selects BM25.
		if (scoringOperator == null) {
			scoringOperator = EScoringOperator.BM25;
		}

		// The switch has no default branch, so adding an enum constant fails to compile until a
		// case is added here.
		return switch (scoringOperator) {
			case LUCENE_PRACTICAL_SCORING ->
					new LucenePracticalScoringOperator(groundTruth, changeRequestTerms, calculateTopK);
			case BM25 -> new BM25ScoringOperator(groundTruth, changeRequestTerms, calculateTopK);
		};
	}
}
