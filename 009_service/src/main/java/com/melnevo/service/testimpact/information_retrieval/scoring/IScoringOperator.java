package com.melnevo.service.testimpact.information_retrieval.scoring;

import com.melnevo.index.tests.information_retrieval.data.Term;

import java.util.SequencedMap;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Defines an interface for scoring operations that given a query provide a numerical value about how well a document
 * matches the query term distribution.
 */
public interface IScoringOperator {
	/**
	 * <p>
	 * Performs a scoring operation for a given test implementation based on a query and calculates a score for the
	 * document. Additionally, the scoring operator stores the contributions of the terms to the score.
	 * </p>
	 *
	 * @param changeQueryTerms the query of the current change request
	 * @param testImplementationTerms the term multiset of the test implementation
	 * @return the score for the test implementation
	 */
	double score(
			UniformPath uniformPath,
			CounterSet<Term> changeQueryTerms,
			CounterSet<Term> testImplementationTerms
	) throws StorageException;

	/**
	 * <p>
	 * Returns the top contributing terms to the score of the test implementation for the scoring operator and the
	 * size of their contribution to the current score. This method is only meaningful directly after performing the
	 * score calculation with
	 * {@link #score(UniformPath, CounterSet, CounterSet)}
	 * as otherwise, it may return an inconsistent result.
	 * </p>
	 *
	 * @return a map of terms and their contributions to the current score
	 */
	SequencedMap<Term, Double> getTopContributingTerms();
}
