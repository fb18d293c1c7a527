/*
 * Reads and writes the code review status of a single code file. A GET opens the review status
 * index at the requested commit and drops statuses that are not newer than the project baseline.
 * It then merges the result with the file's "Review Rating" metric color into an
 * AssessedReviewStatus, which is serialized as one flat JSON object. A POST records the uploaded
 * status as a new commit on the chosen branch in the upload index, and only then schedules
 * ElementReviewChangeRetriever for the project.
 */
package com.melnevo.service.reviews;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.user.User;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.index.reviews.CodeReviewBaselineOption;
import com.melnevo.index.reviews.ElementReviewChangeRetriever;
import com.melnevo.index.reviews.ElementReviewCommit;
import com.melnevo.index.reviews.ElementReviewCommit.EReviewStatus;
import com.melnevo.index.reviews.ElementReviewStatus;
import com.melnevo.index.reviews.ElementReviewStatusIndex;
import com.melnevo.index.reviews.ElementReviewUploadIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Allows to get status and rating of a code review */
@Path("api/projects/{project}/{uniformPath}/review-status")
public class ElementReviewStatusService extends ApiBase {

	/** Get status and rating of code review change. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get review status", description = "Allows to retrieve the review status for a file.",
			tags = { "Source Code" }, responses = { @ApiResponse(responseCode = "204",
					description = "The review feature is not enabled.") })
	public AssessedReviewStatus getReviewStatus(
			@Parameter(description = "The uniform path of the file for which the review status should be retrieved") @PathParam("uniformPath") UniformPath uniformPath,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {

		// Without the upload index the review feature is off, and non-code paths carry no reviews;
		// the null return is what JAX-RS answers with the 204 response documented above.
		if (!serviceInfo.getProjectStorageSystem().hasIndex("element-review-uploads") ||
				!uniformPath.isCodePath()) {
			return null;
		}
		return determineRating(uniformPath, commit);
	}

	/** Get merged rating of review status and metrics base color */
	private AssessedReviewStatus determineRating(UniformPath uniformPath, UnresolvedCommitDescriptor commit)
			throws StorageException {

		// The same history option is used for the status lookup and the metric lookup, so the
		// status and the color come from the same commit.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		ElementReviewStatusIndex reviewStatusIndex = openProjectIndex(ElementReviewStatusIndex.class,
				historyAccessOption);

		ProjectOptionIndex projectOptionIndex = openProjectIndex(ProjectOptionIndex.class, null);
		// The baseline comes from the project options, which are opened without a history option,
		// so it does not vary with the requested commit.
		long baseline = CodeReviewBaselineOption.getBaselineOption(projectOptionIndex);

		ElementReviewStatus reviewStatus = reviewStatusIndex.getReviewStatus(uniformPath);

		// A status at or before the baseline counts as never reviewed: with baseline 1000, a
		// status stamped 1000 is dropped and one stamped 1001 is kept.
		if (reviewStatus != null && reviewStatus.getTimestamp() <= baseline) {
			reviewStatus = null;
		}

		// The rating is read before the branch on the status because all three return paths need
		// its dominant color.
		Assessment reviewRating = getReviewRating(uniformPath, historyAccessOption);

		if (reviewStatus == null) {
			// With no valid status, NONE is still paired with the real metric color rather than a
			// fixed one.
			return new AssessedReviewStatus(EReviewStatus.NONE, reviewRating.getDominantColor());
		}
		// Unless marked for rework, a red rating is reported as unreviewed changes
		if (reviewStatus.getStatus() != EReviewStatus.REWORK
				&& reviewRating.getDominantColor() == ETrafficLightColor.RED) {
			// For example, a status other than REWORK on a file whose rating is red becomes
			// UNREVIEWED_CHANGES with RED, and the stored status is hidden from the client.
			return new AssessedReviewStatus(EReviewStatus.UNREVIEWED_CHANGES, ETrafficLightColor.RED);
		}

