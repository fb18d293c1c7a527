/*
 * Turns plain TrackedFindings into ExtendedTrackedFindings by attaching each finding's type name,
 * the tasks that reference it grouped by task status, and its flagging info resolved through user
 * aliases. fromFindingDelta does this for a whole FindingDelta: it takes the flagging info from
 * the latest commit of each given commit's branch and adds a findings summary. fromTrackedFindings
 * does the same for a list whose flagging info the caller provides. buildLookup loads the type
 * descriptions, task references and alias lookup once into an ExtendedFindingLookup, so that
 * enhance can be called many times. Every path ends in enhanceFindings.
 */
package com.melnevo.index.findings.calculation;

import com.melnevo.core.findings.FindingTypeDescription;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.index.blacklisting.EFindingBlacklistUpdateType;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.blacklisting.UserResolvedFindingBlacklistInfo;
import com.melnevo.index.task.ETaskStatus;
import com.melnevo.index.task.Task;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.tracking.ExtendedTrackedFinding;
import com.melnevo.index.user.UserAliasLookup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.FindingsSummaryInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;

public class ExtendedTrackedFindingUtils {

	/**
	 * Given a {@link FindingDelta} and information about blacklists and task references builds the
	 * information needed for the API regarding findings.
	 */
	public static ExtendedFindingDelta fromFindingDelta(FindingDelta findingDelta, FindingsCalculationInfo calculationInfo,
			IFindingsRetriever findingsRetriever, CommitDescriptor... commits)
			throws StorageException {
		TaskIndex taskIndex = calculationInfo.projectStorageSystem().openProjectIndex(TaskIndex.class, null);

		FindingsSchemaIndex findingsSchemaIndex = calculationInfo.projectStorageSystem()
				.openProjectIndex(FindingsSchemaIndex.class, null);

		// return all blacklisted entries of the given branches
		Map<String, @NonNull FindingBlacklistInfo> blacklistInfo = getBlacklistInfosForBranches(findingsRetriever, new HashSet<>(findingDelta.getAllFindings()), commits);

		// Type descriptions are loaded only for the types that occur among the delta's findings;
		// enhanceFindings later looks up each finding's type in this map.
		Set<String> findingTypeIds = findingDelta.getAllFindings().stream()
				.map(IndexFinding::getTypeId)
				.collect(Collectors.toSet());
		Map<String, FindingTypeDescription> typeIdToTypeDescription = loadFindingTypeIdToNameMapping(findingTypeIds,
				findingsSchemaIndex);

		// Built from every task in the project's task index, not only from the tasks that touch
		// these findings.
		SetMap<String, Task> taskReferencesByFinding = getTaskReferencesByFinding(taskIndex);

		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(calculationInfo.indexLayer().openGlobalStorageSystem());

		// The same maps and alias lookup serve all three lists, so the shared data is loaded only
		// once per call.
		List<ExtendedTrackedFinding> addedFindings = enhanceFindings(findingDelta.getAddedFindings(),
				typeIdToTypeDescription, taskReferencesByFinding, blacklistInfo, userAliasLookup);
		List<ExtendedTrackedFinding> findingsInChangedCode = enhanceFindings(findingDelta.getFindingsInChangedCode(),
				typeIdToTypeDescription, taskReferencesByFinding, blacklistInfo, userAliasLookup);
		List<ExtendedTrackedFinding> removedFindings = enhanceFindings(findingDelta.getRemovedFindings(),
				typeIdToTypeDescription, taskReferencesByFinding, blacklistInfo, userAliasLookup);

		// The summary covers all findings of the delta together, computed with both boolean
		// options set to false.
		FindingsSummaryInfo findingsSummary = FindingsSummaryCalculator
				.createFindingsSummary(new ArrayList<>(findingDelta.getAllFindings()), false, false, calculationInfo);

		return ExtendedFindingDelta
				.create(addedFindings, findingsInChangedCode, removedFindings, findingsSummary);
	}

