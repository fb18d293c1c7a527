/*
 * Builds the metric list for the portfolio column dialog from the projects the current user can
 * see that have at least one portfolio entry. listAvailableMetrics first collects two name sets
 * from those projects: the threshold configurations their entries reference, and the analysis
 * profiles of their project configurations. It then turns the profile names into one canonical
 * group and the threshold names into alias groups. Both sets are LinkedHashSets, so duplicates
 * across projects collapse before any index is opened.
 */
package com.melnevo.service.portfolio;

import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.MetricThresholdConfigurationIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.MetricThreshold;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdConfiguration;
import com.melnevo.core.analysis.configuration.index.model.MetricThresholdGroup;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.metrics.schema.GlobalMetricSchemaService;
import com.melnevo.service.permissions.PermissionFilterUtils;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.CodeUniformPath;

/**
 * Provides metric discovery for the portfolio column dialog. Aggregates the
 * canonical metric names found in the schemas of the analysis profiles of
 * visible projects with a portfolio entry as a single group, followed by one
 * group per referenced metric threshold configuration that defines custom
 * display-name aliases.
 */
@Path("api/portfolio-overviews/available-metrics")
public class AvailableMetricsService extends ApiBase {

	@GET
	@RequiresNoPermission(
			description = "No permissions needed; results are filtered to the metrics and threshold profiles visible to the current user via their portfolio-relevant projects.")
	@Operation(summary = "List metrics for the portfolio column dialog",
			description = "Returns the canonical metrics from the analysis profiles of visible projects with a portfolio entry, "
					+ "followed by one group per threshold profile referenced by such an entry that defines custom display-name aliases.",
			tags = "Portfolio Overviews")
	public List<AvailableMetricGroup> listAvailableMetrics() throws StorageException {
		// One pass over the visible projects fills both sets, so the option and configuration
		// reads happen once per project rather than once per group builder.
		PortfolioRelevantConfiguration portfolioRelevantConfiguration = collectPortfolioRelevantConfiguration();
		Set<String> analysisProfileNames = portfolioRelevantConfiguration.analysisProfileNames();
		Set<String> thresholdConfigurationNames = portfolioRelevantConfiguration.thresholdConfigurationNames();

		List<AvailableMetricGroup> result = new ArrayList<>();
		// The canonical group is always added first, even when it holds no names, so the result
		// always has at least one element and alias groups, if any, follow it.
		result.add(buildCanonicalGroup(analysisProfileNames));
		result.addAll(buildThresholdProfileAliasGroups(thresholdConfigurationNames));
		return result;
	}

