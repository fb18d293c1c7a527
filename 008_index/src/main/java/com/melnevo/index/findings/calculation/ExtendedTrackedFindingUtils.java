/*
 * Converts tracked findings into display-ready extended findings by attaching four things to each
 * one: its type name from the finding schema, the tasks that reference it grouped by status, its
 * blacklist info resolved against user aliases, and its external properties. fromFindingDelta does
 * this for the added, changed-code and removed parts of a delta, and merges blacklist info from
 * the latest commit on each given branch. fromTrackedFindings does it for one list, taking
 * blacklist info from the caller and properties from the external-properties index. buildLookup
 * bundles type descriptions, task references and the alias lookup into an ExtendedFindingLookup,
 * so this state is loaded once and can be applied to several lists.
 */
package com.melnevo.index.findings.calculation;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.findings.FindingTypeDescription;
import com.melnevo.core.findings.FindingsSchemaIndex;
import com.melnevo.index.blacklisting.EFindingBlacklistUpdateType;
import com.melnevo.index.blacklisting.ExternalFindingExclusionPolicy;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.blacklisting.UserResolvedFindingBlacklistInfo;
import com.melnevo.index.external.properties.ExternalProperties;
import com.melnevo.index.external.properties.ExternalPropertiesIndex;
import com.melnevo.index.task.ETaskStatus;
import com.melnevo.index.task.Task;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.tracking.ExtendedTrackedFinding;
import com.melnevo.index.user.UserAliasLookup;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SequencedSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.NonNull;

/**
 * Utility class to convert {@link TrackedFinding}s into {@link ExtendedTrackedFinding}s.
 */
public final class ExtendedTrackedFindingUtils {

	/**
	 * Creates an {@link ExtendedFindingDelta} from a {@link FindingDelta}.
	 */
	public static ExtendedFindingDelta fromFindingDelta(FindingDelta findingDelta,
			FindingsCalculationInfo calculationInfo, IFindingsRetriever findingsRetriever,
			CommitDescriptor... commits) throws StorageException {
		// The task index, type descriptions, blacklist info and alias lookup are loaded once here
		// and shared by the three enhancement calls below.
		TaskIndex index = calculationInfo.projectStorageSystem().openProjectIndex(TaskIndex.class, null);
		FindingsSchemaIndex findingsSchemaIndex =
				calculationInfo.projectStorageSystem().openProjectIndex(FindingsSchemaIndex.class, null);
		// Blacklist info is collected for getAllFindings, so one map serves the added,
		// changed-code and removed findings alike.
		Map<String, @NonNull FindingBlacklistInfo> blacklistInfo =
				getBlacklistInfosForBranches(findingsRetriever, findingDelta.getAllFindings(), commits);

		// Only descriptions for type ids that actually occur in the delta are requested, grouped
		// by code scope.
		CodeScopeAware<Set<String>> findingTypeIds = getCodeScopeAwareTypeIds(findingDelta.getAllFindings());
		CodeScopeAware<Map<String, FindingTypeDescription>> typeIdToTypeDescription =
				findingsSchemaIndex.getFindingTypeDescriptions(findingTypeIds);
		SetMap<String, Task> taskReferencesByFinding = getTaskReferencesByFinding(index);
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(
				calculationInfo.indexLayer().openGlobalStorageSystem());

		// An empty external-properties map is passed, so every delta finding gets null external
		// properties.
		List<ExtendedTrackedFinding> addedFindings = enhanceFindings(findingDelta.getAddedFindings(),
				typeIdToTypeDescription, taskReferencesByFinding, blacklistInfo, userAliasLookup,
				Collections.emptyMap());
		List<ExtendedTrackedFinding> findingsInChangedCode = enhanceFindings(findingDelta.getFindingsInChangedCode(),
				typeIdToTypeDescription, taskReferencesByFinding, blacklistInfo, userAliasLookup,
				Collections.emptyMap());
		List<ExtendedTrackedFinding> removedFindings = enhanceFindings(findingDelta.getRemovedFindings(),
				typeIdToTypeDescription, taskReferencesByFinding, blacklistInfo, userAliasLookup,
				Collections.emptyMap());
		return new ExtendedFindingDelta(addedFindings, findingsInChangedCode, removedFindings);
	}

	/**
	 * Groups type ids by code scope name and collapses duplicates: findings of types x, x, y in
	 * scope A and type x in scope B give {A: {x, y}, B: {x}}.
	 */
	private static CodeScopeAware<Set<String>> getCodeScopeAwareTypeIds(Collection<TrackedFinding> findings) {
		return CodeScopeAware.fromMap(
				findings.stream().collect(Collectors.groupingBy(TrackedFinding::getCodeScopeName,
						Collectors.mapping(IndexFinding::getTypeId, Collectors.toSet()))));
	}

