/*
 * Serves two project connector endpoints: a read of every connector status from the project's
 * status index, and a bulk update of one voting option. The update loads the project configuration
 * from the project's MetaIndex and changes it in place. It goes through all connectors, and each
 * connector that already defines the option is validated with the new value before that value is
 * applied. A failing connector is logged and collected without stopping the loop. The
 * configuration is stored once after the loop, and any collected failures are then reported as a
 * 400 response whose body is a ConnectorValidationErrorResponseEntity.
 */
package com.melnevo.service.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.accounts.IExternalCredentialsProvider;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.repository.git.common.EVotingConnectorOption;
import com.melnevo.index.repository.status.ProjectConnectorStatus;
import com.melnevo.index.repository.status.ProjectConnectorStatusIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Melnevo APIs for connector related functionality.
 */
@SuppressWarnings("javadoc")
@Path("api/projects/{project}/connectors")
public class ProjectConnectorsService extends ApiBase {

	/**
	 * JSON body of the 400 response from updateOptionInAllConnectors, with a fixed summary under
	 * "message" and one message per failed connector under "errorList".
	 */
	@ExportToTypeScript
	public static class ConnectorValidationErrorResponseEntity {

		/**
		 * The key constants are shared by the field annotations and the creator parameters, so
		 * writing and reading the entity use the same JSON keys.
		 */
		private static final String MESSAGE_PROPERTY = "message";
		private static final String ERROR_LIST_PROPERTY = "errorList";

		@JsonProperty(MESSAGE_PROPERTY)
		private final String message;

		/** All error messages of all connectors. */
		@JsonProperty(ERROR_LIST_PROPERTY)
		private final List<String> errorMessages;

		/** Creates a new instance with the given error messages. */
		@JsonCreator
		public ConnectorValidationErrorResponseEntity(
				@JsonProperty(MESSAGE_PROPERTY) String message,
				@JsonProperty(ERROR_LIST_PROPERTY) List<String> errorMessages) {
			this.message = message;
			this.errorMessages = errorMessages;
		}

	}

	/** {@code GET /api/projects/MDTN/connectors/statuses} */
	@GET
	@Path("statuses")
	@Operation(summary = "Get connector status details", description = "Returns detailed status information for each connector in a project", tags = "Project")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<ProjectConnectorStatus> getProjectConnectorStatusDetails() throws StorageException {
		// Reads the status index of the project named in the request path and returns every stored
		// status without filtering.
		ProjectConnectorStatusIndex connectorStatusIndex = openProjectIndex(ProjectConnectorStatusIndex.class, null);
		return connectorStatusIndex.getAllStatuses();
	}

	/**
	 * Enable or disable the voting option for all connectors which support
	 * voting, i.e. that have the given option.
	 * <p>
	 * {@code PUT /api/projects/MDTN/connectors/voting-options/&lt;votingOption&gt;?enable=&lt;enable&gt;}
	 *
	 * @param projectId
	 *            The project on which the voting status is supposed to be set
	 * @param votingOption
	 *            Defines the kind of voting that should be enabled or disabled
	 * @param enable
	 *            Defines whether voting should be enabled for this project
	 */
	@Operation(summary = "Enable or disable voting option", description = "Enable or disable the given kind of voting for all connectors of the project which support it.", tags = "Project")
	@PUT
	@Path("voting-options/{votingOption}")
	@RequiresProjectPermission(EProjectPermission.EDIT)
	public void enableVotingOption(@PathParam("project") PublicProjectId projectId,
			@PathParam("votingOption") EVotingConnectorOption votingOption,
			@Parameter(description = "Whether to enable the given voting type for this project") @DefaultValue("true") @QueryParam("enable") boolean enable)
			throws StorageException {
		// Connector options are stored as strings, so the flag becomes "true" or "false". With no
		// enable query parameter, @DefaultValue makes it "true".
		updateOptionInAllConnectors(projectId, votingOption.getOptionName(), Boolean.toString(enable));
	}

	/** Updates the given option on all connectors that have it defined. */
	private void updateOptionInAllConnectors(PublicProjectId projectId, String optionName, String value)
			throws StorageException {
		IndexLayer indexLayer = getIndexLayer();
		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		// Validation in setConnectorOptionIfExists needs this context: the calling user's name,
		// the index layer and the global external credentials index as credentials provider, with
		// PROJECT_CREATION as the initialization reason.
		ConfigurationInitializationContext context =
				new ConfigurationInitializationContext(getUser().getUsername(), indexLayer,
						(IExternalCredentialsProvider) globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class),
						ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION);
		// necessary for connector-validation
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		// setConnectorOptionIfExists edits this object's connectors in place, and it is only
		// persisted at the setValue call after the loop.
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		// save errors to show what connectors weren't updated
		List<ProjectConfigurationException> configurationExceptions = new ArrayList<>();
		// Each connector is handled on its own. A ProjectConfigurationException for one connector
		// is caught here, so the remaining connectors are still processed.
		for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
			try {
				setConnectorOptionIfExists(context, projectId, connector, optionName, value);
			} catch (ProjectConfigurationException e) {
				LogManager.getLogger().warn("Connector validation failed: " + e.getMessage(), e);
				// Continue updating other connectors, and remember any failures
				configurationExceptions.add(e);
			}
		}
		// The configuration is saved even when some connectors failed, so the connectors that
		// passed keep the new value and the failed ones keep the old one. Example: with three
		// connectors, two of which define the option and one of which fails validation, one
		// connector is changed and saved, then a 400 with one error message follows.
		projectMetaIndex.setValue(projectConfiguration, ProjectConfiguration.class);

		// When every connector passed or was skipped, the method returns normally after the save.
		if (!configurationExceptions.isEmpty()) {
			List<String> errorMessages =
					configurationExceptions.stream().map(Throwable::getMessage).collect(Collectors.toList());

			// The exception is built from a complete Response, so the client receives the entity
			// body and not only a bare 400 status.
			throw new BadRequestException(Response.status(Response.Status.BAD_REQUEST) //
					.entity(new ConnectorValidationErrorResponseEntity("Some connectors could not be updated.",
							errorMessages)) //
					.build());
		}
	}

	/**
	 * A connector whose getOptionValue returns null is skipped silently. For the others, the new
	 * value is set on connectorCopy and validated there. The original connector is changed only
	 * after loadAndValidateConnector returns without throwing, so a rejected value never reaches
	 * the configuration that is saved.
	 */
	private void setConnectorOptionIfExists(ConfigurationInitializationContext context, PublicProjectId projectId,
			ConnectorConfiguration connector, String optionName, String value) throws ProjectConfigurationException {
		if (connector.getOptionValue(optionName) != null) {
			ConnectorConfiguration connectorCopy = SerializationUtils.cloneBySerialization(connector);
			connectorCopy.setOptionValue(optionName, value);
			try {
				// Validation takes the internal project id, so the public id from the path is
				// resolved first. A ProjectConfigurationException thrown here goes straight to the
				// caller and skips the final assignment.
				ConnectorUtils.loadAndValidateConnector(connectorCopy, context,
						getIndexLayer().resolveToInternalProjectId(projectId));
			} catch (StorageException e) {
				// Storage failures during validation are wrapped, so the caller's catch counts
				// them as a failed connector and does not abort the whole update.
				throw new ProjectConfigurationException(e);
			}
			connector.setOptionValue(optionName, value);
		}
	}
}
