package com.melnevo.index.usage_data;

import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.license.License;
import com.melnevo.core.license.LicenseManager;
import com.melnevo.core.log.LogIndexBase;
import com.melnevo.core.log.parse.ParseLogIndex;
import com.melnevo.core.log.service.GlobalServiceLogIndex;
import com.melnevo.core.log.service.ProjectServiceLogIndex;
import com.melnevo.core.log.worker.GlobalWorkerLogIndex;
import com.melnevo.core.log.worker.ProjectWorkerLogIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.InstanceIdOption;
import com.melnevo.core.user.EUserActivityPeriods;
import com.melnevo.core.user.UserLastActivityIndex;
import com.melnevo.index.VersionUtil;
import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.external.ExternalAnalysisPartitionIndex;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.index.repository.sap.abapsystem.SapVersionIndex;
import com.melnevo.index.resource.ContainerIndex;
import com.melnevo.index.resource.ContainerInfo;
import com.melnevo.index.resource.ProcessArtifactIndexes;
import com.melnevo.index.system_info.JavaSystemInfoFragment;
import com.melnevo.index.system_info.OperatingSystemInfoFragment;
import com.melnevo.index.system_info.SystemInfoFragmentBase;
import com.melnevo.index.system_info.SystemInfoIndex;
import com.melnevo.index.tests.TestExecutionIndexes;

import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.function.RunnableWithException;

/**
 * Collects heuristic usage data about the current Melnevo instance like number of users,
 * configured projects, etc. by querying the users indices.
 */
public class UsageDataCollector {

	/**
	 * Shared by the static helpers, which log and skip failed sections instead of aborting the
	 * report.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Handle to the Melnevo {@link IndexLayer}. */
	private final IndexLayer indexLayer;

	/** Handle to the open {@link ServerOptionIndex}. */
	private final ServerOptionIndex optionIndex;

	/**
	 * Handle to the {@link GlobalStorageSystem} of the current {@link #indexLayer}.
	 */
	private final GlobalStorageSystem globalStorageSystem;

	/**
	 * Cached list of all known projects and their storage system instances.
	 */
	private PairList<ProjectInfo, ProjectStorageSystem> projectsAndStorageSystemsCache;

	/**
	 * Constructor.
	 */
	public UsageDataCollector(IndexLayer indexLayer) throws StorageException {
		this.indexLayer = indexLayer;
		this.globalStorageSystem = indexLayer.openGlobalStorageSystem();
		this.optionIndex = globalStorageSystem.openGlobalIndex(ServerOptionIndex.class);
	}

	/**
	 * Calculates the number of active users, i.e. the number of last activity timestamps that lie
	 * after the point in time the given {@link TemporalAmount} before now.
	 */
	public static int calculateActiveUsers(TemporalAmount duration, List<Long> lastActivityTimestamps) {
		// Only timestamps strictly after the threshold count. For example, with a one-day amount
		// at noon, an activity at noon the previous day is excluded.
		long threshold = DateTimeUtils.zonedNow().minus(duration).toInstant().toEpochMilli();
		// The count is narrowed to int, which is fine as long as there are fewer than about two
		// billion timestamps.
		return (int) lastActivityTimestamps.stream()
				.mapToLong(Long::longValue)
				.filter(x -> x > threshold)
				.count();
	}

	/**
	 * Collects usage data based on the provided {@code option}.
	 *
	 * @param option
	 * 		the {@link UsageDataReportingOption} to configure the data collection.
	 * @return an instance information JSON blob that includes whatever data is configured to be sent
	 * according to the {@link UsageDataReportingOption}.
	 * @throws StorageException
	 * 		thrown in case there are issues
	 */
	public String collect(UsageDataReportingOption option) throws StorageException {
		String instanceId = InstanceIdOption.getId(optionIndex);
		// The instance id is required, while the license id and the version may be absent.
		CCSMAssert.isNotNull(instanceId);

		License license = LicenseManager.getInstance().getLicense();
		String licenseId = null;
		if (license != null) {
			licenseId = license.getSignatureString();
		}
		String version = VersionUtil.readMelnevoVersionDetails();

		UsageData usageInfo = new UsageData(instanceId, licenseId, version);
		addDetailsIfConfigured(usageInfo, option);
		// The checksum is inserted into the serialized text, so it covers the JSON exactly as it
		// is sent, placeholder replaced.
		return InstanceInformationCollectionUtils.insertCheckSum(JsonUtils.serializeToJSON(usageInfo));
	}

