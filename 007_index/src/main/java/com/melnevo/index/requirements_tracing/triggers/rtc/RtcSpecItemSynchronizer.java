/*
 * Synchronizes RTC work items into SpecItems that carry link roles and linked item IDs.
 * retrieveUpdatedItems turns the readable link role names into RTC link types and fetches modified
 * items. When link roles are configured, it also fills a field mapping internal to visible IDs,
 * which createIssue reads through RtcWorkItemLinkHelper. That field keeps its last value between
 * calls. The item-type pairs serve both as the fetch filter and as the source of type
 * abbreviations.
 */
package com.melnevo.index.requirements_tracing.triggers.rtc;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IIssueHistoryIndex;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.issues.rtc.RtcIssueSynchronizer;
import com.melnevo.index.issues.rtc.RtcSynchronizerBase;
import com.melnevo.index.issues.rtc.client.model.RtcWorkItem;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.tools.rtc.model.ERtcWorkItemLinkRole;
import com.melnevo.index.requirements_tracing.tools.util.WorkItemUtils;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * An RtcSynchronizer for {@link SpecItem}s.
 */
@AnalysisStep(hints = EAnalysisStepParameter.IGNORE_FOR_ROLLBACK)
public class RtcSpecItemSynchronizer extends RtcSynchronizerBase<SpecItem> {

	public static final String WORK_ITEM_LINKS_PARAMETER = "work-item-links";

	/**
	 * {@link ERtcWorkItemLinkRole links} determining that of how many other work items the requirements work items
	 * should be returned.
	 */
	@StepParameter(value = WORK_ITEM_LINKS_PARAMETER, optional = true)
	private List<String> additionalWorkItemLinks = new ArrayList<>();

	/**
	 * Pairs of RTC type name and abbreviation; the first elements filter the fetch, and the pairs
	 * map a type to its abbreviation in createIssue.
	 */
	@StepParameter(value = "item-type", optional = true)
	private final PairList<String, String> itemTypes = new PairList<>();

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected SpecItemHistoryIndex specItemHistoryIndex;

	@IndexAccess(value = EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY, indexName = "spec-items")
	private SpecItemIndex previousSpecItemIndex;

	@Override
	protected IIssueHistoryIndex<SpecItem> getIssueHistoryIndex() {
		return specItemHistoryIndex;
	}

	@Override
	protected IssueIndexBase<SpecItem> getWorkItemIndex() {
		return previousSpecItemIndex;
	}

	/** Translates internal to user-visible IDs for linked work items. */
	private Map<String, String> rtcInternalToVisibleId = Collections.emptyMap();

	@Override
	protected IssueTrackerSynchronizerBase.WorkItemUpdateResult retrieveUpdatedItems(long lastScanTimestamp,
			long startTimestamp, long onlyItemsChangedAfterTimestamp) throws BugTrackerException, StorageException {
		// Each configured readable role name becomes its RTC link type; an empty parameter gives
		// an empty list.
		List<String> workItemLinkTypes = CollectionUtils.map(additionalWorkItemLinks,
				ERtcWorkItemLinkRole::getTypeForReadableLinkRole);
		try {
			// Fetches items changed since the later of the two timestamps, restricted to the
			// configured projects, types and custom fields.
			List<RtcWorkItem> workItems = client.fetchModifiedWorkItems(new ArrayList<>(projects),
					Math.max(lastScanTimestamp, onlyItemsChangedAfterTimestamp), customFields, getItemTypes(),
					additionalFieldFilter, workItemLinkTypes
			);

			// Only items in this batch enter the map, so links to other items resolve to a null
			// ID; the role is still recorded, but with no ID added. Duplicate item IDs make
			// Collectors.toMap throw IllegalStateException. Without link roles the map stays empty
			// or keeps its earlier value.
			if (!additionalWorkItemLinks.isEmpty()) {
				rtcInternalToVisibleId =
						workItems.stream().collect(Collectors.toMap(RtcWorkItem::getItemId, RtcWorkItem::getIdAsString));
			}

			// A ServiceCallException from the fetch or here is rethrown as BugTrackerException.
			List<SpecItem> issues = retrieveIssueHistory(workItems, lastScanTimestamp, startTimestamp,
					workItemLinkTypes);
			return resultBuilder().addItems(issues).build();
		} catch (ServiceCallException e) {
			throw new BugTrackerException("Could not retrieve updated work items", e);
		}
	}

	/**
	 * Builds the common issue, then groups links by role. Roles and ID lists come from the same
	 * PairList, so index i of each list belongs together.
	 */
	@Override
	protected SpecItem createIssue(RtcWorkItem workItem, String connectorId, long overrideModificationTimestamp) {
		MelnevoIssue melnevoIssue = RtcIssueSynchronizer.createMelnevoIssue(workItem, connectorId,
				overrideModificationTimestamp);
		Map<String, List<String>> linkRolesAndLinkedSpecItems =
				RtcWorkItemLinkHelper.extractLinkRoles(workItem, rtcInternalToVisibleId);
		PairList<String, List<String>> linkRolesAndLinkedSpecItemsAsPairList =
				PairList.fromMap(linkRolesAndLinkedSpecItems);
		List<String> linkRoles = linkRolesAndLinkedSpecItemsAsPairList.getFirstList();
		List<List<String>> linkedSpecItems = linkRolesAndLinkedSpecItemsAsPairList.getSecondList();
		String type = melnevoIssue.getAdditionalFieldValue("Type");
		// Without a "Type" field value, the type and its abbreviation stay null.
		if (type == null) {
			return new SpecItem(melnevoIssue, Collections.emptyList(), Collections.emptyList(), linkRoles,
					linkedSpecItems, null, null);
		}

		// With item-type pairs [(Requirement, REQ)], type Requirement gives REQ; an unlisted type
		// falls back to a generated abbreviation. The map is rebuilt on each call.
		String typeAbbreviation = itemTypes.toMap().get(type);
		if (typeAbbreviation == null) {
			typeAbbreviation = WorkItemUtils.generateWorkItemNameAbbreviation(type);
		}
		return new SpecItem(melnevoIssue, Collections.emptyList(), Collections.emptyList(), linkRoles,
				linkedSpecItems, type, typeAbbreviation);
	}

	@Override
	protected Set<String> getItemTypes() {
		// A fresh set of the configured type names; duplicate names collapse into one entry.
		return new HashSet<>(itemTypes.getFirstList());
	}
}
