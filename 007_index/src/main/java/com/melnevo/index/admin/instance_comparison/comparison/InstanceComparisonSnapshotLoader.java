/*
 * Loads the snapshot a comparison is matched against: a stored upload from a global index, a
 * snapshot fetched over HTTP from a remote instance, or, for the local side, the contributions
 * held in the snapshot creation index. The remote and local paths both poll the snapshot's status
 * once a second until it reports success or failure. Before each poll they check the cancelable,
 * and they give up once more than a day has passed since the given start instant. Remote calls use
 * ServerDetails with a one-minute timeout. getRemoteSnapshot rethrows a ServiceCallException from
 * the remote path as SolmeRioException.
 */
package com.melnevo.index.admin.instance_comparison.comparison;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.melnevo.commons.service.client.HttpRequest;
import com.melnevo.commons.service.client.IDeserializationFormat;
import com.melnevo.commons.service.client.ServerDetails;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.commons.service.client.ServiceClientUris;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.admin.instance_comparison.EInstanceComparisonStatus;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonExternalSnapshotIndex;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotCreationIndex;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotDto;
import com.melnevo.index.admin.instance_comparison.snapshot.InstanceComparisonSnapshotMetaData;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.InstanceComparisonContributionBase;
import com.melnevo.index.admin.instance_import.InstanceCredentials;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A component for reading/fetching {@link InstanceComparisonSnapshotDto}s.
 */
public class InstanceComparisonSnapshotLoader {

	/** The maximum time to wait for reading a snapshot from the remote instance. */
	private static final Duration REMOTE_SNAPSHOT_READ_TIMEOUT = Duration.ofMinutes(1);
	/**
	 * Upper bound for the polling loops, measured from the start instant the caller passes in, not
	 * from when polling began.
	 */
	private static final Duration MAX_SNAPSHOT_WAITING_TIME = Duration.ofDays(1);

	private final IndexLayer indexLayer;
	/**
	 * Checked at the top of every polling iteration, so a cancel takes effect within about one
	 * second of sleep.
	 */
	private final ICancelable cancelable;

	/** Constructor. */
	public InstanceComparisonSnapshotLoader(IndexLayer indexLayer, ICancelable cancelable) {
		this.indexLayer = indexLayer;
		this.cancelable = cancelable;
	}

	/** Whether the given server is a legacy instance without the snapshot API. */
	public static boolean isLegacyInstance(ServerDetails serverDetails) {
		// Asks the remote for its snapshot IDs. Only a null body counts as legacy; a
		// ServiceCallException returns false, so a failing call does not stop fetchRemoteSnapshot
		// at this point.
		try {
			HttpRequest<List<String>> request = HttpRequest.get(IDeserializationFormat.fromJsonList(String.class),
					ServiceClientUris.getGlobal("instance-comparison/snapshots/ids", serverDetails));
			List<String> ids = HttpRequest.with(serverDetails, request);
			return ids == null;
		} catch (ServiceCallException e) {
			return false;
		}
	}

	private void verifyNotCanceled() throws ExecutionCanceledException {
		cancelable.verifyNotCanceled();
	}

	/**
	 * Gets snapshot to compare with.
	 *
	 * @return the snapshot with which to match the index
	 * @throws SolmeRioException on error while retrieving the snapshot
	 */
	public InstanceComparisonSnapshotDto getRemoteSnapshot(InstanceComparisonComputationMetadata comparison,
														   InstanceComparisonComputationOptions options)
			throws SolmeRioException, ExecutionCanceledException {
		// Uploaded snapshots are read from the local global index by ID, with no HTTP call, no
		// credentials and no polling.
		if (options.isExternallyUploadedSnapshot()) {
			InstanceComparisonExternalSnapshotIndex externalSnapshotIndex = indexLayer.openGlobalIndex(
					InstanceComparisonExternalSnapshotIndex.class);
			Optional<InstanceComparisonSnapshotDto> snapshot = externalSnapshotIndex.getSnapshot(
					options.getRemoteSnapshotId());
			// A missing upload raises IllegalStateException, which the ServiceCallException catch
			// below does not wrap.
			return snapshot.orElseThrow(() -> new IllegalStateException(
					"Could not find externally uploaded snapshot with name: " + options.getRemoteSnapshotId()));
		}
		try {
			// The comparison's creation time (epoch milliseconds) becomes the polling start, so
			// time already spent before this call counts against the one-day limit.
			return fetchRemoteSnapshot(
					options.getRemoteSnapshotId(),
					options.getRemoteInstanceCredentials()
							.orElseThrow(() -> new IllegalStateException("Remote credentials are not present")),
					Instant.ofEpochMilli(comparison.getCreatedOn()),
					comparison.getId()
			);
		} catch (ServiceCallException e) {
			// Wraps transport errors so callers only deal with SolmeRioException and cancellation.
			throw new SolmeRioException("Failed to read remote snapshot " +
					comparison.getOptions().getRemoteSnapshotId(), e);
		}
	}

