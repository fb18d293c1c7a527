/*
 * Builds one benchmark entry per project for a single metric from two lists of public project ids:
 * one reported under the project's real name, and one under a generated letter-and-number name.
 * Each id is resolved through the global project index, and projects for which the caller's
 * permission lookup lacks VIEW are skipped. The metric is read at the head of the project's
 * default branch by finding the metric's position in the public metric schema and taking that
 * position from the metric-directory entry. Projects missing either of these contribute nothing,
 * and results keep input order with real-name projects first.
 */
package com.melnevo.service.audit.benchmark;

import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.PermissionLookup;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.service.audit.benchmark.ProjectBenchmarkDownloadService.BenchmarkResult;
import com.melnevo.service.framework.IMelnevoServiceInfo;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectIdBase;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;

public class MetricBenchmarkComputation {

	/**
	 * Count of letters A to Z cycled through in anonymized names; index 27 gives 27 % 26 = 1, the
	 * letter B, and 27 / 26 = 1, so the name is B1.
	 */
	private static final int NUM_CHARACTERS = 26;

	private final IMelnevoServiceInfo serviceInfo;

	private final PermissionLookup<EProjectPermission> permissionLookup;

	public MetricBenchmarkComputation(IMelnevoServiceInfo storageInfo,
			PermissionLookup<EProjectPermission> permissionLookup) {
		this.serviceInfo = storageInfo;
		this.permissionLookup = permissionLookup;
	}

