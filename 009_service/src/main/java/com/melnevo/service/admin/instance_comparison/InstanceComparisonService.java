/*
 * Serves the admin REST API under api/instance-comparison, where instances are compared through
 * snapshots. Creating a snapshot stores its metadata under a named lock and then schedules a
 * background trigger job that receives only the snapshot ID. Remote comparisons first probe the
 * remote instance, ask it for a matching snapshot, then record a comparison and schedule a
 * computation job keyed by both IDs. Externally uploaded snapshots live in a separate index and
 * can stand in for the remote side. The read endpoints open the global indexes on each call and
 * turn missing data into 404 or ambiguous prefixes into 400 responses.
 */
package com.melnevo.service.admin.instance_comparison;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.melnevo.commons.service.client.HttpRequest;
import com.melnevo.commons.service.client.IDeserializationFormat;
import com.melnevo.commons.service.client.ISerializationFormat;
import com.melnevo.commons.service.client.ServerDetails;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.commons.service.client.ServiceClientUris;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.admin.instance_comparison.EInstanceComparisonStatus;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonComputationIndex;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonComputationMetadata;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonComputationOptions;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonComputationTrigger;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonDiffEntryBase;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonDiffEntryExamples;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonResultBase;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonSnapshotLoader;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonExternalSnapshotIndex;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreationIndex;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreationOptions;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreationTrigger;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotDto;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotMetaData;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.DetailedInstanceComparisonValue;
import com.melnevo.index.admin.instance_import.InstanceCredentials;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.cache.Cache;
import com.melnevo.service.framework.cache.etag.RequestContributor;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.Lock;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * API for requesting {@link InstanceComparisonSnapshotDto}s and comparing those with other instances.
 */
@Path("api/instance-comparison")
public class InstanceComparisonService extends ApiBase {

