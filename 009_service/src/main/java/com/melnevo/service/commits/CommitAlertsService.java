/*
 * REST endpoint returning the alerts recorded for a list of commits, each alert paired with its
 * commit. Commits are resolved and their alert entries read from the commit alert index in one
 * call. Every commit with at least one alert gets a path containment check built from indices read
 * at that commit. An alert is kept when its expected clone location or its expected sibling
 * location lies inside the requested uniform path and passes the Ant patterns.
 */
package com.melnevo.service.commits;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.commit_alert.CommitAlert;
import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.commit_alert.CommitAlertWithCommit;
import com.melnevo.index.commit_alert.CommitAlerts;
import com.melnevo.index.resource.ContainerIndex;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;

@Path("api/projects/{project}/commit-alerts")
public class CommitAlertsService extends ApiBase {

	@GET
	@Operation(summary = "Get commit alerts", description = "Provides access to the alerts for the given commits.")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<@NonNull CommitAlertWithCommit> getCommitAlerts(@BeanParam CommitAlertsFilterOptions alertFilterOptions,
																@QueryParam("commit") List<UnresolvedCommitDescriptor> commits) throws StorageException {

		List<CommitDescriptor> commitDescriptors = resolveCommits(commits);
		List<CommitAlerts> alertsByCommit =
				openProjectIndex(CommitAlertIndex.class, null).getEntries(commitDescriptors);

		// Built once and reused for every commit, since the patterns do not depend on the commit;
		// only the excluded list is normalized to empty when absent.
		IncludeExcludeAntPatternSupport includeExcludePattern =
				new IncludeExcludeAntPatternSupport(true, alertFilterOptions.getIncludedPaths(),
						CollectionUtils.emptyIfNull(alertFilterOptions.getExcludedPaths()));

		List<CommitAlertWithCommit> result = new ArrayList<>();
		for (CommitAlerts commitAlerts : alertsByCommit) {
			// Null entries and commits with zero alerts are skipped, so no per-commit index is
			// opened for them.
			if (commitAlerts != null && commitAlerts.getAlertCount() > 0) {

				// The mapping and container indices are read at the alert's commit, so containment
				// is judged against the directory and architecture structure of that commit.
				HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(commitAlerts.getCommit());
				MetricsToArchitectureMetricsMappingIndex mappingIndex =
						openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, historyAccessOption);
				ContainerIndex containerIndex =
						openProjectIndex(ContainerIndex.class, "dir", historyAccessOption);

				Predicate<String> pathContainmentChecker =
						ArchitectureMetricsUtils.createContainmentChecker(alertFilterOptions.getUniformPath(), containerIndex,
								mappingIndex);

				result.addAll(extractMatchingAlerts(commitAlerts, includeExcludePattern, pathContainmentChecker));
			}
		}
		return result;
	}

	private static List<CommitAlertWithCommit> extractMatchingAlerts(CommitAlerts commitAlerts,
																	 IncludeExcludeAntPatternSupport includeExcludePattern, Predicate<String> pathContainmentChecker) {
		return commitAlerts.getCommitAlerts().stream()
				.filter(commitAlert -> isMatchingAlert(commitAlert, includeExcludePattern, pathContainmentChecker))
				.map(commitAlert -> new CommitAlertWithCommit(commitAlerts.getCommit(), commitAlert)).toList();
	}

	/**
	 * Example: an alert whose clone location is outside the uniform path but whose sibling
	 * location is inside it and matches the patterns is still returned.
	 */
	private static boolean isMatchingAlert(CommitAlert alert, IncludeExcludeAntPatternSupport includeExcludePattern,
										   Predicate<String> pathContainmentChecker) {
		return isIncluded(includeExcludePattern, alert.getContext().getExpectedCloneLocation(),
				pathContainmentChecker) || isIncluded(includeExcludePattern,
				alert.getContext().getExpectedSiblingLocation(), pathContainmentChecker);
	}

	private static boolean isIncluded(IncludeExcludeAntPatternSupport includeExcludePattern,
									  TextRegionLocation location, Predicate<String> pathContainmentChecker) {
		// The containment check runs first, so the Ant patterns are only consulted for paths
		// inside the requested uniform path.
		if (!pathContainmentChecker.test(location.getUniformPath())) {
			return false;
		}
		return includeExcludePattern.isIncluded(location.getUniformPath());
	}

}