	/**
	 * Opens the project index once and shares it between both passes, so the real-name results
	 * always come before the anonymized ones in the returned list.
	 */
	public List<BenchmarkResult> getBenchmarkResults(String metricName, List<PublicProjectId> nonAnonymizedProjectIds,
			List<PublicProjectId> anonymizedProjectIds) throws StorageException {
		ProjectIndex projectIndex = serviceInfo.getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class);
		List<BenchmarkResult> benchmarkResults = new ArrayList<>();
		benchmarkResults.addAll(getBenchmarkResults(metricName, nonAnonymizedProjectIds, projectIndex, false));
		benchmarkResults.addAll(getBenchmarkResults(metricName, anonymizedProjectIds, projectIndex, true));
		return benchmarkResults;
	}

	private List<BenchmarkResult> getBenchmarkResults(String metricName, List<PublicProjectId> projectIds,
			ProjectIndex projectIndex, boolean anonymize) throws StorageException {
		List<BenchmarkResult> benchmarkResults = new ArrayList<>();

		for (PublicProjectId projectId : projectIds) {
			ProjectInfo projectInfo = projectIndex.resolveProject(projectId);
			// Projects without VIEW are dropped silently, so the result can hold fewer entries
			// than ids were requested.
			if (!isPermissionCheckSuccessful(projectInfo)) {
				continue;
			}

			String projectName = projectInfo.getName();
			if (anonymize) {
				// The anonymized name depends on where the project's internal id sits among all
				// internal project ids, not on its position in the requested list.
				projectName = getAnonymizedProjectName(projectInfo.getInternalId(), projectIndex);
			}
			// An empty Optional, meaning the directory entry or the metric is missing, leaves this
			// project out.
			getBenchmarkResultsFor(projectInfo, metricName, projectName).ifPresent(benchmarkResults::add);

		}
		return benchmarkResults;
	}

	private boolean isPermissionCheckSuccessful(ProjectInfo projectInfo) {
		// Permissions are looked up with the string forms of all the project's public ids, and
		// only the VIEW permission counts.
		return permissionLookup
				.getPermissions(CollectionUtils.map(projectInfo.getPublicIds(), ProjectIdBase::toString))
				.contains(EProjectPermission.VIEW);
	}

	private static String getAnonymizedProjectName(InternalProjectId projectId, ProjectIndex projectIndex)
			throws StorageException {
		int index = projectIndex.getAllInternalProjectIds().indexOf(projectId);

		return getAnonymizedProjectName(index);
	}

	/**
	 * Returns an anonymous project name based on the project index, e.g. A0, B0, C0, ..., Z0, A1, B1, ...
	 */
	protected static String getAnonymizedProjectName(int indexOfProject) {
		// For index 53, 53 % 26 = 1 gives B and 53 / 26 = 2, so the name is B2; the letter cycles
		// first, then the number grows.
		int letterIndex = indexOfProject % NUM_CHARACTERS;
		int number = indexOfProject / NUM_CHARACTERS;

		return Character.toString('A' + letterIndex) + number;
	}

	private Optional<BenchmarkResult> getBenchmarkResultsFor(ProjectInfo projectInfo, String metricName,
			String projectNameToUse) throws StorageException {
		ProjectStorageSystem projectStorage = serviceInfo.getProjectStorageSystem(projectInfo);
		MetaIndex projectMetaIndex = projectStorage.openProjectIndex(MetaIndex.class, null);
		HistoryAccessOption historyAccess = HistoryAccessOption.readHead(projectMetaIndex.getDefaultBranchName());
		Optional<Object> metricValue = getMetricValue(metricName, projectStorage, historyAccess);
		if (metricValue.isEmpty()) {
			return Optional.empty();
		}

		ELanguage language = getLanguageOfProject(projectInfo);
		long timestamp = getTimeStampOfProject(projectStorage, historyAccess);

		// The chosen name, real or anonymized, is wrapped as the result's project id, which the
		// CSV export writes in its first column.
		BenchmarkResult result = new BenchmarkResult(new PublicProjectId(projectNameToUse), "", timestamp,
				EMelnevoVersion.CURRENT_VERSION, language);
		// Each result carries exactly one metric value, which is the invariant the CSV export
		// asserts when it builds a row.
		result.addMetricValue(metricName, metricValue.get());
		return Optional.of(result);
	}

	private static Optional<Object> getMetricValue(String metricName, ProjectStorageSystem projectStorage,
			HistoryAccessOption historyAccess) throws StorageException {
		MetricDirectoryIndex metricDirectoryIndex = projectStorage.openProjectIndex(MetricDirectoryIndex.class,
				"metrics-dir", historyAccess);

		MetricDirectoryEntry metrics = metricDirectoryIndex.getMetricDirectoryEntry("");
		if (metrics == null) {
			return Optional.empty();
		}

		// The schema index is opened with an unbranched copy of the access option, unlike the
		// directory index, which reads the branch head.
		MetricSchemaIndex metricSchemaIndex = projectStorage
				.openProjectIndex(MetricSchemaIndex.class, "metric-schema", historyAccess.cloneToUnbranchedAccessOption());
		MetricDirectorySchema schema = metricSchemaIndex.getPublicSchema();

		// A position of -1 means the public schema has no metric of this name, so the project
		// yields no result.
		int valuePosition = schema.getValuePosition(metricName);
		if (valuePosition == -1) {
			return Optional.empty();
		}
		return Optional.of(metrics.getValue(valuePosition));
	}

	private ELanguage getLanguageOfProject(ProjectInfo projectInfo) throws StorageException {
		AnalysisProfile analysisProfile = AnalysisProfileUtils.getEmbeddedAnalysisProfile(serviceInfo.getIndexLayer(),
				projectInfo.getPrimaryPublicId(), CodeScopeAware.DEFAULT_CODE_SCOPE);
		// getAny takes one of the profile's languages, so a project with several languages is
		// reported under just one of them.
		return CollectionUtils.getAny(analysisProfile.getLanguages());
	}

	private static long getTimeStampOfProject(ProjectStorageSystem projectStorage, HistoryAccessOption historyAccess)
			throws StorageException {
		long timestamp = historyAccess.getTimestamp();
		// For a head read, the option's own timestamp is replaced by the newest timestamp in the
		// repository log index.
		if (historyAccess.isReadHead()) {
			RepositoryLogIndex logIndex = projectStorage.openProjectIndex(RepositoryLogIndex.class, null);
			timestamp = logIndex.getNewestTimestamp();
		}
		return timestamp;
	}
}
