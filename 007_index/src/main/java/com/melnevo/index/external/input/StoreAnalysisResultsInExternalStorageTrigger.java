/*
 * Uploads the raw reports of a stored import session as one archive to the session's external
 * storage backend, then creates or updates the matching storage connector so its change retriever
 * picks up the new archive. The call path runs from execute through processSession and
 * uploadSession, then through the configureConnector overloads, which rely on
 * getExistingConnector, addNewConnector and updateConnectorConfiguration. A RepositoryException
 * during the upload becomes a RescheduleRequestedException, timed by the static retryDelays list,
 * while the session is kept for the next run. Any other failure records a failed status and
 * deletes the session. The test-only setters replace retryDelays for every instance at once.
 */
package com.melnevo.index.external.input;

import com.google.common.collect.Iterables;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.accounts.IExternalCredentialsProvider;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreator;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.index.external.input.external_storage.EExternalStorageBackendProtocol;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;
import com.melnevo.index.external.status.EExternalAnalysisResultType;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.repository.artifact_store.ArtifactStoreUtils;
import com.melnevo.index.repository.artifact_store.IExternalStorageBackendConnectorDescriptor;
import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;
import com.melnevo.index.repository.artifact_store.s3.S3ArchiveIndex;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.jetbrains.annotations.TestOnly;

