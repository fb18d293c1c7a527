/*
 * Serves one stored analysis profile as a downloadable Markdown file. A request looks up the
 * profile in the global index, builds a configuration template for its languages and tools, and
 * collects check infos matching those languages. It passes all three to
 * AnalysisProfileDocumentationBuilder, lays the resulting tree out with a Markdown Layouter and
 * returns the text as bytes named after the profile. Missing profiles map to 404, template
 * failures to 400 and builder failures to 500.
 */
package com.melnevo.service.documentation.analysis_profile;

import com.melnevo.core.analysis.configuration.ConfigRegistry;
import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.AnalysisProfileIndex;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.documentation.DocumentationBuilderException;
import com.melnevo.service.documentation.layout.Layouter;
import com.melnevo.service.documentation.layout.MarkdownLayout;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.registry.CheckRegistry;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Response;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides functionality of {@link AnalysisProfileDocumentationBuilder}.
 */
@Path("api/analysis-profiles/{analysisProfileName}/documentation")
public class AnalysisProfileDocumentationService extends ApiBase {

	/** Returns the documentation for an analysis profile. */
	@GET
	@Operation(summary = "Get analysis profile documentation", description = "Returns documentation of an analysis profile. The documentation is restricted to findings which are enabled in the profile and includes descriptions of the findings.")
	@RequiresBasicPermission(scope = EBasicPermissionScope.ANALYSIS_PROFILES, permissions = {
			EBasicPermission.VIEW }, entityPathParameter = "analysisProfileName")
	public Response downloadAnalysisProfileDocumentation(
			@PathParam("analysisProfileName") String analysisProfile) throws StorageException {
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class);
		AnalysisProfile profile = analysisProfileIndex.getProfile(analysisProfile);
		// An unknown profile name yields 404 before any template or check lookup is done.
		if (profile == null) {
			throw new NotFoundException("No such analysis profile: " + analysisProfile);
		}
		ConfigurationTemplate template = getTemplate(profile);

		Map<String, CheckInfo> checkInfoMap = buildCheckInfoMap(profile);

		AnalysisProfileDocumentationBuilder docBuilder;
		try {
			docBuilder = new AnalysisProfileDocumentationBuilder(profile, template, checkInfoMap);
		} catch (DocumentationBuilderException e) {
			throw new InternalServerErrorException(
					"Error creating documentation for analysis profile '" + profile.getName() + "'.", e);
		}
		ProfileDocumentation analysisProfileDoc = docBuilder.getAnalysisProfileDoc();

		// A new Layouter is created per request; layout writes every node of the tree into it and
		// returns its text.
		Layouter layouter = new Layouter(new MarkdownLayout());
		String analysisProfileDocumentation = analysisProfileDoc.layout(layouter);
		// The download name is the profile name plus .md, e.g. profile Java Default becomes Java
		// Default.md.
		String fileName = profile.getName() + ".md";
		return ResponseUtils.getFileDownloadResponse(StringUtils.stringToBytes(analysisProfileDocumentation),
				MoreMediaTypes.TEXT_MARKDOWN_TYPE, fileName);
	}

	/** Returns the configuration template of the {@code analysisProfile}. */
	private ConfigurationTemplate getTemplate(AnalysisProfile profile) throws BadRequestException {
		ConfigurationTemplate template;
		try {
			// The template covers only the profile's own languages and tools and is read from the
			// global storage system.
			template = ConfigRegistry.getInstance().createConfigurationTemplate(profile.getLanguages(),
					profile.getTools(), getGlobalStorageSystem());
		} catch (ProjectConfigurationException e) {
			throw new BadRequestException("Unable to retrieve configuration template", e);
		}
		// A null template is treated like a creation failure and also reported as 400.
		if (template == null) {
			throw new BadRequestException("Unable to retrieve configuration template, null returned.");
		}
		return template;
	}

	/**
	 * Build a map of {@link CheckInfo}s for all those {@link CheckInfo}s that support
	 * the same languages as the given {@link AnalysisProfile}.
	 */
	private static Map<String, CheckInfo> buildCheckInfoMap(AnalysisProfile profile) {
		// A check is kept when it supports at least one of the profile's languages; e.g. a check
		// for Java and Kotlin is kept for a Kotlin-only profile, while a check for C alone is
		// dropped.
		List<CheckInfo> checkInfos = CheckRegistry.getInstance().getChecksInfos().stream()
				.filter(checkInfo -> !Collections.disjoint(checkInfo.getSupportedLanguages(),
						profile.getLanguages()))
				.toList();

		Map<String, CheckInfo> checkInfoMap = new HashMap<>();

		// Keys are check ids; if two checks share an id, the later one in registry order replaces
		// the earlier.
		for (CheckInfo checkInfo : checkInfos) {
			checkInfoMap.put(checkInfo.getId(), checkInfo);
		}
		return checkInfoMap;
	}
}
