/*
 * Sends finding lookups and Bloom filter requests for one project to another Melnevo instance
 * through a generated HTTP client, and turns the responses into lookup results or a filter. The
 * constructor builds the client only when the URL's ASCII form is non-empty; otherwise the client
 * stays null and both public methods return empty without any request. The lookup method checks
 * each response and throws IOException for outages and UnresolvableRemoteCommitException for an
 * unresolvable commit. The filter method turns every failure into an empty Optional instead.
 */
package com.melnevo.index.tracking;

import com.melnevo.core.findings.RemoteFindingsTrackingServerOption;
import com.melnevo.index.report.BloomFilterDto;
import com.melnevo.index.report.ByteArrayBloomFilter;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.lib.commons.string.StringUtils;

import retrofit2.Response;

/** The RemoteFindingsRetriever is used to retrieve finding IDs from another Melnevo instance**/
public class RemoteFindingsRetriever {

	private static final Logger LOGGER = LogManager.getLogger();

	private final PublicProjectId publicProjectId;

	private final RemoteFindingsTrackingServerOption trackingServerOption;

	/**
	 * Null when the lookup URL is empty, so each public method checks it before sending a request.
	 */
	private final IFindingLookupMelnevoServerAPI iFindingLookupMelnevoServerAPI;

	/** Creates a RemoteFindingsRetriever for the provided project id. **/
	public RemoteFindingsRetriever(
		PublicProjectId projectId,
		RemoteFindingsTrackingServerOption remoteFindingsTrackingOption,
		URI findingLookupURL) {
		this.publicProjectId = projectId;
		this.trackingServerOption = remoteFindingsTrackingOption;

		if (!StringUtils.isEmpty(findingLookupURL.toASCIIString())) {
			LOGGER.debug("Initializing remote findings retriever for project {} with URL {}", projectId, findingLookupURL);

			this.iFindingLookupMelnevoServerAPI =
				IFindingLookupMelnevoServerAPI.generateMelnevoServerInterface(findingLookupURL, LOGGER,
					remoteFindingsTrackingOption.sharedSecret);
		} else {
			LOGGER.debug("Remote findings lookup URL is empty for project {}. Remote tracking disabled.", projectId);
			this.iFindingLookupMelnevoServerAPI = null;
		}
	}

	/**
	 * Retrieves the possible remote finding IDs for the entries of the remote Melnevo Instance and returns them **/
	public List<FindingLookupResult> getFindingsIdsFromOtherInstance(
		List<TrackedFinding> findingsToBeAnalyzed,
		UnresolvedCommitDescriptor commitDescriptor)
		throws IOException, UnresolvableRemoteCommitException {

		// An empty batch or a disabled option returns an empty list, so the caller finds no IDs to
		// apply.
		if (!isRemoteTrackingActive(findingsToBeAnalyzed) || iFindingLookupMelnevoServerAPI == null) {
			LOGGER.debug(
				"Remote tracking skipped for project {} at commit {} (apiAvailable={}, findingsCount={})",
				publicProjectId, commitDescriptor,
				iFindingLookupMelnevoServerAPI != null,
				findingsToBeAnalyzed.size()
			);
			return List.of();
		}

		// One entry per finding, in the same order; the caller matches each result back to its
		// finding by position alone.
		List<FindingLookupEntry> lookupEntries = findingsToBeAnalyzed.stream().map(FindingLookupEntry::new).toList();
		LOGGER.debug("Looking up {} findings remotely for project {} at commit {}", lookupEntries.size(),
			publicProjectId, commitDescriptor);

		FindingLookupRequest request = new FindingLookupRequest(lookupEntries);
		Response<List<FindingLookupResult>> response = iFindingLookupMelnevoServerAPI
			.lookupFindings(publicProjectId, commitDescriptor, request).execute();

		// Any non-2xx status becomes an IOException, which the resolver treats as the remote being
		// unavailable and answers by opening its circuit breaker.
		if (!response.isSuccessful()) {
			throw new IOException(
				"Remote findings lookup failed with HTTP " + response.code()
					+ " for project " + publicProjectId + " at commit " + commitDescriptor
			);
		}

		// This check must come after isSuccessful because 204 counts as a success. Here it means
		// only that the remote cannot resolve this one commit, not that the remote is down.
		if (response.code() == 204) {
			throw new UnresolvableRemoteCommitException(publicProjectId, commitDescriptor);
		}

		List<FindingLookupResult> lookupResults = response.body();
		// A successful status with a missing body is still treated as an I/O failure.
		if (lookupResults == null) {
			throw new IOException(
				"Remote findings lookup returned an empty body with HTTP " + response.code()
					+ " for project " + publicProjectId + " at commit " + commitDescriptor
			);
		}

		// A count mismatch would break positional matching. For example, 3 results for 4 entries
		// could give a finding another finding's ID, so the whole batch is rejected.
		if (lookupResults.size() != lookupEntries.size()) {
			throw new IOException(
				"Remote findings lookup returned " + lookupResults.size()
					+ " results for " + lookupEntries.size() + " requested entries"
			);
		}

		logLookupResults(lookupResults, lookupEntries);

		return lookupResults;
	}