	/** Loads snapshot from {@link InstanceComparisonSnapshotCreationIndex store index}. */
	public InstanceComparisonSnapshotDto.InstanceComparisonSnapshotContributions readLocalSnapshot(String localSnapshotId,
																									Instant start,
																									String comparisonId)
			throws SolmeRioException, ExecutionCanceledException {
		// Polls the stored metadata until the snapshot finishes. A snapshot still in progress
		// loops; failure or unknown ID ends the loop with SolmeRioException.
		InstanceComparisonSnapshotCreationIndex statusIndex = indexLayer.openGlobalIndex(
				InstanceComparisonSnapshotCreationIndex.class);
		while (true) {
			verifyNotCanceled();
			// Metadata is re-read on every pass, because the snapshot's status can change between
			// polls. An unknown ID fails at once rather than waiting for it to appear.
			InstanceComparisonSnapshotMetaData snapshotMetaData =
					statusIndex.getSnapshotMetaData(localSnapshotId).orElseThrow(
							() -> new SolmeRioException("No local snapshot with ID %s found".formatted(localSnapshotId))
					);
			if (snapshotMetaData.getStatus() == EInstanceComparisonStatus.FAILURE) {
				throw new SolmeRioException("Cannot compute comparison of failed snapshot " + localSnapshotId);
			}
			if (snapshotMetaData.getStatus() == EInstanceComparisonStatus.SUCCESS) {
				List<InstanceComparisonContributionBase> contributions =
						statusIndex.getAllSnapshotContributions(localSnapshotId);
				return InstanceComparisonSnapshotDto.InstanceComparisonSnapshotContributions.of(contributions);
			}
			// The timeout is checked only after a non-final status, so a snapshot that finishes
			// late still returns its result.
			throwIfTimedOut(start, comparisonId);
			ThreadUtils.sleep(1000);
		}
	}

	private static void throwIfTimedOut(Instant start, String comparisonId) throws SolmeRioException {
		// The check is strictly greater than one day. If start is 24 hours ago, polling goes on;
		// at 24 hours and one second it throws.
		boolean timeout = Duration.between(start, DateTimeUtils.now()).compareTo(MAX_SNAPSHOT_WAITING_TIME) > 0;
		if (timeout) {
			throw new SolmeRioException("The comparison with ID " + comparisonId + " took to long to process.");
		}
	}

