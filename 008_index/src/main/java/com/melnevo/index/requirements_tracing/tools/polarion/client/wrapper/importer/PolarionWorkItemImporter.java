/*
 * Imports the Polarion work items of one configured document location into a shared update result.
 * It lists the modules under the project location and keeps those whose id matches a document-name
 * regex. It then runs the work-item cleaner with a supplier of every current work-item id, and
 * fetches each kept module's changed work items. Changed items not linked from the module home
 * page become deletions; the rest go to a history provider, which builds linked-item history once
 * after all modules. Cleanup, recycle-bin deletions and the history provider all write into the
 * same result builder.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.importer;

import com.google.common.collect.Sets;
import com.melnevo.index.issues.IWorkItemChangeRetrieverStrategy;
import com.melnevo.index.issues.WorkItemChangeRetrieverBase;
import com.melnevo.index.issues.cleanup.WorkItemCleaner;
import com.melnevo.index.requirements_tracing.index.SpecItemLatestRevisionCacheIndex;
import com.melnevo.index.requirements_tracing.tools.polarion.client.exception.PolarionServerException;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WorkItem;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.Text;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionExternalElementCache;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.PolarionWorkItemHistoryProvider;
import com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper.cache.PolarionLatestUpdateCacheSupport;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.EPolarionDefaultWorkItemField;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionDocumentLocation;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssueId;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.error.ExceptionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Wrapper around the Polarion client that imports all WorkItems contained in the configured Document.
 */
public class PolarionWorkItemImporter extends PolarionWorkItemHandlerBase {

	private static final Logger LOGGER = LogManager.getLogger();
	private final String workItemBaseUrl;
	private final PolarionDocumentLocation polarionDocumentLocation;
	private final PolarionExternalElementCache elementCache;
	/**
	 * Timestamp of this import run, passed to the cleaner and to update retrieval, and used in
	 * milliseconds as the time stamped on recycle-bin deletions.
	 */
	private final Instant currentImportStart;

	/**
	 * Receives deletions from both cleanup and the recycle-bin filter, and is also handed to the
	 * history provider, so all results of one run end up here.
	 */
	private final WorkItemChangeRetrieverBase.WorkItemUpdateResult.Builder<SpecItem> resultBuilder;

	public PolarionWorkItemImporter(PolarionImportConfiguration configuration, Instant currentImportStart,
									WorkItemChangeRetrieverBase.WorkItemUpdateResult.Builder<SpecItem> resultBuilder) {
		super(configuration);
		this.polarionDocumentLocation = configuration.getPolarionDocumentLocation();
		// Prefix ending in "id=", built as credentials URL + "#/project/" + project id +
		// "/workitem?id="; for project P1 it reads "<url>#/project/P1/workitem?id=". It is passed
		// on to the history provider.
		workItemBaseUrl = configuration.getServiceClient().getCredentials().url() + "#/project/"
				+ polarionDocumentLocation.getProjectId() + "/workitem?id=";
		// One cache per importer, shared by the history provider created for the run.
		elementCache = new PolarionExternalElementCache(configuration.getServiceClient());
		this.currentImportStart = currentImportStart;
		this.resultBuilder = resultBuilder;
	}

	/**
	 * Imports the work items of all modules matching the configured document location that changed since the last
	 * scan.
	 */
	public void importWorkItems(IWorkItemChangeRetrieverStrategy.SpecItems changeRetrieverStrategy,
								SpecItemLatestRevisionCacheIndex specItemLatestRevisionCacheIndex, long lastScanTimestamp)
			throws PolarionServerException, StorageException, InterruptedException {
		// PolarionServerException and InterruptedException from listing, cleanup or import are
		// rewrapped into one PolarionServerException; StorageException passes through unchanged.
		try {
			List<Module> modules = extractMatchingModules(
					configuration.getServiceClient().getModules(polarionDocumentLocation.getProjectId(),
							polarionDocumentLocation.getLocation()).getWithException());

			// Cleanup runs before the import and uses the same filtered module list.
			performCleanupIfNecessary(changeRetrieverStrategy, modules);
			importWorkItems(changeRetrieverStrategy, specItemLatestRevisionCacheIndex, lastScanTimestamp, modules);
		} catch (PolarionServerException | InterruptedException e) {
			throw new PolarionServerException("Failed to retrieve polarion work items", e);
		}
	}

