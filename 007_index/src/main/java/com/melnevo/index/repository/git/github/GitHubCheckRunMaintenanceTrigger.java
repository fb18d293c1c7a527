/*
 * Closes GitHub check runs that were recorded in each project's GitHubCheckRunIndex and started
 * more than a day ago, and turns its own scheduling option off once no project needs it. execute
 * walks all projects and collects per-project failures, and handleProject passes each project with
 * GitHub connectors to closeCheckRunsInProject. That method reads every stored entry, works out
 * the repository and server URL for its commit, fetches the live check run and closes it unless
 * the predicate says to keep it. The shouldStillBeScheduled flag and the memoized clock are shared
 * across the projects of a run.
 */
package com.melnevo.index.repository.git.github;

import com.google.common.base.Suppliers;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.accounts.IExternalCredentialsProvider;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.trigger.OptionScheduledTriggerBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;
import com.melnevo.core.authenticate.github.index.GitHubInstallationIndex;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.ShadowModeOption;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.base.RepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.services.ExtendedGitHubClient;
import com.melnevo.index.repository.git.github.services.GitHubCheckRunService;

import jakarta.ws.rs.InternalServerErrorException;

import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.egit.github.core.RepositoryId;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Maintenance trigger for closing GitHub check runs if they have run for more than a day.
 */