	/** Adds the configured optional information into the {@link UsageData}. */
	private void addDetailsIfConfigured(UsageData usageInfo, UsageDataReportingOption option) {
		// Each section is collected independently; a storage failure in one leaves that field null
		// and the rest still reported.
		addOptionalData(option.includeUsers, "user count info", () -> {
			usageInfo.setUsers(collectUserCountInfo());
			usageInfo.setDevelopers(getCommitterCountInfo());
		});

		addOptionalData(option.includeSystem, "system information",
				() -> usageInfo.setSystemInformation(collectSystemInformation()));

		addOptionalData(option.includeUserAgents, "user agent information",
				() -> usageInfo.setUserAgentInformation(collectUserAgentInformation()));
		addOptionalData(option.includeSapVersions, "SAP version information",
				() -> usageInfo.setSapVersions(collectSapVersions()));
		addOptionalData(option.includeProjects, "project configuration info",
				() -> usageInfo.setProjects(collectProjectConfigurationInfo()));
		addOptionalData(option.includeFeatures, "feature usage info",
				() -> usageInfo.setFeatures(collectFeatureUsageInfo()));

		addOptionalData(option.includeErrors, "error info", () -> usageInfo.setErrors(collectErrorInfo()));
	}

	/**
	 * Executes the given {@link RunnableWithException} and logs the provided description to give a
	 * more informative error message. This is a wrapper to gain lazily execution with the runnable
	 * and try-catch simultaneously.
	 */
	private static void addOptionalData(boolean include, String description,
			RunnableWithException<StorageException> dataAddRunnable) {
		if (!include) {
			return;
		}
		try {
			// Only StorageException is caught; any runtime exception from a collector propagates
			// and aborts the whole collect call.
			dataAddRunnable.run();
		} catch (StorageException e) {
			LOGGER.error("Could not collect {}! Skipping this part.", description, e);
		}
	}

	/**
	 * Collects the user count information.
	 */
	private UserCounts collectUserCountInfo() throws StorageException {
		UserLastActivityIndex lastActivityIndex = globalStorageSystem.openGlobalIndex(UserLastActivityIndex.class);
		List<Long> lastActivityTimestamps = lastActivityIndex.getLastActivityTimestamps();
		// All periods are measured against the same timestamp list, but each call reads "now"
		// separately, so the thresholds can drift by a few milliseconds.
		int lastDay = calculateActiveUsers(EUserActivityPeriods.LAST_DAY.getAmount(), lastActivityTimestamps);
		int lastWeek = calculateActiveUsers(EUserActivityPeriods.LAST_WEEK.getAmount(), lastActivityTimestamps);
		int lastMonth = calculateActiveUsers(EUserActivityPeriods.LAST_MONTH.getAmount(), lastActivityTimestamps);
		int lastQuarter = calculateActiveUsers(EUserActivityPeriods.LAST_90DAYS.getAmount(), lastActivityTimestamps);
		int last180Days = calculateActiveUsers(EUserActivityPeriods.LAST_180DAYS.getAmount(), lastActivityTimestamps);
		int lastYear = calculateActiveUsers(EUserActivityPeriods.LAST_YEAR.getAmount(), lastActivityTimestamps);

		return new UserCounts(lastDay, lastWeek, lastMonth, lastQuarter, last180Days, lastYear);
	}

	/**
	 * Returns the {@link UserCounts} of distinct authors of commits analyzed by Melnevo in the
	 * last day, week, month, 90 days, 180 days and year.
	 */
	private UserCounts getCommitterCountInfo() throws StorageException {
		// Unlike collectUserCountInfo, this opens the index through indexLayer rather than the
		// cached globalStorageSystem.
		UserLastActivityIndex index = indexLayer.openGlobalIndex(UserLastActivityIndex.class);
		return new UserCounts(index.getNumberOfCommitters(EUserActivityPeriods.LAST_DAY),
				index.getNumberOfCommitters(EUserActivityPeriods.LAST_WEEK),
				index.getNumberOfCommitters(EUserActivityPeriods.LAST_MONTH),
				index.getNumberOfCommitters(EUserActivityPeriods.LAST_90DAYS),
				index.getNumberOfCommitters(EUserActivityPeriods.LAST_180DAYS),
				index.getNumberOfCommitters(EUserActivityPeriods.LAST_YEAR));
	}

