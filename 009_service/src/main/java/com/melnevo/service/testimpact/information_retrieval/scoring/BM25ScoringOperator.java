package com.melnevo.service.testimpact.information_retrieval.scoring;

import com.melnevo.index.tests.information_retrieval.data.Term;
import com.melnevo.service.testimpact.information_retrieval.ITfIdfGroundTruth;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Implements the BM25 scoring operation.
 */
public class BM25ScoringOperator extends ScoringOperatorBase {

	/**
	 * Term frequency saturation: a term's document weight tends toward K1 + 1 = 2.2 no matter how
	 * often the term occurs.
	 */
	private static final double K1 = 1.2;
	/**
	 * Length normalization strength; 0 ignores document length, 1 scales fully with length
	 * relative to the average.
	 */
	private static final double B = 0.75;
	/**
	 * Query term saturation; with K3 = 10 a query count of 1 gives weight 1.0 and 10 gives 5.5.
	 */
	private static final double K3 = 10.0;

	/* package */ BM25ScoringOperator(
			ITfIdfGroundTruth groundTruth,
			CounterSet<Term> changeRequestTerms,
			int calculateTopK
	) {
		super(groundTruth, changeRequestTerms, calculateTopK);
	}

	@Override
	@SuppressWarnings("java:S117")
	public double scoreTestImplementation(
			UniformPath uniformPath,
			CounterSet<Term> changeQueryTerms,
			CounterSet<Term> testImplementationTerms
	) throws StorageException {
		var result = 0.0;

		// The first step is to compute the document score by iterating over all terms that are present in the query
		for (var term : changeQueryTerms.getKeys()) {
			// The implementation is split up into two parts: The weight of the term in the
			// query and then the weight of the term in the document. For this we need to consider the document
			// frequency of the term in the index `N_t` and the absolute term frequency in the document/query `f_t`
			var documentFrequency = groundTruth.getNumberOfDocumentsContaining(term);

			var inverseDocumentFrequency = probabilisticIdf(documentFrequency);

			// A document that contains the query term more often than expected for its length gets a bigger score.
			// `K1` controls the term frequency saturation and `B` the length normalization.

			var absoluteTermFrequency = testImplementationTerms.getValue(term);
			// For f = 2 in a document of average length: 2.2 * 2 / (1.2 + 2) = 1.375. A term
			// absent from the document gives 0, so it contributes nothing. Zero average document
			// length would divide by zero.
			var documentTermFrequencyWeight = ((K1 + 1) * absoluteTermFrequency) / ((K1 * ((1 - B) + B * testImplementationTerms.getTotal() / groundTruth.getAverageDocumentLength()) + absoluteTermFrequency));

			var queryTermFrequency = changeQueryTerms.getValue(term);
			// Saturates repeated query terms so that one word repeated in the change request
			// cannot dominate the score.
			var queryTermFrequencyWeight = (K3 + 1) * queryTermFrequency / (K3 + queryTermFrequency);

			var termContribution = inverseDocumentFrequency * documentTermFrequencyWeight * queryTermFrequencyWeight;
			storeTermContributions(term, termContribution);
			result += termContribution;
		}

		return result;
	}

	/**
	 * Never negative, even for terms that occur in every document, because of the 1 + inside the
	 * log.
	 */
	private double probabilisticIdf(int documentFrequency) {
		// Clamped so that numDocs - documentFrequency is never negative when the document
		// frequency exceeds the stored document count.
		var numDocs = Math.max(groundTruth.totalNumberOfDocuments(), documentFrequency);
		// For 100 documents and a frequency of 10: log(1 + 90.5 / 10.5) ≈ 2.26.
		return Math.log(1 + (((numDocs - documentFrequency) + 0.5) / (documentFrequency + 0.5)));
	}
}
