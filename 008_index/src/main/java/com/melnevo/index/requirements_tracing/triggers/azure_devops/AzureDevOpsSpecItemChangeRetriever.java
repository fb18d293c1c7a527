package com.melnevo.index.requirements_tracing.triggers.azure_devops;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.tfs.TfsWorkItem;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IWorkItemChangeRetrieverStrategy;
import com.melnevo.index.issues.tfs.TfsWorkItemChangeRetrieverBase;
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

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.NonNull;

@AnalysisStep(hints = EAnalysisStepParameter.IGNORE_FOR_ROLLBACK)
public class AzureDevOpsSpecItemChangeRetriever extends TfsWorkItemChangeRetrieverBase<SpecItem> {

	/** The name of the field in Azure DevOps that contains the test steps. */
	/* package */ static final String TEST_STEP_CUSTOM_FIELD_NAME = "Microsoft.VSTS.TCM.Steps";

	/** Name of the step parameter that specifies which item types represent test cases. */
	public static final String ITEM_TYPES_REPRESENTING_TEST_CASES_PARAMETER = "item-types-representing-test-cases";

	/** Name of the step parameter that defines which work item link roles should be imported. */
	public static final String INCLUDED_WORK_ITEM_LINK_ROLES_PARAMETER = "included-work-item-link-roles";

	/** All work item types that should be imported. Maps from types to their abbreviations. */
	@StepParameter(value = "item-type", optional = true)
	private final PairList<String, String> itemTypes = new PairList<>();

	/**
	 * Set of work item types (by type or abbreviation) that should represent test cases. Their test steps are parsed
	 * from a dedicated field.
	 */
	@StepParameter(value = ITEM_TYPES_REPRESENTING_TEST_CASES_PARAMETER, optional = true)
	private final Set<String> itemTypesRepresentingTestCases = new HashSet<>();

	/**
	 * Work item link roles that are to be imported. Maps from visible names to the internal form of the link roles.
	 */
	@StepParameter(value = INCLUDED_WORK_ITEM_LINK_ROLES_PARAMETER, optional = true)
	private final PairList<String, String> includedWorkItemLinkRoles = new PairList<>();

	@StepParameterObject
	private final IWorkItemChangeRetrieverStrategy.SpecItems changeRetrieverStrategy = new IWorkItemChangeRetrieverStrategy.SpecItems();

	/** Maps work item types to their abbreviations. */
	private final Map<String, String> itemTypeToTypeAbbreviation = new HashMap<>();

	@Override
	protected IWorkItemChangeRetrieverStrategy<SpecItem> getStrategy() {
		return changeRetrieverStrategy;
	}

	@Override
	protected void init() throws BugTrackerException {
		super.init();
		buildWorkItemTypeToAbbreviationMap();
		// Runs after super.init() and only adds the steps field when test case types are
		// configured. A field name that is already listed is not added a second time.
		ensureTestStepsAreLoadedIfRequired();
	}

	private void ensureTestStepsAreLoadedIfRequired() {
		if (!itemTypesRepresentingTestCases.isEmpty() && !customFields.getFirstList().contains(TEST_STEP_CUSTOM_FIELD_NAME)) {
			customFields.add(TEST_STEP_CUSTOM_FIELD_NAME, false);
		}
	}

	@Override
	protected PairList<SpecItem, String> withAdditionalUpdatedItems(long lastScanTimestamp, PairList<SpecItem,
			String> issueUpdates) throws BugTrackerException, StorageException {
		// A new resolver is built on every call, using the link roles configured for this step.
		AzureDevOpsAdditionalLinkResolver azureDevOpsAdditionalLinkResolver =
				new AzureDevOpsAdditionalLinkResolver(workItemRestClient, changeRetrieverStrategy, connectorId,
						projects, includedWorkItemLinkRoles);
		return azureDevOpsAdditionalLinkResolver.withAdditionalUpdatedItems(lastScanTimestamp, issueUpdates);
	}

	@Override
	protected SpecItem createIssue(MelnevoIssue preParsedIssue, TfsWorkItem tfsWorkItem, String type) {
		ResolvedRelations resolvedRelations = resolveRelations(tfsWorkItem);
		Map<String, List<String>> relations = resolvedRelations.relations;
		MelnevoIssueTypeInfo typeInfo = resolveType(type);
		SpecItem specItem =
				new SpecItem(preParsedIssue, Collections.emptyList(), resolvedRelations.additionalParents,
						new ArrayList<>(relations.keySet()), new ArrayList<>(relations.values()), typeInfo.getType(),
						typeInfo.getTypeAbbreviation());

		// Either the full type name or its abbreviation may mark a test case, so the abbreviation
		// has to be resolved before this check.
		if (isTestItem(typeInfo)) {
			return createTestItem(specItem);
		}
		return specItem;
	}