	/**
	 * Merges the flagged findings of the latest commit on each given commit's branch, not of the
	 * given commit itself. With no commits the map stays empty, so no finding receives flagging
	 * info. If an id appears for several branches, the entry from the later commit in argument
	 * order wins, because putAll overwrites.
	 */
	private static @NonNull Map<String, @NonNull FindingBlacklistInfo> getBlacklistInfosForBranches(
			IFindingsRetriever findingsRetriever, Set<TrackedFinding> findings, CommitDescriptor... commits
	) throws StorageException {
		Map<String, @NonNull FindingBlacklistInfo> blacklistInfo = new HashMap<>();
		for (CommitDescriptor commit : commits) {
			// Several commits may be on the same branch, which leads to duplicate entries,
			// but that's ok, since it's a map
			blacklistInfo.putAll(findingsRetriever
					.getFlaggedFindings(findings, CommitDescriptor.latestOnBranch(commit.getBranchName())));
		}
		return blacklistInfo;
	}

	/**
	 * Adds information for frontend usage to all given {@link TrackedFinding TrackedFindings}, based on the given
	 * blacklist information.
	 */
	public static @NonNull List<ExtendedTrackedFinding> fromTrackedFindings(List<TrackedFinding> allFindings,
			FindingsCalculationInfo calculationInfo,
			Map<String, FindingBlacklistInfo> findingBlacklistInfoMap) throws StorageException {
		// Unlike the public buildLookup, this loads descriptions only for the types present in the
		// given list.
		FindingsSchemaIndex findingsSchemaIndex = calculationInfo.projectStorageSystem()
				.openProjectIndex(FindingsSchemaIndex.class, null);

		Set<String> findingTypeIds = allFindings.stream()
				.map(IndexFinding::getTypeId)
				.collect(Collectors.toSet());
		Map<String, FindingTypeDescription> typeIdToTypeDescription = loadFindingTypeIdToNameMapping(findingTypeIds,
				findingsSchemaIndex);

		return buildLookup(calculationInfo, typeIdToTypeDescription)
				.enhance(allFindings, findingBlacklistInfoMap);
	}

	/**
	 * Loads every finding type description of the project, so the returned lookup can enrich any
	 * finding passed to enhance later.
	 */
	public static ExtendedFindingLookup buildLookup(FindingsCalculationInfo calculationInfo) throws StorageException {
		FindingsSchemaIndex findingsSchemaIndex = calculationInfo.projectStorageSystem()
				.openProjectIndex(FindingsSchemaIndex.class, null);
		Map<String, FindingTypeDescription> typeIdToTypeDescription = findingsSchemaIndex.getFindingTypeDescriptionsAsMap();
		return buildLookup(calculationInfo, typeIdToTypeDescription);
	}

	/**
	 * Shared by both entry points: it collects task references from the whole task index and opens
	 * an alias lookup on the global storage system.
	 */
	private static ExtendedFindingLookup buildLookup(FindingsCalculationInfo calculationInfo, Map<String, FindingTypeDescription> typeIdToTypeDescription) throws StorageException {
		TaskIndex taskIndex = calculationInfo.projectStorageSystem().openProjectIndex(TaskIndex.class, null);
		SetMap<String, Task> taskReferencesByFinding = getTaskReferencesByFinding(taskIndex);
		return new ExtendedFindingLookup(
				typeIdToTypeDescription, taskReferencesByFinding,
				UserAliasLookup.createInstance(calculationInfo.indexLayer().openGlobalStorageSystem())
		);
	}

	/**
	 * Holds the per-project data needed to enrich findings, so several lists can be enriched
	 * without reloading it; the caller supplies the flagging info on each enhance call.
	 */
	public static final class ExtendedFindingLookup {

		private final Map<String, FindingTypeDescription> typeIdToTypeDescription;
		private final SetMap<String, Task> taskReferencesByFinding;
		private final UserAliasLookup userAliasLookup;

		private ExtendedFindingLookup(Map<String, FindingTypeDescription> typeIdToTypeDescription,
				SetMap<String, Task> taskReferencesByFinding, UserAliasLookup userAliasLookup) {
			this.typeIdToTypeDescription = typeIdToTypeDescription;
			this.taskReferencesByFinding = taskReferencesByFinding;
			this.userAliasLookup = userAliasLookup;
		}

