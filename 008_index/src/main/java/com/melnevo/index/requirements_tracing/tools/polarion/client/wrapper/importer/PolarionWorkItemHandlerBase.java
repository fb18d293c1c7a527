package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer;

import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WorkItem;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionQueryBuilder;

import java.util.List;
import java.util.stream.Stream;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.concurrent.FutureWithException;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Base class for all handler classes that retrieve work-items from the polarion web services. */
class PolarionWorkItemHandlerBase {

	/** An instance of the current configuration. */
	protected final PolarionImportConfiguration configuration;

	/**
	 * Creates a new instance of the base class.
	 * @param configuration the current configuration.
	 */
	protected PolarionWorkItemHandlerBase(PolarionImportConfiguration configuration) {
		this.configuration = configuration;
	}

	/**
	 * Retrieves the work items of the given module that were updated after the given timestamp from the remote
	 * polarion instance. Results are filtered based on the included work-item types of the current configuration.
	 * 
	 * @param module the module to check for.
	 * @param lastScanTimestamp the timestamp after which the data should be assumed updated.
	 */
	protected Stream<WorkItem> retrieveUpdatedWorkItems(@NonNull Module module, long lastScanTimestamp)
			throws PolarionServerException, InterruptedException {
		// The stated non-null annotation is also checked at runtime here, because a null module
		// would otherwise fail later inside query building.
		CCSMAssert.isNotNull(module, () -> String.format("Expected \"%s\" to be not null", "module"));
		return fetchWorkItems(module, lastScanTimestamp, configuration.getAllFieldIdsToBeFetched());
	}

	/**
	 * Fetches the work items of the given module from the remote polarion instance, only those updated after the
	 * given timestamp if one is given. Results are filtered based on the included work-item types of the current
	 * configuration.
	 *
	 * @param module the module to check for.
	 * @param fieldsToFill work-item field to fill in the results.
	 */
	protected Stream<WorkItem> fetchWorkItems(@NonNull Module module, @Nullable Long lastScanTimestamp,
			@NonNull List<String> fieldsToFill) throws PolarionServerException, InterruptedException {
		String query = buildQuery(module, lastScanTimestamp);

		return fetchWorkItems(query, fieldsToFill).getWithException();
	}

	private static String buildQuery(@NonNull Module module, @Nullable Long lastScanTimestamp) {
		PolarionQueryBuilder queryBuilder = new PolarionQueryBuilder()
				.withModuleId(module.getModuleFolder(), List.of(module.getId()));

		// A null timestamp means no time filter, so every work item in the module is fetched.
		if (lastScanTimestamp != null) {
			queryBuilder.and().updatedAfter(lastScanTimestamp);
		}

		return queryBuilder.build();
	}

	/**
	 * Fetches all work items matching the given query from the remote polarion instance. Results are filtered based
	 * on the included work-item types of the current configuration.
	 *
	 * @param query the query to execute.
	 * @param fieldsToFill work-item field to fill in the results.
	 */
	private FutureWithException<Stream<WorkItem>, PolarionServerException> fetchWorkItems(String query,
			List<String> fieldsToFill) {
		// Items without a type, or whose type is not configured, are dropped on the client side
		// after the query returns; the query itself does not restrict by type.
		return configuration.getServiceClient().queryWorkItems(query, fieldsToFill)
				.then(workItems -> workItems.stream().filter(workItem -> workItem.getType() != null
						&& configuration.getIncludedWorkItemTypeIdToName().containsKey(workItem.getType().getId())));
	}
}
