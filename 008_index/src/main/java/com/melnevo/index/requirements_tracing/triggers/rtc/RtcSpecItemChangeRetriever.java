package com.melnevo.index.requirements_tracing.triggers.rtc;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IWorkItemChangeRetrieverStrategy;
import com.melnevo.index.issues.WorkItemChangeRetrieverBase;
import com.melnevo.index.issues.rtc.RtcIssueChangeRetriever;
import com.melnevo.index.issues.rtc.RtcWorkItemChangeRetrieverBase;
import com.melnevo.index.issues.rtc.client.model.RtcWorkItem;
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
 * Change retriever for spec items from RTC.
 */
@AnalysisStep(hints = {EAnalysisStepParameter.IGNORE_FOR_ROLLBACK})
public class RtcSpecItemChangeRetriever extends RtcWorkItemChangeRetrieverBase<SpecItem> {

    public static final String WORK_ITEM_LINKS_PARAMETER = "work-item-links";

    /**
     * Additional work item links which identifies the types of links between work items which should be read into {@link SpecItem#getLinkedSpecItems()}
     */
    @StepParameter(value = WORK_ITEM_LINKS_PARAMETER, optional = true)
    private List<String> additionalWorkItemLinks = new ArrayList<>();

    /**
     * List of work item types that should be indexed. We map work item types to their abbreviations
     */
    @StepParameter(value = "item-type", optional = true)
    private final PairList<String, String> itemTypes = new PairList<>();

    /**
     * The strategy is used to determine which work items to index / update
     */
    @StepParameterObject
    private final IWorkItemChangeRetrieverStrategy.SpecItems changeRetrieverStrategy = new IWorkItemChangeRetrieverStrategy.SpecItems();

    /**
     * This keeps a reference to the rtc proprietary IDs and internal item ids of the work items that are retrieved. In
     * RTC we need to set the source id of links between items to the item ID and the target id to the rtc proprietary
     * ID which we need to resolve. This map allows us to resolve it.
     */
    private Map<String, String> rtcInternalToVisibleId = Collections.emptyMap();

    @Override
    protected IWorkItemChangeRetrieverStrategy<SpecItem> getStrategy() {
        return changeRetrieverStrategy;
    }

    @Override
    protected WorkItemChangeRetrieverBase.WorkItemUpdateResult<SpecItem> retrieveUpdatedItems(
            long lastScanTimestamp, long startTimestamp, long onlyItemsChangedAfterTimestamp
    )
            throws BugTrackerException, StorageException {

        // Link roles arrive as readable names and are turned into RTC link types before fetching,
        // so the same converted list drives both the fetch and the history retrieval.
        List<String> workItemLinkTypes = CollectionUtils.map(additionalWorkItemLinks, ERtcWorkItemLinkRole::getTypeForReadableLinkRole);

        try {
            // The lower bound is the later of the last scan and the configured cutoff, so items
            // changed before the cutoff are never fetched even on a first scan.
            List<RtcWorkItem> workItems = client.fetchModifiedWorkItems(
                    new ArrayList<>(projects),
                    Math.max(lastScanTimestamp, onlyItemsChangedAfterTimestamp),
                    customFields,
                    getItemTypes(),
                    additionalFieldFilter,
                    workItemLinkTypes
            );

            // The internal-to-visible id map is only rebuilt when extra link roles are configured;
            // otherwise the previous map, initially empty, stays in use for link resolution.
            if (!additionalWorkItemLinks.isEmpty()) {
                // Collectors.toMap throws IllegalStateException if two fetched work items share an
                // item id.
                rtcInternalToVisibleId =
                        workItems.stream().collect(Collectors.toMap(RtcWorkItem::getItemId, RtcWorkItem::getIdAsString));
            }

            // The map must be filled before this call, since creating spec items resolves link
            // targets through it.
            List<SpecItem> issues = retrieveIssueHistory(workItems, lastScanTimestamp, startTimestamp, workItemLinkTypes);
            return resultBuilder().addItems(issues).build();
        } catch (ServiceCallException e) {
            throw new BugTrackerException("Could not retrieve updated work items", e);
        }
    }

    @Override
    protected SpecItem createIssue(RtcWorkItem workItem, String connectorId, long overrideModificationTimestamp) {
        MelnevoIssue melnevoIssue = RtcIssueChangeRetriever.createMelnevoIssue(workItem, connectorId, overrideModificationTimestamp);
        // Link targets are given as internal ids and are resolved to visible ids through the map
        // filled during retrieval.
        Map<String, List<String>> linkRolesAndLinkedSpecItems = RtcWorkItemLinkHelper.extractLinkRoles(workItem, rtcInternalToVisibleId);
        // The pair list keeps roles and their linked items aligned by index, which the SpecItem
        // constructor relies on.
        PairList<String, List<String>> linkRolesAndLinkedSpecItemsAsPairList = PairList.fromMap(linkRolesAndLinkedSpecItems);
        List<String> linkRoles = linkRolesAndLinkedSpecItemsAsPairList.getFirstList();
        List<List<String>> linkedSpecItems = linkRolesAndLinkedSpecItemsAsPairList.getSecondList();

        String type = melnevoIssue.getAdditionalFieldValue("Type");

        // Items without a "Type" field get neither a type nor an abbreviation.
        if (type == null) {
            return new SpecItem(melnevoIssue, Collections.emptyList(), Collections.emptyList(), linkRoles, linkedSpecItems, null, null);
        }

        // A configured abbreviation wins; only unconfigured types get a generated one.
        String typeAbbreviation = itemTypes.toMap().get(type);

        if (typeAbbreviation == null) {
            typeAbbreviation = WorkItemUtils.generateWorkItemNameAbbreviation(type);
        }

        return new SpecItem(melnevoIssue, Collections.emptyList(), Collections.emptyList(), linkRoles, linkedSpecItems, type, typeAbbreviation);
    }

    @Override
    protected Set<String> getItemTypes() {
        // Only the type names are used as the fetch filter; the abbreviations are ignored here.
        return new HashSet<>(itemTypes.getFirstList());
    }
}
