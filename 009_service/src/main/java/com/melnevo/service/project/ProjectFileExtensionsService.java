/*
 * Computes the set of file extensions a project covers. It takes the extensions of every
 * configured language and adds the extensions found in each connector's "Language mapping" option.
 * Collecting into a HashSet removes duplicates, and an extension from both sources appears once. A
 * mapping option that cannot be parsed fails the whole request with a StorageException.
 */
package com.melnevo.service.project;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.option.StringValuePairListOptionDescriptor;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service to provide information about file extensions assigned to a project.
 */
@Path("api/projects/{project}/file-extensions")
public class ProjectFileExtensionsService extends ApiBase {

	/**
	 * {@code GET /api/projects/{project}/file-extensions} Gets the list of file extensions for a project.
	 */
	@GET
	@Operation(summary = "Get project file extensions", description = "Returns a list of file extensions a project "
			+ "has been configured for", tags = "Project")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_5_5_1, deprecatedSince = EMelnevoVersion.VERSION_9_6_0)
	public Set<String> getFileExtensions(@PathParam("project") PublicProjectId projectId) throws StorageException {
		// Reads the languages through ProjectLanguagesServiceUtils, which takes them from the
		// project configuration without a REST call.
		List<ELanguage> projectLanguages =
				ProjectLanguagesServiceUtils.getProjectLanguages(getIndexLayer(), projectId);

		Set<String> extensions = new HashSet<>();
		for (ELanguage language : projectLanguages) {
			extensions.addAll(Arrays.asList(language.getFileExtensions()));
		}

		// add the extensions from the connectors' custom language mappings
		ProjectConfiguration projectConfiguration =
				ProjectConfigurationUtils.getProjectConfiguration(projectId, getIndexLayer());
		UnmodifiableList<ConnectorConfiguration> connectors = projectConfiguration.getConnectors();
		for (ConnectorConfiguration connector : connectors) {
			String languageMappingOption = connector.getOptionValue("Language mapping");
			// A connector whose option is null or empty adds nothing, so only connectors with a
			// non-empty mapping are parsed.
			if (!StringUtils.isEmpty(languageMappingOption)) {
				extensions.addAll(extractFileExtensions(languageMappingOption));
			}
		}
		return extensions;
	}

	/**
	 * Parses the option as a list of string pairs and looks only at the first element of each
	 * pair. It keeps what StringUtils.getLastPart returns for the separator '.', and drops empty
	 * results.
	 */
	private static Set<String> extractFileExtensions(String languageMappingOption) throws StorageException {
		try {
			Set<String> extensions = new HashSet<>();

			PairList<String, String> mappings =
					StringValuePairListOptionDescriptor.parseFromString(languageMappingOption);
			for (String mapping : mappings.extractFirstList()) {
				String extension = StringUtils.getLastPart(mapping, '.');
				if (!StringUtils.isEmpty(extension)) {
					extensions.add(extension);
				}
			}
			return extensions;
		} catch (ProjectConfigurationException e) {
			// The parse error is rethrown as a StorageException, the only checked exception the
			// endpoint declares, so one malformed option from any connector fails the request.
			throw new StorageException(e);
		}
	}

}