	private PortfolioRelevantConfiguration collectPortfolioRelevantConfiguration() throws StorageException {
		Set<String> analysisProfileNames = new LinkedHashSet<>();
		Set<String> thresholdConfigurationNames = new LinkedHashSet<>();
		for (ProjectInfo projectInfo : getPermissions().getVisibleProjects()) {
			Collection<PortfolioEntryOption> entries = PortfolioEntryOption.collectEntries(projectInfo, getIndexLayer())
					.values();
			// A project without portfolio entries is skipped entirely, so its analysis profiles
			// never reach the canonical group.
			if (entries.isEmpty()) {
				continue;
			}
			for (PortfolioEntryOption entry : entries) {
				// Every entry contributes its threshold name, including one left at its "Project
				// Default" value. A name only yields a group later if a visible configuration
				// carries exactly that name.
				thresholdConfigurationNames.add(entry.thresholdConfiguration);
			}
			ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectInfo,
					getIndexLayer());
			// When no project configuration is found, the entry's threshold names are still kept;
			// only the profile names are missing.
			if (projectConfiguration != null) {
				analysisProfileNames.addAll(projectConfiguration.getAnalysisProfileNames());
			}
		}
		return new PortfolioRelevantConfiguration(analysisProfileNames, thresholdConfigurationNames);
	}

	private record PortfolioRelevantConfiguration(Set<String> analysisProfileNames,
												  Set<String> thresholdConfigurationNames) {
	}

	private AvailableMetricGroup buildCanonicalGroup(Set<String> analysisProfileNames) throws StorageException {
		if (analysisProfileNames.isEmpty()) {
			return new AvailableMetricGroup("", EAvailableMetricOrigin.CANONICAL, List.of());
		}
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class);
		// Profile names that resolve to nothing come back as nulls and are dropped here, so
		// unknown names shrink the list rather than failing.
		List<AnalysisProfile> profiles = analysisProfileIndex.getProfiles(new ArrayList<>(analysisProfileNames), false)
				.stream().filter(Objects::nonNull).toList();
		// The schemas are merged at the root path only, and only entries of each public schema are
		// taken. A name found in several schemas is kept once.
		List<MetricDirectorySchema> schemas = GlobalMetricSchemaService.getMergedMetricDirectorySchemas(
				getGlobalStorageSystem(), getUser(), profiles, List.of(CodeUniformPath.ROOT));
		Set<String> canonicalNames = new LinkedHashSet<>();
		for (MetricDirectorySchema schema : schemas) {
			for (MetricDirectorySchemaEntry schemaEntry : schema.extractPublicSchema().getAllEntries()) {
				canonicalNames.add(schemaEntry.getName());
			}
		}
		// For example, {"loc", "Findings", "ABC"} becomes ["ABC", "Findings", "loc"]. The sort is
		// stable, so names differing only in case keep their insertion order.
		List<String> sortedNames = canonicalNames.stream()
				.sorted(String.CASE_INSENSITIVE_ORDER)
				.toList();
		return new AvailableMetricGroup("", EAvailableMetricOrigin.CANONICAL, sortedNames);
	}

	private List<AvailableMetricGroup> buildThresholdProfileAliasGroups(Set<String> referencedConfigurationNames)
			throws StorageException {
		if (referencedConfigurationNames.isEmpty()) {
			return List.of();
		}
		MetricThresholdConfigurationIndex thresholdIndex = openGlobalIndex(MetricThresholdConfigurationIndex.class);
		// Groups follow the order of this visible list, not the order of the referenced names. A
		// referenced configuration the user cannot see produces no group.
		List<MetricThresholdConfiguration> visibleConfigurations = PermissionFilterUtils
				.getVisibleMetricThresholdConfigurations(getPermissions(), thresholdIndex);
		List<AvailableMetricGroup> groups = new ArrayList<>();
		for (MetricThresholdConfiguration configuration : visibleConfigurations) {
			if (!referencedConfigurationNames.contains(configuration.getName())) {
				continue;
			}
			List<String> aliasNames = collectAliasNames(configuration);
			// A configuration whose display names all equal their metric names adds no group, so
			// the result never holds an empty alias group.
			if (aliasNames.isEmpty()) {
				continue;
			}
			groups.add(new AvailableMetricGroup(configuration.getName(),
					EAvailableMetricOrigin.THRESHOLD_PROFILE_ALIAS, aliasNames));
		}
		return groups;
	}

	/**
	 * Returns the distinct display names of all metric thresholds that differ from
	 * their metric name, sorted case-insensitively.
	 */
	private static List<String> collectAliasNames(MetricThresholdConfiguration configuration) {
		Set<String> aliasNames = new LinkedHashSet<>();
		for (MetricThresholdGroup group : configuration.getMetricThresholdGroupsOfThisConfiguration()) {
			for (MetricThreshold threshold : group.getMetricThresholdList()) {
				String displayName = threshold.getDisplayName();
				// The comparison is case-sensitive. A threshold for metric "LOC" shown as "loc"
				// counts as an alias, while one shown as "LOC" does not.
				if (!displayName.equals(threshold.getMetricName())) {
					aliasNames.add(displayName);
				}
			}
		}
		// A display name used in several groups of the configuration appears once, at its sorted
		// position.
		return aliasNames.stream().sorted(String.CASE_INSENSITIVE_ORDER).toList();
	}
}