	/**
	 * Fetch a snapshot from a remote instance.
	 */
	private InstanceComparisonSnapshotDto fetchRemoteSnapshot(String remoteSnapshotId,
															  InstanceCredentials remoteInstanceCredentials,
															  Instant start, String comparisonId)
			throws ServiceCallException, SolmeRioException, ExecutionCanceledException {
		// The one-minute timeout applies to each HTTP request made with these details, not to the
		// whole polling loop.
		ServerDetails serverDetails =
				remoteInstanceCredentials.toServerDetails().withTimeOut(REMOTE_SNAPSHOT_READ_TIMEOUT);
		if (isLegacyInstance(serverDetails)) {
			throw new SolmeRioException("Remote instance does not support instance comparison!");
		}
		// With no ID given, the remote must hold exactly one snapshot, and that one is used.
		if (StringUtils.isEmpty(remoteSnapshotId)) {
			remoteSnapshotId = determineSnapshotId(serverDetails);
		}
		while (true) {
			verifyNotCanceled();
			// A null status is already turned into ServiceCallException inside
			// fetchRemoteSnapshotStatus, so only real status values reach these checks.
			EInstanceComparisonStatus remoteSnapshotStatus = fetchRemoteSnapshotStatus(serverDetails, remoteSnapshotId);
			if (remoteSnapshotStatus == EInstanceComparisonStatus.FAILURE) {
				throw new SolmeRioException(
						"Remote instance failed to provide snapshot (debug failure reason in remote worker log): " +
								remoteSnapshotId);
			}
			if (remoteSnapshotStatus == EInstanceComparisonStatus.SUCCESS) {
				// The full snapshot is downloaded only once the status reports SUCCESS, so a
				// half-built snapshot is never read.
				return doFetchRemoteSnapshot(remoteSnapshotId, serverDetails);
			}
			throwIfTimedOut(start, comparisonId);
			ThreadUtils.sleep(1000);
		}
	}

	private static InstanceComparisonSnapshotDto doFetchRemoteSnapshot(String remoteSnapshotId,
																	   ServerDetails serverDetails)
			throws ServiceCallException {
		checkPreconditions(serverDetails.getUrl(), remoteSnapshotId);
		HttpRequest<InstanceComparisonSnapshotDto> request = HttpRequest
				.get(IDeserializationFormat.fromJson(InstanceComparisonSnapshotDto.class),
						ServiceClientUris.getGlobal("instance-comparison/snapshots/" + remoteSnapshotId,
								serverDetails)
				);
		return HttpRequest.with(serverDetails, request);
	}

	private static EInstanceComparisonStatus fetchRemoteSnapshotStatus(ServerDetails serverDetails,
																	   String remoteSnapshotId)
			throws ServiceCallException {
		checkPreconditions(serverDetails.getUrl(), remoteSnapshotId);
		HttpRequest<EInstanceComparisonStatus> request = HttpRequest
				.get(IDeserializationFormat.fromJson(EInstanceComparisonStatus.class),
						ServiceClientUris.getGlobal("instance-comparison/snapshots/" + remoteSnapshotId + "/status",
								serverDetails)
				);
		EInstanceComparisonStatus remoteSnapshotStatus = HttpRequest.with(serverDetails, request);
		if (remoteSnapshotStatus == null) {
			// An empty answer from the remote instance is treated as a failed call
			throw new ServiceCallException(
					"Service call failed: Status of snapshot with ID " + remoteSnapshotId + " was not found.");
		}
		return remoteSnapshotStatus;
	}

	/**
	 * checkArgument throws IllegalArgumentException, which the callers' ServiceCallException
	 * handling does not catch. The "http" prefix test accepts both http and https URLs.
	 */
	private static void checkPreconditions(String remoteUrl, String remoteSnapshotId) {
		Preconditions.checkArgument(!StringUtils.isEmpty(remoteUrl), "Remote URL must be given");
		Preconditions.checkArgument(!StringUtils.isEmpty(remoteSnapshotId),
				"Remote snapshot ID must be given");
		Preconditions.checkArgument(remoteUrl.startsWith("http"),
				"Remote Melnevo URL \"%s\" doesn't have a valid protocol", remoteUrl);
	}

	private static String determineSnapshotId(ServerDetails remoteInstanceServerDetails)
			throws ServiceCallException, SolmeRioException {
		HttpRequest<List<String>> request = HttpRequest.get(IDeserializationFormat.fromJsonList(String.class),
				ServiceClientUris.getGlobal("instance-comparison/snapshots/ids", remoteInstanceServerDetails)
		);
		List<String> snapshotIds = HttpRequest.with(remoteInstanceServerDetails, request);
		// Zero IDs and several IDs are both errors. For example, two snapshots on the remote end
		// here rather than one being picked.
		if (snapshotIds.isEmpty()) {
			throw new SolmeRioException("No snapshots found on remote instance.");
		}
		if (snapshotIds.size() > 1) {
			throw new SolmeRioException("More than one snapshot found on remote instance.");
		}
		return Iterables.getOnlyElement(snapshotIds);
	}
}
