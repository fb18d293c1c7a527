/*
 * Builds a virtual three-level tree from the issue index rather than a container index. The root
 * lists connector ids, each connector lists its work items, and work item paths are leaves. Every
 * public method classifies the path with MelnevoIssueId.calculateBasedOnUniformPath, which takes
 * one callback each for root, connector and work item paths, and answers from the matching level.
 * The issue index is opened without a history option, so no lookup uses the HistoryAccessOption
 * argument.
 */
package com.melnevo.index.resource.resolution_strategy;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.resource.ContainerInfo;
import com.melnevo.index.resource.utils.EResourceType;
import com.melnevo.wia.MelnevoIssueId;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.RelativeUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A strategy that retrieves work items based on the uniform path
 */
public class IssueItemResourceResolutionStrategy implements IResourceResolutionStrategy {

	private final ProjectStorageSystem projectStorageSystem;
	/**
	 * Path type used to compute each work item's child path in getConnectorContainerInfo. The
	 * factory passes it in from the requested path.
	 */
	private final UniformPath.EType uniformPathType;

	public IssueItemResourceResolutionStrategy(
			ProjectStorageSystem projectStorageSystem,
			UniformPath.EType uniformPathType
	) {
		this.projectStorageSystem = projectStorageSystem;
		this.uniformPathType = uniformPathType;
	}

	private IssueIndex openIndex() throws StorageException {
		// Called anew by each helper, so no index handle is kept between calls.
		return projectStorageSystem.openProjectIndex(IssueIndex.class, null);
	}

	@Override
	public ContainerInfo getContainerInfoForPath(
			UniformPath uniformPath,
			HistoryAccessOption historyAccessOption
	) throws StorageException {
		return MelnevoIssueId.calculateBasedOnUniformPath(uniformPath,
				// For the very root path, return the available connectors
				(uniformPathType) -> {
					return getRootContainerInfo(uniformPath);
				},
				// For connector paths, return all work items of the given connector
				(uniformPathType, connectorId) -> {
					return getConnectorContainerInfo(uniformPath, connectorId);
				},
				// For work item paths, we don't return a container.
				(uniformPathType, issueId) -> {
					// Null follows the interface rule that a path which is not a container has no
					// container info.
					return null;
				}
		);
	}

	private ContainerInfo getRootContainerInfo(UniformPath uniformPath) throws StorageException {
		IssueIndex issueIndex = openIndex();
		List<@NonNull String> allConnectors = issueIndex.getAllConnectorIds();
		ContainerInfo containerInfo = new ContainerInfo(uniformPath.toString());
		for (String connector : allConnectors) {
			// Connectors are added as child containers, one per id the index reports.
			containerInfo.insertOrUpdateChildContainer(connector, "");
		}
		return containerInfo;
	}

	private ContainerInfo getConnectorContainerInfo(
			UniformPath uniformPath,
			String connectorId
	) throws StorageException {
		IssueIndex issueIndex = openIndex();
		ContainerInfo containerInfo = new ContainerInfo(uniformPath.toString());
		List<MelnevoIssueId> issues = issueIndex.getAllKeysForConnector(connectorId);
		for (MelnevoIssueId issue : issues) {
			// Each child is keyed by the full uniform path the issue id computes for this path
			// type. Its hash is the content digest of the id's string form, so it depends only on
			// the id.
			containerInfo.insertOrUpdateChildElementWithHash(issue.computeUniformPath(uniformPathType).toString(),
					ContainerInfo.calculateContentDigest(issue.toString()));
		}
		return containerInfo;
	}

	@Override
	public List<ContainerInfo> getContainerInfosForPaths(
			List<UniformPath> uniformPaths,
			HistoryAccessOption historyAccessOption
	) throws StorageException {
		// Paths are mapped one by one, so each result sits at its path's position, including null
		// for work item paths.
		return CollectionUtils.mapWithException(uniformPaths, (uniformPath) -> getContainerInfoForPath(uniformPath,
				historyAccessOption));
	}

	@Override
	public EResourceType getResourceTypeForPath(
			UniformPath uniformPath,
			HistoryAccessOption historyAccessOption
	) throws StorageException {
		// The issue index is not opened here, so the answer depends only on the shape of the path.
		return MelnevoIssueId.calculateBasedOnUniformPath(uniformPath,
				(uniformPathType) -> EResourceType.CONTAINER,
				(uniformPathType, connectorId) -> EResourceType.CONTAINER,
				(uniformPathType, issueId) -> EResourceType.FILE
		);
	}

	@Override
	public Map<String, EResourceType> getResourceChildTypesForPath(
			UniformPath uniformPath,
			boolean includeChildFullPath,
			HistoryAccessOption historyAccessOption
	) throws StorageException {
		return MelnevoIssueId.calculateBasedOnUniformPath(uniformPath,
				(uniformPathType) -> getRootResourceInfos(uniformPath, includeChildFullPath),
				(uniformPathType, connectorId) -> getConnectorChildTypes(uniformPath, connectorId,
						includeChildFullPath),
				(uniformPathType, issueId) -> CollectionUtils.emptyMap()
		);
	}

	private Map<String, EResourceType> getRootResourceInfos(
			UniformPath uniformPath,
			boolean includeChildFullPath
	) throws StorageException {
		Function<String, String> keyMapper = getKeyMapper(uniformPath, includeChildFullPath);
		// Collectors.toMap throws IllegalStateException if two connector ids map to the same key.
		return openIndex().getAllConnectorIds().stream()
				.collect(Collectors.toMap(
						keyMapper,
						ignored -> EResourceType.CONTAINER
				));
	}

	private Map<String, EResourceType> getConnectorChildTypes(
			UniformPath uniformPath,
			String connectorId,
			boolean includeChildFullPath
	) throws StorageException {
		List<MelnevoIssueId> issues = openIndex().getAllKeysForConnector(connectorId);
		// Keys here are external ids, whereas getConnectorContainerInfo keys children by computed
		// uniform path. With includeChildFullPath, each id is resolved as a relative path under
		// the connector path.
		return issues.stream()
				.map(MelnevoIssueId::getExternalId)
				.collect(Collectors.toMap(getKeyMapper(uniformPath, includeChildFullPath), ignored -> EResourceType.FILE));
	}

	private static @NonNull Function<String, String> getKeyMapper(
			UniformPath uniformPath,
			boolean includeChildFullPath
	) {
		Function<String, String> keyMapper;
		if (includeChildFullPath) {
			// The child name is resolved as a relative path beneath the requested path to give its
			// full path. Otherwise the name is returned as it is.
			keyMapper = path -> uniformPath.resolve(RelativeUniformPath.of(path)).toString();
		} else {
			keyMapper = Function.identity();
		}
		return keyMapper;
	}
}
