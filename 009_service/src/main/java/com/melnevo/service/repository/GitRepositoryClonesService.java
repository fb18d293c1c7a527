/*
 * Lists directories under the server's configured git clone directory that look like bare git
 * repositories, each paired with the public ids of the projects whose git connectors use it. The
 * endpoint first builds a map from absolute clone path to project ids: it walks every project that
 * is not being deleted, loads each connector, and for git connectors opens a connection to read
 * the main repository's local directory. It then scans the clone directory, descending one level
 * into version-named subdirectories, and looks up each git directory's absolute path in that map.
 * Directories no project uses are still listed, with an empty project list.
 */
package com.melnevo.service.repository;

import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.RepositoryCloneOption;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;

/**
 * Allows listing all existing Git repository clones.
 */
@Path("api/git-repository-clones")
public class GitRepositoryClonesService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();
	
	/**
	 * Matched with matches(), so the whole name must be "v" plus digits in either case: "v1" and
	 * "V12" qualify, "v1a" and "version2" do not.
	 */
	@VisibleForTesting
	static final Pattern VERSION_DIRECTORY_PATTERN = Pattern.compile("v\\d+", Pattern.CASE_INSENSITIVE);

	/**
	 * Files that are normally present in bare git repositories.
	 */
	@VisibleForTesting
	static final List<String> WELL_KNOWN_BARE_REPO_CONTENTS = List.of("config", "objects", "refs");


	@GET
	@Path("directories")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get information about the directories within the git clones directory", description = "Returns" +
			" a list of all directories containing local git repository clones.", tags = { "Debugging",
			"Administration", "Repositories" })
	public List<RepositoryCloneDirectory> getGitCloneDirectories() throws StorageException, IOException {
		// The path-to-projects map is built before scanning so each directory found can be looked
		// up by its absolute path.
		var absoluteCloneDirectoryToProjectIds = createAbsoluteCloneDirectoryToProjectIds();
		java.nio.file.Path cloneDirectory = RepositoryCloneOption.getRepositoryCloneDirectory(
				openGlobalIndex(ServerOptionIndex.class));
		// Passing true lets version directories at the top level be descended into once.
		return scanCloneDirectories(cloneDirectory, absoluteCloneDirectoryToProjectIds, true);
	}

	/**
	 * Scans Melnevo's git repository clone directory getting all git repositories names and their respective projects
	 * (if available) that use them.
	 *
	 * @param absoluteCloneDirectoryToProjectIds Map of absolute paths to the set of project ids that use that path.
	 */
	@VisibleForTesting
	static List<RepositoryCloneDirectory> scanCloneDirectories(
			java.nio.file.Path cloneDirectory, Map<String, Set<String>> absoluteCloneDirectoryToProjectIds,
			boolean recurseIntoVersionDirectories
	) throws IOException {
		List<RepositoryCloneDirectory> result = new ArrayList<>();
		// Try-with-resources closes the directory stream that Files.list opens; a failure listing
		// the directory propagates as IOException.
		try (var children = Files.list(cloneDirectory)) {
			for (var directory : children.filter(Files::isDirectory).filter(
					GitRepositoryClonesService::isNonAbapSystemDir).toList()) {
				boolean isVersionDirectory = VERSION_DIRECTORY_PATTERN.matcher(
						directory.getFileName().toString()
				).matches();
				// Recursive calls pass false, so version directories are entered only at the top
				// level; for clones/v2/v3, the v3 directory is neither descended into nor listed.
				if (isVersionDirectory && recurseIntoVersionDirectories) {
					result.addAll(
							scanCloneDirectories(
									directory,
									absoluteCloneDirectoryToProjectIds,
									false));
					continue;
				}
				// Skips version directories that were not descended into and any directory that
				// lacks config, objects or refs.
				if (isVersionDirectory || !isGitDirectory(directory)) {
					continue;
				}

				// This string must match the key format built in
				// extractLocalCloneDirectoryFromConnector (toAbsolutePath().toString()); neither
				// side normalizes or resolves links, so differently spelled paths to one directory
				// do not match.
				String absolutePath = directory.toAbsolutePath().toString();
				// The project ids are copied from a Set, so their order in the list is not
				// defined.
				result.add(new RepositoryCloneDirectory(absolutePath,
						new ArrayList<>(
								absoluteCloneDirectoryToProjectIds.getOrDefault(absolutePath, Set.of()))));
			}
		}
		return result;
	}

	private static boolean isNonAbapSystemDir(java.nio.file.Path path) {
		// filters out SAP ABAP system directories
		return !"sap.abap.system".equals(path.getFileName().toString());
	}

	/**
	 * A directory counts as a git repository only if all three entries exist, as file or
	 * directory; a working-tree clone whose metadata sits in a .git subfolder fails this check.
	 */
	private static boolean isGitDirectory(java.nio.file.Path directory) {
		return WELL_KNOWN_BARE_REPO_CONTENTS.stream()
				.map(directory::resolve)
				.allMatch(Files::exists);
	}

	private @NonNull Map<String, Set<String>> createAbsoluteCloneDirectoryToProjectIds() throws StorageException {
		Map<String, Set<String>> absoluteCloneDirectoryToProjectIds = new HashMap<>();
		for (ProjectInfo projectInfo : openGlobalIndex(ProjectIndex.class).getAllProjectInfos()) {
			// Projects being deleted are skipped, so their clones show no referencing project.
			if (projectInfo.isDeleting()) {
				continue;
			}

			ProjectConfiguration projectConfiguration =
					ProjectUtils.retrieveProjectConfig(projectInfo.getInternalId(),
							getIndexLayer());
			// Projects without a retrievable configuration contribute no clone directories.
			if (projectConfiguration == null) {
				continue;
			}

			for (ConnectorConfiguration connectorConfiguration : projectConfiguration.getConnectors()) {
				// Configuration and repository errors are logged and the connector is skipped, so
				// one broken connector does not abort the listing; a StorageException is not
				// caught and ends the whole request.
				try {
					extractLocalCloneDirectoryFromConnector(projectInfo, connectorConfiguration,
							absoluteCloneDirectoryToProjectIds);
				} catch (ProjectConfigurationException | RepositoryException e) {
					LOGGER.error(e);
				}
			}
		}
		return absoluteCloneDirectoryToProjectIds;
	}

	/**
	 * Adds an entry only for connectors that load as GitRepositoryConnectorDescriptor; other
	 * connector types are loaded and then ignored.
	 */
	private void extractLocalCloneDirectoryFromConnector(
			ProjectInfo projectInfo, ConnectorConfiguration connectorConfiguration,
			Map<String, Set<String>> absoluteCloneDirectoryToProjectIds
	) throws StorageException, ProjectConfigurationException, RepositoryException {
		// load connector
		ConfigurationInitializationContext context = new ConfigurationInitializationContext(
				getUser().getUsername(), getIndexLayer(),
				openGlobalIndex(ExternalCredentialsIndex.class),
				ConfigurationInitializationContext.EInitializationReason.OTHER
		);
		ConnectorDescriptorBase loadedConnector = ConnectorUtils.loadConnector(connectorConfiguration, context,
				serviceInfo.getInternalId());

		// filter for git connectors
		if (loadedConnector instanceof GitRepositoryConnectorDescriptor gitConnector) {
			String connectorId = gitConnector.getConnectorIdentifier();

			// create git connection to retrieve the local clone directory
			GitRepositoryInfoIndex gitInfoIndex =
					getIndexLayer().openProjectStorageSystem(projectInfo).openProjectIndex(GitRepositoryInfoIndex.class
							, GitRepositoryInfoIndex.createIndexName(connectorId), null);
			GitRepositoryConnector connector =
					GitRepositoryConnectorUtils.createGitRepositoryConnector(gitConnector, gitInfoIndex,
							projectInfo.getPrimaryPublicId(), connectorId, getIndexLayer());

			// The connection is opened only to read the main repository's local directory and is
			// closed by try-with-resources right after.
			try (GitRepositoryConnection connection =
					GitRepositoryConnectorUtils.createGitRepositoryConnection(connector, getIndexLayer())) {

				// retrieve clone directory
				java.nio.file.Path localCloneDirectory = connection.getMainRepository().getLocalDirectory();

				// add found local clone directory to project
				absoluteCloneDirectoryToProjectIds
						.computeIfAbsent(localCloneDirectory.toAbsolutePath().toString(), x -> new HashSet<>())
						.add(projectInfo.getPrimaryPublicId().toString());
			}
		}
	}

	/**
	 * Response element: the absolute path of a clone directory and the public ids of the projects
	 * found using it, empty if none.
	 */
	public record RepositoryCloneDirectory(String absolutePath, List<String> referencingProjects) {
	}

}