public class StoreAnalysisResultsInExternalStorageTrigger extends SessionBasedExternalAnalysisResultsTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * The retry count picks the delay: count 0 waits 1 minute, count 1 waits 8 minutes and count 2
	 * waits 32 minutes. At count 3 the index reaches the list size, so uploadSession rethrows
	 * instead of rescheduling.
	 */
	private static final UnmodifiableList<Duration> DEFAULT_RETRY_DELAYS = CollectionUtils
			.asUnmodifiable(List.of(Duration.ofMinutes(1), Duration.ofMinutes(8), Duration.ofMinutes(32)));

	/**
	 * We retry the upload in increasing time intervals.
	 */
	private static UnmodifiableList<Duration> retryDelays = DEFAULT_RETRY_DELAYS;

	@TestOnly
	/**
	 * Makes it possible to change the retry delays during testing.
	 */
	public static void setRetryDelaysForTesting(List<Duration> delays) {
		// The delays are copied into a new list before wrapping, so later changes to the caller's
		// list do not alter the delays. Because the field is static, the change holds until
		// resetRetryDelays is called.
		StoreAnalysisResultsInExternalStorageTrigger.retryDelays = CollectionUtils.asUnmodifiable(new ArrayList<>(delays));
	}

	@TestOnly
	public static void resetRetryDelays() {
		// Restores the shared default list, so one test's delays do not carry into later tests.
		StoreAnalysisResultsInExternalStorageTrigger.retryDelays = DEFAULT_RETRY_DELAYS;
	}

	/**
	 * Stores the raw reports of the session in the configured external storage
	 * backend.
	 */
	@Override
	public void execute() throws Exception {
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(jobDescriptor.getInternalProjectId());
		ProjectConfiguration projectConfiguration = getProjectConfiguration(projectStorageSystem);
		ExternalAnalysisStatusIndex statusIndex = projectStorageSystem
				.openProjectIndex(ExternalAnalysisStatusIndex.class, null);
		ExternalAnalysisImportSessionIndex sessionIndex = projectStorageSystem
				.openProjectIndex(ExternalAnalysisImportSessionIndex.class, null);
		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		IExternalCredentialsProvider externalCredentialsProvider = getCredentialsProvider(globalStorageSystem);

		// The session id and the migration flag come from the job's parameter object, which has
		// the shape of the JobParameter record below.
		JobParameter parameter = jobDescriptor.getParameterObject(JobParameter.class);
		ExternalAnalysisSessionInfo session = getSession(sessionIndex, parameter.sessionId());
		LOGGER.info("Using write commit: {}", session::getCommit);

		// A reschedule request is rethrown before the catch-all clause, so it skips the failure
		// status and session deletion and the session remains for the retried run. Every other
		// throwable marks the session as failed and deletes it before propagating, so that session
		// is not processed again.
		try {
			processSession(session, sessionIndex, projectConfiguration, externalCredentialsProvider, parameter.scheduledFromMigrationTrigger());
		} catch (RescheduleRequestedException rescheduleRequestedException) {
			throw rescheduleRequestedException;
		} catch (Throwable t) {
			addStatusMessage("Fatal: " + t.getMessage());
			storeProcessingStatus(false, session, session.getCommit(), statusIndex,
					EnumSet.noneOf(EExternalAnalysisResultType.class));
			sessionIndex.deleteSession(session.getSessionId());
			throw t;
		}
		// On success the status is stored with an empty result-type set, and only afterwards is
		// the session deleted.
		storeProcessingStatus(true, session, session.getCommit(), statusIndex,
				EnumSet.noneOf(EExternalAnalysisResultType.class));
		sessionIndex.deleteSession(session.getSessionId());
	}

	private static ExternalCredentialsIndex getCredentialsProvider(GlobalStorageSystem globalStorageSystem) throws StorageException {
		return globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class);
	}

	private static ProjectConfiguration getProjectConfiguration(ProjectStorageSystem projectStorageSystem) throws StorageException {
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		return projectMetaIndex.getValue(ProjectConfiguration.class);
	}

	private void processSession(ExternalAnalysisSessionInfo session,
								ExternalAnalysisImportSessionIndex sessionIndex,
								ProjectConfiguration projectConfiguration,
								IExternalCredentialsProvider credentialsProvider,
								boolean scheduledFromMigrationTrigger)
			throws StorageException, RepositoryException, TriggerCompilationException, ProjectConfigurationException, IOException, RescheduleRequestedException {
		ExternalStorageBackend externalStorageBackend = session.getTargetStorage();
		// A session without a target storage is rejected before credentials are looked up, so
		// nothing is uploaded.
		if (externalStorageBackend == null) {
			throw new ProjectConfigurationException(
					"External upload trigger was scheduled even though no external storage backend is enabled.");
		}

		ExternalCredentials credentials = credentialsProvider.getExternalCredentials(externalStorageBackend.credentialsName());
		if (credentials == null) {
			throw new ProjectConfigurationException(
					"No credentials with name '" + externalStorageBackend.credentialsName() + "' found.");
		}

		// Timestamp-based backends need a commit, while revision-based backends need both a
		// repository and a revision. Both checks run before the upload, so an incomplete session
		// fails without writing an archive.
		if (!externalStorageBackend.useRevisionBasedBackend() && session.getCommit() == null) {
			throw new ProjectConfigurationException("No commit was provided for the timestamp-based upload.");
		}
		if (externalStorageBackend.useRevisionBasedBackend() && (session.getRepository() == null || session.getRevision() == null)) {
			throw new ProjectConfigurationException("No repository or revision was provided for the revision-based upload.");
		}

		// The upload runs first because its returned target path is the key that the connector
		// later records for incremental scanning.
		String newUploadedPath = uploadSession(session, sessionIndex, projectConfiguration, externalStorageBackend, credentials);

		configureConnector(projectConfiguration, credentialsProvider, scheduledFromMigrationTrigger, externalStorageBackend, newUploadedPath, indexLayer);
	}

	/**
	 * This method allows to configure the connector externally.
	 */
	public static void configureConnector(IndexLayer indexLayer, IProjectId projectId, ExternalStorageBackend externalStorageBackend) throws StorageException, TriggerCompilationException, RepositoryException, ProjectConfigurationException {
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		ProjectConfiguration projectConfiguration = getProjectConfiguration(projectStorageSystem);
		IExternalCredentialsProvider credentialsProvider = getCredentialsProvider(indexLayer.openGlobalStorageSystem());

		// A null path means no key is added for incremental scanning, and false means the
		// connector setup is not skipped.
		configureConnector(projectConfiguration, credentialsProvider, false, externalStorageBackend, null, indexLayer);
	}

	private static void configureConnector(ProjectConfiguration projectConfiguration, IExternalCredentialsProvider credentialsProvider, boolean scheduledFromMigrationTrigger, ExternalStorageBackend externalStorageBackend, @Nullable String newUploadedPath, IndexLayer indexLayer) throws StorageException, ProjectConfigurationException, TriggerCompilationException, RepositoryException {
		// A run scheduled from the migration trigger returns here, so it uploads the archive but
		// leaves every connector unchanged and schedules no change retriever.
		if (scheduledFromMigrationTrigger) {
			// connectors are not enabled/modified when scheduled from the migration trigger
			return;
		}

		// Revision-based backends get one storage connector per Git-based connector, each linked
		// to that Git connector's identifier. For example, Git connectors A and B yield two
		// storage connectors and two change-retriever schedules. If the project has no Git-based
		// connector, the loop configures nothing.
		if (externalStorageBackend.useRevisionBasedBackend()) {
			// in case we have revision based backends, we need to choose the foreign git connector as parent connector for the change retriever.
			List<ConnectorConfiguration> foreignGitConnectors = projectConfiguration.getConnectors().stream().filter(connectorConfiguration -> ERepositoryConnector.isGitBasedConnector(ERepositoryConnector.findByReadableName(connectorConfiguration.getType()))).toList();
			for (ConnectorConfiguration foreignGitConnector : foreignGitConnectors) {
				IExternalStorageBackendConnectorDescriptor connector = configureConnector(projectConfiguration, credentialsProvider, externalStorageBackend, indexLayer, foreignGitConnector.getIdentifier(), newUploadedPath);
				connector.scheduleChangeRetriever(indexLayer);
			}
		} else {
			// Timestamp-based backends use a single connector that has no foreign repository link.
			IExternalStorageBackendConnectorDescriptor connector = configureConnector(projectConfiguration, credentialsProvider, externalStorageBackend, indexLayer, null, newUploadedPath);
			connector.scheduleChangeRetriever(indexLayer);
		}
	}

	private String uploadSession(ExternalAnalysisSessionInfo session, ExternalAnalysisImportSessionIndex sessionIndex, ProjectConfiguration projectConfiguration, ExternalStorageBackend externalStorageBackend, ExternalCredentials credentials) throws StorageException, RepositoryException, IOException, RescheduleRequestedException, ProjectConfigurationException {
		// The client is chosen from the backend's protocol using the given credentials.
		SimpleArtifactStoreClientBase<?> client = ArtifactStoreUtils.getClientForProtocol(externalStorageBackend, credentials, indexLayer);
		try {
			OutgoingExternalAnalysisArchive archive = new OutgoingExternalAnalysisArchive(session,
					projectConfiguration,
					externalStorageBackend,
					getRawReports(sessionIndex, session));
			client.putArchive(externalStorageBackend.repositoryOrBucketName(), archive);
			LOGGER.info("Stored archive for session {} successfully at '{}'.", session::getSessionId, archive::getTargetPath);
			return archive.getTargetPath();
		} catch (RepositoryException e) {
			// Only a RepositoryException from building or storing the archive leads to a retry. An
			// IOException or StorageException propagates to execute's catch-all and fails the
			// session at once.
			int retryCount = getRetryCount();
			if (retryCount >= retryDelays.size()) {
				LOGGER.atError()
						.withThrowable(e)
						.log("Storing archive for session {} failed.", session.getSessionId());
				throw e;
			}

			// For example, with the default list a retry count of 1 selects 8 minutes, and the
			// reschedule time is the current instant plus that delay.
			Duration delay = retryDelays.get(retryCount);
			LOGGER.atWarn()
					.withThrowable(e)
					.log("Storing archive for session {} failed; Retrying in {} seconds.", session.getSessionId(), delay.toSeconds());
			throw new RescheduleRequestedException(e, Instant.now().plus(delay));
		}
	}

	private static Collection<ExternalAnalysisImportInfoReport> getRawReports(
			ExternalAnalysisImportSessionIndex sessionIndex, ExternalAnalysisSessionInfo session)
			throws StorageException {
		// Flattens the infos from every import-info set of the session, keeps only those whose
		// uniform path is a raw report path, and casts the kept entries to report infos.
		return sessionIndex.getImportInfos(session).values().stream()
				.flatMap(importInfos -> importInfos.getInfos().stream()
						.filter(StoreAnalysisResultsInExternalStorageTrigger::isRawReportPath))
				.map(ExternalAnalysisImportInfoReport.class::cast).toList();
	}

	/**
	 * Non-raw entries are logged as errors and dropped rather than failing the whole upload, so
	 * the archive holds only raw reports.
	 */
	private static boolean isRawReportPath(ExternalAnalysisImportInfo<?> info) {
		String uniformPath = info.getUniformPath();
		if (ExternalAnalysisImportInfoReport.isRawReportPath(uniformPath)) {
			return true;
		}
		LOGGER.error(
				"External uploads contained a pre-parsed report for the uniform path '{}'. This trigger can only handle raw reports, hence this upload will be ignored. This probably happened because a service implementation pre-parsed the report. Please report this to the Melnevo support if possible.",
				uniformPath);
		return false;
	}

	@Override
	public Set<String> getCrossCommitBlockingWriteStores() {
		// The results store is declared as blocking across commits, in addition to being a write
		// store.
		return CollectionUtils.asHashSet("external-analysis-results");
	}

	@Override
	public Set<String> getWriteStores() {
		// The session store is listed because execute deletes the session, the results store
		// because the status is written, and the meta store because connector configuration is
		// written there.
		return CollectionUtils.unionSet(super.getWriteStores(), Set.of(
				"external-analysis-results",
				"external-analysis-session",
				// because config is written to _meta
				"_meta"));
	}

	/**
	 * Finds or adds the connector, updates its options and refreshes the project only when the
	 * connector is new or its configuration changed. It then records the uploaded path for
	 * incremental scanning and loads the connector as a storage-backend descriptor.
	 */
	private static IExternalStorageBackendConnectorDescriptor configureConnector(ProjectConfiguration projectConfiguration, IExternalCredentialsProvider credentialsProvider, ExternalStorageBackend externalStorageBackend, IndexLayer indexLayer, @Nullable String foreignRepositoryIdentifier, @Nullable String newPathToScan) throws StorageException, ProjectConfigurationException, TriggerCompilationException, RepositoryException {
		ERepositoryConnector connectorType = getConnectorType(externalStorageBackend.backendProtocol());
		Optional<ConnectorConfiguration> existingConnector = getExistingConnector(projectConfiguration, connectorType,
				externalStorageBackend, foreignRepositoryIdentifier);
		ConnectorConfiguration connector = existingConnector
				.orElseGet(() -> addNewConnector(projectConfiguration, connectorType));
		// The copy is taken before updateConnectorConfiguration changes the same object in place.
		// Without the snapshot, the later comparison would compare the object with itself and
		// never detect a change.
		Optional<ConnectorConfiguration> storedConnector = existingConnector.map(ConnectorConfiguration::new);

		updateConnectorConfiguration(indexLayer, projectConfiguration, credentialsProvider, connector, foreignRepositoryIdentifier);

		// The comparison uses reflection, so it checks every field of the stored copy against the
		// connector now in the configuration. An unchanged existing connector therefore skips the
		// project refresh.
		if (storedConnector.isEmpty()
				|| !EqualsBuilder.reflectionEquals(storedConnector.get(),
				projectConfiguration.getConnectorByIdentifier(connector.getIdentifier()))) {
			ProjectCreator projectCreator =
					new ProjectCreator(indexLayer, ConfigurationInitializationContext.EInitializationReason.OTHER);
			projectCreator.refreshProject(projectConfiguration, false, true, true,
					false);
		}

		// When this method is reached through the public configureConnector, no path is given and
		// nothing is added to the scan index.
		if (newPathToScan != null) {
			storeChangedPathInIncrementalScanIndex(projectConfiguration, newPathToScan, connector, indexLayer);
		}

		return (IExternalStorageBackendConnectorDescriptor) ConnectorUtils.loadConnector(connector,
				new ConfigurationInitializationContext(indexLayer, credentialsProvider), projectConfiguration.getInternalId());
	}

	private static void storeChangedPathInIncrementalScanIndex(ProjectConfiguration projectConfiguration, String newPathToScan, ConnectorConfiguration connector, IndexLayer indexLayer) throws StorageException {
		// The index is keyed by the connector's identifier, and the single new key is added while
		// the incremental scan lock is held.
		S3ArchiveIndex incrementalScanIndex = S3ArchiveIndex.open(indexLayer.openProjectStorageSystem(projectConfiguration.getInternalId()), connector.getIdentifier());
		incrementalScanIndex.runWithIncrementalScanLock(lockedIncrementalScanIndex -> lockedIncrementalScanIndex.addKeysForIncrementalScan(Set.of(newPathToScan)));
	}

	private static Optional<ConnectorConfiguration> getExistingConnector(
			ProjectConfiguration projectConfiguration,
			ERepositoryConnector connectorType,
			ExternalStorageBackend externalStorageBackend,
			@Nullable String foreignRepositoryIdentifier) throws ProjectConfigurationException {
		// Candidates are connectors whose name matches the readable name of the connector type.
		List<ConnectorConfiguration> connectors = projectConfiguration
				.getConnectorsByName(connectorType.getReadableName());

		// filter for same external storage backend
		connectors = CollectionUtils.filterWithException(connectors, connector -> Objects
				.requireNonNull(connector.getOptionValue("External Storage Backend"))
				.equals(externalStorageBackend.externalStorageBackendName()));

		// With a foreign repository, only connectors whose timestamp option equals "connector:"
		// plus that identifier remain. For example, candidates linked to "connector:A" and
		// "connector:B" leave one match for identifier A.
		if (foreignRepositoryIdentifier != null) {
			// filter for same foreign repository
			connectors = connectors.stream()
					.filter(connectorConfiguration -> Objects.equals(connectorConfiguration.getOptionValue(
									"Timestamp Interpretation"),
							"connector:" + foreignRepositoryIdentifier))
					.toList();
		}

		// More than one match is a configuration error, and no match returns empty so the caller
		// adds a new connector.
		if (connectors.size() > 1) {
			throw new ProjectConfigurationException(
					"There are multiple connectors of type '%s' configured for external storage backend '%s' in project '%s', even though this connector is supposed to be unique per project."
							.formatted(connectorType.getReadableName(), externalStorageBackend.externalStorageBackendName(), projectConfiguration.getPrimaryPublicId()));
		}
		if (connectors.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(Iterables.getOnlyElement(connectors));
	}

	private static ERepositoryConnector getConnectorType(EExternalStorageBackendProtocol backendProtocol)
			throws RepositoryException {
		// Only S3 maps to a connector type, and any other protocol throws the not-supported
		// exception before a connector is looked up or added.
		return switch (backendProtocol) {
			case S3 -> ERepositoryConnector.S3_EXTERNAL_STORAGE_BACKEND;
			default -> throw ArtifactStoreUtils.createProtocolNotSupportedException(backendProtocol);
		};
	}

	private static ConnectorConfiguration addNewConnector(ProjectConfiguration projectConfiguration,
														  ERepositoryConnector connectorType) {
		ConnectorConfiguration connector = new ConnectorConfiguration(connectorType.getReadableName(),
				"Repository identifier");
		// The connector is added to the configuration at once, so later lookups by identifier and
		// the project refresh see it.
		projectConfiguration.addConnector(connector);
		return connector;
	}

	private static void updateConnectorConfiguration(IndexLayer indexLayer, ProjectConfiguration projectConfiguration,
													 IExternalCredentialsProvider credentialsProvider, ConnectorConfiguration connector, @Nullable String foreignRepositoryIdentifier) throws ProjectConfigurationException {
		// A descriptor built from the connector is initialized with the index layer and
		// credentials, and its option values are then copied back onto the connector.
		ConnectorDescriptorBase descriptor = ConnectorUtils.createConnectorDescriptor(connector,
				projectConfiguration.getInternalId());
		descriptor.init(new ConfigurationInitializationContext(indexLayer, credentialsProvider));
		connector.setOptionsFromDescriptor(descriptor);

		// The timestamp option is set after the descriptor values have been copied, so those
		// values cannot overwrite the link to the foreign connector. This same value is what
		// getExistingConnector filters on in later runs.
		if (foreignRepositoryIdentifier != null) {
			connector.setOptionValue("Timestamp Interpretation",
					"connector:" + foreignRepositoryIdentifier);
		}
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.MAINTENANCE;
	}

	@Override
	public boolean isStoredExternally() {
		return true;
	}

	/**
	 * @param sessionId                        identifies the previously stored set
	 *                                         of artifacts
	 * @param scheduledFromMigrationTrigger    whether this trigger is scheduled from the migration trigger
	 */
	public record JobParameter(String sessionId, boolean scheduledFromMigrationTrigger) {

	}
}
