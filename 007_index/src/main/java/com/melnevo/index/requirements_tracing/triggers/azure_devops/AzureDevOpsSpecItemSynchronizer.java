/*
 * Synchronizes Azure DevOps work items into spec items, some of which become manual test cases.
 * init builds the type-to-abbreviation map from the item-type pairs, and it adds the test step
 * field to the custom fields when any test case types are set. createIssue resolves the configured
 * link roles and the type info, then builds a SpecItem and swaps it for a ManualTestCase when its
 * type or abbreviation is listed as a test type. The previous-revision spec item index serves as
 * the work item index and is handed to a new link resolver to add further updated items.
 */
package com.melnevo.index.requirements_tracing.triggers.azure_devops;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.tfs.TfsWorkItem;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.issues.tfs.TfsWorkItemSynchronizerBase;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.requirements_tracing.tools.util.WorkItemUtils;
import com.melnevo.wia.ManualTestCase;
import com.melnevo.wia.SpecItem;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueTypeInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Implementation for synchronizing work items of Azure DevOps with a Melnevo
 * Specification Item Trace index.
 */
@AnalysisStep(hints = {EAnalysisStepParameter.IGNORE_FOR_ROLLBACK})
public class AzureDevOpsSpecItemSynchronizer extends TfsWorkItemSynchronizerBase<SpecItem> {

    /**
     * Name of the custom field containing the test steps.
     */
    static final String TEST_STEP_CUSTOM_FIELD_NAME = "Microsoft.VSTS.TCM.Steps";

    /**
     * The parameter name for synchronizing spec items which get represented as {@link com.melnevo.wia.ManualTestCase}.
     */
    public static final String ITEM_TYPES_REPRESENTING_TEST_CASES_PARAMETER = "item-types-representing-test-cases";

    /**
     * The parameter name for getting other work items linked to the handled spec items.
     */
    public static final String INCLUDED_WORK_ITEM_LINK_ROLES_PARAMETER = "included-work-item-link-roles";

    /**
     * Index for storing the current snapshots of the items.
     */
    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private SpecItemHistoryIndex specItemHistoryIndex;

    /**
     * Index containing the spec items as they were during the previous revision.
     */
    @IndexAccess(value = EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY, indexName = "spec-items")
    private SpecItemIndex previousSpecItemIndex;

    /**
     * Mapping of Azure DevOps item types to Melnevo's TYPE property (e.g. for icons in the spec items
     * tab, or selection with predicates)
     */
    @StepParameter(value = "item-type", optional = true)
    private final PairList<String, String> itemTypes = new PairList<>();

    /**
     * The item types which shall be considered as equivalent to {@link com.melnevo.wia.ManualTestCase}.
     */
    @StepParameter(value = ITEM_TYPES_REPRESENTING_TEST_CASES_PARAMETER, optional = true)
    private final Set<String> itemTypesRepresentingTestCases = new HashSet<>();

    /**
     * The work item link roles to include.
     */
    @StepParameter(value = INCLUDED_WORK_ITEM_LINK_ROLES_PARAMETER, optional = true)
    private final PairList<String, String> includedWorkItemLinkRoles = new PairList<>();

    // Filled once in init from itemTypes; if two pairs name the same Azure type, the later pair's
    // abbreviation wins.
    private final Map<String, String> itemTypeToTypeAbbreviation = new HashMap<>();

    @Override
    protected void init() throws BugTrackerException {
        super.init();
        // resolveType reads this map, so it has to be filled before any item is created.
        buildWorkItemTypeToAbbreviationMap();
        ensureTestStepsAreLoadedIfRequired();
    }

    private void ensureTestStepsAreLoadedIfRequired() {
        // The raw test steps are only available as a custom field value, which createTestItem
        // reads. The field is added at most once, and only when some type counts as a test case.
        if (!itemTypesRepresentingTestCases.isEmpty() && !customFields.getFirstList().contains(
                TEST_STEP_CUSTOM_FIELD_NAME)) {
            // unfortunately, we have to manually define this field here
            customFields.add(TEST_STEP_CUSTOM_FIELD_NAME, false);
        }
    }

    @Override
    public SpecItemHistoryIndex getIssueHistoryIndex() {
        return specItemHistoryIndex;
    }

    @Override
    protected IssueIndexBase<SpecItem> getWorkItemIndex() {
        return previousSpecItemIndex;
    }

    @Override
    protected PairList<SpecItem, String> withAdditionalUpdatedItems(long lastScanTimestamp,
                                                                    PairList<SpecItem, String> issueUpdates)
            throws BugTrackerException, StorageException {
        // A new resolver is built on each call from the REST client, the previous spec index, the
        // connector, the projects and the link roles.
        AzureDevOpsAdditionalLinkResolver azureDevOpsAdditionalLinkResolver =
                new AzureDevOpsAdditionalLinkResolver(workItemRestClient, previousSpecItemIndex, connectorId, projects,
                        includedWorkItemLinkRoles);
        return azureDevOpsAdditionalLinkResolver.withAdditionalUpdatedItems(lastScanTimestamp, issueUpdates);
    }

