/*
 * Returns, for one project, the distinct names of the quality indicators configured across the
 * analysis profiles of its code scopes. It first resolves the project configuration through the
 * index layer, then collects the indicators from it, and finally reduces them to a set of names.
 */
package com.melnevo.service.project.analysis_profile;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.index.model.QualityIndicator;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;

@Path("api/projects/{project}/configuration/quality-indicators")
public class QualityIndicatorService extends ApiBase {

	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get quality indicator names", description = "Returns the union of distinct quality "
			+ "indicator names configured in the analysis profiles of all code scopes of a project.")
	public Set<String> getQualityIndicators() throws StorageException {
		// The project is identified through `serviceInfo.getPrimaryPublicId()` rather than a
		// method parameter, and the configuration is read from the index layer.
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(
				serviceInfo.getPrimaryPublicId(), getIndexLayer());
		List<QualityIndicator> qualityIndicators = AnalysisProfileUtils.getConfiguredQualityIndicators(
				getIndexLayer(), projectConfiguration);
		// `Collectors.toSet` collapses indicators sharing a name, so two indicators both named
		// "Maintainability" yield one entry. The set gives no ordering guarantee.
		return qualityIndicators.stream().map(QualityIndicator::getName).collect(Collectors.toSet());
	}
}
