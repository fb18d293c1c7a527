/*
 * Builds a plain-text Melnevo TOML configuration for one repository connector of a project, for
 * use by pre-commit IDE plugins. exportMelnevoToml reads the project configuration from the
 * project's MetaIndex. It picks a connector, either from the repositoryId query parameter or, when
 * that is absent, the project's only connector. It then rejects connector types that pre-commit
 * cannot use. createMelnevoToml joins the text-block constants in a fixed order: the basic block
 * first, then the branch, path and transformation-warning blocks, each only when the connector's
 * options call for it.
 */
package com.melnevo.service.project;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * This class is used for the pre-commit IDE plugins. It provides means of retrieving the relevant data to create a corresponding Melnevo TOML configuration file.
 */
@Path("api/projects/{project}/melnevo-toml")
public class MelnevoTomlExportService extends ApiBase {

	@VisibleForTesting
	static final String REPOSITORY_ID_PARAMETER_NAME = "repositoryId";

	/**
	 * Positional placeholders: %1$s is the request base URI, %2$s the primary public project ID
	 * (used twice), %3$s the repository ID; for project p1 and repository r1 the header reads
	 * "project p1, connector r1" and the project id line is id = "p1".
	 */
	@VisibleForTesting
	static final String BASIC_TOML_CONFIGURATION = """
			# Configuration for project %2$s, connector %3$s

			# Learn more about the Melnevo IDE Configuration File Format at
			# <https://docs.melnevo.com/reference/melnevo-toml/>.

			version = "1.0"

			root = true

			[server]
			url = "%1$s"

			[project]
			id = "%2$s"

			""";

	/**
	 * Each block ends with a blank line so that blocks appended one after another stay separated
	 * in the output.
	 */
	@VisibleForTesting
	static final String BRANCH_TOML_CONFIGURATION = """
			# The value has been set because branch analysis has been deactivated or is not supported by the connector
			branch = "%s" # Optional

			""";

	@VisibleForTesting
	static final String PATH_TOML_CONFIGURATION = """
			# The value has been set because the repository identifier gets prepended
			path = "%s" # Optional

			""";

	/**
	 * Has no placeholders and is appended verbatim, without formatted.
	 */
	@VisibleForTesting
	static final String PATH_TRANSFORMATION_CONFIGURATION = """
			# Warning: The selected source code connector use the "Path (prefix) transformation" expert option.
			# Automatic generation of Melnevo IDE configuration files for such connectors is not supported.
			# Please adjust them manually.
			# (Note that, depending on the applied transformations, more than one configuration file may be necessary.)

			""";

	/**
	 * GET method providing the content of a Melnevo TOML file for the pre-commit plugins.
	 *
	 * @param repositoryId The Melnevo ID of the repository for which the TOML should be generated.
	 * @return The TOML configuration as text.
	 */
	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_9_9_0)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Export a Melnevo IDE Configuration File",
			description = "Exports a Melnevo IDE Configuration File for the given project and repository, to be used by the IDE plugins.",
			tags = "Project"
	)
	@Produces(MediaType.TEXT_PLAIN)
	public String exportMelnevoToml(
			@Parameter(description = "Identifier of the repository for which a Melnevo TOML will be generated.")
			@QueryParam(REPOSITORY_ID_PARAMETER_NAME) String repositoryId
	) throws StorageException {
		ProjectConfiguration projectConfiguration =
				openProjectIndex(MetaIndex.class, null).getValue(ProjectConfiguration.class);

		ConnectorConfiguration connector;
		// An explicit repository ID selects the connector by identifier; otherwise the single
		// connector is used.
		if (repositoryId == null) {
			// Any count other than exactly one, including zero connectors, is rejected with a 400
			// response.
			if (projectConfiguration.getConnectors().size() != 1) {
				throw new BadRequestException(
						"The project has more than one connector. Please specify a repository ID.");
			}
			connector = projectConfiguration.getConnectors().stream().findFirst().orElseThrow();
			// Set from the chosen connector so the TOML header still names a connector when the
			// caller gave none.
			repositoryId = connector.getIdentifier();
		} else {
			connector = projectConfiguration.getConnectorByIdentifier(repositoryId);
		}

		// The connector type is stored as a readable name; a null lookup result is treated as not
		// being a repository connector.
		ERepositoryConnector connectorType =
				ERepositoryConnector.findByReadableName(connector.getType());
		if (connectorType == null) {
			throw new BadRequestException("The given connector is not a repository connector");
		}

		if (ERepositoryConnector.isIgnoredByPreCommit3(connectorType)) {
			throw new BadRequestException("The given connector is not supported by pre-commit");
		}

		if (ERepositoryConnector.ABAP_GIT == connectorType) {
			throw new BadRequestException("Pre-commit with SAP does not support the TOML format");
		}

		// Reached only after all three checks pass, so every rejected request ends as a
		// BadRequestException and no TOML is built.
		return createMelnevoToml(repositoryId, connector);
	}

	private String createMelnevoToml(String repositoryId, ConnectorConfiguration connector) throws StorageException {
		StringBuilder toml = new StringBuilder();

		toml.append(
				BASIC_TOML_CONFIGURATION.formatted(serviceInfo.getRequestBaseUri(), serviceInfo.getPrimaryPublicId(),
						repositoryId));

		// Boolean.parseBoolean gives false for null or any text other than "true" (case ignored),
		// so a connector without this option gets a branch line pinned to the default branch.
		boolean branchAnalysisEnabled = Boolean.parseBoolean(connector.getOptionValue("Enable branch analysis"));
		if (!branchAnalysisEnabled) {
			toml.append(BRANCH_TOML_CONFIGURATION.formatted(getDefaultBranchName()));
		}

		boolean prependRepositoryId =
				Boolean.parseBoolean(connector.getOptionValue("Prepend repository identifier"));
		if (prependRepositoryId) {
			// The path line receives the connector's own identifier, not the repositoryId
			// argument.
			toml.append(PATH_TOML_CONFIGURATION.formatted(connector.getIdentifier()));
		}

		String pathPrefixTransformation = connector.getOptionValue("Path prefix transformation");
		String pathTransformation = connector.getOptionValue("Path transformation");
		// Each option counts only when it is non-null and non-blank; a value made only of spaces
		// adds no warning.
		if ((pathPrefixTransformation != null && !pathPrefixTransformation.isBlank()) ||
				(pathTransformation != null && !pathTransformation.isBlank())) {
			toml.append(PATH_TRANSFORMATION_CONFIGURATION);
		}

		return toml.toString();
	}
}
