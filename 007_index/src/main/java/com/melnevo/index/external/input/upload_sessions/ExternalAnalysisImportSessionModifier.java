package com.melnevo.index.external.input.upload_sessions;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Modifies existing {@link ExternalAnalysisSessionInfo}s in the
 * {@link ExternalAnalysisImportSessionIndex}.
 */
public class ExternalAnalysisImportSessionModifier {

	private final ExternalAnalysisImportSessionIndex sessionIndex;

	public ExternalAnalysisImportSessionModifier(ExternalAnalysisImportSessionIndex sessionIndex) {
		this.sessionIndex = sessionIndex;
	}

	/**
	 * The single infos object is wrapped as a one-element list, so it replaces everything stored
	 * for the session.
	 */
	public void storeImportInfosForSession(ExternalAnalysisSessionInfo session,
			ExternalAnalysisImportInfos importInfos) throws StorageException {
		storeImportInfosForSession(session, Collections.singletonList(importInfos));
	}

	public void storeImportInfosForSession(ExternalAnalysisSessionInfo session,
			Collection<ExternalAnalysisImportInfos> importInfos) throws StorageException {
		sessionIndex.insertImportInfos(session, importInfos);
	}

	/**
	 * Takes the given import infos and adds them to the already existing import infos for the corresponding session.
	 */
	public void storeNewImportInfosForSession(ExternalAnalysisSessionInfo session,
			List<ExternalAnalysisImportInfos> newInfos) throws StorageException {
		sessionIndex.insertAndMergeImportInfos(session, newInfos);
	}

	/** Stores external analysis import infos(s) for the corresponding session. */
	public void storeNewImportInfosForSession(ExternalAnalysisSessionInfo session,
			ExternalAnalysisImportInfos newInfos) throws StorageException {
		sessionIndex.insertAndMergeImportInfos(session, Collections.singletonList(newInfos));
	}

	/**
	 * Marks the given session as UploadStatus#SCHEDULED, that is, the import of this session will be scheduled.
	 *
	 * @return true if this session was marked
	 */
	public boolean markSessionAsScheduled(String sessionId) throws StorageException {
		return sessionIndex.markSessionAsScheduled(sessionId);
	}

}