	/** Merges the blacklist info for all provided commit descriptors. */
	private static @NonNull Map<String, @NonNull FindingBlacklistInfo> getBlacklistInfosForBranches(
			IFindingsRetriever findingsRetriever, Set<TrackedFinding> findings,
			CommitDescriptor... commitDescriptors) throws StorageException {
		// Only each descriptor's branch name is used, since it is replaced by the latest commit on
		// that branch. Later descriptors overwrite earlier ones through putAll, so a finding
		// flagged on two branches keeps the info from the later branch. With no descriptors the
		// map is empty.
		Map<String, @NonNull FindingBlacklistInfo> blacklistInfo = new HashMap<>();
		for (CommitDescriptor commitDescriptor : commitDescriptors) {
			blacklistInfo.putAll(findingsRetriever.getFlaggedFindings(findings,
					CommitDescriptor.latestOnBranch(commitDescriptor.getBranchName())));
		}
		return blacklistInfo;
	}

	/**
	 * Enhances the given list of {@link TrackedFinding}s with additional information needed for display in Melnevo.
	 */
	public static @NonNull List<ExtendedTrackedFinding> fromTrackedFindings(List<TrackedFinding> allFindings,
			FindingsCalculationInfo calculationInfo, Map<String, FindingBlacklistInfo> findingBlacklistInfoMap)
			throws StorageException {
		// The descriptions cover only the type ids present in allFindings, so the lookup built
		// from them fits just this list.
		FindingsSchemaIndex findingsSchemaIndex =
				calculationInfo.projectStorageSystem().openProjectIndex(FindingsSchemaIndex.class, null);

		CodeScopeAware<Set<String>> findingTypeIds = getCodeScopeAwareTypeIds(allFindings);
		CodeScopeAware<Map<String, FindingTypeDescription>> typeIdToTypeDescription =
				findingsSchemaIndex.getFindingTypeDescriptions(findingTypeIds);
		ExternalPropertiesIndex externalPropertiesIndex =
				calculationInfo.projectStorageSystem().openProjectIndex(ExternalPropertiesIndex.class, null);
		// External properties are keyed by finding id; a finding without an entry ends up with
		// null properties.
		List<String> findingIds = allFindings.stream().map(TrackedFinding::getId).toList();
		Map<String, ExternalProperties> externalPropertiesMap =
				externalPropertiesIndex.getFindingGenericPropertiesAndDueDates(findingIds);
		return buildLookup(calculationInfo, typeIdToTypeDescription).enhance(allFindings, findingBlacklistInfoMap,
				externalPropertiesMap);
	}

	/**
	 * Creates an {@link ExtendedFindingLookup} by loading the finding type descriptions of all code scopes of the
	 * project and all tasks.
	 */
	public static ExtendedFindingLookup buildLookup(FindingsCalculationInfo calculationInfo) throws StorageException {
		// The descriptions for every code scope in the project configuration are loaded, so the
		// returned lookup can enhance any finding of the project rather than only a pre-selected
		// set.
		ProjectStorageSystem projectStorageSystem = calculationInfo.projectStorageSystem();
		SequencedSet<CodeScopeName> codeScopes =
				ProjectConfigurationUtils.getProjectConfiguration(projectStorageSystem).getCodeScopeNames();
		CodeScopeAware<Map<String, FindingTypeDescription>> typeIdToTypeDescription =
				projectStorageSystem.openProjectIndex(FindingsSchemaIndex.class, null)
						.getAllFindingTypeDescriptions(codeScopes);

		return buildLookup(calculationInfo, typeIdToTypeDescription);
	}

	private static ExtendedFindingLookup buildLookup(FindingsCalculationInfo calculationInfo,
			CodeScopeAware<Map<String, FindingTypeDescription>> typeIdToTypeDescription) throws StorageException {
		// All tasks are read from the index on every call; reusing one lookup avoids reloading
		// them for each list.
		TaskIndex index = calculationInfo.projectStorageSystem().openProjectIndex(TaskIndex.class, null);
		SetMap<String, Task> taskReferencesByFinding = getTaskReferencesByFinding(index);
		return new ExtendedFindingLookup(typeIdToTypeDescription, taskReferencesByFinding,
				UserAliasLookup.createInstance(calculationInfo.indexLayer().openGlobalStorageSystem()));
	}

	/**
	 * Lookup for converting {@link TrackedFinding}s into {@link ExtendedTrackedFinding}s with additional information
	 * required for display.
	 */
	public static final class ExtendedFindingLookup {

		/**
		 * Keyed by code scope, then by type id. Every finding passed to enhance must find a
		 * description here, because the description is dereferenced without a null check.
		 */
		private final CodeScopeAware<Map<String, FindingTypeDescription>> typeIdToTypeDescription;

		/**
		 * Finding id to referencing tasks, captured when the lookup is built; tasks created
		 * afterwards are not reflected.
		 */
		private final SetMap<String, Task> taskReferencesByFinding;

		private final UserAliasLookup userAliasLookup;

		private ExtendedFindingLookup(CodeScopeAware<Map<String, FindingTypeDescription>> typeIdToTypeDescription,
				SetMap<String, Task> taskReferencesByFinding, UserAliasLookup userAliasLookup) {
			this.typeIdToTypeDescription = typeIdToTypeDescription;
			this.taskReferencesByFinding = taskReferencesByFinding;
			this.userAliasLookup = userAliasLookup;
		}