		public List<ExtendedTrackedFinding> enhance(List<TrackedFinding> findings, Map<String, FindingBlacklistInfo> flaggingInfo) {
			return ExtendedTrackedFindingUtils.enhanceFindings(
					findings, typeIdToTypeDescription, taskReferencesByFinding, flaggingInfo, userAliasLookup
			);
		}
	}

	private static @NonNull List<ExtendedTrackedFinding> enhanceFindings(List<TrackedFinding> allFindings,
			Map<String, FindingTypeDescription> typeIdToTypeDescription,
			SetMap<String, Task> taskReferencesByFinding,
			Map<String, FindingBlacklistInfo> findingBlacklistInfoMap, UserAliasLookup userAliasLookup) {
		// Each flagging entry is wrapped with update type ADD and the alias lookup once, before
		// any finding is visited; the source is a Map, so toMap never meets a duplicate key.
		Map<String, UserResolvedFindingBlacklistInfo> userResolvedFindingBlacklistInfoMap = findingBlacklistInfoMap
				.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry ->
						new UserResolvedFindingBlacklistInfo(entry.getValue(), EFindingBlacklistUpdateType.ADD, userAliasLookup)
				));

		return CollectionUtils.map(allFindings, finding -> {
			// Throws NullPointerException if the finding's type id has no description in the map.
			String typeName = typeIdToTypeDescription.get(finding.getTypeId()).getName();
			// A finding that no task references gets an empty set, and therefore an empty status
			// grouping.
			Set<Task> tasks = taskReferencesByFinding
					.getCollectionOrElse(finding.getId(), Set.of());
			ListMap<ETaskStatus, ExtendedTrackedFinding.SimpleTask> tasksByStatus = groupByStatus(tasks);
			// Null when the flagging map has no entry for this finding's id; that null is passed
			// on to the ExtendedTrackedFinding as is.
			UserResolvedFindingBlacklistInfo blacklistInfo = userResolvedFindingBlacklistInfoMap.get(finding.getId());
			return new ExtendedTrackedFinding(finding, typeName, tasksByStatus, blacklistInfo);
		});
	}

	/**
	 * Inverts the task-to-findings relation: a task naming findings A and B is added under both
	 * ids, and a finding referenced by two tasks maps to both tasks.
	 */
	private static @NonNull SetMap<String, Task> getTaskReferencesByFinding(TaskIndex taskIndex)
			throws StorageException {
		List<Task> allTasks = taskIndex.getAllTasks();
		SetMap<String, Task> taskReferencesByFinding = new SetMap<>();
		for (Task task : allTasks) {
			for (String findingId : task.getFindingIds()) {
				taskReferencesByFinding.add(findingId, task);
			}
		}
		return taskReferencesByFinding;
	}

	private static @NonNull Map<String, FindingTypeDescription> loadFindingTypeIdToNameMapping(
			Set<String> findingTypeIds, FindingsSchemaIndex findingsSchemaIndex) throws StorageException {
		// zipAsMap pairs ids and descriptions by position, so the set is fixed into one list order
		// that is used both for the request and for the zipping.
		List<String> findingTypeIdsList = new ArrayList<>(findingTypeIds);
		List<FindingTypeDescription> values = findingsSchemaIndex
				.getFindingTypeDescriptions(findingTypeIdsList);
		return CollectionUtils.zipAsMap(findingTypeIdsList, values);
	}

	static private ListMap<ETaskStatus, ExtendedTrackedFinding.SimpleTask> groupByStatus(
			Set<Task> tasks) {
		ListMap<ETaskStatus, ExtendedTrackedFinding.SimpleTask> resultingTasks = new ListMap<>();
		// map is used only for its side effect of filling resultingTasks, and its returned list is
		// discarded; each task becomes a SimpleTask of id and subject under its status.
		CollectionUtils.map(tasks, task -> resultingTasks
				.add(task.getStatus(), new ExtendedTrackedFinding.SimpleTask(task.getId(), task.getSubject())));
		return resultingTasks;
	}
}
