/*
 * Builds a configuration template for the requested languages and analysis tools. It then rewrites
 * the template's finding descriptions from the global override cache and, when a profile is named,
 * fills in default values from that analysis profile. The steps run in that order, so the profile
 * defaults are applied to the template after its descriptions have been adjusted. Storage and
 * configuration failures become 500 responses, and an unknown profile name becomes a 404 response.
 */
package com.melnevo.service.project;

import com.melnevo.core.analysis.configuration.ConfigRegistry;
import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.findings.FindingsDescriptionOverrideCache;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Set;

import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Provides a view of profiles */
@Path("api/configuration-template")
public class ConfigurationTemplateService extends ApiBase {

	/** Return the configuration template for given languages and analysis tools. */
	@GET
	@RequiresNoPermission(description = "No specific permissions required to retrieve a configuration template.")
	@Operation(summary = "Get configuration template", description = "Retrieves the configuration template for given languages.",
			responses = @ApiResponse(responseCode = "404", description = "Could not find the requested analysis profile."))
	public ConfigurationTemplate getConfigurationTemplate(
			@QueryParam("language") @Parameter(description = "Languages to retrieve the configuration template for") Set<ELanguage> languages,
			@QueryParam("tool") @Parameter(description = "Tools to retrieve the configuration template for") Set<EAnalysisTool> tools,
			@QueryParam("profile") @Parameter(description = "Analysis profile to obtain the default values for the configuration template from") String analysisProfileName

			) {

		try {
			// Fetched once and shared by template creation and profile defaults.
			GlobalStorageSystem globalStorageSystem = getGlobalStorageSystem();
			ConfigurationTemplate template = ConfigRegistry.getInstance()
					.createConfigurationTemplate(languages, tools, globalStorageSystem);

			// The override cache comes from the cache provider registered under the key
			// "__global__", wrapped in synchronized access.
			SynchronizedCacheAccess<FindingsDescriptionOverrideCache> cacheAccess = getIndexLayer()
					.getStorageCacheProvider().getCacheProvider("__global__")
					.getCacheAccess(FindingsDescriptionOverrideCache.class);

			template.adjustFindingDescriptionsWithOverrideCache(cacheAccess);

			// The profile is optional, and only a non-empty name leads to the profile lookup and
			// defaults.
			if (!StringUtils.isEmpty(analysisProfileName)) {
				AnalysisProfile analysisProfile = getAnalysisProfile(analysisProfileName);
				AnalysisProfileUtils.initDefaultsFromProfile(template, analysisProfile, globalStorageSystem);
			}

			return template;
		} catch (ProjectConfigurationException | StorageException e) {
			// Wraps the checked exceptions into a 500 response. The NotFoundException from
			// getAnalysisProfile is not one of them, so it still reaches the client as 404.
			throw new InternalServerErrorException(e);
		}
	}

	/** Returns the profile for the given name. */
	private AnalysisProfile getAnalysisProfile(String analysisProfileName) throws StorageException {
		// Profiles are looked up in the global storage, not in any project's storage.
		AnalysisProfileIndex index = openGlobalIndex(AnalysisProfileIndex.class);
		AnalysisProfile analysisProfile = index.getProfile(analysisProfileName);
		// A null from getProfile means no profile has that name, and it is reported as the
		// documented 404.
		if (analysisProfile == null) {
			throw new NotFoundException("No such analysis profile: " + analysisProfileName);
		}
		return analysisProfile;
	}

}
