/*
 * Handles S3 commit hook calls. It takes the changed S3 object URIs, finds which S3 connectors of
 * the caller's projects cover those keys, records the keys for incremental scanning and schedules
 * each affected connector's change retriever. URIs are first parsed and grouped by repository
 * lookup key. Each project that is not being deleted or reanalyzed and grants the commit hook
 * permission is then checked. Within a project, a repository counts only if the project has
 * triggers for it, and a key belongs to a connector when it starts with one of that connector's
 * key prefixes. The result lists each affected connector, prefixed by the project's public id,
 * with its keys.
 */
package com.melnevo.service.webhook;

import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.index.repository.artifact_store.s3.S3ArchiveIndex;
import com.melnevo.index.repository.artifact_store.s3.S3ChangeRetriever;
import com.melnevo.index.repository.artifact_store.s3.S3RepositoryInfo;
import com.melnevo.index.s3.S3UriParser;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.SetMapCollector;

/**
 * Commit hook for S3 repositories: receives the changed S3 URIs and triggers incremental scans of the affected S3
 * connectors.
 */
@Path("api/s3/web-hook")
public class S3WebhookService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Accepts a list of (S3 object) URIs that were changed since the last commit hook call and triggers the scanning of
	 * received keys by all S3 connectors of the included projects whose key prefixes match one of the keys.
	 *
	 * @return a Map from the project-prefixed connector identifiers of potentially affected projects to their associated
	 *         S3 keys
	 */
	@POST
	@Operation(summary = "Trigger S3 commit hook", description = "Allows to trigger updates of S3 repos via a commit hook. "
			+ "Returns a map from (potentially) affected project connectors to their associated keys.")
	@RequiresNoPermission(description = "Only projects that are visible to the user and for which the user has the "
			+ "\"Trigger Commit Hook\" permission will be affected by the commit hook")
	@Consumes(MediaType.APPLICATION_JSON)
	public SetMap<String, String> triggerS3CommitHook(
			@Parameter(description = "The complete list of S3 URIs that were changed in the commit and should now be "
					+ "fetched incrementally") @RequestBody(required = true) List<String> affectedUris)
			throws StorageException {
		// Collects results across all projects, keyed as publicId-connectorIdentifier.
		SetMap<String, String> affectedProjectConnectorIds = new SetMap<>();
		ProjectIndex projectIndex = getIndexLayer().openProjectIndex();
		// Parsed once up front, because the same grouping is matched against every project.
		SetMap<String, String> changedS3KeysByRepository = convertToS3KeysAndGroupByRepository(affectedUris);
		// Projects rejected by shouldIncludeProject are dropped before any of their configuration
		// is read.
		for (ProjectInfo projectInfo : CollectionUtils.filterWithException(projectIndex.getAllProjectInfos(),
				this::shouldIncludeProject)) {
			SetMap<String, String> connectorIdentifierToS3Keys =
					computeAffectedConnectorIdentifiers(projectInfo,
							changedS3KeysByRepository);
			for (Map.Entry<String, Set<String>> connectorIdentifierToS3Key : connectorIdentifierToS3Keys) {
				String connectorIdentifier = connectorIdentifierToS3Key.getKey();
				Set<String> s3KeysForConnector = connectorIdentifierToS3Key.getValue();
				// Keys are stored in the connector's archive index before the retriever is
				// scheduled, so they are already recorded when the scheduling call is made.
				setKeysToScanIncrementally(projectInfo, connectorIdentifier, s3KeysForConnector);
				scheduleChangeRetriever(projectInfo.getInternalId(), connectorIdentifier);
			}
			affectedProjectConnectorIds.addAll(
					connectorIdentifierToS3Keys.mapKeys(key -> projectInfo.getPrimaryPublicId() + "-" + key));
		}
		// Empty when no URI matched a connector of any included project, which includes an empty
		// input list.
		return affectedProjectConnectorIds;
	}

	private boolean shouldIncludeProject(ProjectInfo projectInfo) throws StorageException {
		// Projects being deleted or reanalyzed are skipped without a permission check.
		if (projectInfo.isDeletingOrReanalyzing()) {
			return false;
		}
		// The permission is checked per project, so one call may update only some of the projects
		// that own the keys.
		return getPermissions()
				.userHasProjectPermission(projectInfo.getInternalId(), EProjectPermission.TRIGGER_COMMIT_HOOK);
	}

	private static SetMap<String, String> convertToS3KeysAndGroupByRepository(List<String> affectedUris) {
		// URI.create throws IllegalArgumentException on a malformed string, which aborts the whole
		// call before any project is touched. Each URI adds its key under its lookup key, so
		// duplicate URIs collapse into one set entry.
		return affectedUris.stream().map(URI::create).map(S3UriParser::parseUri)
				.collect(SetMapCollector.collect(S3UriParser.ParsedUri::toLookupKey, S3UriParser.ParsedUri::getKey));
	}

	private void scheduleChangeRetriever(InternalProjectId projectId, String connectorIdentifier)
			throws StorageException {
		// The trigger name combines the connector identifier with the simple class name of
		// S3ChangeRetriever, so it addresses that connector's retriever.
		String changeRetriever = TriggerBuilder.buildTriggerName(connectorIdentifier,
				S3ChangeRetriever.class.getSimpleName());
		LOGGER.debug("Scheduling change retriever {}", changeRetriever);
		// Started as an externally triggered job for the given project.
		ISchedulerCommunicator.getInstance()
				.scheduleExternallyStartedTrigger(getIndexLayer(), projectId, changeRetriever);
	}

	private void setKeysToScanIncrementally(ProjectInfo projectInfo, String connectorIdentifier,
											Set<String> s3KeysForConnector)
			throws StorageException {
		LOGGER.debug("Setting keys to scan incrementally for {}: {}", connectorIdentifier, s3KeysForConnector);
		// The keys are added inside the index's incremental scan lock, so the update does not
		// interleave with other holders of that lock.
		openArchiveIndex(projectInfo, connectorIdentifier)
				.runWithIncrementalScanLock(((lockedIndex) -> lockedIndex.addKeysForIncrementalScan(s3KeysForConnector)));
	}

	private S3ArchiveIndex openArchiveIndex(ProjectInfo projectInfo, String connectorIdentifier)
			throws StorageException {
		return S3ArchiveIndex.open(getIndexLayer().openProjectStorageSystem(projectInfo), connectorIdentifier);
	}

	private SetMap<String, String> computeAffectedConnectorIdentifiers(ProjectInfo projectInfo,
																	   SetMap<String, String> affectedS3KeysByRepository)
			throws StorageException {
		SetMap<String, String> affectedConnectorIdentifiers = new SetMap<>();
		// Each entry pairs a repository lookup key with the keys changed in it.
		for (Map.Entry<String, Set<String>> repositoryAndAffectedS3Keys : affectedS3KeysByRepository) {
			String repository = repositoryAndAffectedS3Keys.getKey();
			Set<String> affectedS3Keys = repositoryAndAffectedS3Keys.getValue();

			// A project without triggers for this repository cannot be affected by it, so its
			// connectors are not examined for these keys.
			List<String> potentiallyAffectedTriggers =
					RepositoryUpdateUtils.getTriggerNamesForProject(projectInfo, repository, getIndexLayer());
			if (potentiallyAffectedTriggers.isEmpty()) {
				continue;
			}

			// The grouping tests these keys against every S3 connector of the project, and results
			// from several repositories merge into one map per connector.
			SetMap<String, String> s3KeysByConnectorIdentifier =
					groupS3KeysByAffectedConnectorIdentifier(projectInfo, affectedS3Keys);
			affectedConnectorIdentifiers.addAll(s3KeysByConnectorIdentifier);
		}
		return affectedConnectorIdentifiers;
	}

	private SetMap<String, String> groupS3KeysByAffectedConnectorIdentifier(ProjectInfo projectInfo,
																			Set<String> s3Keys)
			throws StorageException {
		SetMap<String, String> connectionIdentifiersToAffectedKeys = new SetMap<>();
		// A key that matches several connectors is listed under each of them.
		for (ConnectorConfiguration s3Connector : getS3Connectors(projectInfo)) {
			List<String> keyPrefixes = computeKeyPrefixes(s3Connector);
			for (String s3Key : s3Keys) {
				// This is a plain prefix test. With prefixes ["logs/"], key "logs/2.txt" matches
				// and "data/logs/2.txt" does not, and a connector with no prefixes matches
				// nothing.
				if (keyPrefixes.stream().anyMatch(s3Key::startsWith)) {
					connectionIdentifiersToAffectedKeys.add(s3Connector.getIdentifier(), s3Key);
				}
			}
		}
		return connectionIdentifiersToAffectedKeys;
	}

	private static List<String> computeKeyPrefixes(ConnectorConfiguration s3Connector) {
		// A fresh repository info is filled from the connector's include and exclude patterns only
		// to derive the key prefixes; it is not kept.
		S3RepositoryInfo s3RepositoryInfo = new S3RepositoryInfo();
		s3RepositoryInfo.setIncludeAndExcludePatterns(s3Connector);
		return s3RepositoryInfo.getKeyPrefixes();
	}

	private List<ConnectorConfiguration> getS3Connectors(ProjectInfo projectInfo) throws StorageException {
		ProjectConfiguration projectConfiguration = ProjectUtils.retrieveProjectConfig(projectInfo, getIndexLayer());
		// S3 connectors are picked from the project's configuration by the readable name of the S3
		// connector type.
		return projectConfiguration.getConnectorsByName(ERepositoryConnector.S3.getReadableName());
	}
}
