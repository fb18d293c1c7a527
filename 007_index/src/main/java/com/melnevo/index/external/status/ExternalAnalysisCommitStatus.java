package com.melnevo.index.external.status;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * Short versions of the statuses per commit.
 */
public class ExternalAnalysisCommitStatus extends ExternalAnalysisShortStatusInfo {

	/** Generated serial ID. */
	private static final long serialVersionUID = 1L;

	/** Commit of this status. */
	@JsonProperty("commit")
	private final CommitDescriptor commit;

	/** Constructor. */
	public ExternalAnalysisCommitStatus(CommitDescriptor commit, ExternalAnalysisShortStatusInfo status) {
		// Copies every field of the given status, so the result differs from it only by carrying
		// the commit.
		this(commit, status.hasErrors(), status.getMessage(), status.getLatestStatus(), status.isUpload(),
				status.getUploadTimestamp(), status.isStoredExternally());
	}

	/** Constructor. */
	public ExternalAnalysisCommitStatus(CommitDescriptor commit, boolean hasErrors, String message,
			EExternalAnalysisProcessingStatus latestStatus, boolean isUpload, long uploadTimestamp,
			boolean isStoredExternally) {
		super(hasErrors, message, latestStatus, isUpload, uploadTimestamp, isStoredExternally);

		// this creates an explicit copy of the commit so that other information like the commit date are ignored
		this.commit = new CommitDescriptor(commit.getBranchName(), commit.getTimestamp());
	}

}
