/*
 * Shared logic for services that return the findings of one element. The main path resolves the
 * path, retrieves filtered findings, sorts and pages them, and corrects death commits when a past
 * commit is read. The adjusted list is then written back into the result object. applyLegacyType
 * shapes the result as an export download, as the count wrapper, or as a plain list of tracked
 * findings. getReferencedSpecItemsById separately loads the spec items that issue-located findings
 * point to.
 */
package com.melnevo.service.findings;

import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.findings.calculation.EFindingsExportFormat;
import com.melnevo.index.findings.calculation.ExtendedFindingsWithCount;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingsPaginationOptions;
import com.melnevo.index.resource.path_lookup.PathLookupIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.tracking.ExtendedTrackedFinding;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.service.findings.options.FindingSortOptions;
import com.melnevo.service.findings.options.LegacyFindingResponseFormatOptions;
import com.melnevo.service.framework.util.ResponseUtils;
import com.melnevo.wia.SpecItem;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.IMelnevoIssueFindingLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;

public class ElementFindingsServiceBase extends FilteredFindingsServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Retrieves findings according to filter settings, applies sorting and pagination where needed */
	protected ExtendedFindingsWithCount retrieveFilteredFindingsWithSortingAndPagination(UniformPath uniformPath,
			boolean caseInsensitivePath, FindingsFilterSettings findingsFilterSettings,
			FindingSortOptions sortOptions, FindingsPaginationOptions paginationOptions) throws StorageException {

		// A case-insensitive lookup searches the path index for the path suffix at the requested
		// history point. Only a unique match replaces the path; no match or several matches keep
		// the given path unchanged.
		if (caseInsensitivePath) {
			HistoryAccessOption historyAccessOption = determineHistoryOption(findingsFilterSettings.getCommit());
			PathLookupIndex pathLookupIndex = openProjectIndex(PathLookupIndex.class, historyAccessOption);
			List<String> possiblePaths = pathLookupIndex.lookupSuffix(uniformPath.toString());
			if (possiblePaths.size() == 1) {
				// The matched path string is split on the uniform path separator to rebuild a
				// UniformPath from its segments.
				uniformPath = UniformPath.ofSegments(possiblePaths.get(0).split(UniformPathUtils.SEPARATOR));
			}
		}

		// Only the findings list of this result object is replaced below; any count it carries
		// stays as the filter step produced it.
		ExtendedFindingsWithCount filteredFindings = retrieveFilteredFindings(uniformPath, findingsFilterSettings,
				true);
		// Paging happens before the death commit update, so the index lookup below only touches
		// findings on the returned page.
		List<ExtendedTrackedFinding> adjustedFindings = applySortingAndPagination(filteredFindings.getFindings(),
				sortOptions, paginationOptions);
		adjustedFindings = updateDeathCommitsAndAdjustLocations(adjustedFindings,
				findingsFilterSettings.getCommit());

		filteredFindings.setFindings(adjustedFindings);

		return filteredFindings;
	}

	/** Generates a response from the findings based on the given response format options */
	protected Response applyLegacyType(ExtendedFindingsWithCount findingsWithCount,
			LegacyFindingResponseFormatOptions responseFormat, CommitDescriptor exportCommit) {
		// The precedence is: an export format wins, then the count wrapper, and otherwise a plain
		// list.
		if (responseFormat.getExportFormat() != null) {
			return createFindingsExportDownload(responseFormat.getExportFormat(), findingsWithCount.getFindings(),
					serviceInfo.getRequestBaseUri(), serviceInfo.getPrimaryPublicId(), exportCommit);
		} else if (responseFormat.isWrappedInCount()) {
			return Response.ok(findingsWithCount).build();
		} else {
			// Each extended finding is rebuilt as a plain TrackedFinding with its properties
			// copied across. The double cast is needed because the mapped list is not typed as
			// List of TrackedFinding.
			List<TrackedFinding> findings = (List<TrackedFinding>) (List<?>) CollectionUtils
					.map(findingsWithCount.getFindings(), finding -> {
						TrackedFinding trackedFinding = new TrackedFinding(finding);
						trackedFinding.setProperties(finding.getProperties());
						return trackedFinding;
					});
			return Response.ok(findings).build();
		}
	}

	/**
	 * Creates a {@link Response} that will trigger the download of a findings export file.
	 *
	 * @param format    file format the findings should be exported as
	 * @param findings  findings to export
	 * @param baseUri   the url all findings are hosted under, used to provide links to findings
	 * @param projectId public project id in Melnevo
	 * @return the response
	 */
	protected static Response createFindingsExportDownload(EFindingsExportFormat format,
			List<ExtendedTrackedFinding> findings, URI baseUri, PublicProjectId projectId,
			CommitDescriptor exportCommit) {
		// The link provider is built with a null commit, while the export commit is handed to
		// createPayload separately.
		Object entity = format.createPayload(findings, new MelnevoCommitLinkProvider(baseUri.toString(), projectId
				, (CommitDescriptor) null), exportCommit);
		MediaType contentType = format.getMediaType();
		// The file name joins the project id with the format's extension, so an extension of csv
		// gives a name ending in ".csv".
		String fileName = "findings-" + projectId + "." + format.getDownloadExtension();
		return ResponseUtils.getFileDownloadResponse(entity, contentType, fileName);
	}

	/** Applies the sorting and pagination settings to the given findings and returns the findings. */
	protected static List<ExtendedTrackedFinding> applySortingAndPagination(
			List<ExtendedTrackedFinding> findings,
			FindingSortOptions sortOptions, FindingsPaginationOptions paginationOptions) {
		// The copy lets sorting happen without reordering the caller's list.
		List<ExtendedTrackedFinding> adjustedFindings = new ArrayList<>(findings);

		FindingsSortUtils.sortFindings(adjustedFindings, sortOptions);
		// The range selection returns a list, which replaces the sorted one.
		adjustedFindings = paginationOptions.selectFindingsRange(adjustedFindings);
		return adjustedFindings;
	}

	/**
	 * Updates the death commits of the findings from the branch head if the given commit does not read the head.
	 */
	protected <T extends TrackedFinding> List<T> updateDeathCommitsAndAdjustLocations(List<T> findings,
			UnresolvedCommitDescriptor commit) throws StorageException {
		// Only death commits are changed. The returned list is the same one passed in, modified in
		// place.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		updateDeathCommits(findings, historyAccessOption);
		return findings;
	}

	/** Updates death commits of the given findings. */
	private <T extends TrackedFinding> void updateDeathCommits(List<T> findings,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// When the head is read, death commits are already current, so there is nothing to update.
		if (historyAccessOption.isReadHead()) {
			return;
		}

		String branchName = historyAccessOption.getBranchName();
		// The index is opened at the head of the same branch so that findings read at an older
		// point receive death information known now. For example, a finding alive at that
		// timestamp but removed later gets its later death commit.
		HistoryAccessOption accessBranchHead = HistoryAccessOption.readHead(branchName);
		openProjectIndex(TrackedFindingsByIdIndex.class, accessBranchHead).updateDeathCommits(findings);
	}

	/** Returns the spec items referenced by the given (spec item) findings, by their id. */
	protected Map<String, SpecItem> getReferencedSpecItemsById(List<ExtendedTrackedFinding> findings) {
		// Issue ids are grouped by birth commit, so the spec item index is opened once per
		// distinct birth commit and read at the point where those findings appeared.
		SetMap<UnresolvedCommitDescriptor, String> issueIdsByBirthCommits = new SetMap<>();
		for (ExtendedTrackedFinding finding : findings) {
			if (finding.getLocation() instanceof IMelnevoIssueFindingLocation issueLocation) {
				issueIdsByBirthCommits.add(finding.getBirthCommit().toUnresolvedCommitDescriptor(),
						issueLocation.getIssueId());
			}
		}

		Map<String, SpecItem> specItemsById = new HashMap<>();
		try {
			for (Map.Entry<UnresolvedCommitDescriptor, Set<String>> entry : issueIdsByBirthCommits.entrySet()) {
				SpecItemIndex specItemIndex = openProjectIndex(SpecItemIndex.class,
						HistoryAccessOption.readTimestamp(entry.getKey().getBranchName(), entry.getKey().getTimestamp()));
				// Null results are dropped. When several birth commits return an item with the
				// same id, the one put last wins.
				for (SpecItem specItem : CollectionUtils.filterNullEntries(
						specItemIndex.getIssuesForInternalIds(entry.getValue().stream().toList()))) {
					specItemsById.put(specItem.getIdAsString(), specItem);
				}
			}
		} catch (StorageException e) {
			// A storage failure only gets logged, and the map is returned with whatever items were
			// loaded before the failure.
			LOGGER.error("Error loading spec items for findings, result may be incomplete", e);
		}
		return specItemsById;
	}
}
