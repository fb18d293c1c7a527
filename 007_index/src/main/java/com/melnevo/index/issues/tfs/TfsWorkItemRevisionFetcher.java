/*
 * Pages through all revisions of one work item with the REST client, collecting every page into a
 * single list. A ServiceCallException is turned into a BugTrackerException, and entry and exit are
 * traced.
 */
package com.melnevo.index.issues.tfs;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.tfs.IWorkItemRestClient;
import com.melnevo.core.tfs.TfsWorkItem;
import com.melnevo.index.issues.BugTrackerException;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.EntryMessage;

public class TfsWorkItemRevisionFetcher {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Can use REST to access TFS/VSTS.
	 */
	private final IWorkItemRestClient workItemRestClient;

	public TfsWorkItemRevisionFetcher(IWorkItemRestClient workItemRestClient) {
		this.workItemRestClient = workItemRestClient;
	}

	/**
	 * Retrieves the revisions of the work item with the given id, page by page until an empty page is returned.
	 */
	public List<TfsWorkItem> getRevisionsForIssue(String id, String expandOption) throws BugTrackerException {
		EntryMessage entryMessage = LOGGER.traceEntry("getRevisionsForIssue(id={}, expandOption={})", id, expandOption);

		List<TfsWorkItem> revisions = new ArrayList<>();
		try {
			// The offset counts the revisions received so far. Advancing by the actual page size
			// works with whatever page size the server returns.
			int skip = 0;
			while (true) {
				List<TfsWorkItem> result = workItemRestClient.getWorkItemRevision(id, skip, expandOption).getWorkItems();
				revisions.addAll(result);
				// The empty page ends the loop. Example: pages of 200, 200 and 50 give skip values
				// 0, 200, 400 and 450, and the call at 450 returns nothing.
				if (result.isEmpty()) {
					break;
				}
				skip += result.size();
			}
		} catch (ServiceCallException e) {
			// Revisions collected before the failure are dropped. traceExit logs the exception and
			// returns it, so it can be thrown.
			throw LOGGER.traceExit(entryMessage, new BugTrackerException(
					String.format("Fetching the revisions of the work item with the id %s failed", id),
					e));
		}

		return LOGGER.traceExit(entryMessage, revisions);
	}
}