	private void importWorkItems(IWorkItemChangeRetrieverStrategy.SpecItems changeRetrieverStrategy,
								 SpecItemLatestRevisionCacheIndex specItemLatestRevisionCacheIndex, long lastScanTimestamp,
								 List<Module> modules)
			throws InterruptedException, PolarionServerException, StorageException {

		// Status map is fetched once per run and reused for every module and for the
		// linked-history step.
		Map<String, String> possibleStatuses =
				configuration.getServiceClient().getWorkItemStatuses(polarionDocumentLocation.getProjectId())
						.getWithException();
		PolarionWorkItemHistoryProvider itemHistoryProvider =
				new PolarionWorkItemHistoryProvider(changeRetrieverStrategy,
						specItemLatestRevisionCacheIndex, this.configuration.getServiceClient(), workItemBaseUrl,
						configuration, elementCache, resultBuilder);
		// Both sets collect across all modules, so the final linked-history step sees every update
		// of the run.
		Set<MelnevoIssueId> allUpdatedItemIds = new HashSet<>();
		Set<PolarionWorkItemHistoryProvider.LinkedWorkItemChange> linkedWorkItemChanges = new HashSet<>();
		boolean anyModuleHadSuccess = false;
		PairList<Module, PolarionServerException> failedModules = new PairList<>();
		for (Module module : modules) {
			try {
				List<WorkItem> updatedWorkItems =
						getUpdatedWorkItems(changeRetrieverStrategy, module, currentImportStart,
								lastScanTimestamp);

				// Set only after retrieval and filtering succeed for the module, so one successful
				// module is enough to turn later failures from fatal into logged.
				anyModuleHadSuccess = true;
				allUpdatedItemIds.addAll(updatedWorkItems.stream()
						.map(workItem -> new MelnevoIssueId(configuration.getConnectorId(), workItem.getId()))
						.collect(Collectors.toSet()));
				linkedWorkItemChanges.addAll(itemHistoryProvider.createOrUpdateWorkItemHistories(
						updatedWorkItems, possibleStatuses));
			} catch (PolarionServerException e) {
				// Only PolarionServerException is caught per module; a StorageException or
				// InterruptedException ends the loop and the whole import.
				failedModules.add(module, e);
			}
		}
		// If every module failed this throws, and no linked history is generated.
		handleFailedModules(anyModuleHadSuccess, failedModules);

		itemHistoryProvider.generateLinkedWorkItemHistory(possibleStatuses, allUpdatedItemIds, linkedWorkItemChanges);
	}

	/**
	 * Example: modules A, B fail and C succeeds, so "A, B" is logged with the combined exception;
	 * if A and B were the only modules, it is thrown instead. With no modules at all nothing fails
	 * and nothing is thrown.
	 */
	private static void handleFailedModules(boolean anyModuleHadSuccess,
											PairList<Module, PolarionServerException> failedModules)
			throws PolarionServerException {
		if (!failedModules.isEmpty()) {
			// The list is non-empty here, so orElseThrow cannot fail;
			// ExceptionUtils.withSuppressed folds all module exceptions into one.
			PolarionServerException firstPolarionException =
					failedModules.getSecondList().stream().reduce(ExceptionUtils::withSuppressed).orElseThrow();
			if (!anyModuleHadSuccess) {
				throw firstPolarionException;
			}

			LOGGER.error("Failed to retrieve polarion work items for modules: {}",
					failedModules.getFirstList().stream().map(Module::getId).collect(Collectors.joining(", ")),
					firstPolarionException);
		}
	}

	private void performCleanupIfNecessary(IWorkItemChangeRetrieverStrategy.SpecItems changeRetrieverStrategy,
										   List<Module> modules)
			throws PolarionServerException, StorageException {
		// The supplier gathers the ids of all work items in the modules, asking only for the ID
		// and TYPE fields; the set removes ids seen in more than one module.
		Map<MelnevoIssueId, Long> deletedIds =
				new WorkItemCleaner<>(changeRetrieverStrategy, configuration.getCleanupStrategy())
						.performCleanupIfNecessary(currentImportStart,
								() -> {
									try {
										try {
											Set<String> ids = new HashSet<>();
											for (Module module : modules) {
												fetchWorkItems(module, null, List.of(EPolarionDefaultWorkItemField.ID
														.getPolarionFieldName(), EPolarionDefaultWorkItemField.TYPE
														.getPolarionFieldName()))
														.map(WorkItem::getId)
														.forEach(ids::add);
											}
											return ids;
										} catch (PolarionServerException | InterruptedException e) {
											// InterruptedException is turned into a
											// PolarionServerException here, before the outer catch
											// rethrows it unchecked.
											throw new PolarionServerException(
													"Failed to retrieve all polarion work items for deletion", e);
										}
									} catch (Throwable thrown) {
										// The supplier declares no checked exceptions, so they are passed on unchecked
										throw sneakyThrow(thrown);
									}
								});
		resultBuilder.addDeletions(deletedIds);
	}