		// The stored status object is returned as is, so its own fields appear in the JSON next to
		// the color.
		return new AssessedReviewStatus(reviewStatus, reviewRating.getDominantColor());
	}

	/** Returns the review rating metric of the given element. */
	private Assessment getReviewRating(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// The strategy is chosen by the path's type and gets both storage systems, the current
		// user and a schema retriever for the project storage.
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(
				uniformPath.getType(), getProjectStorageSystem(), getGlobalStorageSystem(), getUser(),
				new MetricSchemaRetrieverFactory(getProjectStorageSystem()));

		MetricDirectoryEntry metricDirectoryEntry = metricRetrievalStrategy.getMetricDirectoryEntry(uniformPath,
				historyAccessOption);
		if (metricDirectoryEntry != null) {
			// The schema is read through an unbranched copy of the access option, while the entry
			// itself is read with the branch-aware option.
			MetricDirectorySchema schema = metricRetrievalStrategy
					.getMetricDirectorySchema(historyAccessOption.cloneToUnbranchedAccessOption());
			// The value is found by its column name in the schema and cast to Assessment, so the
			// "Review Rating" metric must hold an Assessment.
			return (Assessment) metricDirectoryEntry
					.getValue(schema.getValuePosition("Review Rating"));
		}

		// Without metric data, the color is unknown.
		return new Assessment(ETrafficLightColor.UNKNOWN);
	}

	/** Sets the current status of the code review of a file. */
	@POST
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Set review status", description = "Allows to retrieve the review status for a file.",
			tags = { "Source Code" })
	public void setReviewStatus(
			@Parameter(description = "The uniform path of the file for which the review status should be changed") @PathParam("uniformPath") UniformPath uniformPath,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@RequestBody(required = true) ReviewUploadInfo uploadInfo) throws StorageException {
		User user = getUser();

		// A descriptor without a branch name falls back to the project's default branch; only the
		// branch is used, and the commit's timestamp is replaced by the current time below.
		String branch = commit.getBranchName();
		if (branch == null) {
			branch = getDefaultBranchName();
		}
		long currentTime = System.currentTimeMillis();
		// Stamping the upload with the wall-clock time makes each upload a new commit on the
		// branch, so two uploads for one file are kept as separate entries.
		CommitDescriptor uploadCommit = new CommitDescriptor(branch, currentTime);

		// The index reads from the branch head and writes at the upload timestamp, so the new
		// entry lands at exactly that commit.
		ElementReviewUploadIndex uploadIndex = openProjectIndex(ElementReviewUploadIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp(uploadCommit.getBranchName(), uploadCommit.getTimestamp()));

		// Each entry stores the uploading user's name, the path as a string and the uploaded
		// status; this is the raw upload, not the status read back by GET.
		uploadIndex.setCommitInfo(new ElementReviewCommit(uploadCommit, user.getUsername(), uniformPath.toString(),
				uploadInfo.getReviewStatus()));

		// Scheduling comes after the write so the retriever run finds the new upload.
		scheduleChangeRetriever();
	}

	private void scheduleChangeRetriever() throws StorageException {
		// Starts the change retriever as an externally triggered job for this project's index
		// layer and internal id.
		ISchedulerCommunicator.getInstance().scheduleExternallyStartedTrigger(serviceInfo.getIndexLayer(),
				serviceInfo.getInternalId(), ElementReviewChangeRetriever.class);
	}

	/** Review status upload data. */
	public static class ReviewUploadInfo {

		/**
		 * Shared by the field and the constructor parameter so reading and writing use the same
		 * JSON key.
		 */
		private static final String REVIEW_STATUS_PROPERTY = "reviewStatus";

		@JsonProperty(REVIEW_STATUS_PROPERTY)
		private final EReviewStatus reviewStatus;

		/**
		 * Jackson builds the immutable instance through this constructor from the single
		 * "reviewStatus" property.
		 */
		@JsonCreator
		public ReviewUploadInfo(@JsonProperty(REVIEW_STATUS_PROPERTY) EReviewStatus reviewStatus) {
			this.reviewStatus = reviewStatus;
		}

		/**
		 * Private, yet still callable from setReviewStatus because the class is nested in the
		 * service.
		 */
		private EReviewStatus getReviewStatus() {
			return reviewStatus;
		}

		@Override
		public String toString() {
			// Prints the enum constant's name.
			return reviewStatus.name();
		}
	}

	/** Review status together with the merged rating color. */
	public static class AssessedReviewStatus {
		/**
		 * Unwrapping puts the status's own JSON properties at the top level beside "color", so no
		 * nested status object appears.
		 */
		@JsonUnwrapped
		private final ElementReviewStatus status;
		@JsonProperty("color")
		private final ETrafficLightColor color;

		private AssessedReviewStatus(ElementReviewStatus status, ETrafficLightColor color) {
			this.status = status;
			this.color = color;
		}

		private AssessedReviewStatus(EReviewStatus status, ETrafficLightColor color) {
			// Wraps a bare enum in an ElementReviewStatus built with null and -1 as its other
			// arguments, so synthetic results serialize in the same shape as stored ones.
			this.status = new ElementReviewStatus(status, null, -1);
			this.color = color;
		}
	}
}
