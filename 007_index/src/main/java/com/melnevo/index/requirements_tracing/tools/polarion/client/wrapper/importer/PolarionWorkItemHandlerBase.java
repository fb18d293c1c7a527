package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer;

import com.polarion.alm.ws.client.types.tracker.WorkItem;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionQueryBuilder;

import java.util.List;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.concurrent.FutureWithException;

/**
 * Shared base for the import handlers: builds the module query and fetches work items, keeping
 * only the included types.
 */
class PolarionWorkItemHandlerBase {

	protected final PolarionImportConfiguration configuration;

	protected PolarionWorkItemHandlerBase(PolarionImportConfiguration configuration) {
		this.configuration = configuration;
	}

	/**
	 * Retrieves all updated {@link WorkItem}s for a Document from Polarion.
	 *
	 * @param module               the document for which the {@link WorkItem}s should be retrieved
	 * @param lastScanTimestamp    the timestamp (ms) of the previous scan, all {@link WorkItem}s updated after it will be returned
	 * @return {@link Stream} containing all updated {@link WorkItem}s of an included type for the document
	 * @throws PolarionServerException in case the work items could not be retrieved
	 * @throws InterruptedException in case the thread was interrupted
	 */
	protected Stream<WorkItem> retrieveUpdatedWorkItems(
			com.polarion.alm.ws.client.types.tracker.@NonNull Module module, long lastScanTimestamp)
			throws PolarionServerException, InterruptedException {
		CCSMAssert.isNotNull(module, () -> String.format("Expected \"%s\" to be not null", "module"));
		return fetchWorkItems(module, lastScanTimestamp, configuration.getAllFieldIdsToBeFetched());
	}

	protected Stream<WorkItem> fetchWorkItems(
			com.polarion.alm.ws.client.types.tracker.@NonNull Module module, @Nullable Long lastScanTimestamp,
			@NonNull String[] fieldsToFill) throws PolarionServerException, InterruptedException {
		String query = buildQuery(module, lastScanTimestamp);
		// Blocks until the query finishes. The type filter runs when the stream is consumed.
		return fetchWorkItems(query, fieldsToFill).getWithException();
	}

	private static String buildQuery(com.polarion.alm.ws.client.types.tracker.@NonNull Module module,
			@Nullable Long lastScanTimestamp) {
		PolarionQueryBuilder queryBuilder = new PolarionQueryBuilder()
				.withModuleId(module.getModuleFolder(), List.of(module.getId()));

		// A null timestamp means no update restriction, so every work item in the module is
		// fetched.
		if (lastScanTimestamp != null) {
			queryBuilder.and().updatedAfter(lastScanTimestamp);
		}

		return queryBuilder.build();
	}

	private FutureWithException<Stream<WorkItem>, PolarionServerException> fetchWorkItems(
			String query, String[] fieldsToFill) {
		return configuration.getServiceClient()
				.queryWorkItems(query, fieldsToFill)
				// filter included work items
				.then(workItems -> workItems.stream()
						.filter(workItem ->
								(workItem.getType() != null && configuration.getIncludedWorkItemTypeIdToName()
										.containsKey(workItem.getType().getId()))
						));
	}
}
