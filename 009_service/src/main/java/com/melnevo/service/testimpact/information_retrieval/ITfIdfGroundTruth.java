/*
 * Supplies the corpus statistics that TF-IDF style scoring needs: document count, per-term
 * document frequency and average document length.
 */
package com.melnevo.service.testimpact.information_retrieval;

import com.melnevo.index.tests.information_retrieval.data.Term;

import org.solmerio.engine.persistence.store.StorageException;

public interface ITfIdfGroundTruth {

	int totalNumberOfDocuments();

	int getNumberOfDocumentsContaining(Term term) throws StorageException;

	double getAverageDocumentLength() throws StorageException;

}