	private SystemInformation collectSystemInformation() throws StorageException {
		String javaVersion = "unknown";
		String operatingSystem = "unknown";

		SystemInfoIndex index = globalStorageSystem.openGlobalIndex(SystemInfoIndex.class);
		// If several fragments of one type exist, the last one iterated wins; if none exists,
		// "unknown" remains.
		for (SystemInfoFragmentBase fragment : index.getAllValidFragments()) {
			if (fragment instanceof JavaSystemInfoFragment javaFragment) {
				javaVersion = javaFragment.getJvmNameAndVersion();
			} else if (fragment instanceof OperatingSystemInfoFragment osFragment) {
				operatingSystem = osFragment.getDescription();
			}
		}

		return new SystemInformation(javaVersion, operatingSystem);
	}

	private Map<String, Integer> collectUserAgentInformation() throws StorageException {
		UserAgentsIndex userAgentsIndex = globalStorageSystem.openGlobalIndex(UserAgentsIndex.class);
		return userAgentsIndex.getUserAgentFrequency().toMap();
	}

	private SapVersionCounts collectSapVersions() throws StorageException {
		SapVersionIndex sapVersionIndex = globalStorageSystem.openGlobalIndex(SapVersionIndex.class);
		CounterSet<String> abapVersionFrequency = sapVersionIndex.getAbapVersionFrequency();
		CounterSet<String> connectorVersionFrequency = sapVersionIndex.getConnectorVersionFrequency();
		return new SapVersionCounts(abapVersionFrequency, connectorVersionFrequency);
	}

	/**
	 * Collects {@link ProjectConfigurationOverview} by collecting the {@link ProjectConfiguration}s
	 * from each project.
	 */
	private ProjectConfigurationOverview collectProjectConfigurationInfo() throws StorageException {
		// The project count is taken from the cached list, so it matches the projects iterated
		// below.
		ProjectConfigurationOverview projectConfigurationInfo = new ProjectConfigurationOverview(
				listProjectsAndStorageSystems().size());

		Set<String> usedAnalysisProfiles = new HashSet<>();

		listProjectsAndStorageSystems().forEach(
				(projectInfo, storageSystem) -> extractFromProjectConfiguration(projectInfo, storageSystem,
						projectConfigurationInfo, usedAnalysisProfiles));

		AnalysisProfileIndex index = globalStorageSystem.openGlobalIndex(AnalysisProfileIndex.class);
		// Profiles are looked up by name; names that resolve to no profile come back as null and
		// are skipped.
		for (AnalysisProfile analysisProfile : index.getProfiles(new ArrayList<>(usedAnalysisProfiles), false)) {
			if (analysisProfile != null) {
				projectConfigurationInfo.getLanguages().addAll(analysisProfile.getLanguages());
			}
		}

		return projectConfigurationInfo;
	}

	/**
	 * Extracts information from the configuration and adds it to the {@link
	 * ProjectConfigurationOverview}.
	 */
	private static void extractFromProjectConfiguration(ProjectInfo projectInfo,
			ProjectStorageSystem projectStorageSystem, ProjectConfigurationOverview projectConfigurationInfo,
			Set<String> usedAnalysisProfiles) {
		ProjectConfiguration projectConfiguration;
		try {
			projectConfiguration = projectStorageSystem.openProjectIndex(MetaIndex.class, null).getValue(
					ProjectConfiguration.class);
		} catch (StorageException e) {
			// A project whose configuration cannot be read adds no profiles, repositories or
			// trackers, but it is still included in the total project count.
			LOGGER.error("Could not determine project configuration of {}. Skipping.", projectInfo.getInternalId(), e);
			return;
		}
		usedAnalysisProfiles.addAll(projectConfiguration.getAnalysisProfileNames());

		// Connector types are matched against the readable names of both enums, so a type may
		// register as a repository, a tracker, both, or neither.
		for (ConnectorConfiguration connectorConfiguration : projectConfiguration.getConnectors()) {
			for (ERepositoryConnector connector : ERepositoryConnector.values()) {
				if (connector.getReadableName().equals(connectorConfiguration.getType())) {
					projectConfigurationInfo.getRepositories().add(connector);
				}
			}
			for (EIssueTracker tracker : EIssueTracker.values()) {
				if (tracker.getReadableName().equals(connectorConfiguration.getType())) {
					projectConfigurationInfo.getIssueTrackers().add(tracker);
				}
			}
		}
	}

