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

/**
 * Analysis step that imports findings marked as tolerated or false positive in external tools into the
 * {@link FindingBlacklistIndex} and the {@link BranchAgnosticFindingBlacklistIndex}, creating blacklist events for
 * newly marked findings. Externally imported markings that are no longer present in the external tool are removed
 * again.
 *
 * <p>
 * The considered findings are the added or changed findings from the delta of the {@link TrackedFindingsByIdIndex}
 * together with all findings that have blacklist events.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class ExcludedExternalFindingProcessor extends ChangeProcessorAnalysisStep {

	/**
	 * Only added or changed keys of this delta are read; removed findings are not considered.
	 */
	@DeltaSource(TrackedFindingsByIdIndex.class)
	private KeyDelta findingsDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TrackedFindingsByIdIndex trackedFindingsIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingsSchemaIndex schemaIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingBlacklistIndex findingBlacklistIndex;

	/**
	 * Writes to the branch-agnostic index produce no delta, so they never trigger steps that
	 * depend on it.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, skipDeltaCreation = true)
	private BranchAgnosticFindingBlacklistIndex branchAgnosticFindingBlacklistIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingBlacklistEventIndex findingBlacklistEventIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ProjectOptionIndex projectOptionIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	@Override
	public void execute() throws Exception {
		ExternalFindings findings = getExternallyToleratedFindings();

		// With nothing marked or unmarked in the considered findings there is no index write at
		// all.
		if (findings.toleratedFindings.isEmpty() && findings.untoleratedFindings.isEmpty()
				&& findings.falsePositiveFindings.isEmpty()) {
			// no findings to process
			return;
		}

		// Snapshot of ids marked before this run; it decides both what is removed and which
		// findings count as newly marked.
		Set<String> allMarkedFindingIds = new HashSet<>(findingBlacklistIndex.getAllFindingIds());

		// Removal runs before additions, and both use the same snapshot taken before either
		// change.
		if (!findings.untoleratedFindings.isEmpty()) {
			handleNoLongerMarkedFindings(findings, allMarkedFindingIds);
		}

		if (!findings.toleratedFindings.isEmpty() || !findings.falsePositiveFindings.isEmpty()) {
			handleNewlyMarkedFindings(findings, allMarkedFindingIds);
		}
	}

	private void handleNewlyMarkedFindings(ExternalFindings findings, Set<String> allMarkedFindingIds)
			throws StorageException {
		FindingBlacklistInfosAndEvents dto = createBlacklistInfos(findings, allMarkedFindingIds);
		// Only newly marked findings produce events; if there are none, the re-published infos of
		// already marked findings are not written either.
		if (dto.events.isEmpty()) {
			return;
		}
		findingBlacklistEventIndex.storeEvents(dto.events);

		// The branch-agnostic index only accepts infos newer than what it holds, while the branch
		// index is overwritten unconditionally.
		branchAgnosticFindingBlacklistIndex.setIfNewer(dto.infos);
		findingBlacklistIndex.setBlacklistInfos(dto.infos);
	}

	private FindingBlacklistInfosAndEvents createBlacklistInfos(ExternalFindings findings,
			Set<String> allMarkedFindingIds) throws StorageException {

		// Separate findings into: already marked vs newly marked
		List<TrackedFinding> newlyFalsePositiveFindings = findings.falsePositiveFindings.stream()
				.filter(f -> !allMarkedFindingIds.contains(f.getId())).toList();
		// A finding flagged both false positive and tolerated appears in both lists, and its
		// tolerated info is added after the false-positive one.
		List<TrackedFinding> newlyToleratedFindings = findings.toleratedFindings.stream()
				.filter(f -> !allMarkedFindingIds.contains(f.getId())).toList();

		List<TrackedFinding> existingFalsePositiveFindings = findings.falsePositiveFindings.stream()
				.filter(f -> allMarkedFindingIds.contains(f.getId())).toList();
		List<TrackedFinding> existingToleratedFindings = findings.toleratedFindings.stream()
				.filter(f -> allMarkedFindingIds.contains(f.getId())).toList();

		// Combine all findings
		List<TrackedFinding> allFindings = new ArrayList<>();
		allFindings.addAll(newlyFalsePositiveFindings);
		allFindings.addAll(newlyToleratedFindings);
		allFindings.addAll(existingFalsePositiveFindings);
		allFindings.addAll(existingToleratedFindings);

		// One bulk schema lookup covers every finding, since the tool of each is needed below.
		CodeScopeAware<Map<String, FindingTypeDescription>> findingTypeDescriptions = getFindingTypeDescriptions(
				allFindings);

		PairList<String, FindingBlacklistInfo> infos = new PairList<>();
		List<FindingBlacklistEvent> events = new ArrayList<>();

		FindingExclusionApprovalOption approvalOption = FindingExclusionApprovalOption.getInstance(projectOptionIndex);

		addBlacklistInfosAndEvents(newlyFalsePositiveFindings, EFindingBlacklistType.FALSE_POSITIVE,
				findingTypeDescriptions, approvalOption, infos, events);

		addBlacklistInfosAndEvents(newlyToleratedFindings, EFindingBlacklistType.TOLERATION, findingTypeDescriptions,
				approvalOption, infos, events);

		addBlacklistInfosAndEventsPreservingApproval(existingFalsePositiveFindings, findingTypeDescriptions, infos);

		addBlacklistInfosAndEventsPreservingApproval(existingToleratedFindings, findingTypeDescriptions, infos);

		return new FindingBlacklistInfosAndEvents(infos, events);
	}

	private void addBlacklistInfosAndEvents(List<TrackedFinding> findings, EFindingBlacklistType blacklistType,
			CodeScopeAware<Map<String, FindingTypeDescription>> findingTypeDescriptions,
			FindingExclusionApprovalOption approvalOption, PairList<String, FindingBlacklistInfo> infos,
			List<FindingBlacklistEvent> events) throws StorageException {
		BlacklistingOption blacklistingOption = BlacklistingOption.getBlacklistingOption(serverOptionIndex);

		for (TrackedFinding finding : findings) {
			EAnalysisTool tool = getTool(finding, findingTypeDescriptions);

			// Internal tools are never imported, and markings of a type disabled for the finding's
			// quality indicator server-wide are ignored.
			if (tool.isInternal()
					|| blacklistType == EFindingBlacklistType.TOLERATION && blacklistingOption
							.isTolerationDisabledForQualityIndicator(finding.getCategoryName())
					|| blacklistType == EFindingBlacklistType.FALSE_POSITIVE && blacklistingOption
							.isFalsePositiveDisabledForQualityIndicator(finding.getCategoryName())) {
				continue;
			}

			// For non-priority tools a Melnevo user's explicit removal wins: a finding whose
			// last event is a removal is not marked again from the external tool.
			if (!ExternalFindingExclusionPolicy.isPriorityTool(tool)) {
				FindingBlacklistEvent event = findingBlacklistEventIndex.getEvent(finding.getId());
				if (event != null && event.getType() == EFindingBlacklistUpdateType.REMOVE) {
					continue;
				}
			}

			String toolName = tool.getReadableName();
			String rationale = createRationale(blacklistType, toolName);
			FindingBlacklistInfo.IApprovalState approvalState = determineApprovalState(finding, tool, approvalOption,
					toolName, rationale);

			// The scheduling commit's timestamp is used so infos and approvals carry the analysed
			// revision's time, not wall-clock time; the final flag marks the info as imported
			// externally.
			FindingBlacklistInfo info = new FindingBlacklistInfo(finding.getId(), getSchedulingCommit().getTimestamp(),
					toolName, rationale, blacklistType, approvalState, true);

			infos.add(info.getFindingId(), info);
			FindingBlacklistEvent event = FindingBlacklistEvent.createAddedEvent(info.getFindingId(),
					info.getRationale(), info.getUser(), finding.getLocation().getUniformPath(), info);
			events.add(event);
		}
	}

	/**
	 * Re-publishes the existing blacklist infos of already marked findings from priority tools, preserving their
	 * approval state. No blacklist events are created for these findings.
	 */
	private void addBlacklistInfosAndEventsPreservingApproval(List<TrackedFinding> findings,
			CodeScopeAware<Map<String, FindingTypeDescription>> findingTypeDescriptions,
			PairList<String, FindingBlacklistInfo> infos) throws StorageException {

		// Nothing to re-publish, so the index lookup is skipped.
		if (findings.isEmpty()) {
			return;
		}

		List<String> findingIds = findings.stream().map(TrackedFinding::getId).toList();
		List<FindingBlacklistInfo> existingInfos = findingBlacklistIndex.getBlacklistInfos(findingIds);
		// Collectors.toMap throws on duplicate keys, so this relies on the index returning at most
		// one info per finding id.
		Map<String, FindingBlacklistInfo> existingInfoMap = existingInfos.stream()
				.collect(Collectors.toMap(FindingBlacklistInfo::getFindingId, info -> info));

		for (TrackedFinding finding : findings) {
			EAnalysisTool tool = getTool(finding, findingTypeDescriptions);

			if (tool.isInternal()) {
				continue;
			}

			// Only priority tools re-publish existing infos; non-priority findings that are
			// already marked keep their stored info untouched.
			if (!ExternalFindingExclusionPolicy.isPriorityTool(tool)) {
				continue;
			}

			FindingBlacklistInfo existingInfo = existingInfoMap.get(finding.getId());
			if (existingInfo == null) {
				continue;
			}

			// The stored info is copied unchanged, so a pending or approved state, the user and
			// the original timestamp all survive the re-import.
			FindingBlacklistInfo info = new FindingBlacklistInfo(finding.getId(), existingInfo.getTimestamp(),
					existingInfo.getUser(), existingInfo.getRationale(), existingInfo.getType(),
					existingInfo.getApprovalState(), existingInfo.isToleratedExternally());

			infos.add(info.getFindingId(), info);
		}
	}

	private static String createRationale(EFindingBlacklistType blacklistType, String toolName) {
		if (blacklistType == EFindingBlacklistType.FALSE_POSITIVE) {
			return "Marked as False Positive in external tool " + toolName;
		}
		return "Tolerated in external tool " + toolName;
	}

	/**
	 * Determines the approval state for a blacklist info based on the tool's policy and configured approval settings.
	 * <p>
	 * The approval workflow is only applied if BOTH conditions are met:
	 * <ul>
	 * <li>The tool does not skip the workflow (e.g., Fortify bypasses approval workflow)</li>
	 * <li>The finding's approval option is configured to use the workflow</li>
	 * </ul>
	 *
	 * @param finding             the tracked finding being marked
	 * @param tool                the resolved analysis tool for the finding type
	 * @param approvalOption      the configured approval settings for the project
	 * @param toolName            the human-readable name of the tool (used for approved state)
	 * @param rationale           the rationale text (used for approved state)
	 * @return {@link FindingBlacklistInfo.IApprovalState.Approved} if the exclusion is auto-approved,
	 *         {@link FindingBlacklistInfo.IApprovalState.Pending} if it requires approval
	 */
	private FindingBlacklistInfo.IApprovalState determineApprovalState(TrackedFinding finding, EAnalysisTool tool,
			FindingExclusionApprovalOption approvalOption, String toolName, String rationale) {
		boolean toolSupportsApprovalWorkflow = !ExternalFindingExclusionPolicy.skipsApprovalWorkflow(tool);
		boolean approvalWorkflowConfiguredForFinding = approvalOption.shouldUseApprovalWorkflow(finding);
		// Approval is pending only when the tool allows the workflow and the project option asks
		// for it for this finding; otherwise it is approved at once in the tool's name.
		boolean useApprovalWorkflow = toolSupportsApprovalWorkflow && approvalWorkflowConfiguredForFinding;

		if (useApprovalWorkflow) {
			return new FindingBlacklistInfo.IApprovalState.Pending();
		}

		return new FindingBlacklistInfo.IApprovalState.Approved(toolName, getSchedulingCommit().getTimestamp(),
				rationale);
	}

	private CodeScopeAware<Map<String, FindingTypeDescription>> getFindingTypeDescriptions(
			List<TrackedFinding> newlyToleratedFindings) throws StorageException {
		CodeScopeAware<Set<String>> typeIdsByCodeScope = CodeScopeAware.empty();
		for (TrackedFinding finding : newlyToleratedFindings) {
			typeIdsByCodeScope.getOrComputeValue(finding.getCodeScopeName(), unused -> new HashSet<>())
					.add(finding.getTypeId());
		}
		return schemaIndex.getFindingTypeDescriptions(typeIdsByCodeScope);
	}

	private static EAnalysisTool getTool(TrackedFinding finding,
			CodeScopeAware<Map<String, FindingTypeDescription>> findingTypeDescriptions) {
		// Assumes the schema knows every code scope and type id; an unknown one fails with a
		// NullPointerException, which resolveTool in the policy guards against instead.
		return findingTypeDescriptions.getValue(finding.getCodeScopeName()).get(finding.getTypeId()).getTool();
	}

	private void handleNoLongerMarkedFindings(ExternalFindings findings, Set<String> allMarkedFindingIds)
			throws StorageException {
		// Only ids that are currently marked can be unmarked; other unmarked findings are ignored.
		Set<String> noLongerToleratedFindingIds = CollectionUtils.intersectionSet(allMarkedFindingIds,
				findings.untoleratedFindings.stream().map(TrackedFinding::getId).toList());

		List<FindingBlacklistInfo> blacklistInfos = findingBlacklistIndex
				.getBlacklistInfos(new ArrayList<>(noLongerToleratedFindingIds));
		// Only imported markings are lifted, so exclusions made inside Melnevo stay even when
		// the external tool clears its flag.
		List<FindingBlacklistInfo> infosToRemove = blacklistInfos.stream()
				.filter(FindingBlacklistInfo::isToleratedExternally).toList();

		if (!infosToRemove.isEmpty()) {
			findingBlacklistIndex.removeFromBlacklist(infosToRemove.stream().map(FindingBlacklistInfo::getFindingId)
					.toList());

			// Each removal carries the info's timestamp so the branch-agnostic index drops only
			// entries that are not newer.
			PairList<String, Long> infos = infosToRemove.stream()
					.map(i -> Pair.createPair(i.getFindingId(), i.getTimestamp())).collect(PairList.toPairList());
			branchAgnosticFindingBlacklistIndex.removeIfNewer(infos);
		}
	}

	private ExternalFindings getExternallyToleratedFindings() throws StorageException {
		// Findings with blacklist events are added so that markings changed externally are picked
		// up even when the finding itself is not in the delta.
		Set<String> changedFindings = new HashSet<>(findingsDelta.getAddedOrChangedKeysAsStrings());
		changedFindings.addAll(findingBlacklistEventIndex.getAllFindingIds());
		List<TrackedFinding> findings = trackedFindingsIndex.getFindings(new ArrayList<>(changedFindings));

		// Findings are grouped by property value; the true group is marked and the false group is
		// unmarked, while findings lacking the property are left out.
		Map<Object, List<TrackedFinding>> findingsByFalsePositiveProperty = findings.stream()
				.filter(Objects::nonNull)
				.filter(f -> f.getProperty("Marked as False Positive externally") != null)
				.collect(Collectors.groupingBy(f -> f.getProperty("Marked as False Positive externally")));

		Map<Object, List<TrackedFinding>> findingsByToleratedProperty = findings.stream()
				.filter(Objects::nonNull)
				.filter(f -> f.getProperty("Tolerated Externally") != null)
				.collect(Collectors.groupingBy(f -> f.getProperty("Tolerated Externally")));

		List<TrackedFinding> trackedFindings = getFindingsThatShouldBeRemovedFromExclusion(
				findingsByFalsePositiveProperty, findingsByToleratedProperty);

		return new ExternalFindings(
				findingsByFalsePositiveProperty.getOrDefault(true, CollectionUtils.emptyList()),
				findingsByToleratedProperty.getOrDefault(true, CollectionUtils.emptyList()),
				trackedFindings);
	}

	private static List<TrackedFinding> getFindingsThatShouldBeRemovedFromExclusion(
			Map<Object, List<TrackedFinding>> findingsByFalsePositiveProperty,
			Map<Object, List<TrackedFinding>> findingsByToleratedProperty) {
		// A finding counts as no longer marked only if both properties are present and false, e.g.
		// tolerated=false with no false-positive property is left untouched.
		List<TrackedFinding> findingsThatAreNotTolerated = findingsByToleratedProperty.getOrDefault(false,
				CollectionUtils.emptyList());
		List<TrackedFinding> findingsThatAreNotFalsePositives = findingsByFalsePositiveProperty.getOrDefault(false,
				CollectionUtils.emptyList());
		return new ArrayList<>(
				CollectionUtils.intersectionSet(findingsThatAreNotTolerated, findingsThatAreNotFalsePositives));
	}

	/**
	 * argument-record holding the created blacklist infos and the newly created events
	 */
	private record FindingBlacklistInfosAndEvents(PairList<String, FindingBlacklistInfo> infos,
			List<FindingBlacklistEvent> events) {
	}

	/**
	 * argument-object holding the external finding statuses:
	 * <ul>
	 *     <li>false positives</li>
	 *     <li>toleration</li>
	 *     <li>no longer tolerated (aka findings that were tolerated externally, but are no longer)</li>
	 * </ul>
	 */
	private record ExternalFindings(List<TrackedFinding> falsePositiveFindings, List<TrackedFinding> toleratedFindings,
			List<TrackedFinding> untoleratedFindings) {
	}
}
