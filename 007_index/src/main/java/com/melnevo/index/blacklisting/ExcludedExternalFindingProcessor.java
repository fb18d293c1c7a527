package com.melnevo.index.blacklisting;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.findings.FindingTypeDescription;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.BlacklistingOption;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/** Adds empty/deletes tolerations from Melnevo, based on their appearance in external analysis data. */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class ExcludedExternalFindingProcessor extends ChangeProcessorAnalysisStep {

	/** Tools that have no approval workflow. */
	private static final Set<EAnalysisTool> TOOLS_WITHOUT_APPROVAL_WORKFLOW = Set.of(EAnalysisTool.FORTIFY);

	/** Tools that have a priority in the blacklisting workflow */
	private static final Set<EAnalysisTool> TOOLS_WITH_PRIORITY = Set.of(EAnalysisTool.FORTIFY);

	@DeltaSource(TrackedFindingsByIdIndex.class)
	private KeyDelta findingsDelta;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY)
	private TrackedFindingsByIdIndex trackedFindingsIndex;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY)
	private FindingsSchemaIndex schemaIndex;

	@IndexAccess(value = EIndexAccessMode.READ_WRITE)
	private FindingBlacklistIndex findingBlacklistIndex;

	@IndexAccess(value = EIndexAccessMode.READ_WRITE, skipDeltaCreation = true)
	private BranchAgnosticFindingBlacklistIndex branchAgnosticFindingBlacklistIndex;

	@IndexAccess(value = EIndexAccessMode.READ_WRITE)
	private FindingBlacklistEventIndex findingBlacklistEventIndex;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY)
	private ProjectOptionIndex projectOptionIndex;

	@GlobalIndexAccess(value = EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	/**
	 * Processes changes made via external analysis data.
	 */
	@Override
	public void execute() throws Exception {
		ExternalFindings findings = getExternallyToleratedFindings();
		// Returns before any blacklist read when the delta touched no externally marked or
		// unmarked finding.
		if (findings.toleratedFindings.isEmpty() && findings.untoleratedFindings.isEmpty() && findings.falsePositiveFindings.isEmpty()) {
			// nothing to do
			return;
		}

		// find existing info
		Set<String> allMarkedFindingIds = new HashSet<>(findingBlacklistIndex.getAllFindingIds());

		/*
		 * If there are newly untolerated findings, remove the corresponding blacklist infos (if they originate from
		 * this special source).
		 */
		if (!findings.untoleratedFindings.isEmpty()) {
			// Removals run before additions so a finding that comes back marked in the same run
			// ends up with a fresh entry.
			handleNoLongerMarkedFindings(findings, allMarkedFindingIds);
		}

		/*
		 * Find newly marked findings. These are filtered out if already contained in the blacklist index. In case the
		 * blacklist contains info that has been marked as false positive/toleration in other tools, the external
		 * classification is preserved.
		 */
		if (!findings.toleratedFindings.isEmpty() || !findings.falsePositiveFindings.isEmpty()) {
			handleNewlyMarkedFindings(findings, allMarkedFindingIds);
		}
	}

	private void handleNewlyMarkedFindings(ExternalFindings findings, Set<String> allMarkedFindingIds)
			throws StorageException {
		FindingBlacklistInfosAndEvents dto = createBlacklistInfos(findings, allMarkedFindingIds);
		// Events are only created for newly marked findings; if there are none, refreshed infos
		// for already marked findings are also not written.
		if (dto.events.isEmpty()) {
			return;
		}
		// Events are stored before the blacklist entries; later runs read them to skip findings
		// whose exclusion was removed.
		findingBlacklistEventIndex.storeEvents(dto.events);
		// The branch agnostic index keeps the newer of stored and incoming infos, while the branch
		// index is overwritten unconditionally.
		branchAgnosticFindingBlacklistIndex.setIfNewer(dto.infos);
		findingBlacklistIndex.setBlacklistInfos(dto.infos);
	}

	/** Creates a dto with the updated blacklist infos and the events. */
	private FindingBlacklistInfosAndEvents createBlacklistInfos(ExternalFindings findings,
																Set<String> allMarkedFindingIds)
			throws StorageException {

		// Splits each marking into new and already blacklisted findings; only new ones get events
		// and a fresh approval state.
		List<TrackedFinding> newlyFalsePositiveFindings = findings.falsePositiveFindings.stream()
				.filter(f -> !allMarkedFindingIds.contains(f.getId())).toList();
		List<TrackedFinding> newlyToleratedFindings = findings.toleratedFindings.stream()
				.filter(f -> !allMarkedFindingIds.contains(f.getId())).toList();
		List<TrackedFinding> existingFalsePositiveFindings = findings.falsePositiveFindings.stream()
				.filter(f -> allMarkedFindingIds.contains(f.getId())).toList();
		List<TrackedFinding> existingToleratedFindings = findings.toleratedFindings.stream()
				.filter(f -> allMarkedFindingIds.contains(f.getId())).toList();

		List<TrackedFinding> allFindings = new ArrayList<>();
		allFindings.addAll(newlyFalsePositiveFindings);
		allFindings.addAll(newlyToleratedFindings);
		allFindings.addAll(existingFalsePositiveFindings);
		allFindings.addAll(existingToleratedFindings);

		// Descriptions are fetched once for all four groups so getTool can resolve each finding's
		// tool.
		CodeScopeAware<Map<String, FindingTypeDescription>> findingTypeDescriptions = getFindingTypeDescriptions(allFindings);
		PairList<String, FindingBlacklistInfo> infos = new PairList<>();
		List<FindingBlacklistEvent> events = new ArrayList<>();
		FindingExclusionApprovalOption approvalOption = FindingExclusionApprovalOption.getInstance(projectOptionIndex);
		addBlacklistInfosAndEvents(newlyFalsePositiveFindings, EFindingBlacklistType.FALSE_POSITIVE,
				findingTypeDescriptions, approvalOption, infos, events);
		addBlacklistInfosAndEvents(newlyToleratedFindings, EFindingBlacklistType.TOLERATION,
				findingTypeDescriptions, approvalOption, infos, events);

		// For existing classifications, we only preserve the approval workflow state for tools with priority.
		// We do not create new events for these.
		addBlacklistInfosAndEventsPreservingApproval(existingFalsePositiveFindings,
				findingTypeDescriptions, infos);
		// Existing entries are written back unchanged; for tools with priority this keeps their
		// approval state across reruns.
		addBlacklistInfosAndEventsPreservingApproval(existingToleratedFindings,
				findingTypeDescriptions, infos);
		return new FindingBlacklistInfosAndEvents(infos, events);
	}

	/**
	 * Adds blacklist infos and events for the given findings.
	 */
	private void addBlacklistInfosAndEvents(List<TrackedFinding> findings,
											EFindingBlacklistType blacklistType,
											CodeScopeAware<Map<String, FindingTypeDescription>> findingTypeDescriptions,
											FindingExclusionApprovalOption approvalOption,
											PairList<String, FindingBlacklistInfo> infos,
											List<FindingBlacklistEvent> events)
			throws StorageException {
		BlacklistingOption blacklistingOption = BlacklistingOption.getBlacklistingOption(serverOptionIndex);

		for (TrackedFinding finding : findings) {
			// Throws if the code scope or type id has no description in the schema index.
			EAnalysisTool tool = getTool(finding, findingTypeDescriptions);

			boolean notExternal = tool.isInternal();
			boolean tolerationDisabledForMetric = blacklistType == EFindingBlacklistType.TOLERATION
					&& blacklistingOption.isTolerationDisabledForQualityIndicator(finding.getCategoryName());
			boolean falsePositiveDisabledForMetric = blacklistType == EFindingBlacklistType.FALSE_POSITIVE
					&& blacklistingOption.isFalsePositiveDisabledForQualityIndicator(finding.getCategoryName());
			// Only findings from external tools in categories that allow this blacklist type get
			// an entry.
			boolean shouldSkip = notExternal || tolerationDisabledForMetric || falsePositiveDisabledForMetric;
			if (shouldSkip) {
				// Skip if the category is disabled for blacklisting or if the finding is not external.
				// Non-external findings may be here as well but we will skip them as we just want to have the "new"
				// blacklisting through external data.
				continue;
			}
			// For tools without priority, an earlier REMOVE event is final and a renewed external
			// mark is ignored; tools with priority always re-add.
			if (!TOOLS_WITH_PRIORITY.contains(tool)) {
				// If the tool has no priority, skip findings whose exclusion was removed before
				FindingBlacklistEvent event = findingBlacklistEventIndex.getEvent(finding.getId());
				if (event != null && event.getType() == EFindingBlacklistUpdateType.REMOVE) {
					continue;
				}
			}
			String toolName = tool.getReadableName();
			String rationale = createRationale(blacklistType, toolName);
			FindingBlacklistInfo.IApprovalState approvalState = determineApprovalState(finding, tool, approvalOption,
					toolName, rationale);
			// Entries are stamped with the scheduling commit time, which the branch agnostic index
			// compares in setIfNewer; the last argument marks the entry as tolerated externally.
			FindingBlacklistInfo info = new FindingBlacklistInfo(finding.getId(),
					getSchedulingCommit().getTimestamp(), toolName,
					rationale, blacklistType, approvalState, true);
			infos.add(info.getFindingId(), info);
			FindingBlacklistEvent event = FindingBlacklistEvent
					.createAddedEvent(info.getFindingId(), info.getRationale(),
							info, info.getUser(), finding.getLocation().getUniformPath());
			events.add(event);
		}
	}

	/**
	 * Adds only blacklist infos for the given findings while preserving their existing approval workflow state.
	 *
	 * No events are created since the finding is already in the blacklist.
	 */
	private void addBlacklistInfosAndEventsPreservingApproval(List<TrackedFinding> findings,
															  CodeScopeAware<Map<String, FindingTypeDescription>> findingTypeDescriptions,
															  PairList<String, FindingBlacklistInfo> infos)
			throws StorageException {
		if (findings.isEmpty()) {
			return;
		}

		// Fetch existing blacklist infos for all findings in one call
		List<String> findingIds = findings.stream().map(TrackedFinding::getId).toList();
		// Collectors.toMap throws on duplicate finding ids, so the index must return at most one
		// info per id.
		List<FindingBlacklistInfo> existingInfos = findingBlacklistIndex.getBlacklistInfos(findingIds);
		Map<String, FindingBlacklistInfo> existingInfoMap = existingInfos.stream()
				.collect(Collectors.toMap(FindingBlacklistInfo::getFindingId, info -> info));

		for (TrackedFinding finding : findings) {
			EAnalysisTool tool = getTool(finding, findingTypeDescriptions);
			if (tool.isInternal()) {
				// Only external findings are preserved.
				continue;
			}
			if (!TOOLS_WITH_PRIORITY.contains(tool)) {
				continue;
			}
			FindingBlacklistInfo existingInfo = existingInfoMap.get(finding.getId());
			if (existingInfo == null) {
				// No existing info to preserve
				continue;
			}
			// All fields, including the timestamp, are copied, so setIfNewer will not replace an
			// equal stored entry.
			FindingBlacklistInfo info = new FindingBlacklistInfo(finding.getId(),
					existingInfo.getTimestamp(), existingInfo.getUser(),
					existingInfo.getRationale(), existingInfo.getType(), existingInfo.getApprovalState(), existingInfo.isToleratedExternally());
			infos.add(info.getFindingId(), info);
		}
	}

	/**
	 * The text names the tool, e.g. "Tolerated in external tool " followed by the tool name.
	 */
	private static String createRationale(EFindingBlacklistType blacklistType, String toolName) {
		if (blacklistType == EFindingBlacklistType.FALSE_POSITIVE) {
			return "Marked as False Positive in external tool " + toolName;
		} else {
			return "Tolerated in external tool " + toolName;
		}
	}

	/**
	 * Pending only when the tool supports the workflow and project options require it; otherwise
	 * the tool itself is recorded as the approver at the commit time.
	 */
	private FindingBlacklistInfo.IApprovalState determineApprovalState(TrackedFinding finding, EAnalysisTool tool,
																	   FindingExclusionApprovalOption approvalOption,
																	   String toolName, String rationale) {
		boolean toolSupportsApprovalWorkflow = !TOOLS_WITHOUT_APPROVAL_WORKFLOW.contains(tool);
		boolean approvalWorkflowConfiguredForFinding = approvalOption.shouldUseApprovalWorkflow(finding);
		boolean useApprovalWorkflow = toolSupportsApprovalWorkflow && approvalWorkflowConfiguredForFinding;
		return useApprovalWorkflow ?
				new FindingBlacklistInfo.IApprovalState.Pending() :
				new FindingBlacklistInfo.IApprovalState.Approved(toolName,
						getSchedulingCommit().getTimestamp(),
						rationale);
	}

	/**
	 * Returns the finding type descriptions for the code scopes of the given findings.
	 */
	private CodeScopeAware<Map<String, FindingTypeDescription>> getFindingTypeDescriptions(
			List<TrackedFinding> newlyToleratedFindings) throws StorageException {
		CodeScopeAware<Set<String>> typeIdsByCodeScope = CodeScopeAware.empty();
		for (TrackedFinding finding : newlyToleratedFindings) {
			typeIdsByCodeScope.getOrComputeValue(finding.getCodeScopeName(), unused -> new HashSet<>())
					.add(finding.getTypeId());
		}
		// The schema index holds one set of descriptions, which serves every code scope.
		Map<String, FindingTypeDescription> descriptions = schemaIndex.getFindingTypeDescriptionsAsMap();
		return typeIdsByCodeScope.map(typeIds -> descriptions);
	}

	private static EAnalysisTool getTool(TrackedFinding finding,
										 CodeScopeAware<Map<String, FindingTypeDescription>> findingTypeDescriptions) {
		return findingTypeDescriptions.getValue(finding.getCodeScopeName()).get(finding.getTypeId()).getTool();
	}

	/**
	 * Adds empty/deletes tolerations from Melnevo, based on their appearance in external analysis data. If a
	 * tolerated finding is no longer tolerated, the corresponding blacklist info will be removed (if it originates from
	 * this special source).
	 */
	private void handleNoLongerMarkedFindings(ExternalFindings findings, Set<String> allMarkedFindingIds)
			throws StorageException {
		// Only findings currently on the blacklist are considered; unmarked findings never
		// blacklisted are ignored.
		Set<String> noLongerToleratedFindingIds = CollectionUtils.intersectionSet(allMarkedFindingIds,
				findings.untoleratedFindings.stream().map(TrackedFinding::getId).toList());
		List<FindingBlacklistInfo> blacklistInfos = findingBlacklistIndex
				.getBlacklistInfos(new ArrayList<>(noLongerToleratedFindingIds));
		// Entries created manually are kept; only those created from external marks are removed.
		List<FindingBlacklistInfo> infosToRemove = blacklistInfos.stream().filter(FindingBlacklistInfo::isToleratedExternally)
				.toList();
		if (!infosToRemove.isEmpty()) {
			findingBlacklistIndex
					.removeFromBlacklist(
							infosToRemove.stream().map(FindingBlacklistInfo::getFindingId).toList());
			PairList<String, Long> infos = infosToRemove.stream()
					.map(i -> Pair.createPair(i.getFindingId(), i.getTimestamp())).collect(PairList.toPairList());
			// Deletion uses the stored entry's own timestamp, so removeIfNewer keeps it in the
			// branch agnostic index unless that index holds an older entry.
			branchAgnosticFindingBlacklistIndex.removeIfNewer(infos);
		}
	}

	/**
	 * Returns the externally marked findings, split into false positive, tolerated and no longer marked findings.
	 */
	private ExternalFindings getExternallyToleratedFindings() throws StorageException {
		// Findings that ever had a blacklist event are rechecked too, not only those changed in
		// this delta.
		Set<String> changedFindings = new HashSet<>(findingsDelta.getAddedOrChangedKeysAsStrings());
		changedFindings.addAll(findingBlacklistEventIndex.getAllFindingIds());
		List<TrackedFinding> findings = trackedFindingsIndex.getFindings(new ArrayList<>(changedFindings));
		// Grouping by the raw property value means only Boolean true and false land in the keys
		// looked up below; other values are ignored.
		Map<Object, List<TrackedFinding>> findingsByFalsePositiveProperty = findings.stream()
				.filter(Objects::nonNull)
				.filter(f -> f.getProperty("Marked as False Positive externally") != null)
				.collect(Collectors.groupingBy(f -> f.getProperty("Marked as False Positive externally")));
		Map<Object, List<TrackedFinding>> findingsByToleratedProperty = findings.stream()
				.filter(Objects::nonNull)
				.filter(f -> f.getProperty("Tolerated Externally") != null)
				.collect(Collectors.groupingBy(f -> f.getProperty("Tolerated Externally")));

		// A finding must be explicitly false for both properties; lacking either property keeps it
		// out of the removal list.
		List<TrackedFinding> trackedFindings = getFindingsThatShouldBeRemovedFromExclusion(
				findingsByFalsePositiveProperty, findingsByToleratedProperty);

		return new ExternalFindings(
				findingsByFalsePositiveProperty.getOrDefault(true, CollectionUtils.emptyList()),
				findingsByToleratedProperty.getOrDefault(true, CollectionUtils.emptyList()),
				trackedFindings
		);
	}

	/**
	 * Returns the findings which are not tolerated and also not marked as false positive anymore. These findings need to
	 * be removed from the blacklist.
	 */
	private static List<TrackedFinding> getFindingsThatShouldBeRemovedFromExclusion(Map<Object, List<TrackedFinding>> findingsByFalsePositiveProperty, Map<Object, List<TrackedFinding>> findingsByToleratedProperty) {
		List<TrackedFinding> findingsThatAreNotTolerated = findingsByToleratedProperty.getOrDefault(false, CollectionUtils.emptyList());
		List<TrackedFinding> findingsThatAreNotFalsePositives = findingsByFalsePositiveProperty.getOrDefault(false, CollectionUtils.emptyList());

		// The intersection relies on TrackedFinding equality, and the set removes any duplicates.
		return new ArrayList<>(CollectionUtils.intersectionSet(findingsThatAreNotTolerated, findingsThatAreNotFalsePositives));
	}

	/**
	 * Record to group together the false positive findings, the tolerated findings and the no longer tolerated
	 * findings.
	 *
	 * @param falsePositiveFindings   The findings that are marked as false positives.
	 * @param toleratedFindings       The findings that are tolerated.
	 * @param untoleratedFindings     The findings that are no longer tolerated.
	 */
	private record ExternalFindings(List<TrackedFinding> falsePositiveFindings,
									List<TrackedFinding> toleratedFindings, List<TrackedFinding> untoleratedFindings) {
	}

	/**
	 * Record to group together the blacklist infos and the events that occurred.
	 *
	 * @param infos  The blacklist infos.
	 * @param events The events that occurred.
	 */
	private record FindingBlacklistInfosAndEvents(
			PairList<String, FindingBlacklistInfo> infos, List<FindingBlacklistEvent> events) {
	}


}
