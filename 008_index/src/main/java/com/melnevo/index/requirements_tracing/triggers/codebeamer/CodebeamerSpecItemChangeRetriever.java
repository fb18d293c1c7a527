/*
 * Imports changed codebeamer tracker items as spec items, turning configured types into manual
 * test cases, and can report deleted items through a cleanup step. retrieveUpdatedItems fetches
 * the changed items, loads all their relations in one batch request into
 * trackerItemRelationsResult, loads each item's fields, and rewrites wiki-formatted fields and
 * descriptions as HTML. createIssue reads trackerItemRelationsResult, so relations must be fetched
 * before items are converted. init must run before retrieval, because it sets
 * resolvedCleanupStrategy, which the cleanup step uses.
 */
package com.melnevo.index.requirements_tracing.triggers.codebeamer;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IWorkItemChangeRetrieverStrategy;
import com.melnevo.index.issues.WorkItemChangeRetrieverBase;
import com.melnevo.index.issues.cleanup.IWorkItemCleanupStrategy;
import com.melnevo.index.issues.cleanup.NoOpCleanupStrategy;
import com.melnevo.index.issues.cleanup.OnceEveryDayCleanupStrategy;
import com.melnevo.index.issues.cleanup.WorkItemCleaner;
import com.melnevo.index.issues.codebeamer.CodebeamerWorkItemChangeRetrieverBase;
import com.melnevo.index.issues.codebeamer.client.model.Association;
import com.melnevo.index.issues.codebeamer.client.model.EDescriptionFormat;
import com.melnevo.index.issues.codebeamer.client.model.MarkupRequest;
import com.melnevo.index.issues.codebeamer.client.model.Tracker;
import com.melnevo.index.issues.codebeamer.client.model.TrackerItem;
import com.melnevo.index.issues.codebeamer.client.model.TrackerItemField;
import com.melnevo.index.issues.codebeamer.client.model.TrackerItemRelationsResult;
import com.melnevo.index.issues.codebeamer.client.model.TrackerItemsRequest;
import com.melnevo.index.issues.codebeamer.client.model.field_values.AbstractFieldValue;
import com.melnevo.index.issues.codebeamer.client.model.field_values.WikiTextFieldValue;
import com.melnevo.index.issues.codebeamer.client.model.references.TrackerItemReference;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssueId;
import com.melnevo.wia.MelnevoIssueTypeInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

import retrofit2.Call;
import retrofit2.Response;