public class GitHubCheckRunMaintenanceTrigger extends OptionScheduledTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Memoized so that the first call fixes the reference time and every later call returns that
	 * same value, giving all projects one cutoff.
	 */
	private final Supplier<LocalDateTime> now = Suppliers.memoize(LocalDateTime::now);

	/**
	 * Sent to GitHub as the reason when a check run is closed.
	 */
	private static final String SKIP_REASON = "Skipping Melnevo analysis as this check run as been running for more than a day."
			+ " Please talk to your Melnevo administrator if this happens for the most recent commits on your pull requests.";

	/**
	 * Starts false and is only ever set to true, either in shadow mode or when any project has a
	 * GitHub connector; if it is still false after a full pass, execute disables the cleanup
	 * option.
	 */
	private boolean shouldStillBeScheduled = false;

	@Override
	public void execute() throws Exception {
		// The system property wins over everything else: the option is switched off without
		// touching any project.
		if (MelnevoSystemProperties.FORCE_DISABLE_GITHUB_CHECK_RUN_CLEANUP.getValue()) {
			GitHubCheckRunCleanupOption.disable(indexLayer);
			return;
		}
		try {
			cleanupCheckRuns();
			// Disabling is skipped when an exception escapes cleanupCheckRuns, so a failing run
			// keeps the option enabled.
			if (!shouldStillBeScheduled) {
				GitHubCheckRunCleanupOption.disable(indexLayer);
			}
		} catch (InterruptedException e) {
			LOGGER.info("Cleaning check runs was cancelled and will be continued on next schedule.", e);
		}
	}

	private void cleanupCheckRuns() throws StorageException, InterruptedException, InternalServerErrorException {

		GlobalStorageSystem globalStorage = indexLayer.openGlobalStorageSystem();
		ServerOptionIndex serverOptionIndex = globalStorage.openGlobalIndex(ServerOptionIndex.class);
		// In shadow mode no check run is touched, but the flag is set so the trigger keeps being
		// scheduled.
		if (ShadowModeOption.isShadowModeEnabled(serverOptionIndex)) {
			LOGGER.info("Skipping because shadow mode is enabled.");
			shouldStillBeScheduled = true;
			return;
		}

		// Failures of one project do not stop the others; they are thrown together after every
		// project has been tried.
		forEachCollectingExceptions(indexLayer.openGlobalIndex(ProjectIndex.class).getAllInternalProjectIds(),
				this::handleProject);
	}

	private void handleProject(InternalProjectId projectId)
			throws StorageException, InterruptedException, ProjectConfigurationException {
		ProjectStorageSystem projectStorage = indexLayer.openProjectStorageSystem(projectId);
		Map<String, PlatformRepositoryIdentifier> repositoryIdentifiersByRepositoryName =
				getRepositoryIdentifiersByRepositoryName(indexLayer, projectId, projectStorage);
		// Projects without GitHub connectors leave the flag unchanged, so a server with none of
		// them ends up disabling the option.
		if (repositoryIdentifiersByRepositoryName.isEmpty()) {
			return;
		}
		shouldStillBeScheduled = true;

		// The predicate keeps check runs younger than one day, and isCanceled lets a cancelled
		// trigger stop between entries.
		closeCheckRunsInProject(indexLayer, projectId,
				checkRun -> shouldNotCloseCheckRun(checkRun, now.get()), this::isCanceled);
	}

	/**
	 * Closes all check runs of the given project that do not match the given predicate.
	 */
	public static void closeCheckRunsInProject(
			IndexLayer indexLayer,
			InternalProjectId projectId,
			Predicate<CheckRun> shouldNotCloseCheckRunPredicate,
			Supplier<Boolean> cancelSupplier
	) throws StorageException, ProjectConfigurationException, InterruptedException {
		// Public entry point that opens its own storage and rebuilds the connector maps, so
		// callers need only the project id and the two functions.
		ProjectStorageSystem projectStorage = indexLayer.openProjectStorageSystem(projectId);

		Map<String, PlatformRepositoryIdentifier> repositoryIdentifiersByRepositoryName =
				getRepositoryIdentifiersByRepositoryName(indexLayer, projectId, projectStorage);

		Map<String, String> gitHubServerUrlByRepositoryName =
				getGitHubServerUrlByRepositoryName(indexLayer, projectId, projectStorage);

		GitHubCheckRunIndex checkRunIndex =
				projectStorage.openProjectIndex(GitHubCheckRunIndex.class, null);
		// Entries of every commit and type are read up front; entries removed while the loop runs
		// are still visited from this list.
		List<GitHubCheckRunEntry> postedCheckRuns = checkRunIndex.readAll();

		List<GitHubCheckRunEntry> closedCheckRuns = new ArrayList<>();
		List<GitHubCheckRunEntry> notClosedCheckRuns = new ArrayList<>();
		for (GitHubCheckRunEntry checkRunEntry : postedCheckRuns) {
			// Cancellation is checked before each entry, so at most the entry in progress finishes
			// after a cancel request.
			if (cancelSupplier.get()) {
				throw new InterruptedException();
			}
			try {
				boolean closed =
						closeCheckRun(indexLayer, checkRunEntry, projectStorage, repositoryIdentifiersByRepositoryName,
								gitHubServerUrlByRepositoryName, checkRunIndex, shouldNotCloseCheckRunPredicate);

				if (closed) {
					closedCheckRuns.add(checkRunEntry);
				} else {
					notClosedCheckRuns.add(checkRunEntry);
				}
			} catch (Exception e) {
				LOGGER.atError().withThrowable(e)
						.log("Failed to close check run with id '{}' for commit '{}'.", checkRunEntry.getCheckRunId(), checkRunEntry.getCommit());
				notClosedCheckRuns.add(checkRunEntry);
			}
		}
		// Both totals are logged at warn level after every entry has been handled.
		LOGGER.warn(StringUtils.pluralize("Closed {} check run", closedCheckRuns.size()), closedCheckRuns.size());
		LOGGER.warn(StringUtils.pluralize("Could not close {} check run", notClosedCheckRuns.size()), notClosedCheckRuns.size());
	}

	/**
	 * Returns false when the entry is skipped, its check run is not found, or the predicate keeps
	 * it; otherwise returns true.
	 */
	private static boolean closeCheckRun(
			IndexLayer indexLayer,
			GitHubCheckRunEntry checkRunEntry,
			ProjectStorageSystem projectStorage,
			Map<String, PlatformRepositoryIdentifier> repositoryIdentifiersByRepositoryName,
			Map<String, String> gitHubServerUrlByRepositoryName,
			GitHubCheckRunIndex checkRunIndex,
			Predicate<CheckRun> shouldNotCloseCheckRun
	) throws StorageException, ServiceCallException {
		long checkRunId = checkRunEntry.getCheckRunId();
		CommitDescriptor commit = checkRunEntry.getCommit();
		RepositoryLogIndex repositoryLogIndex = projectStorage.openProjectIndex(RepositoryLogIndex.class, null);

		PlatformRepositoryIdentifier platformRepoIdentifier;
		String githubUrl;

		// The repository log entry of the commit tells which connector the commit came from.
		RepositoryLogEntryAggregate entry = repositoryLogIndex.getEntry(commit);
		if (entry == null) {
			// Without a log entry the repository can be inferred only when the project has exactly
			// one GitHub connector, for example one connector gives a single candidate, while two
			// connectors make the choice ambiguous and the entry is skipped.
			if (repositoryIdentifiersByRepositoryName.size() == 1 && gitHubServerUrlByRepositoryName.size() == 1) {
				platformRepoIdentifier = repositoryIdentifiersByRepositoryName.values().stream().findFirst().get();
				githubUrl = gitHubServerUrlByRepositoryName.values().stream().findFirst().get();
			} else {
				LOGGER.warn("No repository log entry found for commit '{}'."
						+ " This project has multiple GitHub connectors, so the check run could be in any of them."
						+ " Skipping check run '{}'.", commit, checkRunId);
				return false;
			}
		} else {
			// The primary entry's repository identifier is the key of both maps, matching the keys
			// built by the two map helpers.
			String repositoryIdentifier = entry.getPrimaryEntry().getRepositoryIdentifier();

			platformRepoIdentifier = repositoryIdentifiersByRepositoryName.get(repositoryIdentifier);
			githubUrl = gitHubServerUrlByRepositoryName.get(repositoryIdentifier);
		}

		// A client authenticated for this repository on its GitHub server, with service failures
		// reported as ServiceCallException.
		ExtendedGitHubClient authenticatedGitHubClient = new GitHubClientHelper(githubUrl,
				indexLayer.openGlobalIndex(GitHubInstallationIndex.class), LOGGER).createGitHubClient(indexLayer
				.openGlobalIndex(ServerOptionIndex.class), indexLayer.openGlobalIndex(AccessTokenIndex.class),
				platformRepoIdentifier.asRepositoryName(), ServiceCallException::new);
		GitHubCheckRunService checkRunService = new GitHubCheckRunService(authenticatedGitHubClient, LOGGER);

		RepositoryId repositoryId = RepositoryId.createFromId(platformRepoIdentifier.asRepositoryName());

		Optional<CheckRun> checkRun = checkRunService.getCheckRunById(repositoryId, checkRunId);

		// A missing check run leaves the index entry in place, so the next run tries it again.
		if (checkRun.isEmpty()) {
			LOGGER.warn("No check run found for commit '{}' and id '{}'. Will be retried next time.", commit,
					checkRunId);
			return false;
		}

		// The predicate decides which check runs survive; here a true result means keep it open.
		if (shouldNotCloseCheckRun.test(checkRun.get())) {
			LOGGER.debug("Not closing check run with ID '{}', as it matches the predicate.", checkRunId);
			return false;
		}

		// The index entry is removed only when GitHub reports the close as successful; otherwise
		// it stays for a later run.
		if (checkRunService.closeCheckRun(checkRun.get(), repositoryId, SKIP_REASON)) {
			// only remove from index if closing was successful
			checkRunIndex.removeCheckRun(commit, checkRunEntry.getCheckRunType());
		}

		LOGGER.warn("Closed check run '{}'.", checkRunId);
		return true;
	}

	/** @return true if the check run should NOT be closed. */
	@VisibleForTesting
	/* package */ static boolean shouldNotCloseCheckRun(
			CheckRun checkRun,
			LocalDateTime now
	) {
		// A start date that cannot be parsed yields null, and such check runs are kept open.
		LocalDateTime checkRunDate = parseCreationDate(checkRun);
		if (checkRunDate == null) {
			return true;
		}
		// The cutoff is exactly one day before now. With now at 12:00, a start at 13:00 the
		// previous day is after the cutoff and is kept, while a start at 11:00 or exactly 12:00
		// the previous day is not after it and is closed.
		if (checkRunDate.isAfter(now.minusDays(1))) {
			LOGGER.debug("Check run '{}' is younger than one day; it will not be skipped yet.",
					checkRun.id());
			return true;
		}

		return false;
	}

	/**
	 * Parse failures are logged with the whole check run and turned into null instead of being
	 * thrown.
	 */
	private static @Nullable LocalDateTime parseCreationDate(CheckRun checkRun) {
		try {
			return checkRun.parseStartDate();
		} catch (DateTimeParseException e) {
			LOGGER.atError().withThrowable(e)
					.log("Failed to parse creation date for check run '{}'.",
							checkRun);
			return null;
		}
	}


	/**
	 * Loads every GitHub connector of the project and maps its repository identifier to the
	 * platform repository name. An empty map means the project has no GitHub connector.
	 */
	private static Map<String, PlatformRepositoryIdentifier> getRepositoryIdentifiersByRepositoryName(
			IndexLayer indexLayer,
			InternalProjectId projectId,
			ProjectStorageSystem projectStorage
	) throws ProjectConfigurationException, StorageException {
		IExternalCredentialsProvider credentialsProvider = indexLayer.openGlobalIndex(ExternalCredentialsIndex.class);
		MetaIndex metaIndex = projectStorage.openProjectIndex(MetaIndex.class, null);

		// The wrapper lets loadConnector throw ProjectConfigurationException from inside the
		// stream. Collectors.toMap throws IllegalStateException if two connectors report the same
		// repository identifier.
		return IStreamWithException.wrap(ConnectorUtils
				.getRepositoryConnectors(metaIndex, ERepositoryConnector.GITHUB).stream(), ProjectConfigurationException.class)

				.map(connector -> (GitHubRepositoryConnectorDescriptor) ConnectorUtils.loadConnector(
						connector, new ConfigurationInitializationContext(indexLayer, credentialsProvider), projectId))
				.collect(Collectors.toMap(RepositoryConnectorDescriptorBase::getRepositoryIdentifier, descriptor ->
						PlatformRepositoryIdentifier.fromRepositoryName(descriptor.getRepositoryName())));
	}

	/**
	 * Same connector loading as the method above, but the value is the connector's GitHub server
	 * URL, so both maps share the same keys.
	 */
	private static Map<String, String> getGitHubServerUrlByRepositoryName(
			IndexLayer indexLayer,
			InternalProjectId projectId,
			ProjectStorageSystem projectStorage
	) throws ProjectConfigurationException, StorageException {
		IExternalCredentialsProvider credentialsProvider = indexLayer.openGlobalIndex(ExternalCredentialsIndex.class);
		MetaIndex metaIndex = projectStorage.openProjectIndex(MetaIndex.class, null);

		return IStreamWithException.wrap(ConnectorUtils
				.getRepositoryConnectors(metaIndex, ERepositoryConnector.GITHUB).stream(), ProjectConfigurationException.class)

				.map(connector -> (GitHubRepositoryConnectorDescriptor) ConnectorUtils.loadConnector(
						connector, new ConfigurationInitializationContext(indexLayer, credentialsProvider), projectId))
				.collect(Collectors.toMap(RepositoryConnectorDescriptorBase::getRepositoryIdentifier,
						connector -> connector.getGitHubServerUrl().url()));
	}

	@Override
	public ETriggerCost getExpectedCost() {
		// Marks the trigger as expensive because it makes GitHub calls for every stored check run
		// of every project.
		return ETriggerCost.EXPENSIVE;
	}

	/**
	 * Runs the consumer on each item, collects ordinary exceptions as suppressed entries of one
	 * InternalServerErrorException and throws it after the last item.
	 */
	private static <T> void forEachCollectingExceptions(Iterable<T> iterable,
														ConsumerWithException<T, Exception> consumer) throws InternalServerErrorException, InterruptedException {
		InternalServerErrorException aggregateException = null;
		for (T item : iterable) {
			try {
				consumer.accept(item);
			} catch (InterruptedException e) {
				if (aggregateException != null) {
					aggregateException.addSuppressed(e);
					throw aggregateException;
				} else {
					throw e;
				}
			} catch (Exception e) {
				if (aggregateException == null) {
					aggregateException = new InternalServerErrorException("Errors occurred for some projects.");
				}
				aggregateException.addSuppressed(e);
			}
		}
		// The aggregate is created lazily, so a run where every item succeeds throws nothing.
		if (aggregateException != null) {
			throw aggregateException;
		}
	}
}
