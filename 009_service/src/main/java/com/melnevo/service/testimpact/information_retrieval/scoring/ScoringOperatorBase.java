package com.melnevo.service.testimpact.information_retrieval.scoring;

import com.melnevo.index.tests.information_retrieval.data.Term;
import com.melnevo.service.testimpact.information_retrieval.ITfIdfGroundTruth;

import java.util.LinkedHashMap;
import java.util.PriorityQueue;
import java.util.SequencedMap;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Keeps at most numTopContributingTermsToKeep term contributions from the latest score call so
 * that callers can explain the result.
 */
public abstract class ScoringOperatorBase implements IScoringOperator {
	/**
	 * The storage for the stored frequency indexes
	 */
	protected final ITfIdfGroundTruth groundTruth;

	/**
	 * The term frequencies in the current change request
	 */
	protected final CounterSet<Term> changeRequestTerms;

	/**
	 * This priority queue holds the terms with their contribution to the current score. The term with the lowest
	 * contribution is at its head.
	 */
	private final PriorityQueue<Pair<Term, Double>> topScoringTerms;

	/**
	 * The number of top scoring terms to keep in the top contribution computation of the queue
	 *
	 * @see #topScoringTerms
	 */
	private final int numTopContributingTermsToKeep;

	ScoringOperatorBase(
			ITfIdfGroundTruth groundTruth,
			CounterSet<Term> changeRequestTerms,
			int numTopContributingTermsToKeep
	) {
		this.groundTruth = groundTruth;
		this.numTopContributingTermsToKeep = numTopContributingTermsToKeep;
		this.changeRequestTerms = changeRequestTerms;

		// ascending order of contribution, so the lowest contribution is removed first when the queue is full
		this.topScoringTerms = new PriorityQueue<>(
				Math.max(1, numTopContributingTermsToKeep),
				((o1, o2) -> Double.compare(o2.getSecond(), o1.getSecond()) * -1)
		);
	}

	@Override
	public final double score(
			UniformPath uniformPath,
			CounterSet<Term> changeQueryTerms,
			CounterSet<Term> testImplementationTerms
	) throws StorageException {
		// Cleared before every score so that the top terms always belong only to the latest test
		// implementation.
		topScoringTerms.clear();
		return scoreTestImplementation(uniformPath, changeQueryTerms, testImplementationTerms);
	}

	@Override
	public SequencedMap<Term, Double> getTopContributingTerms() {
		var frequencies = new LinkedHashMap<Term, Double>();
		// The stream follows the heap's internal order, not a sorted one, so the map is not
		// ordered by contribution.
		topScoringTerms.stream()
				.limit(numTopContributingTermsToKeep)
				.forEach((element -> frequencies.put(element.getFirst(), element.getSecond())));
		return frequencies;
	}

	/**
	 * Stores the term contribution to the list of top-scoring terms
	 */
	protected void storeTermContributions(Term term, double scoreContribution) {
		topScoringTerms.add(Pair.createPair(term, scoreContribution));

		// With K = 0 every term is removed again at once and the map stays empty. With K = 3 only
		// the three largest contributions remain.
		if (topScoringTerms.size() > numTopContributingTermsToKeep) {
			topScoringTerms.poll();
		}
	}

	/**
	 * Delegate method for
	 * {@link IScoringOperator#score(UniformPath, CounterSet, CounterSet)}
	 * which will handle internal structures like the list of top-contributing terms.
	 *
	 * @see IScoringOperator#score(UniformPath,
	 * CounterSet, CounterSet)
	 */
	protected abstract double scoreTestImplementation(
			UniformPath uniformPath,
			CounterSet<Term> changeQueryTerms,
			CounterSet<Term> testImplementationTerms
	) throws StorageException;
}