@AnalysisStep(hints = EAnalysisStepParameter.IGNORE_FOR_ROLLBACK)
public class CodebeamerSpecItemChangeRetriever extends CodebeamerWorkItemChangeRetrieverBase<SpecItem> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Cleanup strategy that is only used when cleanupEnabled is true.
	 */
	@StepParameterObject
	private final OnceEveryDayCleanupStrategy baseCleanupStrategy = new OnceEveryDayCleanupStrategy();

	@StepParameterObject
	private final IWorkItemChangeRetrieverStrategy.SpecItems changeRetrieverStrategy = new IWorkItemChangeRetrieverStrategy.SpecItems();

	@StepParameter(value = "cleanup-enabled", optional = true)
	protected boolean cleanupEnabled = false;

	/**
	 * Maps tracker names to types; it is converted to a map on each retrieval and passed to
	 * createIssue.
	 */
	@StepParameter(value = "Tracker to Types Mapping", optional = true)
	private final PairList<String, String> trackerNameToTypeMapping = new PairList<>();

	/**
	 * Associations keyed by tracker item id. Each fetchTrackerItemRelations call replaces the map,
	 * and createIssue reads it.
	 */
	private Map<Integer, List<Association>> trackerItemRelationsResult;

	/**
	 * Null until init runs, and one of two strategies afterwards.
	 */
	private IWorkItemCleanupStrategy resolvedCleanupStrategy;

	@Override
	protected void init() throws BugTrackerException {
		super.init();
		initCleanupStrategy();
	}

	private void initCleanupStrategy() {
		if (cleanupEnabled) {
			resolvedCleanupStrategy = baseCleanupStrategy;
		} else {
			// With cleanup disabled, a no-op strategy is used, so the same cleanup code path can
			// run unconditionally.
			resolvedCleanupStrategy = new NoOpCleanupStrategy();
		}
	}

	@Override
	protected IWorkItemChangeRetrieverStrategy<SpecItem> getStrategy() {
		return changeRetrieverStrategy;
	}

	@Override
	protected WorkItemChangeRetrieverBase.WorkItemUpdateResult<SpecItem> retrieveUpdatedItems(long lastScanTimestamp,
			long startTimestamp, long onlyItemsChangedAfterTimestamp) throws BugTrackerException, StorageException {
		// Uses the later of the two bounds; for example, a last scan at 1000 and a cutoff at 5000
		// fetch only items changed since 5000.
		List<TrackerItem> trackerItems = retrieveUpdatedTrackerItems(
				Math.max(lastScanTimestamp, onlyItemsChangedAfterTimestamp));

		// Skips all remote calls when nothing changed. The relation map is then not refreshed, but
		// it is not read either, since no items are converted.
		if (!trackerItems.isEmpty()) {
			fetchTrackerItemRelations(trackerItems);
			fetchTrackerItemFields(trackerItems);
		}

		Map<String, String> typeAbbreviation = includedTrackerTypes.toMap();
		Map<String, String> trackerNamesToTypes = trackerNameToTypeMapping.toMap();
		List<SpecItem> workItems = trackerItems.stream()
				.map(trackerItem -> createIssue(trackerItem, getUrl(), typeAbbreviation, startTimestamp, trackerNamesToTypes))
				.toList();
		WorkItemChangeRetrieverBase.WorkItemUpdateResult.Builder<SpecItem> builder = resultBuilder();
		// Every item gets the fixed author "Melnevo". The generated stream is limited to the item
		// count so zip pairs exactly one author with each item. Deletions come from the cleanup
		// step.
		builder.addItemsWithAuthor(PairList.zip(workItems, Stream.generate(() -> "Melnevo").limit(workItems.size()).toList()))
				.addDeletions(performCleanupIfNecessary());
		return builder.build();
	}

	private Map<MelnevoIssueId, Long> performCleanupIfNecessary() throws BugTrackerException, StorageException {
		// The supplier lists the ids of all current tracker items, as strings. sneakyRethrow lets
		// its checked exceptions leave the lambda unchanged.
		return new WorkItemCleaner<>(changeRetrieverStrategy, resolvedCleanupStrategy).performCleanupIfNecessary(
				getCurrentImportStart(), () -> {
					try {
						return new HashSet<>(getAllTrackerItemIds());
					} catch (Throwable e) {
						throw sneakyRethrow(e);
					}
				});
	}

	private List<String> getAllTrackerItemIds() throws BugTrackerException {
		try {
            // A lower bound of 0 is passed, so the retrieval is not narrowed by the last scan
            // time.
            return retrieveUpdatedTrackerItems(0)
                    .stream()
                    .map(item -> String.valueOf(item.getId()))
                    .toList();
		} catch (StorageException e) {
			// StorageException is wrapped so callers only deal with BugTrackerException.
			throw new BugTrackerException("Could not fetch all tracker items", e);
		}
	}

	private void fetchTrackerItemFields(List<TrackerItem> trackerItems) throws BugTrackerException {
		// The project of each tracker is resolved once up front, since the wiki-to-HTML call needs
		// a project id.
		Map<Integer, Integer> trackerToProject = fetchTrackerToProjectMapping(trackerItems);
		for (TrackerItem trackerItem : trackerItems) {
			fetchTrackerItemFields(trackerItem);
			// Fields are loaded before conversion because the conversion walks the fields the item
			// holds.
			int projectId = trackerToProject.get(trackerItem.getTracker().getId());
			convertWikiTextFieldsToHTML(trackerItem, projectId);
		}
	}

	private Map<Integer, Integer> fetchTrackerToProjectMapping(List<TrackerItem> trackerItems)
			throws BugTrackerException {
		// distinct keeps the remote calls to one per tracker; for example, five items in two
		// trackers cause two getTracker calls.
		List<Integer> trackerIds = trackerItems.stream().map(i -> i.getTracker().getId()).distinct().toList();
		Map<Integer, Integer> trackerToProject = new HashMap<>();
		for (Integer trackerId : trackerIds) {
			try {
				Response<Tracker> trackerResponse = codebeamerClient.getTracker(trackerId).execute();
				if (trackerResponse.body() != null) {
					int projectId = trackerResponse.body().getProjectId();
					trackerToProject.put(trackerId, projectId);
				} else {
					// When the response has no body, the tracker is logged and left out of the map
					// instead of failing the import.
					LOGGER.error(
							"Could not fetch tracker from codebeamer due to error: %s".formatted(
									trackerResponse.errorBody()));
				}
			} catch (IOException e) {
				// A network failure aborts the whole retrieval.
				throw new BugTrackerException("Could not fetch trackers from codebeamer.", e);
			}
		}
		return trackerToProject;
	}

	private void fetchTrackerItemFields(TrackerItem trackerItem) throws BugTrackerException {
		Call<TrackerItemField> trackerItemFieldsCall = codebeamerClient.getTrackerItemFields(trackerItem.getId());
		try {
			Response<TrackerItemField> response = trackerItemFieldsCall.execute();
			// On an error response the item keeps whatever fields it had, and the error body is
			// logged.
			if (response.body() != null) {
				trackerItem.setFields(response.body().getAllFields());
			} else {
				LOGGER.error(
						"Could not find fields of item with ID %d due to error: %s".formatted(trackerItem.getId(),
								response.errorBody()));
			}
		} catch (IOException e) {
			throw new BugTrackerException("Could not fetch fields of tracker item " + trackerItem.getId(), e);
		}
	}

	/** Retrieves the relations for the given tracker items. */
	private void fetchTrackerItemRelations(List<TrackerItem> trackerItems) throws BugTrackerException {
		// A fresh map each call, so relations from an earlier run never mix with the current
		// batch.
		trackerItemRelationsResult = new HashMap<>();
		List<TrackerItemReference> trackerItemReferences =
				trackerItems.stream().map(TrackerItem::toTrackerItemReference).toList();
		// One batch request covers all changed items, rather than one request per item.
		TrackerItemsRequest request = new TrackerItemsRequest(trackerItemReferences, "");
		Call<List<TrackerItemRelationsResult>> call = codebeamerClient.getTrackerItemRelations(request);
		try {
            List<TrackerItemRelationsResult> relationsResults = call.execute().body();
            // With no body the map stays empty, so createIssue passes null relations for every
            // item.
            if (relationsResults == null) {
                return;
            }
			for (TrackerItemRelationsResult relationsResult : relationsResults) {
				// Association resolution is handed the client, so it can make further remote
				// calls.
				List<Association> associations = relationsResult.resolveAssociations(codebeamerClient);
				// Keyed by the id of the result's item, which matches trackerItem.getId() in
				// createIssue.
				trackerItemRelationsResult.put(relationsResult.itemId().id(), associations);
			}
		} catch (IOException e) {
			throw new BugTrackerException("Could not fetch item relations from codebeamer.", e);
		}
	}

	private void convertWikiTextFieldsToHTML(TrackerItem trackerItem, int projectId) throws BugTrackerException {
		for (Map.Entry<String, AbstractFieldValue> entry : trackerItem.getFields().entrySet()) {
			// Wiki text field values are converted to HTML in place; values of other field types
			// are left as they are.
			if (entry.getValue() instanceof WikiTextFieldValue wikiField) {
				String markup = wikiField.getValue();
				String html = convertMarkupToHTML(markup, trackerItem.getId(), projectId);
				wikiField.setValue(html);
			}
		}
		// The description is converted only when its format is WIKI.
		if (trackerItem.getDescriptionFormat() == EDescriptionFormat.WIKI) {
			String markup = trackerItem.getDescription();
			String html = convertMarkupToHTML(markup, trackerItem.getId(), projectId);
			trackerItem.setDescription(html);
		}
	}

	private String convertMarkupToHTML(String markup, int itemID, int projectId) throws BugTrackerException {
		// Null or empty markup is returned as it is, without a remote call.
		if (StringUtils.isEmpty(markup)) {
			return markup;
		}
		try {
			Response<String> htmlResponse = codebeamerClient.wiki2html(projectId, new MarkupRequest(markup, itemID)).execute();
			// On a non-successful response the error is logged and the original markup is returned
			// below, so the item still imports with unconverted text.
			if (htmlResponse.isSuccessful()) {
				return htmlResponse.body();
			} else {
				LOGGER.error("Could not convert wiki markup to html for item %s".formatted(itemID));
			}
		} catch (IOException e) {
			throw new BugTrackerException("Could not convert wiki markup to html", e);
		}
		return markup;
	}

	@Override
	protected SpecItem createIssue(TrackerItem trackerItem, String url, Map<String, String> typeAbbreviation,
			long startTimestamp, Map<String, String> trackerNameToTypeMapping) {
		// Relations can be null here when the batch response held no entry for this item.
		SpecItem specItem = trackerItem.toSpecItem(connectorId, url,
				trackerItemRelationsResult.get(trackerItem.getId()), typeAbbreviation, trackerNameToTypeMapping,
				startTimestamp, getCodeBeamerServerTimeZone());
		// The test-case check uses the type name and its configured abbreviation, which is null
		// for types not listed in includedTrackerTypes.
		if (isTestItem(new MelnevoIssueTypeInfo(trackerItem.getTypeName(),
				typeAbbreviation.get(trackerItem.getTypeName())))) {
			return trackerItem.toManualTestCase(specItem);
		}
		return specItem;
	}

	/** Rethrows the given throwable unchanged without declaring it, so checked exceptions can leave a lambda. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
		// Generics erasure makes this cast unchecked at runtime, so the original throwable
		// propagates as is; the declared RuntimeException return only lets callers write throw.
		throw (T) thrown;
	}
}
