package com.melnevo.index.findings.clangtidy.outsourced_analysis.execution_server;

import java.util.Optional;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Index to store the analysis contexts for starting a Clang-Tidy analysis on the execution server.
 */
@Index(name = "clang-tidy-outsourced-analysis-contexts", options = { EStorageOption.COMPRESSED })
public class ClangTidyOutsourcedAnalysisContextIndex implements IGlobalIndex {

	// Kept equal to the literal in the @Index annotation above; that annotation repeats the string
	// rather than referencing this constant.
	public static final String INDEX_NAME = "clang-tidy-outsourced-analysis-contexts";

	private final ValueIndex<ClangTidyOutsourcedAnalysisContext> delegateIndex;

	public ClangTidyOutsourcedAnalysisContextIndex(IStore store) {
		// Values are written with Java serialization, so stored contexts depend on the serialized
		// form of the context record.
		this.delegateIndex = ValueIndex.forSerializable(store);
	}

	/** Stores the given context used to start an analysis. */
	public void storeContext(String triggerParameter, ClangTidyOutsourcedAnalysisContext parameters)
			throws StorageException {
		// An existing context under the same trigger parameter is replaced.
		delegateIndex.setValue(triggerParameter, parameters);
	}

	/**
	 * Gets the stored initial analysis context.
	 *
	 * @return nothing if no parameters have been stored for this server-side trigger parameter
	 */
	public Optional<ClangTidyOutsourcedAnalysisContext> getContext(String triggerParameter) throws StorageException {
		// A missing key yields an empty Optional instead of null.
		return Optional.ofNullable(delegateIndex.getValue(triggerParameter));
	}
}