	/**
	 * Collects heuristical {@link FeatureUsageCounts} information.
	 */
	private FeatureUsageCounts collectFeatureUsageInfo() throws StorageException {
		int architectures = 0;
		int issueQueries = 0;
		int projectsWithNonCodeMetrics = 0;
		int projectsWithTestResults = 0;
		int projectsWithTestCoverage = 0;

		PairList<ProjectInfo, ProjectStorageSystem> projectsAndSystems = listProjectsAndStorageSystems();
		for (int i = 0; i < projectsAndSystems.size(); i++) {
			ProjectStorageSystem storageSystem = projectsAndSystems.getSecond(i);
			// One failing index skips the remaining checks for that project, but counts already
			// added for it are kept.
			try {
				String branchName = getDefaultBranchName(storageSystem);
				issueQueries += getIssueQueryCount(storageSystem);
				architectures += getArchitectureCount(storageSystem, branchName);
				if (hasNonCodeMetrics(storageSystem, branchName)) {
					projectsWithNonCodeMetrics++;
				}
				if (hasTestResults(storageSystem, branchName)) {
					projectsWithTestResults++;
				}
				if (hasTestCoverage(storageSystem)) {
					projectsWithTestCoverage++;
				}
			} catch (StorageException e) {
				LOGGER.error("Failed to extract project information for project {}! Skipping.",
						projectsAndSystems.getFirst(i).getInternalId(), e);
			}
		}

		return new FeatureUsageCounts(architectures, issueQueries, projectsWithNonCodeMetrics,
				projectsWithTestResults,
				projectsWithTestCoverage);
	}

	/**
	 * Returns the number of architecture assessments configured for the given branch in this
	 * project.
	 */
	private static int getArchitectureCount(ProjectStorageSystem storageSystem, String branchName)
			throws StorageException {
		return storageSystem.openProjectIndex(ArchitectureAssessmentIndex.class, HistoryAccessOption.readHead(branchName))
				.getAllAssessmentUniformPaths().size();
	}

	/**
	 * Returns the number of issue queries stored in this project.
	 */
	private static int getIssueQueryCount(ProjectStorageSystem storageSystem) throws StorageException {
		return StoredQueryIndex.openIndex(storageSystem, StoredQueryIndex.EStoredQueryType.ISSUE).getAllQueryNames()
				.size();
	}

	/** Returns the name of the default branch of the given {@link ProjectStorageSystem}. */
	private static String getDefaultBranchName(ProjectStorageSystem storageSystem) throws StorageException {
		return storageSystem.openProjectIndex(MetaIndex.class, null).getDefaultBranchName();
	}

	/**
	 * Returns whether non-code metrics are present on the given branch of the given
	 * {@link ProjectStorageSystem}.
	 */
	private static boolean hasNonCodeMetrics(ProjectStorageSystem projectStorageSystem, String branchName)
			throws StorageException {
		return containerIndexNotEmpty(
				projectStorageSystem.openProjectIndex(ProcessArtifactIndexes.PROCESS_ARTIFACT_DIRECTORY_INDEX_TYPE,
						"process-dir", HistoryAccessOption.readHead(branchName)));
	}

	/**
	 * Returns whether test results are present on the given branch of the given
	 * {@link ProjectStorageSystem}.
	 */
	private static boolean hasTestResults(ProjectStorageSystem projectStorageSystem, String branchName)
			throws StorageException {
		return containerIndexNotEmpty(
				projectStorageSystem.openProjectIndex(TestExecutionIndexes.TEST_EXECUTION_DIRECTORY_INDEX_TYPE,
						"test-execution-dir", HistoryAccessOption.readHead(branchName)));
	}

	/**
	 * Given a {@link ContainerIndex}, returns whether its root container has any children.
	 */
	private static boolean containerIndexNotEmpty(ContainerIndex index) throws StorageException {
		// The empty string addresses the root container; a missing root counts as empty.
		ContainerInfo rootValue = index.getContainer("");
		return rootValue != null && !rootValue.getChildren().isEmpty();
	}

	/**
	 * Returns whether there were any partitions for test coverage found.
	 */
	private static boolean hasTestCoverage(ProjectStorageSystem projectStorageSystem) throws StorageException {
		ExternalAnalysisPartitionIndex index = projectStorageSystem.openProjectIndex(
				ExternalAnalysisPartitionIndex.class, null);
		return !index.getCoveragePartitions().isEmpty();
	}