	private static void logLookupResults(List<FindingLookupResult> lookupResults, List<FindingLookupEntry> lookupEntries) {
		int emptyResultCount = 0;
		int multipleIdCount = 0;
		for (FindingLookupResult lookupResult : lookupResults) {
			if (lookupResult.findingIds().isEmpty()) {
				emptyResultCount++;
			} else if (lookupResult.findingIds().size() > 1) {
				multipleIdCount++;
			}
		}
		// "with IDs" is the total minus the empty results, so it also counts multi-ID results. For
		// example, 10 results with 3 empty and 2 multiple logs 7 with IDs.
		LOGGER.debug("Remote lookup returned {} results: {} with IDs, {} empty, {} with multiple IDs",
			lookupResults.size(), lookupResults.size() - emptyResultCount,
			emptyResultCount, multipleIdCount);
		// The per-entry lines are logged only when trace is enabled, so large batches add no cost
		// otherwise.
		if (LOGGER.isTraceEnabled()) {
			for (int i = 0; i < lookupResults.size(); i++) {
				FindingLookupResult lookupResult = lookupResults.get(i);
				FindingLookupEntry entry = lookupEntries.get(i);
				LOGGER.trace(
					"Finding entryId={} location={} checkId={} -> remoteIds={}",
					entry.entryId(), entry.location(),
					entry.checkId(), lookupResult.findingIds()
				);
			}
		}
	}

	/**
	 * Returns empty if the client is missing, the option is disabled, the status is not 2xx, an
	 * I/O error occurs, or the filter is incompatible. The resolver then opens its circuit breaker
	 * because it cannot judge collisions without a filter.
	 */
	public Optional<ByteArrayBloomFilter> getFindingIdBloomFilter() {
		if (iFindingLookupMelnevoServerAPI == null || !trackingServerOption.enabled) {
			return Optional.empty();
		}

		try {
			Response<BloomFilterDto> response =
				iFindingLookupMelnevoServerAPI.getFindingIdBloomFilter(publicProjectId).execute();
			if (!response.isSuccessful()) {
				LOGGER.error("Remote query for finding ID Bloom filter failed with HTTP {} for project {}.",
					response.code(), publicProjectId);
				return Optional.empty();
			}
			// A null body yields empty; an IllegalArgumentException from conversion is caught
			// below.
			return Optional.ofNullable(response.body()).map(BloomFilterDto::toFilter);
		} catch (IOException e) {
			LOGGER.error("Failed to fetch finding ID Bloom filter from remote instance for project {}.",
				publicProjectId, e);
			return Optional.empty();
		} catch (IllegalArgumentException e) {
			// An incompatible filter is treated as "no filter".
			LOGGER.error("Remote finding ID Bloom filter for project {} is incompatible with this instance.",
				publicProjectId, e);
			return Optional.empty();
		}
	}

	private boolean isRemoteTrackingActive(List<TrackedFinding> findingsToBeAnalyzed) {
		return !findingsToBeAnalyzed.isEmpty() && trackingServerOption.enabled;
	}
}