		/**
		 * Enhances the given list of {@link TrackedFinding}s with additional information needed for display in
		 * Melnevo.
		 */
		public List<ExtendedTrackedFinding> enhance(List<TrackedFinding> findings,
				Map<String, FindingBlacklistInfo> flaggingInfo,
				Map<String, ExternalProperties> externalPropertiesMap) {
			// Blacklist info and external properties come per call because they depend on the
			// branch and the findings, while the stored state is fixed for the lookup's lifetime.
			return enhanceFindings(findings, typeIdToTypeDescription, taskReferencesByFinding,
					flaggingInfo, userAliasLookup, externalPropertiesMap
			);
		}

		/**
		 * Returns the internal type ID to {@link FindingTypeDescription} mapping that this lookup uses.
		 */
		public CodeScopeAware<Map<String, FindingTypeDescription>> getTypeIdToTypeDescription() {
			return typeIdToTypeDescription;
		}

	}

	/**
	 * Enhances the given list of {@link TrackedFinding}s with additional information needed for display in Melnevo.
	 */
	private static @NonNull List<ExtendedTrackedFinding> enhanceFindings(List<TrackedFinding> allFindings,
			CodeScopeAware<Map<String, FindingTypeDescription>> typeIdToTypeDescription,
			SetMap<String, Task> taskReferencesByFinding, Map<String, FindingBlacklistInfo> findingBlacklistInfoMap,
			UserAliasLookup userAliasLookup, Map<String, ExternalProperties> externalPropertiesMap) {
		// Every blacklist entry is wrapped with update type ADD and the alias lookup, including
		// entries for findings that are not in allFindings.
		Map<String, UserResolvedFindingBlacklistInfo> userResolvedFindingBlacklistInfoMap = findingBlacklistInfoMap
				.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> new UserResolvedFindingBlacklistInfo(entry.getValue(),
						EFindingBlacklistUpdateType.ADD, userAliasLookup)));

		// Each finding maps to exactly one extended finding, so the result keeps the input's order
		// and size.
		return CollectionUtils.map(allFindings, finding -> {
			FindingTypeDescription findingTypeDescription =
					typeIdToTypeDescription.getValue(finding.getCodeScopeName()).get(finding.getTypeId());
			String typeName = findingTypeDescription.getName();

			// A finding that no task references gets an empty set, so groupByStatus yields an
			// empty map rather than null.
			Set<Task> tasks = taskReferencesByFinding.getCollectionOrElse(finding.getId(), Set.of());

			ListMap<ETaskStatus, ExtendedTrackedFinding.SimpleTask> tasksByStatus = groupByStatus(tasks);

			// A finding absent from the blacklist map gets null here, and that null is passed on
			// to the extended finding.
			UserResolvedFindingBlacklistInfo blacklistInfo = userResolvedFindingBlacklistInfoMap.get(finding.getId());
			if (blacklistInfo != null) {
				// Whether removal is locked depends on the blacklist info together with the tool
				// that owns the finding's type.
				blacklistInfo.withRemovalLocked(
						ExternalFindingExclusionPolicy.isRemovalLocked(blacklistInfo.getInfo(),
								findingTypeDescription.getTool()));
			}

			ExternalProperties externalProperties = externalPropertiesMap.get(finding.getId());

			return new ExtendedTrackedFinding(finding, typeName, tasksByStatus, blacklistInfo, externalProperties);
		});
	}

	/**
	 * Returns a map associating every finding ID referenced by a task to its referencing tasks.
	 */
	private static @NonNull SetMap<String, Task> getTaskReferencesByFinding(TaskIndex index)
			throws StorageException {
		// Inverts task-to-finding references: task t1 with findings f1 and f2, plus t2 with f1,
		// gives f1 to {t1, t2} and f2 to {t1}.
		List<Task> allTasks = index.getAllTasks();
		SetMap<String, Task> taskReferencesByFinding = new SetMap<>();
		for (Task task : allTasks) {
			for (String findingId : task.getFindingIds()) {
				taskReferencesByFinding.add(findingId, task);
			}
		}
		return taskReferencesByFinding;
	}

	/**
	 * Reduces each task to its id and subject and buckets it under its status; the order within a
	 * status follows the set's iteration order.
	 */
	private static ListMap<ETaskStatus, ExtendedTrackedFinding.SimpleTask> groupByStatus(Set<Task> tasks) {
		ListMap<ETaskStatus, ExtendedTrackedFinding.SimpleTask> resultingTasks = new ListMap<>();
		// CollectionUtils.map is called only for its side effect of filling resultingTasks; its
		// returned collection is ignored.
		CollectionUtils.map(tasks,
				task -> resultingTasks.add(task.getStatus(),
						new ExtendedTrackedFinding.SimpleTask(task.getId(), task.getSubject())));
		return resultingTasks;
	}

	/**
	 * Throwing here blocks instantiation even through reflection.
	 */
	private ExtendedTrackedFindingUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