	private record ResolvedRelations(List<String> additionalParents, Map<String, List<String>> relations) {
	}

	@Override
	protected long determineBoundaryTimestamp(long lastScanTimestamp, long startTimestamp, boolean isNew) {
		// The start timestamp is inclusive, so the earliest boundary is one past the last scan,
		// which keeps an item at exactly the last scan time from coming back. For example, a last
		// scan of 1000 with a start of 500 gives 1001.
		return Math.max(lastScanTimestamp + 1, startTimestamp);
	}

	private @NonNull MelnevoIssueTypeInfo resolveType(String type) {
		if (type == null) {
			// A null type yields a type info with both fields null, which never matches a
			// configured test type unless null was configured.
			return new MelnevoIssueTypeInfo(null, null);
		}
		String typeAbbreviation = itemTypeToTypeAbbreviation.get(type);
		if (typeAbbreviation == null) {
			// Types without a configured abbreviation get a generated one, so every non-null type
			// ends up with an abbreviation.
			typeAbbreviation = WorkItemUtils.generateWorkItemNameAbbreviation(type);
		}
		return new MelnevoIssueTypeInfo(type, typeAbbreviation);
	}

	private @NonNull ResolvedRelations resolveRelations(TfsWorkItem tfsWorkItem) {
		// A LinkedHashMap keeps the configured role order, so the key and value lists passed to
		// the SpecItem stay aligned.
		Map<String, List<String>> foundRelations = new LinkedHashMap<>();
		List<String> additionalParents = Collections.emptyList();
		for (Pair<String, String> includedWorkItemType : includedWorkItemLinkRoles) {
			String internalName = includedWorkItemType.getSecond();
			List<String> relations = tfsWorkItem.getRelationsForType(internalName);
			if ("System.LinkTypes.Hierarchy-Reverse".equals(internalName)) {
				// parent links are not kept as relations; all entries but the first and the last become additional parents
				if (relations.size() > 1) {
					// With fewer than three entries the sublist is empty, e.g. five entries [a, b,
					// c, d, e] yield [b, c, d]. The list is a view backed by the relations list
					// and is not copied.
					additionalParents = relations.subList(1, relations.size() - 1);
				}
			} else {
				// Relation keys are lower-cased, so visible names that differ only in case share
				// one key and the later role replaces the earlier one.
				String visibleName = includedWorkItemType.getFirst().toLowerCase();
				foundRelations.put(visibleName, relations);
			}
		}
		return new ResolvedRelations(additionalParents, foundRelations);
	}

	private static @NonNull ManualTestCase createTestItem(SpecItem specItem) {
		String rawTestSteps = specItem.getAdditionalFieldValue(TEST_STEP_CUSTOM_FIELD_NAME);
		List<ManualTestCase.TestStep> testSteps = AzureDevOpsTestStepsParser.parseTestSteps(rawTestSteps);
		ManualTestCase testItem = new ManualTestCase(specItem, testSteps);
		// field is parsed, so we exclude it from the output
		testItem.setCustomField(TEST_STEP_CUSTOM_FIELD_NAME, "");
		return testItem;
	}

	/** Determines if the given type is configured as a test item. */
	private boolean isTestItem(MelnevoIssueTypeInfo type) {
		return itemTypesRepresentingTestCases.contains(type.getType()) || itemTypesRepresentingTestCases.contains(type.getTypeAbbreviation());
	}

	@Override
	protected boolean shouldFetchRelations() {
		// Relations are only fetched when at least one link role is configured to be imported.
		return !includedWorkItemLinkRoles.isEmpty();
	}

	@Override
	protected Set<String> getItemTypes() {
		// Only the type names count here; the abbreviations are used for labelling only.
		return new HashSet<>(itemTypes.getFirstList());
	}

	private void buildWorkItemTypeToAbbreviationMap() {
		for (Pair<String, String> workItem : itemTypes) {
			// If a type is listed twice, the last abbreviation wins.
			itemTypeToTypeAbbreviation.put(workItem.getFirst(), workItem.getSecond());
		}
	}
}