	/**
	 * Triggers creation of a snapshot for this instance and if provided, also requests for a snapshot for a remote
	 * instance and compares them
	 *
	 * @return ID of the created snapshot
	 */
	@POST
	@Path("snapshots")
	@Operation(summary = "Create snapshot",
			description = "Triggers creation of a snapshot of this instance and returns the ID " +
					"of the created snapshot. Additionally, a remote snapshot with the same parameters can be created " +
					"and a comparison between the two scheduled.",
			tags = {"Instance Comparison"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public String createSnapshot(@BeanParam CreateSnapshotParameters createSnapshotParameters) throws BadRequestException, SolmeRioException {
		// A fresh random UUID becomes the snapshot ID. It is returned to the caller and later
		// matched by prefix in getSnapshotForPrefix.
		String snapshotId = UUID.randomUUID().toString();
		// The cut-off defaults to the current time. A non-empty end-timestamp form value replaces
		// it: "12345" becomes 12345L, and a non-numeric value makes Long.parseLong throw
		// NumberFormatException.
		long endTimestamp = System.currentTimeMillis();

		if (!StringUtils.isEmpty(createSnapshotParameters.getEndTimestampString())) {
			endTimestamp = Long.parseLong(createSnapshotParameters.getEndTimestampString());
		}

		// The snapshot scope is limited to the projects the current user can see, resolved to
		// their primary public IDs.
		List<PublicProjectId> projectIds = ProjectUtils.resolveToPrimaryPublicId(getPermissions().getVisibleProjects());

		// This one options object describes the local snapshot and is also handed to
		// requestRemoteComparison, so both instances are snapshotted with the same patterns,
		// cut-off, detail flag and branch.
		InstanceComparisonSnapshotCreationOptions options = new InstanceComparisonSnapshotCreationOptions(
				getUser().getUsername(), projectIds, createSnapshotParameters.getProjectInclusionPattern(),
				createSnapshotParameters.getProjectExclusionPattern(), endTimestamp,
				createSnapshotParameters.isDetailedSnapshot(),
				createSnapshotParameters.getBranchName());
		// The metadata ties together the ID, the options, the creation time in millis and this
		// instance's configured name.
		InstanceComparisonSnapshotMetaData snapshotMetaData = new InstanceComparisonSnapshotMetaData(snapshotId,
				options, DateTimeUtils.millisNow(), getInstanceName());

		// The metadata is written, under the snapshot lock, before any job is scheduled, because
		// the trigger job is given only the snapshot ID.
		writeSnapshot(snapshotMetaData);

		// The remote comparison runs only when the form value is exactly "on", the value a browser
		// sends for a ticked checkbox. Values such as "true" or "yes" skip it.
		if (!StringUtils.isEmpty(createSnapshotParameters.getShouldScheduleRemoteComparison()) &&
				createSnapshotParameters.getShouldScheduleRemoteComparison().equals("on")) {
			// This validates the remote credentials, asks the remote for a snapshot and records a
			// comparison. Its errors surface as BadRequestException, and in that case the local
			// trigger below is not scheduled.
			requestRemoteComparison(snapshotId, options, getRemoteInstanceCredentials(createSnapshotParameters.getRemoteUrl(),
					createSnapshotParameters.getRemoteUserName(), createSnapshotParameters.getRemoteAccessToken()));
		}

		// Scheduling comes last, so the returned ID already has stored metadata and a pending
		// creation job.
		scheduleInstanceComparisonSnapshotCreationTrigger(snapshotId);
		return snapshotId;
	}

	/** Uploads an external snapshot for comparison. */
	@POST
	@Path("snapshots/external")
	@Operation(summary = "Upload snapshot",
			description = "Uploads an external snapshot for comparison",
			tags = {"Instance Comparison"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public void uploadExternalSnapshot(
			@Parameter(description = "Name of the external snapshot")
			@FormDataParam("snapshot-name") String snapshotName,
			@Parameter(description = "The snapshot file", schema = @Schema(type = "string", format = "binary"))
			@FormDataParam("snapshot") FormDataBodyPart snapshotFile) throws StorageException {
		// Jersey deserializes the uploaded multipart body into the snapshot DTO using its
		// registered message readers.
		InstanceComparisonSnapshotDto snapshot = snapshotFile.getValueAs(InstanceComparisonSnapshotDto.class);
		InstanceComparisonExternalSnapshotIndex index = openGlobalIndex(InstanceComparisonExternalSnapshotIndex.class);
		// The stored name is the given snapshot-name, or the snapshot's own ID when the name is
		// null or empty. For example, name "" with ID "abc" is stored as "abc". The uploading user
		// is recorded with it.
		index.storeSnapshot(Optional.ofNullable(snapshotName)
				.filter(Predicate.not(StringUtils::isEmpty))
				.orElseGet(snapshot::id), getUser().getUsername(), snapshot);
	}

	/** Returns the list of all available externally uploaded snapshots. */
	@GET
	@Path("snapshots/external")
	@Operation(summary = "Get external snapshots",
			description = "Returns the list of all available externally uploaded snapshots",
			tags = {"Instance Comparison"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public List<ExternalInstanceComparisonSnapshotDto> getAllExternalSnapshots(
			@Parameter(description = "Whether only the IDs of the snapshots created by the currently logged in user should be returned")
			@QueryParam("only-current-user") boolean onlyCurrentUser
	) throws StorageException {
		// The username stays null unless only-current-user is set, and it is passed to
		// getAllMetaData as the owner filter.
		String username = null;
		if (onlyCurrentUser) {
			username = getUser().getUsername();
		}
		InstanceComparisonExternalSnapshotIndex index = openGlobalIndex(InstanceComparisonExternalSnapshotIndex.class);
		// Each entry is mapped through ExternalInstanceComparisonSnapshotDto.of, which attaches
		// empty contributions, so this listing never carries contribution data.
		return index.getAllMetaData(username)
				.stream()
				.map(ExternalInstanceComparisonSnapshotDto::of)
				.toList();
	}

	/**
	 * Deletes an external snapshot by its exact stored name. Unlike the local snapshot endpoints,
	 * no prefix resolution is done.
	 */
	@DELETE
	@Path("snapshots/external/{name}")
	@Operation(summary = "Delete external snapshots",
			description = "Deletes the external snapshot with the provided name",
			tags = {"Instance Comparison"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void deleteExternalSnapshot(
			@Parameter(description = "The name of the external snapshot to be deleted")
			@PathParam("name") String snapshotName
	) throws StorageException {
		InstanceComparisonExternalSnapshotIndex index = openGlobalIndex(InstanceComparisonExternalSnapshotIndex.class);
		index.deleteSnapshot(snapshotName);

	}

	/** Returns the IDs of all available snapshots. */
	@GET
	@Path("snapshots/ids")
	@Operation(summary = "Get snapshot IDs",
			description = "Returns the list of all available snapshot IDs. ",
			tags = {"Instance Comparison"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public List<String> getAllSnapshotIds(
			@Parameter(description = "Whether only the IDs of the snapshots created by the currently logged in user should be returned")
			@QueryParam("only-current-user") boolean onlyCurrentUser
	) throws StorageException {
		InstanceComparisonSnapshotCreationIndex snapshotIndex =
				openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class);
		// The list covers all snapshot metadata in the global index. The owner filter below is
		// applied only when only-current-user is set.
		Stream<InstanceComparisonSnapshotMetaData> snapshots =
				snapshotIndex.getAllSnapshotsMetaData().stream();

		if (onlyCurrentUser) {
			String username = getUser().getUsername();
			// Ownership is the username stored in the snapshot's creation options at creation
			// time.
			snapshots = snapshots.filter(snapshot -> snapshot.getOptions().getUsername().equals(username));
		}
		// IDs are ordered newest first by creation time, so the most recent snapshot comes first.
		return snapshots
				.sorted(Comparator.comparingLong(InstanceComparisonSnapshotMetaData::getCreatedOn).reversed())
				.map(InstanceComparisonSnapshotMetaData::getId)
				.toList();
	}

	/**
	 * Resolves the ID or prefix to exactly one snapshot and returns it as JSON, either inline or
	 * as a file download.
	 */
	@GET
	@Path("snapshots/{id}")
	@Operation(summary = "Get a snapshot",
			description = "Returns a single snapshot identified by the given ID or ID prefix. The ID (prefix) must " +
					"not be empty, but can be as short as one character, as long as it unambiguously identifies the snapshot to be returned.",
			tags = {"Instance Comparison"})
	@ApiResponse(
			content = @Content(
					schema = @Schema(
							implementation = InstanceComparisonSnapshotDto.class
					)
			),
			description = "default response")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public Response getSnapshot(@Parameter(description = "The ID of the snapshot to get. May be an incomplete prefix, as long as it is unambiguous.")
								@PathParam("id") String snapshotId,
								@Parameter(description = "A flag whether or not the detailed comparison inputs should be included in the reply")
								@QueryParam("reduced") boolean isReduced,
								@Parameter(description = "Whether the response should be a file download")
								@QueryParam("asFileDownload") @DefaultValue("false") boolean asFileDownload) throws StorageException {
		InstanceComparisonSnapshotCreationIndex snapshotIndex =
				openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class);

		// Prefix resolution prefers the current user's snapshots only when the prefix matches
		// several, as getSnapshotForPrefix explains.
		InstanceComparisonSnapshotMetaData snapshotMetaData = getSnapshotForPrefix(snapshotId, getUser().getUsername(),
				snapshotIndex);
		InstanceComparisonSnapshotDto.InstanceComparisonSnapshotContributions contributions =
				InstanceComparisonSnapshotDto.InstanceComparisonSnapshotContributions.EMPTY;
		// Contributions are loaded only for full requests on finished, successful snapshots.
		// Reduced requests and IN_PROGRESS or FAILURE snapshots return EMPTY contributions.
		if (!isReduced && snapshotMetaData.getStatus() == EInstanceComparisonStatus.SUCCESS) {
			contributions = InstanceComparisonSnapshotDto.InstanceComparisonSnapshotContributions.of(snapshotIndex.getAllSnapshotContributions(snapshotMetaData.getId()));
		}
		InstanceComparisonSnapshotDto result = InstanceComparisonSnapshotDto.of(snapshotMetaData, contributions);
		if (asFileDownload) {
			// The file name uses the ID as given in the path, which may be a prefix. For example,
			// prefix "ab" yields instance_comparison_snapshot_ab.json.
			return ResponseUtils.getFileDownloadResponse(result, MediaType.APPLICATION_JSON_TYPE, "instance_comparison_snapshot_" + snapshotId + ".json");
		}
		return Response.ok(result, MediaType.APPLICATION_JSON_TYPE).build();
	}

	/** Deletes a snapshot with all associated comparisons. */
	@DELETE
	@Path("snapshots/{id}")
	@Operation(summary = "Delete snapshot",
			description = "Permanently deletes the given snapshot and all associated comparisons.",
			tags = {"Instance Comparison"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void deleteSnapshot(@Parameter(description = "The ID of the snapshot to delete.")
							   @PathParam("id") String snapshotId) throws BadRequestException, SolmeRioException {
		// This holds the same lock as writeSnapshot, so a delete cannot interleave with storing
		// snapshot metadata. The ID is used exactly, without prefix resolution.
		withSnapshotLock(() -> {
			InstanceComparisonSnapshotCreationIndex snapshotIndex =
					openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class);
			snapshotIndex.removeSnapshot(snapshotId);

			InstanceComparisonComputationIndex comparisonIndex =
					openGlobalIndex(InstanceComparisonComputationIndex.class);
			// All comparisons keyed by this snapshot are removed as well, so none keeps pointing
			// at a deleted local snapshot.
			comparisonIndex.removeAllComparisons(snapshotId);
		});
	}

	/** Returns the status of a snapshot. */
	@GET
	@Path("snapshots/{id}/status")
	@Operation(summary = "Get a snapshot status",
			description = "Returns the status (IN_PROGRESS, SUCCESS or FAILURE) of a single status identified by the" +
					" given ID or ID prefix. The ID (prefix) must not be empty, but can be as short as one character, as long as it unambiguously identifies a status." +
					" Only snapshots created by the logged-in user are considered for this operation.",
			tags = {"Instance Comparison"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public EInstanceComparisonStatus getSnapshotStatus(@Parameter(description = "The ID of the snapshot. May be an incomplete prefix, as long as it is unambiguous.")
													   @PathParam("id") String snapshotId) throws StorageException {
		InstanceComparisonSnapshotCreationIndex snapshotIndex =
				openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class);
		// Uses the same prefix rules as getSnapshot, so an ambiguous prefix yields 400 and an
		// unknown one 404.
		return getSnapshotForPrefix(snapshotId, getUser().getUsername(), snapshotIndex).getStatus();
	}

	/**
	 * Creates a comparison between two snapshots, one stored locally, the other fetched from a remote
	 * instance
	 */
	@POST
	@Path("snapshots/{snapshotId}/comparisons")
	@Operation(summary = "Trigger comparison computation",
			description = "Triggers computation of the comparison between two snapshots and returns the ID of the new comparison."
					+ " One of the snapshots is stored locally, the other fetched from a remote instance.",
			tags = {"Instance Comparison"}
	)
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public String createComparison(
			@Parameter(description = "The ID of the local snapshot.")
			@PathParam("snapshotId") String localSnapshotId,
			@Parameter(description = "The ID of the remote snapshot. May be empty or an incomplete prefix, as long as exactly one remote snapshot is uniquely identified.")
			@FormParam("remote-snapshot-id") String remoteSnapshotId,
			@Parameter(description = "The name of the externally uploaded snapshot. If provided, the remote-snapshot-id must not be provided.")
			@FormParam("external-snapshot-name") String externalSnapshotName,
			@Parameter(description = "URL of the remote instance")
			@FormParam("remote-url") String remoteUrl,
			@Parameter(description = "User name for the remote instance. May be empty, in this case locally logged in user is assumed.")
			@FormParam("remote-user") String remoteUserName,
			@Parameter(description = "Access token for the remote instance.")
			@FormParam("remote-access-token") String remoteAccessToken
	) throws SolmeRioException {
		// An external snapshot name switches to comparing against an uploaded snapshot, and it
		// must not be combined with remote-snapshot-id.
		if (!StringUtils.isEmpty(externalSnapshotName)) {
			if (!StringUtils.isEmpty(remoteSnapshotId)) {
				throw new BadRequestException("external-snapshot-name cannot be provided together with " +
						"remote-snapshot-id");
			}
			InstanceComparisonExternalSnapshotIndex externalSnapshotIndex =
					openGlobalIndex(InstanceComparisonExternalSnapshotIndex.class);
			// A missing external snapshot yields 404 before any comparison is recorded.
			InstanceComparisonSnapshotDto externalSnapshot = externalSnapshotIndex.getSnapshot(externalSnapshotName)
					.orElseThrow(() -> new NotFoundException("External snapshot \"%s\" not found.".formatted(externalSnapshotName)));
			InstanceCredentials remoteCredentials = null;
			// Credentials are attached only when a remote URL is given. They use the username
			// stored in the uploaded snapshot's options and no access token.
			if (remoteUrl != null) {
				remoteCredentials =
						new InstanceCredentials(remoteUrl, externalSnapshot.options().getUsername(), null);
			}
			// The external name is passed in the remote-snapshot-ID slot, and the flag set to true
			// marks it as an uploaded snapshot.
			return createComparison(localSnapshotId, externalSnapshotName, remoteCredentials, true);
		}
		// Without an external name, credentials are built from the form fields and the given
		// remote snapshot ID or prefix is recorded as is.
		return createComparison(localSnapshotId, remoteSnapshotId,
				getRemoteInstanceCredentials(remoteUrl, remoteUserName, remoteAccessToken), false);
	}

	/** Returns all associated comparison ids of a snapshot. */
	@GET
	@Path("snapshots/{id}/comparisons/ids")
	@Operation(summary = "Get associated comparison IDs",
			description = "Returns the IDs of the associated comparisons of a single snapshot identified by the given ID.",
			tags = {"Instance Comparison"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public List<String> getAssociatedComparisonIds(@Parameter(description = "The ID of the snapshot.")
												   @PathParam("id") String snapshotId) throws StorageException {
		List<InstanceComparisonComputationMetadata> comparisons =
				openGlobalIndex(InstanceComparisonComputationIndex.class).getReferencedComparisons(snapshotId);
		// Comparison IDs are returned newest first by creation time.
		return comparisons.stream()
				.sorted(Comparator.comparingLong(InstanceComparisonComputationMetadata::getCreatedOn).reversed())
				.map(InstanceComparisonComputationMetadata::getId)
				.toList();
	}

	/**
	 * Returns the global comparison data, the projects and the contributors for the projects for a single
	 * comparison identified by the given ID.
	 */
	@GET
	@Path("snapshots/{snapshotId}/comparisons/{comparisonId}")
	@Operation(summary = "Get comparison summary",
			description = "Returns the global comparison data, the projects and the contributors " +
					"for the projects for a single comparison identified by the given ID.",
			tags = {"Instance Comparison"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public InstanceComparisonComputationMetadata getComparison(
			@Parameter(description = "The ID of the local snapshot the comparison belongs to.")
			@PathParam("snapshotId") String snapshotId,
			@Parameter(description = "The ID of the snapshot to get. May be an incomplete prefix, as long as" +
					" it is unambiguous.")
			@PathParam("comparisonId") String comparisonId) throws StorageException {
		return getComparisonComputation(snapshotId, comparisonId,
				openGlobalIndex(InstanceComparisonComputationIndex.class));
	}

	/**
	 * Shared lookup used by getComparison and getComparisonResultMetadata. It turns an absent
	 * comparison into a 404 naming both IDs.
	 */
	public static @NonNull InstanceComparisonComputationMetadata getComparisonComputation(String snapshotId,
																						  String comparisonId,
																						  InstanceComparisonComputationIndex comparisonIndex) throws StorageException {
		return comparisonIndex.getComparisonMetadata(snapshotId, comparisonId).orElseThrow(() ->
				new NotFoundException("Could not find comparison with id \"%s\" for snapshot with id \"%s\"".formatted(comparisonId,
						snapshotId)));
	}

	/** Deletes a comparison. */
	@DELETE
	@Path("snapshots/{snapshotId}/comparisons/{comparisonId}")
	@Operation(summary = "Delete comparison",
			description = "Permanently deletes the given comparison.",
			tags = {"Instance Comparison"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void deleteComparison(@Parameter(description = "The ID of the local snapshot the comparison belongs to.")
								 @PathParam("snapshotId") String snapshotId,
								 @Parameter(description = "The ID of the comparison to delete.")
								 @PathParam("comparisonId") String comparisonId) throws SolmeRioException {
		// The delete runs without the snapshot lock, which writeSnapshot and deleteSnapshot hold
		// only around snapshot changes.
		InstanceComparisonComputationIndex comparisonIndex =
				openGlobalIndex(InstanceComparisonComputationIndex.class);
		comparisonIndex.removeComparison(snapshotId, comparisonId);
	}

	/**
	 * Returns the result metadata of all results under a specified comparison, grouped by project and contributor.
	 */
	@GET
	@Path("snapshots/{snapshotId}/comparisons/{comparisonId}/result")
	@Operation(summary = "Get comparison result metadata",
			description = "Returns the comparison metadata for the specified comparison. The comparison can be" +
					" identified by the given ID.",
			tags = {"Instance Comparison"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Cache(eTagContributors = RequestContributor.class, maxAge = 31536000)
	public Map<String, Map<String, InstanceComparisonResultMetadata>> getComparisonResultMetadata(
			@Parameter(description = "The ID of the local snapshot the comparison belongs to.")
			@PathParam("snapshotId") String snapshotId,
			@Parameter(description = "The ID of the comparison to get.")
			@PathParam("comparisonId") String comparisonId) throws StorageException, ExecutionException, InterruptedException {
		InstanceComparisonComputationIndex computationIndex =
				openGlobalIndex(InstanceComparisonComputationIndex.class);
		InstanceComparisonComputationMetadata comparisonComputation =
				getComparisonComputation(snapshotId, comparisonId, computationIndex);

		/** Identifies a single comparison result by its project and contributor. */
		record ResultId(String project, String contributor) {
		}

		// Flattens the project-to-contributors map into one ResultId per pair. For example, {"p1":
		// ["a","b"], "p2": ["a"]} gives three IDs: (p1,a), (p1,b) and (p2,a).
		List<ResultId> resultIds = comparisonComputation.getContributorsByProject().entrySet().stream()
				.flatMap(entry -> entry.getValue().stream().map(
						contributor -> new ResultId(entry.getKey(), contributor)
				)).toList();

		// Each result is fetched in parallel. The results are then grouped into project, then
		// contributor, then count summary, so the JSON nests as {"p1": {"a": {...}, "b": {...}},
		// "p2": {"a": {...}}}.
		return getParallelTaskExecutor().computeInParallel(
				resultIds,
				candidate -> {
					ResultId resultId = candidate;
					// The comparison metadata lists this pair, so a missing stored result raises
					// IllegalStateException rather than a 404.
					return computationIndex.getResult(snapshotId, comparisonId, resultId.project(),
							resultId.contributor()).orElseThrow(() -> new IllegalStateException(comparisonResultNotFoundMessage(comparisonId, resultId.project(), resultId.contributor())));
				},
				Collectors.groupingBy(
						InstanceComparisonResultBase::getProject,
						Collectors.toMap(
								InstanceComparisonResultBase::getContributor,
								InstanceComparisonResultMetadata::of
						)
				)
		);
	}

	/** Returns the comparison result of a specified comparison, project and contributor. */
	@GET
	@Path("snapshots/{snapshotId}/comparisons/{comparisonId}/{projectId}/{contributor}")
	@Operation(summary = "Get specific project comparison results",
			description = "Returns the comparison data for the specified comparison, project and contributor." +
					" The comparison can be identified by the given ID.",
			tags = {"Instance Comparison"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Cache(eTagContributors = RequestContributor.class, maxAge = 31536000)
	public InstanceComparisonResultBase getComparisonResult(
			@Parameter(description = "The ID of the local snapshot the comparison belongs to.")
			@PathParam("snapshotId") String snapshotId,
			@Parameter(description = "The ID of the comparison to get.")
			@PathParam("comparisonId") String comparisonId,
			@PathParam("projectId") String projectId, @PathParam("contributor") String contributor
	) throws StorageException {
		// A missing result yields 404 with a message built by comparisonResultNotFoundMessage.
		return openGlobalIndex(InstanceComparisonComputationIndex.class)
				.getResult(snapshotId, comparisonId, projectId, contributor)
				.orElseThrow(() -> new NotFoundException(comparisonResultNotFoundMessage(comparisonId, projectId, contributor)));
	}

	/**
	 * Builds the not-found text. For the project "##maintenance##" the project suffix is left out.
	 */
	private static @NonNull String comparisonResultNotFoundMessage(String comparisonId, String project,
																   String contributor) {
		String message = "Comparison result of '%s' cannot be found in comparison '%s'".formatted(contributor,
				comparisonId);
		// For example, contributor "c", comparison "x" and project "p" give "Comparison result of
		// 'c' cannot be found in comparison 'x' for project 'p'".
		if (!"##maintenance##".equals(project)) {
			message += " for project '%s'".formatted(project);
		}
		return message;
	}


	/**
	 * Returns the full list of example values for one named diff entry, taken from either its
	 * local or its remote side.
	 */
	@GET
	@Path("snapshots/{snapshotId}/comparisons/{comparisonId}/{project}/{contributor}/{diffEntryName}")
	@Operation(summary = "Get complete example list",
			description = "Get the full list of missing local or remote detail values",
			tags = {"Instance Comparison"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public List<DetailedInstanceComparisonValue> getCompleteExampleList(
			@Parameter(description = "The ID of the local snapshot the comparison belongs to.")
			@PathParam("snapshotId") String snapshotId,
			@Parameter(description = "The ID of the comparison to get.")
			@PathParam("comparisonId") String comparisonId,
			@Parameter(description = "The name of the project.")
			@PathParam("project") String project,
			@Parameter(description = "The contributor of the comparison.")
			@PathParam("contributor") String contributor,
			@Parameter(description = "The name of the difference entry.")
			@PathParam("diffEntryName") String diffEntryName,
			@Parameter(description = "Whether the \"missingLocal\" or \"missingRemote\" value is requested.")
			@QueryParam("missingLocal") boolean missingLocal
	) throws StorageException {
		InstanceComparisonComputationIndex computationIndex =
				openGlobalIndex(InstanceComparisonComputationIndex.class);
		InstanceComparisonResultBase comparisonResult = computationIndex.getResult(snapshotId, comparisonId, project,
						contributor)
				.orElseThrow(() -> new NotFoundException(comparisonResultNotFoundMessage(comparisonId, project, contributor)));

		// Diffs are searched first, then local-only entries, then remote-only entries. The first
		// entry whose name matches wins, so a name present in several lists resolves to the
		// earliest.
		InstanceComparisonDiffEntryExamples examples =
				Stream.of(comparisonResult.getDiffs(), comparisonResult.getOnlyInLocalInstance(),
								comparisonResult.getOnlyInRemoteInstance())
						.flatMap(Collection::stream)
						.filter(diffEntry -> diffEntryName.equals(diffEntry.getName()))
						.map(InstanceComparisonDiffEntryBase::getExamples)
						.findFirst()
						.orElseThrow(() -> new NotFoundException("Diff entry '%s' cannot be found in the result of '%s' in comparison '%s' for project '%s'"
								.formatted(diffEntryName, contributor, comparisonId, project)));

		// An absent missingLocal query parameter binds to false, so the missing-remote examples
		// are returned by default.
		if (missingLocal) {
			return examples.getMissingLocal();
		}
		return examples.getMissingRemote();
	}

	/**
	 * Shared prefix resolver used by getSnapshot and getSnapshotStatus.
	 */
	public static @NonNull InstanceComparisonSnapshotMetaData getSnapshotForPrefix(String snapshotIdPrefix,
																				   String username,
																				   InstanceComparisonSnapshotCreationIndex snapshotIndex) throws StorageException {
		List<InstanceComparisonSnapshotMetaData> snapshotMatches =
				snapshotIndex.getSnapshotMetaDataByPrefix(snapshotIdPrefix);

		// The owner filter applies only when the prefix matches several snapshots, so a single
		// match is returned whoever created it. For example, prefix "a" matching snapshots of u1
		// and u2, requested by u1, resolves to u1's snapshot.
		if (snapshotMatches.size() > 1) {
			snapshotMatches =
					CollectionUtils.filter(snapshotMatches,
							snapshotMatch -> snapshotMatch.getOptions().getUsername().equals(username));
		}
		// No match, or several matches none of which belong to the user, gives 404.
		if (snapshotMatches.isEmpty()) {
			throw new NotFoundException("Snapshot with ID " + snapshotIdPrefix + " was not found.");
		}
		// More than one match owned by the same user gives 400, and a longer prefix is needed.
		if (snapshotMatches.size() > 1) {
			throw new BadRequestException("More than one snapshot with ID prefix " + snapshotIdPrefix +
					" found.");
		}
		return snapshotMatches.get(0);
	}


	/**
	 * Records a new comparison under the local snapshot and schedules its computation. The
	 * metadata is written first because the job receives only the combined key.
	 */
	private String createComparison(String localSnapshotId, String remoteSnapshotId,
									@Nullable InstanceCredentials remoteInstanceCredentials,
									boolean externallyUploadedSnapshot) throws StorageException {
		String comparisonId = UUID.randomUUID().toString();
		// The options keep the remote credentials, which may be null, both snapshot IDs, whether
		// the remote side is an uploaded snapshot, and the requesting user.
		InstanceComparisonComputationMetadata comparison = new InstanceComparisonComputationMetadata(comparisonId,
				new InstanceComparisonComputationOptions(remoteInstanceCredentials,
						localSnapshotId, remoteSnapshotId,
						externallyUploadedSnapshot, getUser().getUsername()));
		writeComparison(localSnapshotId, comparison);
		scheduleInstanceComparisonComputationTrigger(localSnapshotId, comparisonId);
		return comparisonId;
	}

	private String getInstanceName() {
		return serviceInfo.getServerConfiguration().getInstanceName();
	}

	/**
	 * Validates the remote instance, asks it for a snapshot with the local options, and records
	 * the comparison that pairs both snapshots.
	 */
	private void requestRemoteComparison(String localSnapshotId, InstanceComparisonSnapshotCreationOptions options,
										 InstanceCredentials remoteInstanceCredentials) throws BadRequestException {
		ensureCredentialsAreValid(remoteInstanceCredentials);

		// The form field names match CreateSnapshotParameters, so the remote receives the same
		// parameters through its own createSnapshot handling.
		List<NameValuePair> params = new ArrayList<>();
		// The end timestamp is sent as its decimal millis string and the detail flag as "true" or
		// "false". Optional patterns and the branch are added only when they are non-null.
		params.add(new BasicNameValuePair("end-timestamp", String.valueOf(options.getEndTimestamp())));
		params.add(new BasicNameValuePair("detailed-snapshot", String.valueOf(options.isDetailedSnapshot())));
		Optional.ofNullable(options.getProjectInclusionPattern()).ifPresent(option -> params.add(new BasicNameValuePair("project-inclusion-pattern", option)));
		Optional.ofNullable(options.getProjectExclusionPattern()).ifPresent(option -> params.add(new BasicNameValuePair("project-exclusion-pattern", option)));
		Optional.ofNullable(options.getBranchName()).ifPresent(option -> params.add(new BasicNameValuePair("branch-name", option)));

		try {
			// For a legacy remote, no remote snapshot is requested. The comparison instead gets a
			// synthetic remote ID of "legacy-" followed by a random UUID.
			boolean isLegacyInstance =
					InstanceComparisonSnapshotLoader.isLegacyInstance(remoteInstanceCredentials.toServerDetails());
			if (isLegacyInstance) {
				createComparison(localSnapshotId, "legacy-" + UUID.randomUUID(), remoteInstanceCredentials, false);
				return;
			}
			String remoteSnapshotId = postSnapshotCreationRequest(params, remoteInstanceCredentials.toServerDetails());
			// A null or empty ID returned by the remote is treated as a failed creation request.
			if (StringUtils.isEmpty(remoteSnapshotId)) {
				throw new BadRequestException("Error during request of remote snapshot creation");
			}
			createComparison(localSnapshotId, remoteSnapshotId, remoteInstanceCredentials, false);
		} catch (ServiceCallException | SolmeRioException e) {
			// Error requesting the remote instance
			throw new BadRequestException("Error during request of remote snapshot creation", e);
		}
	}

	/**
	 * Checks the URL scheme, then makes one probe request to the remote instance, mapping failures
	 * to user-facing 400 errors.
	 */
	private static void ensureCredentialsAreValid(InstanceCredentials remoteInstanceCredentials) {
		String melnevoUrl = remoteInstanceCredentials.getMelnevoUrl();
		if (!melnevoUrl.startsWith("http")) {
			throw new BadRequestException(
					"Remote Melnevo URL \"" + melnevoUrl + "\" doesn't have a valid protocol");
		}
		try {
			tryConnect(remoteInstanceCredentials.toServerDetails());
		} catch (ServiceCallException e) {
			// 401 and 403 are reported as bad credentials. Any other failed status is reported as
			// the instance being unreachable.
			if (e.getStatusCode() == Response.Status.UNAUTHORIZED.getStatusCode() || e.getStatusCode() == Response.Status.FORBIDDEN.getStatusCode()) {
				throw new BadRequestException(
						"Invalid credentials provided for Melnevo instance under URL " + melnevoUrl, e);
			} else {
				throw new BadRequestException(
						"Remote Melnevo instance not reachable under URL " + melnevoUrl, e
				);
			}
		}
	}

	/**
	 * Posts URL-encoded form data to the remote's instance-comparison/snapshots endpoint, the path
	 * createSnapshot serves, and reads the JSON string reply as the remote snapshot ID.
	 */
	private static String postSnapshotCreationRequest(List<NameValuePair> params, ServerDetails serverDetails) throws ServiceCallException {
		return HttpRequest.with(serverDetails,
				HttpRequest.post(
						ISerializationFormat.toUrlEncodedFormData(),
						params,
						IDeserializationFormat.fromJson(String.class),
						ServiceClientUris.getGlobal("instance-comparison/snapshots", serverDetails)
				));
	}

	/**
	 * Probes the remote by fetching its project aliases for version VERSION_5_2_0. The reply is
	 * discarded, and only whether the call throws matters.
	 */
	private static void tryConnect(ServerDetails serverDetails) throws ServiceCallException {
		HttpRequest.with(serverDetails,
				HttpRequest.get(
						IDeserializationFormat.fromJsonList(String.class),
						ServiceClientUris.getGlobal(
								"projects/aliases",
								serverDetails,
								EMelnevoVersion.VERSION_5_2_0.toVersionObject()
						)
				));
	}

	private void writeSnapshot(InstanceComparisonSnapshotMetaData snapshotMetaData) throws StorageException {
		// Storing snapshot metadata holds the same lock as deleteSnapshot, so creation and
		// deletion are serialized.
		withSnapshotLock(() -> openGlobalIndex(InstanceComparisonSnapshotCreationIndex.class)
				.storeSnapshotMetaData(snapshotMetaData));
	}

	private void writeComparison(String id,
								 InstanceComparisonComputationMetadata comparison) throws StorageException {
		// Comparisons are stored under the local snapshot ID, which is what
		// getReferencedComparisons and removeAllComparisons look them up by.
		openGlobalIndex(InstanceComparisonComputationIndex.class).addComparison(id, comparison);
	}

	private void scheduleInstanceComparisonSnapshotCreationTrigger(String snapshotId) throws StorageException {
		// Schedules the snapshot creation trigger in the maintenance project, with the snapshot ID
		// as the job argument.
		ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(), new JobDescriptor(
				SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID,
				SchedulingConstants.MAINTENANCE_PROJECT_PUBLIC_ID,
				InstanceComparisonSnapshotCreationTrigger.class,
				null,
				snapshotId,
				"Scheduled due to snapshot creation request '" + snapshotId + "'."
		));
	}

	private void scheduleInstanceComparisonComputationTrigger(String localSnapshotId,
															  String comparisonId) throws StorageException {
		// The job argument is a key combining the snapshot and comparison IDs, built by the
		// index's own makeSnapshotToComparisonKey.
		ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(), new JobDescriptor(
				SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID,
				SchedulingConstants.MAINTENANCE_PROJECT_PUBLIC_ID,
				InstanceComparisonComputationTrigger.class,
				null,
				InstanceComparisonComputationIndex.makeSnapshotToComparisonKey(localSnapshotId, comparisonId),
				"Scheduled due to instance comparison request '" + comparisonId + "'."
		));
	}

	/**
	 * Runs the given critical section while holding the global lock for snapshot creation, so that concurrent
	 * modifications of the snapshot store are serialized.
	 */
	private void withSnapshotLock(RunnableWithException<StorageException> criticalSection) throws StorageException {
		// The lock is obtained by a fixed name from the provider, so every caller using this name
		// shares it.
		Lock lock = serviceInfo.getLockProvider().obtainLock("instance-comparison-snapshot-creation");
		lock.lock();
		try {
			criticalSection.run();
		} finally {
			// Unlocking in finally releases the lock even when the critical section throws
			// StorageException.
			lock.unlock();
		}
	}


	/**
	 * Per-result count summary serialized in the metadata map. An entry can count toward both
	 * onlyImprovements and withinAcceptedDeviations.
	 */
	public record InstanceComparisonResultMetadata(
			int diff, int onlyInLocal, int onlyInRemote, int onlyImprovements,
			int withinAcceptedDeviations) {
		/**
		 * diff, onlyInLocal and onlyInRemote are the three list sizes. The other two counters are
		 * summed over the entries of all three lists.
		 */
		static InstanceComparisonResultMetadata of(InstanceComparisonResultBase result) {
			int onlyImprovements = 0;
			int withinAcceptedDeviations = 0;
			// For example, two diffs where one is an improvement and both are within deviations,
			// plus one local-only improvement, give onlyImprovements 2 and
			// withinAcceptedDeviations 2.
			for (List<InstanceComparisonDiffEntryBase<?>> diff : List.of(result.getDiffs(),
					result.getOnlyInLocalInstance(), result.getOnlyInRemoteInstance())) {
				for (InstanceComparisonDiffEntryBase<?> diffEntry : diff) {
					if (diffEntry.isOnlyImprovement()) {
						onlyImprovements++;
					}
					if (diffEntry.isWithinAcceptedDeviations()) {
						withinAcceptedDeviations++;
					}
				}
			}
			return new InstanceComparisonResultMetadata(result.getDiffs().size(),
					result.getOnlyInLocalInstance().size(), result.getOnlyInRemoteInstance().size(),
					onlyImprovements, withinAcceptedDeviations);
		}
	}

	private static class CreateSnapshotParameters {

		@Parameter(description = "The timestamp used to determine when to cut off comparison. Useful when one instance has an ongoing analysis, and the other does not.")
		@FormParam("end-timestamp")
		private String endTimestampString;
		@Parameter(description = "Optional regex pattern to specify which projects should be included in the snapshot.")
		@FormParam("project-inclusion-pattern")
		private String projectInclusionPattern;
		@Parameter(description = "Optional regex pattern to specify which projects should be excluded from the snapshot.")
		@FormParam("project-exclusion-pattern")
		private String projectExclusionPattern;
		@Parameter(description = "Whether to schedule a comparison with a remote instance that uses the same parameters.")
		@FormParam("schedule-remote-comparison")
		private String shouldScheduleRemoteComparison;
		@Parameter(description = "URL of the remote instance")
		@FormParam("remote-url")
		private String remoteUrl;
		@Parameter(description = "User name for the remote instance. May be empty, in this case locally logged in user is assumed.")
		@FormParam("remote-user")
		private String remoteUserName;
		@Parameter(description = "Access token for the remote instance. May be empty, in this case access token of locally logged in user is assumed.")
		@FormParam("remote-access-token")
		private String remoteAccessToken;
		@Parameter(description = "Whether a more detailed snapshot should be created (i.e. includes which findings are present). May slow down the snapshot creation and comparison computation depending on instance size.")
		@FormParam("detailed-snapshot")
		private boolean detailedSnapshot;

		@Parameter(description = "The branch name for which to create the instance comparison snapshot.")
		@FormParam("branch-name")
		private @Nullable String branchName;

		public String getEndTimestampString() {
			return endTimestampString;
		}

		public String getProjectInclusionPattern() {
			return projectInclusionPattern;
		}

		public String getProjectExclusionPattern() {
			return projectExclusionPattern;
		}

		public String getShouldScheduleRemoteComparison() {
			return shouldScheduleRemoteComparison;
		}

		public String getRemoteUrl() {
			return remoteUrl;
		}

		public String getRemoteUserName() {
			return remoteUserName;
		}

		public String getRemoteAccessToken() {
			return remoteAccessToken;
		}

		public boolean isDetailedSnapshot() {
			return detailedSnapshot;
		}

		public @Nullable String getBranchName() {
			return branchName;
		}
	}

	public record ExternalInstanceComparisonSnapshotDto(
			@JsonProperty("name") String name,
			@JsonProperty("uploadUser") String uploadUser,
			@JsonProperty("uploadTimestamp") long uploadTimestamp,
			@JsonUnwrapped InstanceComparisonSnapshotDto snapshotDto) {

		public static ExternalInstanceComparisonSnapshotDto of(InstanceComparisonExternalSnapshotIndex.InstanceComparisonExternalSnapshotMetaData metaData) {
			// The upload time is converted to epoch millis, and the contributions are left EMPTY
			// so listings stay small.
			return new ExternalInstanceComparisonSnapshotDto(metaData.name(), metaData.uploadUser(),
					metaData.uploadTime().toEpochMilli(),
					InstanceComparisonSnapshotDto.of(metaData.snapshotMetaData(), InstanceComparisonSnapshotDto.InstanceComparisonSnapshotContributions.EMPTY));
		}
	}
}
