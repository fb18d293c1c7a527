/*
 * Closes GitHub check runs posted by Melnevo that were started more than a day ago, and turns off
 * GitHubCheckRunCleanupOption once no project needs the cleanup. execute walks every project and
 * builds a map from repository identifier to GitHub server URL out of the project's GitHub
 * connectors. The stored runs from GitHubCheckRunIndex are grouped by repository and one pull
 * request client is built per repository. Each run is then fetched, tested against the age
 * predicate, closed on GitHub and removed from the index. The instance field
 * shouldStillBeScheduled carries the keep-scheduling decision from the per-project work back to
 * execute. The public static variant closes every stored run of one project, with no age filter
 * and no cancellation.
 */
package com.melnevo.index.repository.git.github;

import com.google.common.base.Suppliers;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.accounts.IExternalAccountProvider;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.trigger.OptionScheduledTriggerBase;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.ShadowModeOption;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.client.GitHubPullRequestClient;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.index.GitHubCheckRunIndex;
import com.melnevo.index.repository.git.github.index.GitHubCheckRunInfo;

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
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Scheduler that closes check runs that have been running for more than a day.
 */
public class GitHubCheckRunMaintenanceTrigger extends OptionScheduledTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Guava memoizes the first value, so every check run this trigger instance tests afterwards is
	 * compared against that one instant. All projects therefore share a single cutoff.
	 */
	private final Supplier<LocalDateTime> now = Suppliers.memoize(() -> LocalDateTime.now());

	/**
	 * Sent to GitHub as the text of each closed run, together with the title "Skipped: running too
	 * long".
	 */
	private static final String SKIP_REASON = "Skipping Melnevo analysis as this check run as been running for more " +
			"than a day." +
			" Please talk to your Melnevo administrator if this happens for the most recent commits on your pull " +
			"requests.";

	/** Whether the task can be deleted completely */
	private boolean shouldStillBeScheduled = false;

	/** Constructor for regular operation */
	public GitHubCheckRunMaintenanceTrigger() {
	}

	/** Constructor for testing */
	@TestOnly
	public GitHubCheckRunMaintenanceTrigger(IndexLayer indexLayer) {
		// Assigns the indexLayer field inherited from the base class, so tests can inject storage
		// without the scheduler.
		this.indexLayer = indexLayer;
	}

	@Override
	public void execute() throws Exception {
		// The system property overrides everything else: the option is switched off and no check
		// run is touched.
		if (MelnevoSystemProperties.FORCE_DISABLE_GITHUB_CHECK_RUN_CLEANUP.getValue()) {
			GitHubCheckRunCleanupOption.disable(indexLayer);
			return;
		}
		try {
			cleanupCheckRuns();
			// The flag is still false only when shadow mode is off and no project has a GitHub
			// connector. In that case the option is disabled so the trigger stops running.
			if (!shouldStillBeScheduled) {
				GitHubCheckRunCleanupOption.disable(indexLayer);
			}
		} catch (InterruptedException e) {
			// On cancellation the disable step is skipped, so the option stays on and the next
			// schedule continues. Other exceptions, such as the aggregate from
			// forEachCollectingExceptions, propagate out of execute and also skip the disable.
			LOGGER.atInfo().withThrowable(e).log("Cleaning check runs was cancelled and will be continued on next " +
					"schedule.");
		}
	}

	private void cleanupCheckRuns() throws StorageException, InterruptedException,
			InternalServerErrorException {
		GlobalStorageSystem globalStorage = indexLayer.openGlobalStorageSystem();
		ServerOptionIndex serverOptionIndex = globalStorage.openGlobalIndex(ServerOptionIndex.class);
		// In shadow mode nothing is closed, but the flag is set so the trigger keeps being
		// scheduled until shadow mode ends.
		if (ShadowModeOption.isShadowModeEnabled(serverOptionIndex)) {
			LOGGER.info("Skipping because shadow mode is enabled.");
			shouldStillBeScheduled = true;
			return;
		}

		ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
		// A failure in one project does not stop the others. All failures are thrown together
		// after the loop.
		forEachCollectingExceptions(projectIndex.getAllInternalProjectIds(), this::handleProject);
	}

	private void handleProject(InternalProjectId projectId) throws StorageException, InterruptedException,
			ProjectConfigurationException {
		Map<PlatformRepositoryIdentifier, String> gitHubUrlByRepositoryPath = getGitHubServerUrlByRepositoryPath(
				indexLayer,
				projectId, indexLayer.openProjectStorageSystem(projectId));
		// An empty map means the project has no GitHub connectors. That project neither closes
		// anything nor keeps the trigger alive.
		if (gitHubUrlByRepositoryPath.isEmpty()) {
			// The project has no GitHub connectors
			return;
		}
		// Set before closing, so a project with GitHub connectors keeps the trigger scheduled even
		// if closing its runs later fails.
		shouldStillBeScheduled = true;
		// The predicate keeps runs younger than a day open. isCanceled is checked before each
		// repository and before each run.
		closeCheckRunsInProject(indexLayer, projectId, gitHubUrlByRepositoryPath,
				checkRun -> shouldNotCloseCheckRun(checkRun, now.get()), this::isCanceled);
	}

	/**
	 * Closes all GitHub check runs posted by Melnevo for the given project.
	 */
	public static void closeCheckRunsInProject(IndexLayer indexLayer,
											   InternalProjectId projectId) throws StorageException,
			ProjectConfigurationException, InterruptedException {
		Map<PlatformRepositoryIdentifier, String> gitHubServerUrlByRepositoryPath =
				getGitHubServerUrlByRepositoryPath(indexLayer, projectId,
						indexLayer.openProjectStorageSystem(projectId));
		// The predicate run -> false never spares a run and the cancel supplier never fires, so
		// every stored run of the project is attempted.
		closeCheckRunsInProject(indexLayer, projectId, gitHubServerUrlByRepositoryPath, run -> false, () -> false);
	}

	/**
	 * Closes the GitHub check runs posted by Melnevo for the given project that don't match the given predicate.
	 */
	private static void closeCheckRunsInProject(IndexLayer indexLayer, InternalProjectId projectId,
												Map<PlatformRepositoryIdentifier, String> gitHubUrlByRepositoryPath,
												Predicate<CheckRun> shouldNotCloseCheckRunPredicate,
												Supplier<Boolean> cancelSupplier)
			throws StorageException, InterruptedException {
		ProjectStorageSystem projectStorage = indexLayer.openProjectStorageSystem(projectId);
		GitHubCheckRunIndex checkRunIndex = projectStorage.openProjectIndex(GitHubCheckRunIndex.class, null);
		// Grouping by repository means only one client is created per repository, no matter how
		// many runs it has.
		Map<PlatformRepositoryIdentifier, List<GitHubCheckRunInfo>> postedCheckRunsByRepo =
				checkRunIndex.readAll().stream()
						.collect(Collectors.groupingBy(GitHubCheckRunInfo::getRepositoryIdentifier));
		List<GitHubCheckRunInfo> closedCheckRuns = new ArrayList<>();
		List<GitHubCheckRunInfo> notClosedCheckRuns = new ArrayList<>();
		for (Map.Entry<PlatformRepositoryIdentifier, List<GitHubCheckRunInfo>> entriesForRepo : postedCheckRunsByRepo.entrySet()) {
			// The InterruptedException leaves the method before the summary counts are logged.
			if (cancelSupplier.get())
				throw new InterruptedException();
			Optional<GitHubPullRequestClient> client =
					createClientForRepository(entriesForRepo.getKey(), gitHubUrlByRepositoryPath,
							indexLayer.openGlobalStorageSystem());
			// Runs of a repository with no matching connector, or whose client could not be
			// created, are counted in neither list and stay in the index.
			if (client.isEmpty()) {
				continue;
			}
			closeCheckRunsInRepository(entriesForRepo.getValue(), checkRunIndex, client.get(),
					shouldNotCloseCheckRunPredicate, cancelSupplier, closedCheckRuns, notClosedCheckRuns);
		}
		// The counts are logged once per project, after all repositories have been handled.
		LOGGER.warn(StringUtils.pluralize("Closed {} check run", closedCheckRuns.size()), closedCheckRuns.size());
		LOGGER.warn(StringUtils.pluralize("Could not close {} check run", notClosedCheckRuns.size()),
				notClosedCheckRuns.size());
	}

	private static Optional<GitHubPullRequestClient> createClientForRepository(
			PlatformRepositoryIdentifier platformRepoIdentifier,
			Map<PlatformRepositoryIdentifier, String> gitHubUrlByRepositoryPath,
			GlobalStorageSystem globalStorageSystem) throws StorageException {
		// The entry whose key equals the stored identifier supplies both the server URL and the
		// repository path for the client.
		Optional<GitHubRepositoryAndUrl> originalCaseIdentifier =
				findOriginalCaseIdentifier(platformRepoIdentifier, gitHubUrlByRepositoryPath);
		if (originalCaseIdentifier.isEmpty()) {
			LOGGER.error("Could not find a GitHub connector for repository '{}'. Skipping check runs of this " + "repository.",
					platformRepoIdentifier);
			return Optional.empty();
		}
		try {
			// Builds the client from the App installation data in global storage. Setup failures
			// surface as ServiceCallException and turn into an empty result.
			return Optional.of(new GitHubAppBasedRepositoryAccessHelper<>(originalCaseIdentifier.get().serverUrl(),
					originalCaseIdentifier.get().identifier().asRepositoryPath(),
					globalStorageSystem, ServiceCallException::new, LOGGER).createGitHubPullRequestClient());
		} catch (ServiceCallException e) {
			LOGGER.atError().withThrowable(e).log("Could not create GitHub client for repository '{}'. Skipping check " + "runs of this repository.", platformRepoIdentifier);
			return Optional.empty();
		}
	}

	private static Optional<GitHubRepositoryAndUrl> findOriginalCaseIdentifier(
			PlatformRepositoryIdentifier normalizedIdentifier,
			Map<PlatformRepositoryIdentifier, String> gitHubUrlByRepositoryPath) {
		// A linear scan over the connector map that returns the first key equal to the identifier,
		// or empty if none matches.
		return gitHubUrlByRepositoryPath.entrySet().stream().filter(entry -> entry.getKey().equals(normalizedIdentifier)).map(entry -> new GitHubRepositoryAndUrl(entry.getKey(), entry.getValue())).findFirst();
	}

	private static void closeCheckRunsInRepository(List<GitHubCheckRunInfo> checkRunEntries,
												   GitHubCheckRunIndex checkRunIndex,
												   GitHubPullRequestClient client,
												   Predicate<CheckRun> shouldNotCloseCheckRunPredicate,
												   Supplier<Boolean> cancelSupplier,
												   List<GitHubCheckRunInfo> closedCheckRuns,
												   List<GitHubCheckRunInfo> notClosedCheckRuns)
			throws InterruptedException {
		for (GitHubCheckRunInfo checkRunEntry : checkRunEntries) {
			// Checking cancellation before each run lets a long repository be abandoned part way.
			// Runs already closed stay counted and removed.
			if (cancelSupplier.get())
				throw new InterruptedException();
			try {
				boolean closed =
						closeCheckRun(checkRunEntry, checkRunIndex, client, shouldNotCloseCheckRunPredicate);
				if (closed) {
					closedCheckRuns.add(checkRunEntry);
				} else {
					notClosedCheckRuns.add(checkRunEntry);
				}
			} catch (Exception e) {
				LOGGER.atError().withThrowable(e).log("Failed to close check run with id '{}' for revision '{}'.",
						checkRunEntry.getCheckRunId(), checkRunEntry.getRevision());
				notClosedCheckRuns.add(checkRunEntry);
			}
		}
	}

	private static boolean closeCheckRun(GitHubCheckRunInfo checkRunEntry,
										 GitHubCheckRunIndex checkRunIndex,
										 GitHubPullRequestClient client,
										 Predicate<CheckRun> shouldNotCloseCheckRun) throws StorageException {
		long checkRunId = checkRunEntry.getCheckRunId();
		PlatformRepositoryIdentifier platformRepoIdentifier = checkRunEntry.getRepositoryIdentifier();
		// A run that GitHub no longer returns keeps its index entry, so it is looked up again on
		// the next schedule.
		Optional<CheckRun> checkRun = client.getCheckRunById(platformRepoIdentifier, checkRunId);
		if (checkRun.isEmpty()) {
			LOGGER.warn("No check run found for revision '{}' and id '{}'. Will be retried next time.",
					checkRunEntry.getRevision(), checkRunId);
			return false;
		}
		// A true predicate leaves the run open on GitHub and in the index, and it is counted as
		// not closed.
		if (shouldNotCloseCheckRun.test(checkRun.get())) {
			LOGGER.debug("Not closing check run with ID '{}', as it matches the predicate.", checkRunId);
			return false;
		}
		// The index entry is removed only after GitHub reports a successful close. A refused close
		// keeps the entry for a retry. Removal is keyed by revision, repository and check run
		// type, not by run ID.
		if (client.closeCheckRun(checkRun.get(), platformRepoIdentifier, "Skipped: running too long", SKIP_REASON)) {
			checkRunIndex.removeCheckRun(checkRunEntry.getRevision(), platformRepoIdentifier,
					checkRunEntry.getCheckRunType());
			LOGGER.warn("Closed check run '{}'.", checkRunId);
			return true;
		}
		return false;
	}

	@VisibleForTesting
	static boolean shouldNotCloseCheckRun(CheckRun checkRun, LocalDateTime now) {
		// An unparseable start date yields null, and the run is then kept open rather than closed.
		LocalDateTime checkRunDate = parseCreationDate(checkRun);

		if (checkRunDate == null) {
			/* Do not close if we cannot read the date */
			return true;
		}

		// With now at 10:00, the cutoff is 10:00 the previous day. A run started 23 hours ago
		// falls after it and is kept. A run started exactly 24 or 25 hours ago is not after it, so
		// the method returns false and the run is closed.
		if (checkRunDate.isAfter(now.minusDays(1))) {
			/* Do not close if it is not older than one day */
			LOGGER.debug("Check run '{}' is younger than one day; it will not be skipped yet.", checkRun.id());
			return true;
		}
		return false;

	}

	/**
	 * Parses the creation date or null if it cannot be parsed.
	 */
	@Nullable
	private static LocalDateTime parseCreationDate(CheckRun checkRun) {
		try {
			// Only DateTimeParseException is turned into null; any other exception from parsing
			// propagates to the caller.
			return checkRun.parseStartDate();
		} catch (DateTimeParseException e) {
			LOGGER.atError().withThrowable(e).log("Failed to parse creation date for check run '{}'.", checkRun);
			return null;
		}
	}

	private static Map<PlatformRepositoryIdentifier, String> getGitHubServerUrlByRepositoryPath(IndexLayer indexLayer,
																								InternalProjectId projectId,
																								ProjectStorageSystem projectStorage) throws ProjectConfigurationException, StorageException {
		IExternalAccountProvider externalAccountProvider =
				indexLayer.openGlobalIndex(ExternalAccountIndex.class);
		MetaIndex metaIndex = projectStorage.openProjectIndex(MetaIndex.class, null);
		// Yields one entry per GitHub connector, keyed by the identifier parsed from its
		// repository path and mapped to its server URL. Collectors.toMap throws
		// IllegalStateException if two connectors give the same identifier. A connector that fails
		// to load raises ProjectConfigurationException.
		return IStreamWithException.wrap(ConnectorUtils.getRepositoryConnectors(metaIndex, ERepositoryConnector.GITHUB)
				.stream())
				.withException(ProjectConfigurationException.class)
				.map(connector -> (GitHubRepositoryConnectorDescriptor) ConnectorUtils.loadConnector(connector,
						new ConfigurationInitializationContext(indexLayer,
								externalAccountProvider),
						projectId))
				.collect(Collectors.toMap(descriptor -> PlatformRepositoryIdentifier.fromRepositoryPath(descriptor.getRepositoryPath()), descriptor -> descriptor.getGitHubServerUrl().url()));
	}

	@Override
	public ETriggerCost getExpectedCost() {
		// Reported to the scheduler as expensive because it makes GitHub API calls for every
		// stored run of every project.
		return ETriggerCost.EXPENSIVE;
	}

	/**
	 * Calls the consumer for each item and continues on exceptions, but throws an exception afterwards if any
	 * occurred during the loop. The exception's {@link Exception#getSuppressed()} will contain all the exceptions that
	 * occurred. An {@link InterruptedException} ends the loop immediately.
	 */
	private static <T> void forEachCollectingExceptions(Iterable<T> iterable,
														ConsumerWithException<T, Exception> consumer) throws InternalServerErrorException, InterruptedException {
		// Created lazily on the first failure, so a run with no errors throws nothing.
		InternalServerErrorException aggregateException = null;
		for (T item : iterable) {
			try {
				consumer.accept(item);
			} catch (InterruptedException e) {
				// If earlier projects failed, the interruption is attached to the aggregate and
				// the aggregate is thrown. The caller then sees an InternalServerErrorException
				// rather than an InterruptedException.
				if (aggregateException != null) {
					aggregateException.addSuppressed(e);
					throw aggregateException;
				} else {
					throw e;
				}
			} catch (Exception e) {
				if (aggregateException == null) {
					aggregateException =
							new InternalServerErrorException("Errors occurred for some projects.");
				}
				aggregateException.addSuppressed(e);
			}
		}
		// Example: if projects 2 and 4 of five fail, all five are visited, then one exception with
		// two suppressed causes is thrown.
		if (aggregateException != null) {
			throw aggregateException;
		}
	}


	/**
	 * Pairs the matched connector identifier with its server URL, both of which are needed to
	 * build a pull request client.
	 */
	private record GitHubRepositoryAndUrl(PlatformRepositoryIdentifier identifier, String serverUrl) {
	}
}