	private List<WorkItem> getUpdatedWorkItems(IWorkItemChangeRetrieverStrategy.SpecItems changeRetrieverStrategy,
											   Module module, Instant currentImportStart, long lastScanTimestamp)
			throws StorageException, PolarionServerException, InterruptedException {
		// The recycle-bin filter runs before the latest-update filter, so items missing from the
		// page are deleted even when they would not count as updated.
		List<WorkItem> workItems = retrieveUpdatedWorkItems(module, lastScanTimestamp).toList();
		workItems = filterAndDeleteItemsInRecycleBin(workItems, module, currentImportStart,
				changeRetrieverStrategy);
		workItems = new PolarionLatestUpdateCacheSupport(lastScanTimestamp)
				.determineWorkItemsUpdatedAfterLatestPolling(workItems);
		return workItems;
	}

	/**
	 * Polarion does not actually delete workitems. It simply moves them to the 'recycle bin'. We still find them in the
	 * query results.
	 * <p>
	 * In order to be able to sort out those items within the recycle bin, we need to check the actual polarion module
	 * page. The items that are within the recycle bin will not be linked on the page.
	 * <p>
	 * This method searches the module description text for WorkItemIds that are connected to a real work-item and
	 * keeps only those work items.
	 * <p>
	 * Deleted work-items are removed from the index.
	 *
	 * @return The list of all work items that are not within the recycle bin.
	 */
	private List<WorkItem> filterAndDeleteItemsInRecycleBin(List<WorkItem> workItems, Module module,
															Instant currentImportStart,
															IWorkItemChangeRetrieverStrategy.SpecItems changeRetrieverStrategy)
			throws StorageException {
		// With no home page the content is empty, no ids are found, and every fetched item of the
		// module counts as deleted.
		String content = Optional.ofNullable(module.getHomePageContent())
				.map(Text::getContent)
				.orElse("");
		Matcher matcher = configuration.getWorkItemLinkPattern().matcher(content);

		Set<String> foundIds = new HashSet<>();
		while (matcher.find()) {
			// The configured pattern must define a named group "workItemId", otherwise
			// Matcher.group throws; empty matches are skipped.
			String workItemId = matcher.group("workItemId");

			if (!StringUtils.isEmpty(workItemId)) {
				foundIds.add(workItemId);
			}
		}

		List<WorkItem> foundItems = new ArrayList<>();
		List<MelnevoIssueId> deletedItems = new ArrayList<>();
		for (WorkItem workItem : workItems) {
			if (foundIds.contains(workItem.getId())) {
				foundItems.add(workItem);
			} else {
				// Workitems that are not linked on the page are in the recycle bin, so we remove them from the index
				// because technically they are already deleted.
				deletedItems.add(new MelnevoIssueId(configuration.getConnectorId(), workItem.getId()));
			}
		}

		// Only ids already in the index are reported, stamped with the import start in epoch
		// milliseconds.
		Set<MelnevoIssueId> existingDeletedItems = changeRetrieverStrategy.getContainedIds(deletedItems);
		resultBuilder.addDeletions(existingDeletedItems, currentImportStart.toEpochMilli());
		return foundItems;
	}

	/**
	 * Iterates over a collection of modules and extracts those whose id matches one of the document name patterns of
	 * the current document location (case-insensitive).
	 */
	private List<Module> extractMatchingModules(Collection<Module> modules) {
		List<Module> matchingModules = new ArrayList<>();
		// Duplicate regexes are applied once, but a module matched by two different regexes is
		// added once per regex.
		for (String documentNameRegex : Sets.newHashSet(polarionDocumentLocation.getDocumentNameRegexps())) {
			// matches() needs a full match, ignoring case: "spec.*" keeps "SPEC-Main" but not
			// "old-spec".
			Pattern documentNamePattern = Pattern.compile(documentNameRegex, Pattern.CASE_INSENSITIVE);
			matchingModules
					.addAll(modules.stream()
							.filter(module -> module.getId() != null)
							.filter(module -> documentNamePattern.matcher(module.getId()).matches())
							.toList());
		}
		return matchingModules;
	}

	/**
	 * The cast to T is erased, so the compiler allows checked exceptions to be thrown undeclared;
	 * the method never returns, and the RuntimeException return type lets callers write "throw
	 * sneakyThrow(...)".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
