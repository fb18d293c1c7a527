/*
 * Provides the shared upload step for code review finding services. Given a finding ID and a
 * commit in the options, it looks up the existing tracked finding as of that commit and inserts
 * one set of import infos for it into the session index. Subclasses decide, through
 * createAnalysisImportInfoFindings, how the finding becomes an import info; that is the only step
 * that varies. Session creation, committing and status handling come from the parent's process
 * method.
 */
package com.melnevo.service.external.input;

import com.melnevo.core.rest.IExternalUploadRequestPart;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoFindings;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import jakarta.ws.rs.NotFoundException;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Base service for uploading code review findings.
 */
public abstract class ReviewFindingServiceBase<S extends ReviewFindingServiceQueryOptions> extends
		SessionBasedExternalAnalysisServiceBase<S> {

	private TrackedFinding getExistingFinding(ReviewFindingServiceQueryOptions parameters) throws StorageException {
		// The history option is derived from the requested commit, so the findings index is opened
		// at the state chosen for that commit.
		HistoryAccessOption historyOption = determineHistoryOption(parameters.getCommitAndRevision().commit());
		TrackedFindingsByIdIndex trackedFindingsByIdIndex = openProjectIndex(TrackedFindingsByIdIndex.class,
				historyOption);
		TrackedFinding trackedFinding = trackedFindingsByIdIndex.getFinding(parameters.getFindingId());
		// An unknown ID ends the request with a 404. This runs inside the try block of process, so
		// the session created for the request is deleted before the exception reaches the client.
		if (trackedFinding == null) {
			throw new NotFoundException("No such finding: " + parameters.getFindingId());
		}
		return trackedFinding;
	}

	@Override
	protected void processRequest(ExternalAnalysisSessionInfo session, ExternalAnalysisImportSessionIndex sessionIndex,
								  List<IExternalUploadRequestPart> requestParts, S parameters) throws StorageException {
		TrackedFinding trackedFinding = getExistingFinding(parameters);

		ExternalAnalysisImportInfos infos = new ExternalAnalysisImportInfos();
		// Exactly one import info is added, built by the subclass.
		infos.addInfo(createAnalysisImportInfoFindings(trackedFinding, parameters));

		// Merges into the given session only; process commits it afterwards when the session was
		// auto-created.
		sessionIndex.insertAndMergeImportInfos(session, Collections.singletonList(infos));
	}

	/**
	 * Overridden by sub-classes to create {@link ExternalAnalysisImportInfoFindings} with some event type.
	 */
	protected abstract ExternalAnalysisImportInfoFindings createAnalysisImportInfoFindings(TrackedFinding trackedFinding,
	                                                                                       S parameters);

}
