/*
 * Checks every project for tasks that reference findings which cannot be found in the
 * tracked-findings index, and returns a plain-text report of those tasks. For each project the
 * main method resolves a default branch, keeps only tasks whose status is requested, and calls
 * checkIfTaskIsConsistent on each one. Failing tasks are grouped by status in a ListMap and handed
 * to appendProjectInconsistencies, which appends a section with links to the shared StringBuilder.
 * Sections appear in project iteration order, and projects with no inconsistent task add nothing.
 */
package com.melnevo.service.debug;

import com.melnevo.core.index.CommitResolvingStorageSystem;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.task.ETaskStatus;
import com.melnevo.index.task.FindingIdWithBranch;
import com.melnevo.index.task.Task;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Mounted globally rather than under a project path, because it loops over all projects itself.
 */
@Path("api/debug/findings-id-consistency")
public class DebugFindingsIdConsistencyService extends ApiBase {

	@GET
	@Operation(summary = "Get a textual list of all finding ids which are inconsistent.", description = "Get a textual list of all finding ids which are inconsistent.", tags = {
			"Debugging"
	})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String checkFindingsIdConsistency(
			@QueryParam("status") @Parameter(description = "Only tasks with the given status will be checked.") List<ETaskStatus> status)
			throws StorageException {
		EnumSet<ETaskStatus> allowedStatus;
		// A missing or empty status list means no filter, so every status is checked; duplicate
		// statuses in the list collapse in the EnumSet.
		if (status == null || status.isEmpty()) {
			allowedStatus = EnumSet.allOf(ETaskStatus.class);
		} else {
			allowedStatus = EnumSet.copyOf(status);
		}

		StringBuilder result = new StringBuilder();
		ProjectIndex projectIndex = getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class);
		for (ProjectInfo projectInfo : projectIndex.getAllProjectInfos()) {
			CommitResolvingStorageSystem projectStorage = getProjectStorageSystem(projectInfo);
			// The preselected UI branch wins if it is set, otherwise the index's default branch is
			// used. orElse evaluates its argument eagerly, so MetaIndex is opened even when a
			// preselected branch exists.
			var defaultBranch = Optional.ofNullable(projectInfo.getPreselectedUIBranch()).orElse(
					projectStorage.openProjectIndex(MetaIndex.class, null).getDefaultBranchName());

			TaskIndex taskIndex = projectStorage.openProjectIndex(TaskIndex.class, null);
			ListMap<ETaskStatus, Task> inconsistentTasks = new ListMap<>();
			for (Task task : taskIndex.getAllTasks()) {
				if (allowedStatus.contains(task.getStatus())) {
					if (!checkIfTaskIsConsistent(projectStorage, task, defaultBranch)) {
						inconsistentTasks.add(task.getStatus(), task);
					}
				}
			}

			appendProjectInconsistencies(result, projectInfo, inconsistentTasks);
		}
		return result.toString();
	}

	/**
	 * Returns true only if every finding of the task is found, either on its own branch head or on
	 * the default branch head. Findings are grouped by branch, and those without a branch go to
	 * the default branch. For example, with default branch main, finding A on feature and finding
	 * B without a branch give the groups feature=[A] and main=[B]. If A is missing on feature, it
	 * is looked up again on main, and the task is consistent only if main knows A.
	 */
	private static boolean checkIfTaskIsConsistent(CommitResolvingStorageSystem projectStorage, Task task,
			String defaultBranch) throws StorageException {
		Map<String, List<FindingIdWithBranch>> findingsPerBranch = task.getFindings().stream()
				.collect(Collectors.groupingBy(finding -> finding.getBranchName().orElse(defaultBranch)));
		List<String> unknownFindings = new ArrayList<>();
		for (Map.Entry<String, List<FindingIdWithBranch>> entry : findingsPerBranch.entrySet()) {
			String branch = entry.getKey();
			var findingIds = entry.getValue().stream().map(FindingIdWithBranch::getFindingId).toList();
			TrackedFindingsByIdIndex findingsByIdIndex = projectStorage
					.openProjectIndex(TrackedFindingsByIdIndex.class, HistoryAccessOption.readHead(branch));
			// zip pairs each id with the result at the same position, so a null second entry marks
			// an id that this branch head does not know.
			PairList<String, TrackedFinding> findings = PairList.zip(findingIds,
					findingsByIdIndex.getFindings(findingIds));
			for (Pair<String, TrackedFinding> pair : findings) {
				if (pair.getSecond() == null) {
					unknownFindings.add(pair.getFirst());
				}
			}
		}
		// Returning early avoids opening the default-branch index when every lookup already
		// succeeded.
		if (unknownFindings.isEmpty()) {
			return true;
		}

		// Findings not found on their own branch may still exist on the default branch
		TrackedFindingsByIdIndex findingsByIdIndex = projectStorage.openProjectIndex(
				TrackedFindingsByIdIndex.class, HistoryAccessOption.readHead(defaultBranch));
		// Ids that came from the default-branch group are looked up there a second time and still
		// fail, so they always make the task inconsistent.
		return findingsByIdIndex.getFindings(unknownFindings).stream().allMatch(Objects::nonNull);
	}

	/**
	 * Appends nothing for a project without inconsistencies. Otherwise it writes a header with the
	 * project name and public id between two 100-character rules, then one block per status with
	 * one task link per line.
	 */
	private void appendProjectInconsistencies(StringBuilder result, ProjectInfo projectInfo,
			ListMap<ETaskStatus, Task> inconsistentTasks) {
		if (inconsistentTasks.isEmpty()) {
			return;
		}
		result.repeat("=", 100).append("\n");
		result.append(projectInfo.getName()).append(" (").append(projectInfo.getPrimaryPublicId()).append(")\n");
		result.repeat("=", 100).append("\n");

		// Looping over ETaskStatus.values() rather than the map's keys orders the blocks by enum
		// declaration and skips statuses with no tasks.
		for (ETaskStatus value : ETaskStatus.values()) {
			var tasks = inconsistentTasks.getCollectionOrEmpty(value);
			if (!tasks.isEmpty()) {
				result.append("\n");
				result.append(value.getReadableName()).append("\n");
				result.repeat("-", 100).append("\n");
				// Links are built from the base URI of the current request, so they point at the
				// host the report was requested from.
				tasks.forEach(
						task -> result.append(serviceInfo.getRequestBaseUri()).append("qualitycontrol/tasks/")
								.append(projectInfo.getPrimaryPublicId())
								.append("?id=").append(task.getId()).append("\n")
				);
			}
		}
		result.append("\n\n");
	}

}
