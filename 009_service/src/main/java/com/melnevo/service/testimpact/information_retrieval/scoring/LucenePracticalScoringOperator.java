package com.melnevo.service.testimpact.information_retrieval.scoring;

import com.melnevo.index.tests.information_retrieval.data.Term;
import com.melnevo.service.testimpact.information_retrieval.ITfIdfGroundTruth;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Implements a simplified scoring operation based on Lucene's practical scoring function.
 */
public class LucenePracticalScoringOperator extends ScoringOperatorBase {

	/* package */ LucenePracticalScoringOperator(
			ITfIdfGroundTruth groundTruth,
			CounterSet<Term> changeRequestTerms,
			int calculateTopK
	) {
		super(groundTruth, changeRequestTerms, calculateTopK);
	}

	/**
	 * <p>
	 * The score is defined as the sum of `query-weight * document-weight` over all the terms of the query.
	 * </p>
	 *
	 * <p>
	 * The document weight is normalized by the length of the document.
	 * </p>
	 */
	@Override
	@SuppressWarnings("java:S117")
	public double scoreTestImplementation(
			UniformPath uniformPath,
			CounterSet<Term> changeQueryTerms,
			CounterSet<Term> testImplementationTerms
	) throws StorageException {
		var result = 0.0;

		// The document norm should correct for longer documents so that documents containing the same number of query
		// terms in a short document have a higher score than in a longer document.
		var documentNorm = 1 / Math.sqrt(testImplementationTerms.getTotal());

		// The boost defines additional conditioning terms for the query. It is constant at the moment.
		var boost = 1.0;

		// The first step is to compute the document score by iterating over all terms that are present in the query
		for (var term : changeQueryTerms.getKeys()) {
			// The implementation is split up into two parts: The weight of the term in the query and then the
			// weight of the term in the document. For this we need to consider the document frequency of the
			// term in the index `N_t` and the absolute term frequency in the document/query `f_t`
			var documentFrequency = groundTruth.getNumberOfDocumentsContaining(term);

			var inverseDocumentFrequency = classicIdf(documentFrequency);

			// In the query, we consider the term frequency, the i.d.f. and the boost

			var absoluteTermFrequency = changeQueryTerms.getValue(term);
			// The query weight grows linearly with the query count, without any saturation.
			var queryTermFrequencyWeight = absoluteTermFrequency * inverseDocumentFrequency;
			var queryVectorWeight = queryTermFrequencyWeight * boost;

			// In the document, we consider the square root of the term frequency, the i.d.f. of the term and the
			// document norm
			absoluteTermFrequency = testImplementationTerms.getValue(term);
			// The square root damps repeated occurrences: 4 occurrences weigh 2 and 9 weigh 3.
			var documentTermFrequencyWeight = Math.sqrt(absoluteTermFrequency);
			// The idf enters both the query and the document weight, so each term's contribution
			// scales with idf squared.
			var documentVectorWeight = documentTermFrequencyWeight * inverseDocumentFrequency * documentNorm;

			// The term contribution is the product of the query and the document vector weights
			var termContribution = queryVectorWeight * documentVectorWeight;
			storeTermContributions(term, termContribution);
			result += termContribution;
		}

		return result;
	}

	/**
	 * Always at least 1. For 99 documents and a frequency of 9: 1 + ln(100 / 10) ≈ 3.30.
	 */
	private double classicIdf(int documentFrequency) {
		// The 1.0 + makes this floating point division, so the log is not taken of a truncated
		// integer quotient.
		return 1.0 + Math.log((1 + groundTruth.totalNumberOfDocuments()) / (1.0 + documentFrequency));
	}
}
