/*
 * Two project endpoints: one maps client-described findings (check id, location, message) to
 * tracked finding IDs at a resolved commit, and the other returns a Bloom filter of finding IDs
 * built from a branch-agnostic index. The lookup groups request entries by file path and fetches
 * findings for all distinct paths in one index call. It then matches each entry against its path's
 * findings in getMatchingFindingIDs. Results are stored by the entry's original position, so the
 * response list lines up with the request entries.
 */
package com.melnevo.service.findings;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.utils.UnresolvableCommitDescriptorException;
import com.melnevo.index.report.BloomFilterDto;
import com.melnevo.index.report.ByteArrayBloomFilter;
import com.melnevo.index.tracking.FindingLookupEntry;
import com.melnevo.index.tracking.FindingLookupRequest;
import com.melnevo.index.tracking.FindingLookupResult;
import com.melnevo.index.tracking.index.BranchAgnosticFindingIdIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.jspecify.annotations.Nullable;

/**
 * Endpoint for looking up finding IDs based on file location. Returns tracked findings
 * by checking id, location and message.
 */
@Path("api/projects/{project}/findings-lookup/")
public class FindingLookupService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Finds corresponding finding IDs for the given entries. Each entry identifies a finding by
	 * check id, file location, and message. Returns matching TrackedFinding IDs.
	 */
	@POST
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get finding id based on location", description = "Looks up tracked finding IDs for the given entries "
			+ "(check id, location, and message) at the specified commit. For each request entry, returns "
			+ "the matching finding IDs from this project's index.", tags = {
					"Findings" }, responses = {
					@ApiResponse(responseCode = "204", description = "This instance cannot resolve the given commit, e.g. because it does not know its branch."),
					@ApiResponse(responseCode = "400", description = "One of the filter options is invalid.") })
	public @Nullable List<FindingLookupResult> getFindingId(
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the "
					+ "time (in milliseconds since 1970) for which the data should be provided. This "
					+ "can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit, @RequestBody FindingLookupRequest request) throws StorageException {
		// An unresolvable commit yields null rather than an error, which the annotation documents
		// as a 204 response; the exception message is only logged at debug level.
		HistoryAccessOption historyAccessOption;
		try {
			historyAccessOption = determineHistoryOptionExact(commit);
		} catch (UnresolvableCommitDescriptorException e) {
			LOGGER.debug("Cannot resolve commit {} requested for a finding lookup: {}", commit, e.getMessage());
			return null;
		}

		TrackedFindingsIndex findingsIndex = openProjectIndex(TrackedFindingsIndex.class, historyAccessOption);

		List<FindingLookupEntry> entries = request.entries();

		// Insertion order is kept so the paths list below holds each distinct path in the order of
		// its first entry; entries sharing a file share one lookup, e.g. entries 0 and 2 on the
		// same file map to [0, 2].
		Map<UniformPath, List<Integer>> entryIndicesByPath = new LinkedHashMap<>();
		for (int i = 0; i < entries.size(); i++) {
			entryIndicesByPath.computeIfAbsent(UniformPath.parse(entries.get(i).location().getUniformPath()),
					entryPath -> new ArrayList<>()).add(i);
		}

		List<UniformPath> paths = new ArrayList<>(entryIndicesByPath.keySet());
		// findingsPerPath is read by position, so its elements must align index for index with
		// paths; a null element is answered with an empty ID list for every entry on that path.
		List<@Nullable List<TrackedFinding>> findingsPerPath = findingsIndex.getFindings(paths);

		// Each entry index appears under exactly one path, so every slot is filled once the loops
		// finish, and the list keeps request order.
		FindingLookupResult[] results = new FindingLookupResult[entries.size()];
		for (int i = 0; i < paths.size(); i++) {
			UniformPath path = paths.get(i);
			var findings = findingsPerPath.get(i);

			for (int entryIndex : entryIndicesByPath.get(path)) {
				FindingLookupEntry entry = entries.get(entryIndex);

				if (findings == null) {
					results[entryIndex] = new FindingLookupResult(entry.entryId(), List.of());
					continue;
				}
				LOGGER.debug("Found {} findings for {}", findings.size(), path);

				// Only the request's first entry is dumped, and only when its path has findings,
				// which keeps debug output bounded.
				if (entryIndex == 0) {
					logDebugSampleEntry(entry, findings);
				}

				results[entryIndex] = new FindingLookupResult(entry.entryId(),
						getMatchingFindingIDs(findings, path, entry));
			}
		}

		return Arrays.asList(results);

	}

	/** Returns a Bloom filter over all tracked finding IDs in this project's global index. */
	@GET
	@Path("finding-id-bloom-filter")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get Bloom filter of all finding IDs", tags = "Findings", responses = { @ApiResponse(responseCode = "204", description = "No findings have been indexed yet for this project.") })
	public @Nullable BloomFilterDto getFindingIdBloomFilter() throws StorageException {
		// Unlike the lookup, no commit is resolved here; the index is opened with a null history
		// option.
		BranchAgnosticFindingIdIndex globalFindingIdIndex = openProjectIndex(BranchAgnosticFindingIdIndex.class, null);
		ByteArrayBloomFilter filter = globalFindingIdIndex.buildBloomFilter();
		// A null filter is passed through as null, which the annotation documents as a 204 when no
		// findings have been indexed.
		if (filter == null) {
			return null;
		}
		return BloomFilterDto.fromFilter(filter);
	}

	private static void logDebugSampleEntry(FindingLookupEntry entry, List<TrackedFinding> findingsForPath) {
		// The early return skips iterating over every finding of the path when debug logging is
		// off.
		if (!LOGGER.isDebugEnabled()) {
			return;
		}
		LOGGER.debug("Location: {}", entry.location());
		LOGGER.debug("CheckId: {}", entry.checkId());
		for (TrackedFinding finding : findingsForPath) {
			LOGGER.debug("TrackedFinding: {}", finding);
		}
	}

	/**
	 * Narrows down findings matching the given entry by check id and location, preferring an exact
	 * message match when multiple candidates remain.
	 */
	private static List<String> getMatchingFindingIDs(List<TrackedFinding> findingsForPath,
			UniformPath uniformPath, FindingLookupEntry entry) {
		// The group name is compared with the entry's check id, and the whole location must be
		// equal to the entry's location, not just its path.
		List<TrackedFinding> matchesByCheckIdAndLocation = findingsForPath.stream()
				.filter(f -> f.getGroupName().equals(entry.checkId()) && f.getLocation().equals(entry.location()))
				.toList();

		List<TrackedFinding> matchingFindings = matchesByCheckIdAndLocation;
		// Message narrowing runs only with two or more candidates. A single candidate is kept even
		// if its message differs, while e.g. three candidates of which none has the entry's
		// message yield an empty list.
		if (matchesByCheckIdAndLocation.size() > 1) {
			matchingFindings = matchesByCheckIdAndLocation.stream()
					.filter(f -> f.getMessage().equals(entry.message())).toList();
		}

		LOGGER.debug("Found {} matching findings for {}", matchingFindings.size(), uniformPath);
		return matchingFindings.stream().map(TrackedFinding::getId).toList();
	}
}
