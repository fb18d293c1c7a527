package com.melnevo.index.external.status;

import com.google.common.base.Preconditions;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Utils related to the external analysis status
 */
public class ExternalAnalysisStatusIndexUtils {

	/**
	 * Deletes all external analysis status and import sessions related to the given {@code commits}.
	 */
	public static void deleteCommitStatusInfo(List<CommitDescriptor> commits, ExternalAnalysisStatusIndex statusIndex,
											  ExternalAnalysisImportSessionIndex sessionIndex) throws StorageException {
		// Sessions are looked up and deleted before the statuses, using the same commit list.
		Set<String> sessionIds = sessionIndex.getSessionIdsForCommits(commits);
		sessionIndex.deleteSessions(sessionIds);
		// Commits without a status give null here, which removeStatuses skips.
		List<ExternalAnalysisStatusInfo> statusInfos = statusIndex.getStatus(commits);
		statusIndex.removeStatuses(statusInfos);
	}

	/**
	 * Removes all processing steps except {@code UPLOADED} and {@code STORED} from the given upload, so that it can be
	 * analyzed again after a rollback.
	 */
	public static void removeReanalyzableProcessingStepsFromUpload(ExternalAnalysisStatusInfo statusInfo) {
		// Only uploads may be reset this way. Other statuses are removed entirely during rollback.
		Preconditions.checkArgument(statusInfo.isUpload());
		// Only the UPLOADED and STORED steps survive. Everything after them gets recorded again
		// when the analysis runs anew. The steps are changed in place on the given object.
		statusInfo.getProcessingSteps().removeIf(step -> !EnumSet.of(EExternalAnalysisProcessingStatus.UPLOADED, EExternalAnalysisProcessingStatus.STORED).contains(step.getStatus()));
	}
}
