package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.lib.commons.uniformpath.CodeUniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Result of a pre-commit (3.x) upload or poll: the token to poll with (null once polling is finished or no analysis
 * was scheduled), the errors found for the upload and the findings (null while the results are not ready yet).
 */
public class PreCommit3Result {

	/** Token to poll the results with, or null if there is nothing to poll (anymore). */
	@JsonProperty("token")
	public final @Nullable String token;

	/** Errors and warnings found for the upload. */
	@JsonProperty("errorDetails")
	public final @Nullable List<PreCommit3ErrorDetail> errorDetails;

	/** The findings of the uploaded files, or null if they are not available yet. */
	@JsonProperty("findings")
	public final @Nullable List<TrackedFinding> findings;

	/** Constructor. */
	@JsonCreator
	public PreCommit3Result(@JsonProperty("token") @Nullable String token,
			@JsonProperty("errorDetails") @Nullable List<PreCommit3ErrorDetail> errorDetails,
			@JsonProperty("findings") @Nullable List<TrackedFinding> findings) {
		this.token = token;
		this.errorDetails = errorDetails;
		this.findings = findings;
	}

	/** The kinds of errors a pre-commit upload can produce. */
	public enum EPrecommit3ErrorType {

		/** Pre-commit analysis is disabled on the server. */
		PRECOMMIT_COMMIT_ANALYSIS_DISABLED_ON_SERVER,

		/** The server license does not allow the analysis. */
		MELNEVO_LICENSE_ERROR,

		/** The pre-commit branch was not available (anymore) when polling. */
		PRECOMMIT_BRANCH_NOT_AVAILABLE_DURING_POLL,

		/** The given branch is not known, a fallback branch is used. */
		BRANCH_UNKNOWN,

		/** The analysis is not live, the pre-commit is analysed on an older project state. */
		ANALYSIS_NOT_LIVE,

		/** The project has no connector that accepts pre-commits. */
		NO_VALID_CONNECTOR,

		/** A file is excluded by the project configuration. */
		FILE_EXCLUDED_BY_PROJECT_CONFIGURATION,

		/** A file is larger than allowed. */
		FILE_SIZE_LIMIT,

		/** The upload contains more files than allowed. */
		FILE_COUNT_LIMIT,

		/** The user uploaded again before the time limit between uploads passed. */
		USER_TIME_LIMIT
	}

	/** One error of a pre-commit upload, either for a single file or for the whole upload. */
	public static class PreCommit3ErrorDetail {

		/** The kind of the error. */
		@JsonProperty("type")
		public final EPrecommit3ErrorType type;

		/** Human-readable description of the error. */
		@JsonProperty("message")
		public final String message;

		/** The uniform path of the affected file, or null if the error concerns the whole upload. */
		@JsonProperty("affectedUniformPath")
		public final @Nullable String affectedUniformPath;

		/**
		 * Whether the error makes the results invalid: the affected file (or, without a file, the whole upload) is
		 * not analysed.
		 */
		@JsonProperty("resultsInvalid")
		public final boolean resultsInvalid;

		/** Constructor. */
		@JsonCreator
		public PreCommit3ErrorDetail(@JsonProperty("type") EPrecommit3ErrorType type,
				@JsonProperty("message") String message,
				@JsonProperty("affectedUniformPath") @Nullable String affectedUniformPath,
				@JsonProperty("resultsInvalid") boolean resultsInvalid) {
			this.type = type;
			this.message = message;
			this.affectedUniformPath = affectedUniformPath;
			this.resultsInvalid = resultsInvalid;
		}

		/** Creates an error that concerns the whole upload rather than a single file. */
		public static PreCommit3ErrorDetail createFileIndependentError(EPrecommit3ErrorType type, String message,
				boolean resultsInvalid) {
			return new PreCommit3ErrorDetail(type, message, null, resultsInvalid);
		}

		/** Creates an error for the file with the given uniform path. */
		public static PreCommit3ErrorDetail createErrorForFile(EPrecommit3ErrorType type, String message,
				String uniformPath, boolean resultsInvalid) {
			return new PreCommit3ErrorDetail(type, message, uniformPath, resultsInvalid);
		}

		/** Creates an error for the file with the given uniform path. */
		public static PreCommit3ErrorDetail createErrorForFile(EPrecommit3ErrorType type, String message,
				CodeUniformPath uniformPath, boolean resultsInvalid) {
			return createErrorForFile(type, message, uniformPath.toStringAsMigrationFrontier(), resultsInvalid);
		}

		/** Whether this error concerns the whole upload and prevents its analysis. */
		@JsonIgnore
		public boolean isFileIndependentAbortionError() {
			return affectedUniformPath == null && resultsInvalid;
		}

		@Override
		public String toString() {
			return type + (affectedUniformPath == null ? "" : " (" + affectedUniformPath + ")") + ": " + message;
		}
	}
}