	/**
	 * Collects {@link ErrorStatistics} from the global log indices and the log indices of all
	 * projects.
	 */
	private ErrorStatistics collectErrorInfo() throws StorageException {

		// Frequency arrays are indexed by log level ordinal, so they must follow the order of
		// EIndexLogLevel.
		int[] globalWorkerLogFrequencies = this.globalStorageSystem.openGlobalIndex(GlobalWorkerLogIndex.class)
				.getLogLevelFrequencies();
		int workerLogErrors = globalWorkerLogFrequencies[LogIndexBase.EIndexLogLevel.ERROR.ordinal()];
		int workerLogWarnings = globalWorkerLogFrequencies[LogIndexBase.EIndexLogLevel.WARN.ordinal()];

		int[] globalServiceLogFrequencies = this.globalStorageSystem.openGlobalIndex(GlobalServiceLogIndex.class)
				.getLogLevelFrequencies();
		int serviceLogErrors = globalServiceLogFrequencies[LogIndexBase.EIndexLogLevel.ERROR.ordinal()];
		int serviceLogWarnings = globalServiceLogFrequencies[LogIndexBase.EIndexLogLevel.WARN.ordinal()];

		int parseLogWarnings = 0;

		PairList<ProjectInfo, ProjectStorageSystem> projectsAndSystems = listProjectsAndStorageSystems();
		for (int i = 0; i < projectsAndSystems.size(); i++) {
			ProjectStorageSystem storageSystem = projectsAndSystems.getSecond(i);
			try {
				int[] projectWorkerLogFrequencies = storageSystem.openProjectIndex(ProjectWorkerLogIndex.class, null)
						.getLogLevelFrequencies();
				workerLogErrors += projectWorkerLogFrequencies[LogIndexBase.EIndexLogLevel.ERROR.ordinal()];
				workerLogWarnings += projectWorkerLogFrequencies[LogIndexBase.EIndexLogLevel.WARN.ordinal()];

				int[] projectServiceLogFrequencies = storageSystem.openProjectIndex(ProjectServiceLogIndex.class, null)
						.getLogLevelFrequencies();
				serviceLogErrors += projectServiceLogFrequencies[LogIndexBase.EIndexLogLevel.ERROR.ordinal()];
				serviceLogWarnings += projectServiceLogFrequencies[LogIndexBase.EIndexLogLevel.WARN.ordinal()];

				// Every parse log entry is counted as a warning regardless of its level.
				parseLogWarnings += storageSystem.openProjectIndex(ParseLogIndex.class, null).getNumberOfEntries();
			} catch (StorageException e) {
				LOGGER.error("Failed to extract project information for project {}! Skipping.",
						projectsAndSystems.getFirst(i).getInternalId(), e);
			}
		}
		return new ErrorStatistics(workerLogErrors, workerLogWarnings, serviceLogErrors, serviceLogWarnings,
				parseLogWarnings);
	}

	/**
	 * @see #listProjectsAndStorageSystems(Set)
	 */
	private PairList<ProjectInfo, ProjectStorageSystem> listProjectsAndStorageSystems() throws StorageException {
		// An empty filter means all cached projects are returned.
		return listProjectsAndStorageSystems(CollectionUtils.emptySet());
	}

	/**
	 * Returns a {@link PairList} of all projects/{@link ProjectStorageSystem} pairs known to this
	 * Melnevo instance, excluding those that are being deleted or reanalyzed. If the given set of
	 * public project IDs is not empty, only those projects are returned. Caches the unfiltered list.
	 */
	private PairList<ProjectInfo, ProjectStorageSystem> listProjectsAndStorageSystems(Set<String> projectIdsToInclude)
			throws StorageException {
		if (projectsAndStorageSystemsCache == null) {
			projectsAndStorageSystemsCache = new PairList<>();
			for (ProjectInfo projectInfo : globalStorageSystem.openGlobalIndex(ProjectIndex.class).getAllProjectInfos()) {
				// Projects being deleted or reanalyzed are excluded, since their storage may be
				// incomplete.
				if (!projectInfo.isDeletingOrReanalyzing()) {
					projectsAndStorageSystemsCache.add(projectInfo, indexLayer.openProjectStorageSystem(projectInfo));
				}
			}
		}

		if (projectIdsToInclude.isEmpty()) {
			// The cached list itself is returned, so callers must not modify it.
			return projectsAndStorageSystemsCache;
		}

		// Filtering compares the primary public id in string form, leaving the cache unchanged.
		return projectsAndStorageSystemsCache.stream().filter(
						projectAndStorage -> projectIdsToInclude.contains(projectAndStorage.getFirst().getPrimaryPublicId().toString()))
				.collect(PairList.toPairList());
	}
}
