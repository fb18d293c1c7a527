/*
 * Runs consistency checks on stored finding data for one commit or for every commit, and reports
 * the result as plain text. For each commit, performChecks first compares the churn count entry
 * against the sizes of the churn list entry. It then compares, per path, the findings in the
 * tracked findings index with those in the findings index. Both sides are rendered as "location:
 * category/group: message" strings before comparison. Without full history, only the last
 * repository log entry is checked at its branch head; with full history, each log entry is checked
 * at its own timestamp. The shared hadErrors field is set by error and read by performChecks to
 * decide whether to print "consistent".
 */
package com.melnevo.service.findings;

import com.melnevo.core.findings.FindingsIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.tracking.FindingChurnCount;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Debugging service that checks whether findings and tracked findings are consistent
 */
@Path("api/projects/{project}/debug/finding-tracking-consistency.txt")
public class DebugFindingTrackingInfoService extends ApiBase {

	/**
	 * The same constant names the query parameter in the method signature, so renaming it changes
	 * the public parameter name.
	 */
	private static final String FULL_HISTORY_PARAMETER = "full-history";

	/** Used while checking. */
	private boolean hadErrors = false;

	private static final String DESCRIPTION = "This is a debugging endpoint that runs a couple of consistency checks "
			+ "on the findings and tracked findings of a life instance and reports the results in textual form. "
			+ "Calling this service can potentially be very slow on large instances.";

	/** Checks whether findings and tracked findings are consistent. */
	@GET
	@Operation(summary = "Perform findings consistency check", description = DESCRIPTION, tags = "Debugging", responses = {
			@ApiResponse(responseCode = "404", description = "No commits found!") })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String getFindingTrackingConsistency(@Parameter(description = "If this is set to true, "
			+ "not only the head revision, but all revisions will be checked (very slow!).") @QueryParam(FULL_HISTORY_PARAMETER) boolean isFullHistory)
			throws StorageException {

		StringBuilder responseText = new StringBuilder();
		RepositoryLogIndex logIndex = openProjectIndex(RepositoryLogIndex.class, null);
		if (isFullHistory) {
			checkFullHistory(logIndex, responseText);
		} else {
			// The whole log is read only to pick its last element, which is taken as the latest
			// commit.
			List<RepositoryLogEntryAggregate> allEntries = logIndex.getEntries(0, Long.MAX_VALUE - 1);
			if (allEntries.isEmpty()) {
				// An empty log surfaces as the 404 response declared in the Operation annotation.
				throw new NotFoundException("No commits found!");
			}
			RepositoryLogEntryAggregate latest = CollectionUtils.getLast(allEntries);
			// The label combines revision and commit. The head of that commit's branch is read, so
			// the compared findings are the branch's current ones.
			performChecks(latest.getRevision() + " (" + latest.getCommit() + ")", latest.getCommit(),
					HistoryAccessOption.readHead(latest.getCommit().getBranchName()), responseText);
		}
		return responseText.toString();
	}

	/** Checks all revisions. */
	private void checkFullHistory(RepositoryLogIndex logIndex, StringBuilder responseText) throws StorageException {
		// Each log entry is checked on its own branch at its own timestamp, producing one report
		// line per entry.
		for (RepositoryLogEntryAggregate logEntry : logIndex.getEntries(0, Long.MAX_VALUE - 1)) {
			// The flag is reset per entry; otherwise one inconsistent revision would suppress
			// "consistent" for every later revision.
			hadErrors = false;
			performChecks("rev. " + logEntry.getRevision(), logEntry.getCommit(),
					HistoryAccessOption.readTimestamp(logEntry.getCommit().getBranchName(), logEntry.getTimestamp()),
					responseText);
		}
	}

	/** Actually performs the consistency checks for the given commit. */
	private void performChecks(String revisionName, CommitDescriptor commit, HistoryAccessOption historyAccessOption,
			StringBuilder responseText) throws StorageException {
		// Errors go after this prefix on indented new lines. Without errors, "consistent" follows
		// on the same line.
		responseText.append("Checking consistency in " + revisionName + " @ " + commit + ": ");
		checkChurnConsistency(commit, responseText);
		checkFindingsConsistency(historyAccessOption, responseText);
		if (!hadErrors) {
			responseText.append("consistent");
		}
		responseText.append("\n");
	}

	/** Checks that churn count and list are consistent. */
	private void checkChurnConsistency(CommitDescriptor commit, StringBuilder responseText) throws StorageException {
		FindingChurnCountIndex churnCountIndex = openProjectIndex(FindingChurnCountIndex.class, null);
		FindingChurnListIndex churnListIndex = openProjectIndex(FindingChurnListIndex.class, null);
		FindingChurnList churnList = churnListIndex.getEntry(commit);
		FindingChurnCount churnCount = churnCountIndex.getEntry(commit);

		// A commit with neither churn entry counts as consistent. If exactly one entry is missing,
		// that is reported, and the method returns early because the comparison below needs both
		// entries.
		if (churnList == null && churnCount == null) {
			return;
		}
		if (churnList == null) {
			error("Churn list not available", responseText);
			return;
		}

		if (churnCount == null) {
			error("Churn count not available", responseText);
			return;
		}

		// Both sides are formatted the same way so the strings can be compared and printed.
		// Example: a count of 3 added and 1 removed against a list with 3 and 2 entries reports
		// "added: 3, removed: 1" against "added: 3, removed: 2".
		String countString = formatChurn(churnCount.getAddedFindings(), churnCount.getRemovedFindings());
		String listString = formatChurn(churnList.getAddedFindings().size(), churnList.getRemovedFindings().size());

		if (!countString.equals(listString)) {
			error("Churn inconsistent: count is '" + countString + "' while list is '" + listString + "'", responseText);
		}
	}

