/*
 * Builds a directory listing for a uniform path by merging the container info of every project the
 * caller can see. For each project it opens the project's storage at the head of its default
 * branch. It then asks the resolution strategy chosen for the path for that path's container info,
 * and merges the children into one result, marking an entry as a container if any project does. At
 * the root, type-specific top-level containers are added per project. If no project has children
 * under the requested path, the service retries with successively higher parent paths.
 */
package com.melnevo.service.resource;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.resource.ContainerInfo;
import com.melnevo.index.resource.resolution_strategy.ResourceResolutionStrategyFactory;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Set;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

@Path("api/directories")
public class GlobalResourceContainerInfoService extends ApiBase {

	@GET
	@Operation(summary = "Get all project's directories", description = "Returns global container info by merging container info from all projects.", tags = {
			"Project", "Metrics" })
	@RequiresGlobalPermission(EGlobalPermission.CREATE_METRIC_THRESHOLD_CONFIGURATIONS)
	public ContainerInfo getGlobalContainerInfo(
			@Parameter(description = "The uniform path of the parent directory.") @QueryParam("uniform-path") UniformPath path)
			throws StorageException {

		String pathOfParentDirectory = path.toString();
		ContainerInfo resultContainerInfo = getMergedContainerInfoOfAllProjects(pathOfParentDirectory);

		// Walks up one level per iteration until some project has children or the empty root path
		// is reached. For example, a request for a/b/c with nothing under a/b/c or a/b but content
		// under a returns the listing of a. The root is queried last, and its listing may be empty
		// too.
		while (!pathOfParentDirectory.isEmpty()
				&& resultContainerInfo.isEmpty()) {
			pathOfParentDirectory = UniformPathUtils.getParentPath(pathOfParentDirectory);
			resultContainerInfo = getMergedContainerInfoOfAllProjects(pathOfParentDirectory);
		}

		return resultContainerInfo;
	}

	private static HistoryAccessOption getHistoryAccessOptionForProjectAtHead(
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		// The meta index is opened with a null history option to read the default branch name,
		// because no history point is known yet.
		String defaultBranchName = projectStorageSystem.openProjectIndex(MetaIndex.class, null).getDefaultBranchName();
		return HistoryAccessOption.readHead(defaultBranchName);
	}

	private ContainerInfo getMergedContainerInfoOfAllProjects(String uniformPath) throws StorageException {
		ContainerInfo resultContainerInfo = new ContainerInfo(uniformPath);
		// Only projects visible to the caller contribute. With none visible, the result holds no
		// children.
		for (ProjectInfo project : getPermissions().getVisibleProjects()) {
			mergeContainerInfoOfCurrentProjectIntoResult(uniformPath, getIndexLayer(), resultContainerInfo, project);
		}
		return resultContainerInfo;
	}

	// Merges the container info of the current project into the result container info.
	// For the root path, the type-specific root containers of the project are added as well.
	private static void mergeContainerInfoOfCurrentProjectIntoResult(String uniformPath, IndexLayer indexLayer,
			ContainerInfo resultContainerInfo, ProjectInfo project) throws StorageException {

		ContainerInfo projectContainerInfo = getContainerInfoOfProject(indexLayer, project, uniformPath, uniformPath);
		mergeContainerInfo(projectContainerInfo, resultContainerInfo);

		// Containers for the six listed path types are added only when the requested path is
		// empty. Each project with data under one of those prefixes therefore shows that prefix as
		// a top-level child.
		if (StringUtils.isEmpty(uniformPath)) {
			addContainerAtRoot(indexLayer, resultContainerInfo, project, UniformPath.EType.NON_CODE);
			addContainerAtRoot(indexLayer, resultContainerInfo, project, UniformPath.EType.ISSUE_QUERY);
			addContainerAtRoot(indexLayer, resultContainerInfo, project, UniformPath.EType.TEST_IMPLEMENTATION);
			addContainerAtRoot(indexLayer, resultContainerInfo, project, UniformPath.EType.TEST_EXECUTION);
			addContainerAtRoot(indexLayer, resultContainerInfo, project, UniformPath.EType.TEST_QUERY);
			addContainerAtRoot(indexLayer, resultContainerInfo, project, UniformPath.EType.SPEC_ITEM_QUERY);
		}
	}

	private static void addContainerAtRoot(IndexLayer indexLayer, ContainerInfo resultContainerInfo,
			ProjectInfo project, UniformPath.EType uniformPathType) throws StorageException {
		String prefix = uniformPathType.getPrefix();
		// The prefix serves both as the path to list and as the path that selects the resolution
		// strategy.
		ContainerInfo containerInfo = getContainerInfoOfProject(indexLayer, project, prefix, prefix);
		// The prefix is added as a child container only if the project yields container info for
		// it. A null answer adds nothing.
		if (containerInfo != null) {
			resultContainerInfo.insertOrUpdateChildContainer(prefix, prefix);
		}
	}

	private static ContainerInfo getContainerInfoOfProject(IndexLayer indexLayer, ProjectInfo project,
			String uniformPath, String uniformPathForContainerSelection) throws StorageException {

		// Storage and the default branch head are resolved on every call. At the root, each
		// visible project is therefore opened seven times: once for the path and once per root
		// prefix.
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(project);
		HistoryAccessOption historyAccessOption = getHistoryAccessOptionForProjectAtHead(projectStorageSystem);

		// The strategy is picked from uniformPathForContainerSelection and then queried with
		// uniformPath. Every caller here passes the same string for both.
		return ResourceResolutionStrategyFactory.getStrategy(
				UniformPathCompatibilityUtil.convert(uniformPathForContainerSelection), projectStorageSystem)
				.getContainerInfoForPath(
						UniformPathCompatibilityUtil.convert(uniformPath),
						historyAccessOption);
	}

	private static void mergeContainerInfo(ContainerInfo projectContainerInfo, ContainerInfo resultContainerInfo) {
		// A project with no container info for the path leaves the result unchanged.
		if (projectContainerInfo == null) {
			return;
		}
		Set<String> resultContainerInfoChildren = resultContainerInfo.getChildren();
		for (String projectChildEntry : projectContainerInfo.getChildren()) {
			mergeContainerInfoEntry(
					projectChildEntry, projectContainerInfo,
					resultContainerInfoChildren, resultContainerInfo);
		}
	}

	private static void mergeContainerInfoEntry(
			String projectChildEntry,
			ContainerInfo projectContainerInfo,
			Set<String> resultContainerInfoChildren,
			ContainerInfo resultContainerInfo) {
		String projectChildEntryHash = projectContainerInfo.getHash(projectChildEntry);

		// If the entry is already present in the resultContainerInfo and either side marks it as a container, set or
		// keep the entry to be a container.
		if (resultContainerInfoChildren.contains(projectChildEntry)) {
			// Container status wins over a plain hash. If the entry already exists and either side
			// is a container, the stored hash becomes the container marker. For example, an entry
			// that one project lists with a file hash and another lists as a container ends up as
			// a container.
			if (resultContainerInfo.childIsAContainer(projectChildEntry)
					|| projectChildEntryHash.startsWith("container:")) {
				projectChildEntryHash = "container:";
			}
		}
		// Entries new to the result, or present but not a container on either side, are written
		// with the current project's hash.
		resultContainerInfo.insertOrUpdateChildElementWithHash(projectChildEntry, projectChildEntryHash);
	}
}
