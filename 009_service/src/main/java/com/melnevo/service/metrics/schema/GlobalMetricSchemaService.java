/*
 * Builds metric directory schemas that do not depend on any one project, one for each requested
 * uniform path, by merging the schemas of all analysis profiles in the global index. Each profile
 * is reduced to its configurable groups and to its external tools plus Melnevo itself. A dummy
 * project is created from the reduced profile, and a retrieval strategy on that dummy project
 * yields the schema for each path's type. Each schema is added to the composed schema at the same
 * position as its path, so the result follows the request order. A profile whose processing throws
 * one of the caught exceptions is logged and skipped, and the remaining profiles still contribute.
 */
package com.melnevo.service.metrics.schema;

import com.melnevo.core.analysis.configuration.ConfigRegistry;
import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.QualityIndicator;
import com.melnevo.core.analysis.configuration.model.AnalysisGroupDescriptor;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricSchemaRetrieverFactory;
import com.melnevo.core.runtime.impl.analysis.trigger.TriggerCompilationException;
import com.melnevo.core.user.User;
import com.melnevo.index.configuration.ProjectValidationUtils;
import com.melnevo.index.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** The global metric schema for an authenticated user. */
@Path("api/metric-schema")
public class GlobalMetricSchemaService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@GET
	@RequiresNoPermission(description = "Global metric directory schema is available to each authenticated user.")
	@Operation(summary = "Get global metric schema", description = "Retrieves all available metric schemas in the same order as the provided paths.", tags = {
			"Metrics" })
	public List<MetricDirectorySchema> getGlobalMetricDirectorySchemas(
			@Parameter(description = "List of uniform paths to retrieve metric directory schemas for") @DefaultValue("") @QueryParam("uniform-path") List<UniformPath> uniformPaths)
			throws StorageException {
		// All profiles are read from the global index, not from a project, which is why the
		// endpoint needs no project permission.
		List<AnalysisProfile> allAnalysisProfiles = openGlobalIndex(AnalysisProfileIndex.class).getAllProfiles();
		return getMergedMetricDirectorySchemas(getGlobalStorageSystem(), getUser(), allAnalysisProfiles, uniformPaths);
	}

	/**
	 * Fetches the metric directory schemas from all analysis profiles and merges them together.
	 */
	public static List<MetricDirectorySchema> getMergedMetricDirectorySchemas(GlobalStorageSystem globalStorageSystem,
			User user, List<AnalysisProfile> allAnalysisProfiles, List<UniformPath> uniformPaths) {
		// One composer is created per requested path, and the list index ties it to its path. If
		// no paths are given, the profiles are still processed but the result is an empty list.
		List<ComposedMetricDirectorySchema> composedMetricDirectorySchemas = CollectionUtils.repeat(
				index -> new ComposedMetricDirectorySchema(), uniformPaths.size());
		// A composer keeps the first entry it sees for each metric name, so on a name clash the
		// profile that comes earlier in this list decides the entry.
		for (AnalysisProfile analysisProfile : allAnalysisProfiles) {
			try {
				// Only configurable groups and external or Melnevo tools are kept, so the dummy
				// project can be built from the profile alone.
				AnalysisProfile reducedProfile = getReducedAnalysisProfile(analysisProfile, globalStorageSystem);
				ProjectStorageSystem dummyProject = createDummyProject(reducedProfile, globalStorageSystem);
				// One schema retriever factory per dummy project is shared by the strategies for
				// all paths of this profile.
				MetricSchemaRetrieverFactory schemaRetrieverFactory = new MetricSchemaRetrieverFactory(dummyProject);
				for (int i = 0; i < uniformPaths.size(); i++) {
					// The path is converted again through its string form before its type selects
					// the strategy.
					UniformPath uniformPath = UniformPathCompatibilityUtil.convert(uniformPaths.get(i).toString());
					composedMetricDirectorySchemas.get(i).add(MetricRetrievalStrategyFactory
							.getStrategy(uniformPath.getType(), dummyProject, globalStorageSystem, user,
									schemaRetrieverFactory).getMetricDirectorySchema());
				}
			} catch (StorageException | TriggerCompilationException
					 | ProjectConfigurationException | IOException e) {
				// The loop goes on with the next profile. If the exception arose after some paths
				// of this profile had already been added, those additions stay in their composers.
				LOGGER.error("Error when creating dummy project for profile " + analysisProfile.getName(), e);
			}
		}
		// Each composer turns into a single MetricDirectorySchema, and the list keeps the order of
		// the requested paths.
		return CollectionUtils.map(composedMetricDirectorySchemas, ComposedMetricDirectorySchema::getMergedResult);
	}

	/**
	 * Returns a reduced {@link AnalysisProfile} that only includes groups
	 * that are configurable in the {@link ConfigurationTemplate}.
	 * Of the tools, only external ones and Melnevo itself are kept.
	 */
	private static AnalysisProfile getReducedAnalysisProfile(AnalysisProfile analysisProfile,
															 GlobalStorageSystem storageSystem)
			throws ProjectConfigurationException, StorageException {
		// Internal tools other than Melnevo itself are dropped from the reduced profile.
		Set<EAnalysisTool> externalTools = analysisProfile.getTools().stream()
				.filter(tool -> !tool.isInternal() || tool == EAnalysisTool.MELNEVO)
				.collect(Collectors.toSet());
		// This template is built only from the profile's languages and the filtered tools. It
		// decides which groups and options survive the reduction below.
		ConfigurationTemplate reducedTemplate = ConfigRegistry.getInstance()
				.createConfigurationTemplate(analysisProfile.getLanguages(), externalTools, storageSystem);
		// The reduced profile keeps the original name and languages but only the filtered tool
		// set.
		AnalysisProfile reducedProfile = new AnalysisProfile(analysisProfile.getName(), analysisProfile.getLanguages(),
				externalTools);

		for (QualityIndicator qualityIndicator : analysisProfile.getQualityIndicators()) {
			reducedProfile.addQualityIndicator(qualityIndicator);

			// Removal is deferred to the loop after this one, so the indicator's group collection
			// is not changed while it is being iterated.
			List<AnalysisGroup> analysisGroupsToRemove = new ArrayList<>();
			for (AnalysisGroup analysisGroup : qualityIndicator.getGroups()) {
				reduceAnalysisGroup(reducedTemplate, analysisGroupsToRemove, analysisGroup);
			}
			for (AnalysisGroup analysisGroup : analysisGroupsToRemove) {
				qualityIndicator.removeGroup(analysisGroup);
			}
		}
		return reducedProfile;
	}

	/**
	 * Updates the given {@code analysisGroup} to only contain options that can be configured in the
	 * template. If the group itself is not configurable, it gets added to {@code analysisGroupsToRemove}.
	 */
	private static void reduceAnalysisGroup(ConfigurationTemplate reducedTemplate,
											List<AnalysisGroup> analysisGroupsToRemove, AnalysisGroup analysisGroup) {
		// A null descriptor means the reduced template has no group with this name, so the whole
		// group is marked for removal.
		AnalysisGroupDescriptor analysisGroupDescriptor = reducedTemplate.getAnalysisGroup(analysisGroup.getName());
		if (analysisGroupDescriptor == null) {
			analysisGroupsToRemove.add(analysisGroup);
		} else {
			Set<String> optionsToRemove = new HashSet<>();
			// An option is kept only if the descriptor has a configuration item of the same name.
			// For options {a, b} with only a known to the descriptor, b is removed. All removals
			// are collected first and applied once, after the iteration.
			for (String option : analysisGroup.getOptionNames()) {
				if (analysisGroupDescriptor.getConfigurationItem(option) == null) {
					optionsToRemove.add(option);
				}
			}
			analysisGroup.removeOptions(optionsToRemove);
		}
	}

	/**
	 * Returns a {@link ProjectStorageSystem} for a dummy project that uses the given
	 * {@link AnalysisProfile}. Use this for cases in which no project is available, but which requires a
	 * {@link ProjectStorageSystem} as an argument.
	 */
	public static ProjectStorageSystem createDummyProject(AnalysisProfile analysisProfile,
														  GlobalStorageSystem globalStorageSystem)
			throws StorageException, TriggerCompilationException, ProjectConfigurationException, IOException {
		// The dummy index layer is built from this single profile, and its partition serves as the
		// project storage that schema retrieval requires.
		IndexLayer dummyIndexLayer = ProjectValidationUtils.createDummyProject(List.of(analysisProfile),
				Optional.empty(),
				globalStorageSystem, false);
		return ProjectValidationUtils.getDummyProjectPartition(dummyIndexLayer);
	}
}