	/** Returns string representation of findings churn. */
	private static String formatChurn(int addedFindings, int removedFindings) {
		return "added: " + addedFindings + ", removed: " + removedFindings;
	}

	/** Checks that the findings and tracked findings are consistent. */
	private void checkFindingsConsistency(HistoryAccessOption historyAccessOption, StringBuilder responseText)
			throws StorageException {
		ListMap<String, String> trackedFindings = new ListMap<>();
		// Tracked findings are read with the same history option as the origin findings, so both
		// sides describe the same point in history.
		TrackedFindingsIndex trackedFindingsIndex = openProjectIndex(TrackedFindingsIndex.class, historyAccessOption);
		appendFindings(trackedFindingsIndex.getAllEntries(), trackedFindings);

		ListMap<String, String> originFindings = extractOriginFindings(historyAccessOption);

		// removeAll runs on this HashSet copy. What remains are the paths present only among the
		// tracked findings.
		Set<String> trackedOnlyKeys = new HashSet<>(trackedFindings.getKeys());
		trackedOnlyKeys.removeAll(originFindings.getKeys());
		if (!trackedOnlyKeys.isEmpty()) {
			error("The following paths have tracked findings but no origin findings: "
					+ StringUtils.concat(trackedOnlyKeys, ", "), responseText);
		}

		// This comparison iterates only origin keys, which is why tracked-only paths are reported
		// separately in the step above.
		checkConsistencyOnListMaps(trackedFindings, originFindings, responseText);
	}

	/** Retrieves the origin findings from the {@link FindingsIndex}. */
	private ListMap<String, String> extractOriginFindings(HistoryAccessOption historyAccessOption)
			throws StorageException {
		ListMap<String, String> originFindings = new ListMap<>();
		FindingsIndex findingsIndex = openProjectIndex(FindingsIndex.class, historyAccessOption);
		appendFindings(findingsIndex.getAllUniformPathsAndFindings(), originFindings);
		return originFindings;
	}

	/** Checks whether origin findings and tracked findings are consistent given two {@link ListMap}s. */
	private void checkConsistencyOnListMaps(ListMap<String, String> trackedFindings,
			ListMap<String, String> originFindings, StringBuilder responseText) {
		for (String key : originFindings.getKeys()) {
			// Both sides are sorted, so differing order is not an inconsistency. A path missing on
			// one side compares as an empty list. List equality also counts how often each string
			// occurs.
			List<String> originList = sortAndCheckNull(originFindings.getCollection(key));
			List<String> trackedList = sortAndCheckNull(trackedFindings.getCollection(key));

			// Example: origin ["a", "b"] against tracked ["b"] is unequal, so every entry from
			// both sides is printed under the path.
			if (!originList.equals(trackedList)) {
				error("Inconsistent entries for " + key + ":", responseText);
				for (String origin : originList) {
					error("   origin: " + origin, responseText);
				}
				for (String tracked : trackedList) {
					error("   tracked: " + tracked, responseText);
				}
			}
		}
	}

	/** Takes a list, sorts it, and returns it. If given list is null, returns an empty list. */
	private static List<String> sortAndCheckNull(List<String> list) {
		if (list == null) {
			return CollectionUtils.emptyList();
		}
		return CollectionUtils.sort(list);
	}

	/** Appends findings into a unified {@link ListMap}. */
	private static <T extends DetachedFinding> void appendFindings(PairList<String, List<T>> entries,
			ListMap<String, String> findings) {
		// A null finding list for a path contributes no entries.
		for (int i = 0; i < entries.size(); i++) {
			String path = entries.getFirst(i);
			List<T> list = entries.getSecond(i);
			if (list != null) {
				for (T finding : list) {
					// Only the string form is compared, so findings that differ solely in fields
					// outside location, category, group and message count as equal.
					findings.add(path, convertFinding(finding));
				}
			}
		}
	}

	/**
	 * Converts a finding to string in the form: {@code location: category/group: message}.
	 */
	private static String convertFinding(DetachedFinding finding) {
		return finding.getLocationString() + ": " + finding.getCategoryName() + "/" + finding.getGroupName() + ": "
				+ finding.getMessage();
	}

	/** Records an error in the response text. */
	private void error(String message, StringBuilder responseText) {
		// Setting the flag here is what keeps performChecks from appending "consistent" once any
		// message has been written.
		hadErrors = true;
		responseText.append("\n   ");
		responseText.append(message);
	}

}
