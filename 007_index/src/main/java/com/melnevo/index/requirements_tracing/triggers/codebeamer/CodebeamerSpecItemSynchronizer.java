/*
 * Synchronizes codebeamer tracker items into spec items. retrieveUpdatedItems fetches the items
 * changed since the later of two timestamps. Only when there are any does it load all their
 * relations in one request into a field, then load each item's fields and convert wiki text to
 * HTML through the server, per project. createIssue then builds each SpecItem from the stored
 * relations and turns test types into ManualTestCases. The items are attributed to a fixed author
 * and combined with the deletions from a cleanup, which init enables or replaces with a no-op
 * strategy.
 */
package com.melnevo.index.requirements_tracing.triggers.codebeamer;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IIssueHistoryIndex;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.issues.cleanup.IWorkItemCleanupStrategy;
import com.melnevo.index.issues.cleanup.NoOpCleanupStrategy;
import com.melnevo.index.issues.cleanup.OnceEveryDayCleanupStrategy;
import com.melnevo.index.issues.cleanup.WorkItemCleaner;
import com.melnevo.index.issues.codebeamer.CodebeamerSynchronizerBase;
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
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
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

@AnalysisStep(hints = { EAnalysisStepParameter.IGNORE_FOR_ROLLBACK })
public class CodebeamerSpecItemSynchronizer extends CodebeamerSynchronizerBase<SpecItem> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Index containing the issues as they were during the previous revision.
	 */
	@IndexAccess(value = EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY, indexName = "spec-items")
	protected SpecItemIndex previousIssueIndex;

	/** Index for storing the current snapshots of the issues. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected SpecItemHistoryIndex specItemHistoryIndex;

	// Filled from nested step parameters, but used only when cleanup-enabled is true.
	@StepParameterObject
	private final OnceEveryDayCleanupStrategy baseCleanupStrategy = new OnceEveryDayCleanupStrategy();

	/** Determines whether work item cleanups are performed or not */
	@StepParameter(value = "cleanup-enabled", optional = true)
	protected boolean cleanupEnabled = false;

	/**
	 * Mapping from tracker names to the types of the spec items created from their items.
	 */
	@StepParameter(value = "Tracker to Types Mapping", optional = true)
	private final PairList<String, String> trackerNameToTypeMapping = new PairList<>();

	/** Needs to be saved here because it will be needed in {@link #createIssue} */
	private Map<Integer, List<Association>> trackerItemRelationsResult;

	// Set by init and read by performCleanupIfNecessary, so init must run before any update is
	// retrieved.
	private IWorkItemCleanupStrategy resolvedCleanupStrategy;

	@Override
	protected IssueIndexBase<SpecItem> getWorkItemIndex() {
		return previousIssueIndex;
	}

	@Override
	protected IIssueHistoryIndex<SpecItem> getIssueHistoryIndex() {
		return specItemHistoryIndex;
	}

	@Override
	protected void init() throws BugTrackerException {
		super.init();
		// Runs after super.init; with cleanup disabled, a no-op strategy is used.
		initCleanupStrategy();
	}

	private void initCleanupStrategy() {
		if (cleanupEnabled) {
			resolvedCleanupStrategy = baseCleanupStrategy;
		} else {
			resolvedCleanupStrategy = new NoOpCleanupStrategy();
		}
	}

	@Override
	protected WorkItemUpdateResult retrieveUpdatedItems(long lastScanTimestamp, long startTimestamp,
			long onlyItemsChangedAfterTimestamp) throws BugTrackerException, StorageException {
		// The later threshold wins. For example, with last scan 5000 and lower bound 8000, only
		// items changed after 8000 are requested.
		List<TrackerItem> trackerItems = retrieveUpdatedTrackerItems(
				Math.max(lastScanTimestamp, onlyItemsChangedAfterTimestamp));
		// With no items, no requests are made, and createIssue is not reached either because the
		// stream is empty.
		if (!trackerItems.isEmpty()) {
			// Relations have to be loaded before createIssue runs, because it reads them from the
			// trackerItemRelationsResult field.
			fetchTrackerItemRelations(trackerItems);
			fetchTrackerItemFields(trackerItems);
		}

		// Maps tracker type names to abbreviations; createIssue looks up each item's type name
		// here.
		Map<String, String> typeAbbreviation = includedTrackerTypes.toMap();
		Map<String, String> trackerNamesToTypes = trackerNameToTypeMapping.toMap();
		List<SpecItem> workItems = trackerItems.stream()
				.map(trackerItem -> createIssue(trackerItem, getUrl(), typeAbbreviation, startTimestamp,
						trackerNamesToTypes))
				.toList();

		WorkItemUpdateResult.Builder<SpecItem> builder = resultBuilder();
		// Every item is attributed to the fixed author "Melnevo", one entry per item.
		builder.addItemsWithAuthor(
					PairList.zip(workItems, Stream.generate(() -> "Melnevo").limit(workItems.size()).toList()))
				.addDeletions(performCleanupIfNecessary());
		return builder.build();
	}

	// A new cleaner is built on each call. Its supplier lists every tracker item ID as a string,
	// and a BugTrackerException thrown inside the lambda is passed through rethrow, so it leaves
	// unchanged despite the supplier not declaring it.
	private Map<MelnevoIssueId, Long> performCleanupIfNecessary() throws BugTrackerException, StorageException {
		return new WorkItemCleaner<>(getWorkItemIndex(), getIssueHistoryIndex(), connectorId, resolvedCleanupStrategy)
				.performCleanupIfNecessary(getCurrentImportStart(), () -> {
					try {
						return new HashSet<>(getAllTrackerItemIds());
					} catch (BugTrackerException e) {
						throw rethrow(e);
					}
				});
	}

	private List<String> getAllTrackerItemIds() throws BugTrackerException {
		try {
			// Reuses the update query with threshold 0; a StorageException from it is wrapped into
			// a BugTrackerException.
			return retrieveUpdatedTrackerItems(0).stream()
				.map(item -> String.valueOf(item.getId()))
				.toList();
		} catch (StorageException e) {
			throw new BugTrackerException("Could not fetch all tracker items", e);
		}
	}

	private void fetchTrackerItemFields(List<TrackerItem> trackerItems) throws BugTrackerException {
		// Trackers are looked up once each, not once per item. An item whose tracker has no known
		// project keeps its fields but gets no wiki conversion.
		Map<Integer, Integer> trackerToProject = fetchTrackerToProjectMapping(trackerItems);
		for (TrackerItem trackerItem : trackerItems) {
			fetchTrackerItemFields(trackerItem);
			Integer projectId = trackerToProject.get(trackerItem.getTracker().getId());
			if (projectId != null) {
				convertWikiTextFieldsToHTML(trackerItem, projectId);
			}
		}
	}

	private Map<Integer, Integer> fetchTrackerToProjectMapping(List<TrackerItem> trackerItems)
			throws BugTrackerException {
		List<Integer> trackerIds = trackerItems.stream().map(i -> i.getTracker().getId()).distinct().toList();

		Map<Integer, Integer> trackerToProject = new HashMap<>();
		for (Integer trackerId : trackerIds) {
			try {
				Response<Tracker> trackerResponse = codebeamerClient.getTracker(trackerId).execute();
				// A tracker without a body is logged and skipped, whereas an IOException aborts
				// the whole retrieval.
				if (trackerResponse.body() == null) {
					LOGGER.error("Could not fetch tracker from codebeamer due to error: %s"
							.formatted(trackerResponse.errorBody()));
					continue;
				}
				int projectId = trackerResponse.body().getProjectId();
				trackerToProject.put(trackerId, projectId);
			} catch (IOException e) {
				throw new BugTrackerException("Could not fetch trackers from codebeamer.", e);
			}
		}
		return trackerToProject;
	}

	private void fetchTrackerItemFields(TrackerItem trackerItem) throws BugTrackerException {
		// One request is made per item.
		Call<TrackerItemField> trackerItemFieldsCall = codebeamerClient.getTrackerItemFields(trackerItem.getId());

		try {
			Response<TrackerItemField> response = trackerItemFieldsCall.execute();

			// When the fields cannot be read, the item keeps whatever fields it had, and the error
			// is only logged.
			if (response.body() != null) {
				trackerItem.setFields(response.body().getAllFields());
			} else {
				LOGGER.error("Could not find fields of item with ID %d due to error: %s"
						.formatted(trackerItem.getId(), response.errorBody()));
			}
		} catch (IOException e) {
			throw new BugTrackerException("Could not fetch fields of tracker item " + trackerItem.getId(), e);
		}
	}

	private void fetchTrackerItemRelations(List<TrackerItem> trackerItems) throws BugTrackerException {
		// A fresh map on every call keeps relations from an earlier run from being reused.
		trackerItemRelationsResult = new HashMap<>();
		List<TrackerItemReference> trackerItemReferences = trackerItems.stream().map(TrackerItem::toTrackerItemReference)
				.toList();
		TrackerItemsRequest request = new TrackerItemsRequest(trackerItemReferences, "");
		Call<List<TrackerItemRelationsResult>> call = codebeamerClient.getTrackerItemRelations(request);

		try {
			List<TrackerItemRelationsResult> relationsResults = call.execute().body();
			// With no body the map stays empty, and createIssue then passes null relations for
			// every item.
			if (relationsResults == null) {
				return;
			}

			for (TrackerItemRelationsResult relationsResult : relationsResults) {
				List<Association> associations = relationsResult.resolveAssociations(codebeamerClient);
				// Keyed by item ID, which createIssue uses for the lookup.
				trackerItemRelationsResult.put(relationsResult.itemId().id(), associations);
			}
		} catch (IOException e) {
			throw new BugTrackerException("Could not fetch item relations from codebeamer.", e);
		}
	}

	private void convertWikiTextFieldsToHTML(TrackerItem trackerItem, int projectId) throws BugTrackerException {
		for (Map.Entry<String, AbstractFieldValue> entry : trackerItem.getFields().entrySet()) {
			// Wiki field values are replaced in place on the item's field objects.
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
		// Empty markup is returned as is, without a server request.
		if (StringUtils.isEmpty(markup)) {
			return markup;
		}
		try {
			Response<String> htmlResponse = codebeamerClient.wiki2html(projectId, new MarkupRequest(markup, itemID))
					.execute();
			// An unsuccessful response is logged and the original markup is kept; only an
			// IOException aborts.
			if (htmlResponse.isSuccessful()) {
				return htmlResponse.body();
			} else {
				LOGGER.error("Could not convert wiki markup to html for item %s".formatted(itemID));
				return markup;
			}
		} catch (IOException e) {
			throw new BugTrackerException("Could not convert wiki markup to html", e);
		}
	}

	@Override
	protected SpecItem createIssue(TrackerItem trackerItem, String url, Map<String, String> typeAbbreviation,
			long startTimestamp, Map<String, String> trackerNameToTypeMapping) {
		// An item without an entry in the relations map gets null relations.
		SpecItem specItem = trackerItem.toSpecItem(connectorId, url, trackerItemRelationsResult.get(trackerItem.getId()),
				typeAbbreviation, trackerNameToTypeMapping, startTimestamp, getCodeBeamerServerTimeZone());
		// The test check uses the type name and its abbreviation from the included tracker types;
		// a type with no abbreviation passes null.
		if (isTestItem(new MelnevoIssueTypeInfo(trackerItem.getTypeName(), typeAbbreviation.get(trackerItem.getTypeName())))) {
			return trackerItem.toManualTestCase(specItem);
		}
		return specItem;
	}

	/** Rethrows the given exception unchanged, without having to declare it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is erased and T is inferred as an unchecked type at the call site, so the
		// original exception is thrown unchanged. The RuntimeException return type lets callers
		// write throw rethrow(e).
		throw (T) thrown;
	}

}