    @Override
    protected SpecItem createIssue(MelnevoIssue preParsedIssue, TfsWorkItem tfsWorkItem, String type) {
        ResolvedRelations resolvedRelations = resolveRelations(tfsWorkItem);
        Map<String, List<String>> relations = resolvedRelations.relations();
        MelnevoIssueTypeInfo typeInfo = resolveType(type);

        // Relation names and relation targets are passed as two parallel lists; the LinkedHashMap
        // keeps both in the same order, so name i belongs to target list i.
        SpecItem specItem =
                new SpecItem(preParsedIssue, Collections.emptyList(), resolvedRelations.additionalParents(),
                        new ArrayList<>(relations.keySet()), new ArrayList<>(relations.values()), typeInfo.getType(),
                        typeInfo.getTypeAbbreviation());

        // A type counts as a test item if either its full name or its abbreviation is listed. For
        // example, the abbreviation "TC" matches even when only "TC" was configured.
        if (isTestItem(typeInfo)) {
            return createTestItem(specItem);
        }

        return specItem;
    }

    @Override
    protected long determineBoundaryTimestamp(long lastScanTimestamp, long startTimestamp, boolean isNew) {
        // The new boundary is never before the last scan. For example, with last scan 1000 and
        // start 900 the result is 1001; with start 2000 it is 2000. isNew has no effect here.
        return Math.max(lastScanTimestamp + 1, startTimestamp);
    }

    private @NonNull MelnevoIssueTypeInfo resolveType(String type) {
        // A missing type yields null type and null abbreviation; isTestItem then only matches if
        // null was put into the HashSet.
        if (type == null) {
            return new MelnevoIssueTypeInfo(null, null);
        }

        String typeAbbreviation = itemTypeToTypeAbbreviation.get(type);
        if (typeAbbreviation == null) {
            // Types with no configured pair get a generated abbreviation instead.
            typeAbbreviation = WorkItemUtils.generateWorkItemNameAbbreviation(type);
        }

        return new MelnevoIssueTypeInfo(type, typeAbbreviation);
    }

    private @NonNull ResolvedRelations resolveRelations(TfsWorkItem tfsWorkItem) {
        Map<String, List<String>> foundRelations = new LinkedHashMap<>();
        List<String> additionalParents = Collections.emptyList();
        // Each pair holds the visible role name first and the Azure link type name second.
        for (Pair<String, String> includedWorkItemType : includedWorkItemLinkRoles) {
            String internalName = includedWorkItemType.getSecond();
            List<String> relations = tfsWorkItem.getRelationsForType(internalName);
            // Parent links are treated separately and never enter the relations map. For example,
            // parents [A, B, C] give additional parents [B, C], while A is not recorded here.
            // additionalParents is a view on the returned list.
            if ("System.LinkTypes.Hierarchy-Reverse".equals(internalName)) {
                // all parents except the first one are additional parents
                if (relations.size() > 1) {
                    additionalParents = relations.subList(1, relations.size());
                }
                continue;
            }

            // Names are lowercased, so two roles differing only in case overwrite each other, and
            // the later one wins.
            String visibleName = includedWorkItemType.getFirst().toLowerCase();
            foundRelations.put(visibleName, relations);
        }

        return new ResolvedRelations(additionalParents, foundRelations);
    }

    private record ResolvedRelations(List<String> additionalParents, Map<String, List<String>> relations) {
    }

    private static @NonNull ManualTestCase createTestItem(SpecItem specItem) {
        // Reads the raw step markup fetched through the custom field added in
        // ensureTestStepsAreLoadedIfRequired.
        String rawTestSteps = specItem.getAdditionalFieldValue(TEST_STEP_CUSTOM_FIELD_NAME);
        List<ManualTestCase.TestStep> testSteps = AzureDevOpsTestStepsParser.parseTestSteps(rawTestSteps);

        ManualTestCase testItem = new ManualTestCase(specItem, testSteps);
        // Blanks the raw field after parsing, so the item keeps only the parsed steps and not the
        // raw markup as well.
        testItem.setCustomField(TEST_STEP_CUSTOM_FIELD_NAME, "");
        return testItem;
    }

    private boolean isTestItem(MelnevoIssueTypeInfo type) {
        return itemTypesRepresentingTestCases.contains(type.getType()) || itemTypesRepresentingTestCases.contains(
                type.getTypeAbbreviation());
    }

    @Override
    protected boolean shouldFetchRelations() {
        // Relations are requested only when at least one link role is configured; otherwise
        // resolveRelations produces an empty map.
        return !includedWorkItemLinkRoles.isEmpty();
    }

    @Override
    protected Set<String> getItemTypes() {
        // Only the Azure type names are used, and duplicates collapse into one entry.
        return new HashSet<>(itemTypes.getFirstList());
    }

    private void buildWorkItemTypeToAbbreviationMap() {
        for (Pair<String, String> workItem : itemTypes) {
            itemTypeToTypeAbbreviation.put(workItem.getFirst(), workItem.getSecond());
        }
    }

}
