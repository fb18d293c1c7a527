/*
 * Exposes REST endpoints to list, check, create, update and delete stored external tool accounts.
 * Each account holds a name, a server URI, a username, a password and a connector type, and lives
 * in a global credentials index. Requests and responses use the nested ExternalCredentialsData
 * form, which masks secrets on the way out. The create and delete endpoints hand off to helpers of
 * the element-list base class, and this class overrides that base's element create, read, update,
 * delete and permission hooks. Updates and deletes first collect every connector in every
 * non-deleting project whose "Account" option names the account. When an update changes the URI,
 * those connectors' stored configuration data is rewritten for the new URI and removed for the old
 * one before the account itself is saved.
 */
package com.melnevo.service.accounts;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentials.ConnectorTypeInfo;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.index.model.CodeScope;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.EConnectorType;
import com.melnevo.core.analysis.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.configuration.model.EPasswordType;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.ERequirementsManagementTool;
import com.melnevo.core.analysis.configuration.model.ESoftwareCompositionAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ESystemType;
import com.melnevo.core.utils.ServiceUtils;
import com.melnevo.core.analysis.configuration.model.IConnectorEnum;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.impl.analysis.trigger.AnalysisTrigger;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackendIndex;
import com.melnevo.service.base.ElementListServiceBase;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.permissions.PermissionFilterUtils;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Manages the storage and retrieval of {@link ExternalCredentials}.
 */
@Path("api/external-accounts")
public class ExternalAccountsService extends
		ElementListServiceBase<ExternalAccountsService.ExternalCredentialsData> {

	/**
	 * A hook for testing that is called before the affected connectors are
	 * validated.
	 */
	/* package */ static @Nullable Consumer<ConfigurationInitializationContext> validateConnectorsTestingHook = null;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Placeholder that is sent instead of the stored password (or secret key).
	 */
	public static final String MASKED_PASSWORD = "_#_mskd_#_";

	/**
	 * Query parameter name shared by the delete and update endpoints. When it is true, delete
	 * skips both usage checks and update skips connector validation, although a URI change is
	 * still propagated to the projects.
	 */
	private static final String SKIP_CONNECTOR_VALIDATION = "skip-connector-validation";

	/**
	 * Returns all stored external credentials available to the current user.
	 */
	@GET
	@Operation(summary = "Get all external accounts", description = "Retrieves all available external accounts in the system.", tags = {
			"External Accounts" })
	@RequiresNoPermission(description = "No permissions needed, as the service will only return credentials visible to current user.")
	public List<ExternalCredentialsData> getAllExternalAccounts() throws StorageException {
		// Filtering by the caller's permissions comes first, so the user lookup below only covers
		// accounts the caller may see.
		List<ExternalCredentials> visibleExternalCredentials = PermissionFilterUtils.getVisibleExternalCredentials(
				getPermissions(), openGlobalIndex(ExternalCredentialsIndex.class));
		// Collecting the last-change usernames into a set means each distinct user is looked up
		// once, however many accounts that user changed.
		Map<String, User> usernameToUserMapping = getUsernameToUserMapping(
				visibleExternalCredentials.stream().map(ExternalCredentials::getLastChangeUser)
						.collect(Collectors.toSet()),
				openGlobalIndex(UserIndex.class));
		// Each result is built by the data constructor, so passwords, and the usernames of
		// secret-key accounts, are masked in the response.
		return CollectionUtils.map(visibleExternalCredentials, externalCredentials -> new ExternalCredentialsData(
				externalCredentials, usernameToUserMapping));
	}

	@GET
	@RequiresNoPermission(description = "No permissions needed, as the service should check whether the credentials already exists for every user to prohibit overwriting credentials not visible for the current user")
	@Operation(summary = "Check if external accounts exist", description = "Checks if the external accounts identified by the given name exist.", tags = {
			"External Accounts" }, responses = {
			@ApiResponse(responseCode = "404", description = "External accounts with given name do not exist.") })
	@Path("{externalCredentialsName}")
	public ExternalCredentialsData externalAccountsExist(
			@Parameter(description = "Name of the external accounts to check") @PathParam("externalCredentialsName") String externalCredentialsName) throws StorageException {
		// The lookup ignores the caller's permissions, and the returned data is masked the same
		// way as in the list endpoint.
		return getElementWithExistsCheck(externalCredentialsName);
	}

	@DELETE
	@RequiresBasicPermission(scope = EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, permissions = {
			EBasicPermission.DELETE }, entityPathParameter = "externalCredentialsName")
	@Operation(summary = "Delete external accounts", description = "Deletes the external accounts identified by the given name from the system", tags = {
			"External Accounts" }, responses = {
			@ApiResponse(responseCode = "404", description = "External accounts identified by the given name do not exist in the system."),
			@ApiResponse(responseCode = "400", description = "External accounts identified by the given name are used by at least one existing project."),
			@ApiResponse(responseCode = "400", description = "External accounts identified by the given name refer to an unknown connector or connector type."),
			@ApiResponse(responseCode = "400", description = "Update of external accounts rejected due to project validation error.") })
	@Path("{externalCredentialsName}")
	public void deleteExternalAccounts(
			@Parameter(description = "Name of the external accounts to delete") @PathParam("externalCredentialsName") String externalCredentialsName,
			@Parameter(description = "Skip connector validation for connectors using the account.") @QueryParam(SKIP_CONNECTOR_VALIDATION) boolean skipValidation) throws StorageException {
		ExternalCredentialsData externalCredentials = getElementWithExistsCheck(externalCredentialsName);
		// The account is resolved before any usage check runs, so an unknown name is rejected
		// before projects or backends are scanned.
		deleteExternalAccounts(externalCredentials, skipValidation);
	}

	@POST
	@RequiresGlobalPermission(EGlobalPermission.CREATE_EXTERNAL_TOOL_ACCOUNTS)
	@Operation(summary = "Create external accounts", description = "Creates new external accounts.", tags = {
			"External Accounts" }, responses = {
			@ApiResponse(responseCode = "400", description = "External accounts identified by the given name refer to an unknown connector or connector type."),
			@ApiResponse(responseCode = "400", description = "Account name in the provided credentials is null or empty."),
			@ApiResponse(responseCode = "400", description = "Account URI in the provided credentials is null or empty.") })
	public void createExternalAccounts(
			@RequestBody(required = true) ExternalCredentialsData newValue) throws StorageException {
		// The base helper receives the raw request data; this class's createElement and
		// createPermissions overrides hold the validation, storage and ownership steps.
		createElementAndPermissions(newValue);
	}

	@PUT
	@RequiresBasicPermission(scope = EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, permissions = {
			EBasicPermission.EDIT }, entityPathParameter = "externalCredentialsName")
	@Operation(summary = "Update external accounts", description = "Updates the external accounts identified by the given name with the value in the request body.", tags = {
			"External Accounts" }, responses = {
			@ApiResponse(responseCode = "400", description = "External accounts identified by the given name refer to an unknown connector or connector type."),
			@ApiResponse(responseCode = "400", description = "Account name in the provided credentials is null or empty."),
			@ApiResponse(responseCode = "400", description = "Account URI in the provided credentials is null or empty."),
			@ApiResponse(responseCode = "400", description = "Account name in the provided external accounts is different from the account name in the existing credentials."),
			@ApiResponse(responseCode = "400", description = "Account URI in the provided credentials changed, but password was not provided.") })
	@Path("{externalCredentialsName}")
	public void updateExternalAccounts(
			@Parameter(description = "Skip connector validation for connectors using the account.") @QueryParam(SKIP_CONNECTOR_VALIDATION) boolean skipValidation,
			@RequestBody(required = true) ExternalCredentialsData newValue, @Parameter(description = "Name of the old external accounts.") @PathParam("externalCredentialsName") String externalCredentialsName) throws StorageException, ProjectConfigurationException {
		ExternalCredentialsData externalCredentials = getElementWithExistsCheck(externalCredentialsName);
		// The stored account is fetched by the path name and compared against the body later, so a
		// body carrying a different name is rejected rather than treated as a rename.
		updateExternalAccounts(externalCredentials, newValue, skipValidation);
	}

	@Override
	protected void createPermissions(ExternalCredentialsData newElement) throws StorageException {
		// The creating user becomes owner of the account's instance in the external tool accounts
		// scope, keyed by the account name.
		getPermissions().createPermissionModifier().makeCurrentUserOwner(EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS,
				newElement.credentialsName);
	}

	@Override
	protected @Nullable ExternalCredentialsData getElement(String elementName) throws StorageException {
		// Returns null when no account has that name; otherwise it resolves only the one
		// last-change user needed for the display name.
		ExternalCredentials externalCredentials = openGlobalIndex(ExternalCredentialsIndex.class).getExternalCredentials(
				elementName);
		if (externalCredentials == null) {
			return null;
		}
		Map<String, User> userMap = getUsernameToUserMapping(
				CollectionUtils.asHashSet(externalCredentials.getLastChangeUser()),
				openGlobalIndex(UserIndex.class));
		return new ExternalCredentialsData(externalCredentials, userMap);
	}

	/**
	 * Maps each non-null username to the user the index returns for it. If the index returns no
	 * user, the entry holds null and ExternalCredentialsData falls back to showing the raw
	 * username.
	 */
	private static Map<String, User> getUsernameToUserMapping(Collection<@Nullable String> usernames,
			UserIndex userIndex) throws StorageException {
		Map<String, User> userMapping = new HashMap<>();
		for (String username : usernames) {
			if (username != null) {
				userMapping.put(username, userIndex.getUser(username));
			}
		}
		return userMapping;
	}

	@Override
	protected void deleteElement(ExternalCredentialsData externalCredentials) throws StorageException {
		// The index receives a credentials object rebuilt from the data, and that rebuild also
		// stamps the current user and time as the last change.
		openGlobalIndex(ExternalCredentialsIndex.class).deleteExternalCredentials(
				createExternalAccountsFromData(externalCredentials));
	}

	@Override
	protected void deletePermissions(ExternalCredentialsData externalCredentials) throws StorageException {
		// Removes the role assignments held on this account's name in the external tool accounts
		// scope.
		getPermissions().createPermissionModifier().removeBasicRoleInstanceAssignments(
				EBasicPermissionScope.EXTERNAL_TOOL_ACCOUNTS, externalCredentials.credentialsName);
	}

	/**
	 * Runs the full update in order: field checks, rename and masked-secret checks, connector
	 * validation against the proposed values, optional URI propagation, and finally the write. All
	 * checks come before the first storing step, so a rejected check leaves the index and the
	 * projects unchanged.
	 */
	private void updateExternalAccounts(ExternalCredentialsData oldExternalCredentials,
			ExternalCredentialsData newExternalCredentials, boolean skipValidation) throws StorageException {
		// The converted credentials still carry the masked placeholders when the client left
		// secrets unchanged; only the name and URI are checked from them.
		ExternalCredentials actualCredentials = createExternalAccountsFromData(newExternalCredentials);
		validateExternalAccounts(actualCredentials);
		validateExternalAccountsUpdate(oldExternalCredentials, newExternalCredentials);

		// Affected connectors are looked up by the new name, which validateExternalAccountsUpdate
		// has just forced to equal the old one.
		ListMap<PublicProjectId, ConnectorConfiguration> affectedConnectorsByProject = getAffectedConnectorsByProject(
				newExternalCredentials.credentialsName);

		// The context is built around a provider that holds the unsaved new credentials under the
		// account's name, so the connector checks below run on the proposed values before anything
		// is saved.
		ReplacingExternalCredentialsProvider replacingExternalCredentialsProvider = new ReplacingExternalCredentialsProvider(
				openGlobalIndex(ExternalCredentialsIndex.class), newExternalCredentials.credentialsName,
				actualCredentials);
		ConfigurationInitializationContext initializationContext = new ConfigurationInitializationContext(
				getIndexLayer(), replacingExternalCredentialsProvider);

		// With skip set, validation is bypassed, but the URI propagation below still runs.
		if (!skipValidation) {
			validateConnectors(affectedConnectorsByProject, initializationContext);
		}

		try {
			// Only a URI change needs connector data rewritten. For example, changing only the
			// password leaves project data untouched and goes straight to updateElement.
			if (!newExternalCredentials.uri.equals(oldExternalCredentials.uri)) {
				updateRepositoryToTriggerMappingIndex(affectedConnectorsByProject, initializationContext,
						oldExternalCredentials.uri);
			}
			updateElement(oldExternalCredentials, newExternalCredentials);
		} catch (StorageException | ProjectConfigurationException e) {
			// Storage and project configuration failures, including those wrapped during URI
			// propagation, reach the client as 400 responses.
			throw new BadRequestException(e);
		}
	}

	/**
	 * Enforces the update rules that depend on the stored account. Example: stored URI A and
	 * request URI B, with the password still equal to MASKED_PASSWORD, is rejected, so a stored
	 * secret is never paired with a new server without being entered again. The username is
	 * checked first because secret-key accounts mask it as well.
	 */
	private static void validateExternalAccountsUpdate(ExternalCredentialsData oldExternalCredentials,
			ExternalCredentialsData newExternalCredentials) {
		if (!oldExternalCredentials.credentialsName.equals(newExternalCredentials.credentialsName)) {
			throw new BadRequestException(
					"Accounts can't be renamed. Delete the old account and create a new one instead.");
		}
		if (!Objects.equals(oldExternalCredentials.uri, newExternalCredentials.uri)) {
			if (MASKED_PASSWORD.equals(newExternalCredentials.username)) {
				throw new BadRequestException(
						"For security reasons, the access and secret keys must be provided again if the uri changes.");
			}
			if (MASKED_PASSWORD.equals(newExternalCredentials.password)) {
				throw new BadRequestException(
						"For security reasons, the password must be provided again if the uri changes.");
			}
		}
	}

	@Override
	protected void updateElement(ExternalCredentialsData oldExternalCredentialsData,
			ExternalCredentialsData newExternalCredentialsData) throws StorageException, BadRequestException {
		// The stored account is re-read rather than taken from the old data argument, because that
		// data holds placeholders instead of the real secrets.
		ExternalCredentialsIndex credentialsIndex = openGlobalIndex(ExternalCredentialsIndex.class);
		ExternalCredentials oldExternalCredentials = credentialsIndex
				.getExternalCredentials(newExternalCredentialsData.credentialsName);

		// Masked values mean "unchanged", so the stored ones are kept
		String password = newExternalCredentialsData.password;
		String username = newExternalCredentialsData.username;
		// If no stored account is found, the request values are used as given.
		if (oldExternalCredentials != null) {
			if (MASKED_PASSWORD.equals(newExternalCredentialsData.password)) {
				password = oldExternalCredentials.password;
			}
			if (MASKED_PASSWORD.equals(newExternalCredentialsData.username)) {
				username = oldExternalCredentials.username;
			}
		}

		// Example: a request with password MASKED_PASSWORD and username "svc" on a non-secret-key
		// account keeps the stored password and writes "svc" as the username.
		ExternalCredentials newExternalCredentials = createExternalAccountsFromData(newExternalCredentialsData, username,
				password);
		// Skips the write when the rebuilt credentials equal the stored ones.
		if (newExternalCredentials.equals(oldExternalCredentials)) {
			return;
		}
		credentialsIndex.setExternalCredentials(newExternalCredentials);
	}

	@Override
	protected void createElement(ExternalCredentialsData newExternalCredentials)
			throws StorageException, BadRequestException {
		// New accounts have their name and URI checked before they are stored.
		ExternalCredentials actualCredentials = createExternalAccountsFromData(newExternalCredentials);
		validateExternalAccounts(actualCredentials);
		openGlobalIndex(ExternalCredentialsIndex.class).setExternalCredentials(actualCredentials);
	}

	/**
	 * The checks run in the order name, empty URI, URI format, so the first failing rule sets the
	 * message. For example, a URI without a protocol passes the emptiness check and then fails the
	 * format check.
	 */
	private static void validateExternalAccounts(ExternalCredentials newExternalCredentials) throws BadRequestException {
		if (StringUtils.isEmpty(newExternalCredentials.credentialsName)) {
			throw new BadRequestException("Account name can't be null or empty.");
		}
		if (StringUtils.isEmpty(newExternalCredentials.uri)) {
			throw new BadRequestException("Account uri can't be null or empty.");
		}
		if (!ServiceUtils.isValidServerAddress(newExternalCredentials.uri)) {
			throw new BadRequestException(
					"Account uri is not valid. (Is it missing a protocol? E.g., http://, https://)");
		}
	}

	/**
	 * Scans the stored configuration of every project, so the cost grows with the project count.
	 * Projects being deleted are skipped. The result keys each project's primary public id to its
	 * matching connectors, and projects with no match are left out.
	 */
	private ListMap<PublicProjectId, ConnectorConfiguration> getAffectedConnectorsByProject(
			String credentialsName) throws StorageException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);

		ListMap<PublicProjectId, ConnectorConfiguration> affectedConnectorsByProject = new ListMap<>();
		for (ProjectInfo projectInfo : projectIndex.getAllProjectInfos()) {
			if (projectInfo.isDeleting()) {
				continue;
			}

			// The project configuration is read from each project's own meta index through its
			// storage system.
			ProjectConfiguration configuration = serviceInfo
					.getProjectStorageSystem(projectInfo)
					.openProjectIndex(MetaIndex.class, null)
					.getValue(ProjectConfiguration.class);

			List<ConnectorConfiguration> connectors = getConnectorsUsingAccount(configuration, credentialsName);
			if (!connectors.isEmpty()) {
				affectedConnectorsByProject.addAll(projectInfo.getPrimaryPublicId(),
						connectors);
			}
		}
		return affectedConnectorsByProject;
	}

	private void validateConnectors(
			ListMap<PublicProjectId, ConnectorConfiguration> affectedConnectorsByProject,
			ConfigurationInitializationContext initializationContext) {
		// The hook runs before any connector is loaded and receives the same context, so tests can
		// inspect or alter it.
		if (validateConnectorsTestingHook != null) {
			validateConnectorsTestingHook.accept(initializationContext);
		}

		// Every connector is checked even after a failure, so the client receives all problems at
		// once, grouped by project.
		ListMap<PublicProjectId, String> errorsByProject = new ListMap<>();
		for (Map.Entry<PublicProjectId, List<ConnectorConfiguration>> projectEntry : affectedConnectorsByProject) {
			PublicProjectId projectId = projectEntry.getKey();
			for (ConnectorConfiguration connectorConfiguration : projectEntry.getValue()) {
				try {
					// The public id is resolved to the internal project id each connector loader
					// expects.
					ConnectorUtils.loadAndValidateConnector(connectorConfiguration, initializationContext,
							getIndexLayer().resolveToInternalProjectId(projectId));
				} catch (Exception e) {
					LOGGER.warn("Rejected update of external accounts due to project validation error.", e);
					errorsByProject.add(projectId,
							e.getMessage());
				}
			}
		}

		// The response body maps each failing project to an array of messages instead of carrying
		// a plain text error.
		if (!errorsByProject.getKeys().isEmpty()) {
			throw new BadRequestException(
					Response.status(Response.Status.BAD_REQUEST).entity(errorsByProject.collectionsToArrays(String.class)).build());
		}
	}

	/**
	 * Matches the connector's "Account" option exactly and case-sensitively against the name. A
	 * connector whose option is null never matches, because equals is called on the name.
	 */
	private static List<ConnectorConfiguration> getConnectorsUsingAccount(
			ProjectConfiguration configuration, String credentialsName) {
		List<ConnectorConfiguration> affectedConnectors = new ArrayList<>();
		for (ConnectorConfiguration connectorConfiguration : configuration.getConnectors()) {
			String account = connectorConfiguration.getOptionValue("Account");
			if (credentialsName.equals(account)) {
				affectedConnectors.add(connectorConfiguration);
			}
		}
		return affectedConnectors;
	}

	/**
	 * Convenience overload that takes the secrets straight from the data, placeholders included.
	 */
	private ExternalCredentials createExternalAccountsFromData(ExternalCredentialsData externalCredentialsData)
			throws BadRequestException {
		return createExternalAccountsFromData(externalCredentialsData, externalCredentialsData.username,
				externalCredentialsData.password);
	}

	/**
	 * Converts API data to the stored form. connectorType chooses which connector enum family is
	 * searched, and connectorEnum is matched case-insensitively within that family; a miss gives a
	 * 400. Without type info, a default ConnectorTypeInfo is used. The URI is trimmed, and the
	 * result is stamped with the current user and time, so every conversion counts as a change by
	 * the caller.
	 */
	private ExternalCredentials createExternalAccountsFromData(ExternalCredentialsData externalCredentialsData,
			String username, String password) throws BadRequestException {
		ConnectorTypeInfoData connectorTypeInfoData = externalCredentialsData.connectorTypeInfo;
		ConnectorTypeInfo connectorTypeInfo = new ConnectorTypeInfo();
		if (connectorTypeInfoData != null) {
			String connectorEnumName = connectorTypeInfoData.connectorEnum;
			// The switch expression has no default branch, so each EConnectorType constant needs a
			// case here; adding a constant without a branch fails compilation.
			IConnectorEnum connectorEnum = switch (connectorTypeInfoData.connectorType) {
				case ISSUE_TRACKER -> EnumUtils.valueOfIgnoreCase(EIssueTracker.class, connectorEnumName);
				case SOURCE_CODE_REPOSITORY ->
					EnumUtils.valueOfIgnoreCase(ERepositoryConnector.class, connectorEnumName);
				case SYSTEM_TYPE -> EnumUtils.valueOfIgnoreCase(ESystemType.class, connectorEnumName);
				case REQUIREMENTS_MANAGEMENT_TOOL ->
					EnumUtils.valueOfIgnoreCase(ERequirementsManagementTool.class, connectorEnumName);
				case SOFTWARE_COMPOSITION_ANALYSIS_TOOL ->
					EnumUtils.valueOfIgnoreCase(ESoftwareCompositionAnalysisTool.class, connectorEnumName);
			};
			IConnectorEnum validConnectorEnum = connectorEnum;
			// Example: a constant name that exists only in the repository family, sent with type
			// ISSUE_TRACKER, finds nothing in EIssueTracker and is rejected.
			if (validConnectorEnum == null) {
				throw new BadRequestException("Invalid connector enum value: " + connectorEnumName);
			}
			connectorTypeInfo = new ConnectorTypeInfo(externalCredentialsData.connectorTypeInfo.connectorType,
					validConnectorEnum);
		}
		ExternalCredentials externalCredentials = new ExternalCredentials(externalCredentialsData.credentialsName,
				externalCredentialsData.uri.trim(), username, password, connectorTypeInfo);
		externalCredentials.setLastChangeInformation(getUser().getUsername(), System.currentTimeMillis());
		return externalCredentials;
	}

	private void deleteExternalAccounts(ExternalCredentialsData externalCredentials, boolean skipValidation)
			throws StorageException {
		// The project check runs before the backend check, so an account used by both reports only
		// the projects.
		if (!skipValidation) {
			validateNotUsedByAnyProjects(externalCredentials);
			validateNotUsedByAnyExternalStorageBackends(externalCredentials);
		}
		deleteElementAndPermissions(externalCredentials);
	}

	private void validateNotUsedByAnyProjects(ExternalCredentialsData externalCredentials)
			throws StorageException {
		// One message is added per project, however many of its connectors use the account.
		ListMap<PublicProjectId, ConnectorConfiguration> affectedConnectorsByProject = getAffectedConnectorsByProject(
				externalCredentials.credentialsName);
		ListMap<PublicProjectId, String> errorsByProject = new ListMap<>();
		for (PublicProjectId project : affectedConnectorsByProject.getKeys()) {
			errorsByProject.add(project, "Credentials are used by this project.");
		}
		if (!errorsByProject.isEmpty()) {
			throw new BadRequestException(
					Response.status(Response.Status.BAD_REQUEST).entity(errorsByProject.collectionsToArrays(String.class)).build());
		}
	}

	private void validateNotUsedByAnyExternalStorageBackends(ExternalCredentialsData externalCredentials)
			throws StorageException {
		ListMap<String, String> errorsByExternalStorageBackend = new ListMap<>();
		// Backends are matched by exact credentials name, and the error body is keyed by backend
		// name.
		for (ExternalStorageBackend backend : openGlobalIndex(ExternalStorageBackendIndex.class)
				.getAllExternalStorageBackends()) {
			if (backend.credentialsName().equals(externalCredentials.credentialsName)) {
				errorsByExternalStorageBackend.add(backend.externalStorageBackendName(),
						"Credentials are used by this external storage backend.");
			}
		}
		if (!errorsByExternalStorageBackend.isEmpty()) {
			throw new BadRequestException(
					Response.status(Response.Status.BAD_REQUEST).entity(errorsByExternalStorageBackend.collectionsToArrays(String.class)).build());
		}
	}

	/**
	 * For each project, loads every affected connector through the new-credentials context and
	 * lets it configure a proxy built from the project's current setup. Only after all of that
	 * project's connectors have loaded does it store their new configuration data and delete the
	 * data kept under the old URI. A load or configuration failure therefore stops before anything
	 * for that project is stored, and it is rethrown as a StorageException naming the project.
	 */
	private void updateRepositoryToTriggerMappingIndex(
			ListMap<PublicProjectId, ConnectorConfiguration> connectors,
			ConfigurationInitializationContext context,
			String oldURI) throws StorageException, ProjectConfigurationException {
		for (Map.Entry<PublicProjectId, List<ConnectorConfiguration>> projectEntry : connectors) {
			PublicProjectId projectId = projectEntry.getKey();

			ProjectStorageSystem projectStorageSystem = getIndexLayer().openProjectStorageSystem(projectId);
			ProjectCreationProxy proxy = getProjectCreationProxy(projectStorageSystem);

			List<ConnectorDescriptorBase> connectorDescriptors = new ArrayList<>();
			try {
				for (ConnectorConfiguration conConfig : projectEntry.getValue()) {
					ConnectorDescriptorBase connectorDescriptor = ConnectorUtils.loadConnector(conConfig,
							context, getIndexLayer().resolveToInternalProjectId(projectId));
					connectorDescriptor.configureProject(proxy);
					connectorDescriptors.add(connectorDescriptor);
				}

				// For each connector, the new data is stored before the data under the old URI is
				// deleted.
				for (ConnectorDescriptorBase connectorDescriptor : connectorDescriptors) {
					connectorDescriptor.storeConfigurationData(projectStorageSystem);
					connectorDescriptor.deleteConfigurationData(projectStorageSystem, oldURI);
				}
			} catch (ProjectConfigurationException e) {
				String message = "Could not update credentials in project " + projectId;
				LOGGER.error(message, e);
				throw new StorageException(message, e);
			}
		}
	}

	/**
	 * Builds the proxy from the project's stored configuration and previous triggers. One analysis
	 * profile per code scope supplies that scope's configured languages, and a parent project id,
	 * when present, is resolved to its internal form.
	 */
	private ProjectCreationProxy getProjectCreationProxy(ProjectStorageSystem projectStorageSystem)
			throws StorageException, ProjectConfigurationException {
		ProjectConfiguration oldProjectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(
				projectStorageSystem, false);

		List<AnalysisTrigger> oldTriggers = ProjectConfigurationUtils.loadPreviousTriggers(getGlobalStorageSystem(),
				projectStorageSystem);

		CodeScopeAware<AnalysisProfile> analysisProfiles = CodeScopeAware.empty();
		for (CodeScope codeScope : oldProjectConfiguration.getCodeScopes()) {
			AnalysisProfile profile = getAnalysisProfile(oldProjectConfiguration, codeScope.getName());
			analysisProfiles.setValue(codeScope.getName(), profile);
		}

		InternalProjectId parentProjectId = null;
		if (oldProjectConfiguration.getParentProjectId() != null) {
			parentProjectId = getIndexLayer()
					.resolveToInternalProjectId(oldProjectConfiguration.getParentProjectId());
		}
		CodeScopeAware<Set<ELanguage>> configuredLanguages = analysisProfiles.map(AnalysisProfile::getLanguages);
		return new ProjectCreationProxy(oldProjectConfiguration.getInternalId(),
				oldProjectConfiguration.getExternalStorageProjectMappingId(), parentProjectId,
				configuredLanguages, oldProjectConfiguration, oldProjectConfiguration, oldTriggers,
				oldProjectConfiguration.getCodeScopes());
	}

	/**
	 * Uses the profile embedded in the configuration for the code scope. When there is none, it
	 * logs a warning and determines the referenced profile instead.
	 */
	private AnalysisProfile getAnalysisProfile(ProjectConfiguration oldProjectConfiguration,
			CodeScopeName codeScopeName) throws ProjectConfigurationException, StorageException {
		AnalysisProfile profile = oldProjectConfiguration.getEmbeddedProfile(codeScopeName);
		if (profile == null) {
			LOGGER.warn(
					"Changing external credentials on a project with no embedded analysis profile. Falling back to reference analysis profile instead.");
			profile = ProjectConfigurationUtils.determineAnalysisProfile(getIndexLayer(), oldProjectConfiguration,
					codeScopeName);
		}
		return profile;
	}

	/**
	 * JSON form of connector type info: the connector type plus the connector enum's constant name
	 * as a string.
	 */
	public static final class ConnectorTypeInfoData {

		private static final String CONNECTOR_TYPE_PROPERTY = "connectorType";
		private static final String CONNECTOR_ENUM_PROPERTY = "connectorEnum";

		@JsonProperty(CONNECTOR_TYPE_PROPERTY)
		public final EConnectorType connectorType;

		@JsonProperty(CONNECTOR_ENUM_PROPERTY)
		public final String connectorEnum;

		@JsonCreator
		public ConnectorTypeInfoData(
				@JsonProperty(CONNECTOR_TYPE_PROPERTY) EConnectorType connectorType,
				@JsonProperty(CONNECTOR_ENUM_PROPERTY) String connectorEnum) {
			this.connectorType = connectorType;
			this.connectorEnum = connectorEnum;
		}

		public ConnectorTypeInfoData(ConnectorTypeInfo connectorTypeInfo) {
			this.connectorType = connectorTypeInfo.connectorType;
			// The cast requires the connector enum value to be a Java enum; name() gives the exact
			// constant name, which createExternalAccountsFromData reads back with a
			// case-insensitive lookup.
			this.connectorEnum = ((Enum<?>) connectorTypeInfo.connectorEnum).name();
		}

		/**
		 * Represents whatever a freshly created ConnectorTypeInfo holds.
		 */
		public ConnectorTypeInfoData() {
			this(new ConnectorTypeInfo());
		}

	}

	/**
	 * API form of an account, used for both request bodies and responses. In responses the secrets
	 * are replaced by MASKED_PASSWORD, and in requests that same value means "keep the stored
	 * value".
	 */
	public static final class ExternalCredentialsData {

		private static final String CREDENTIALS_NAME_PROPERTY = "credentialsName";
		private static final String URI_PROPERTY = "uri";
		private static final String USERNAME_PROPERTY = "username";
		private static final String PASSWORD_PROPERTY = "password";
		private static final String CONNECTOR_TYPE_INFO_PROPERTY = "connectorTypeInfo";
		private static final String LAST_CHANGE_TIMESTAMP_PROPERTY = "lastChangeTimestamp";
		private static final String LAST_CHANGE_USER_PROPERTY = "lastChangeUserFullName";

		@JsonProperty(CREDENTIALS_NAME_PROPERTY)
		public final String credentialsName;

		@JsonProperty(URI_PROPERTY)
		public final String uri;

		@JsonProperty(USERNAME_PROPERTY)
		public final String username;

		@JsonProperty(PASSWORD_PROPERTY)
		public final String password;

		@JsonProperty(CONNECTOR_TYPE_INFO_PROPERTY)
		public final @Nullable ConnectorTypeInfoData connectorTypeInfo;

		@JsonProperty(LAST_CHANGE_TIMESTAMP_PROPERTY)
		public final long lastChangeTimestamp;

		@JsonProperty(LAST_CHANGE_USER_PROPERTY)
		public final @Nullable String lastChangeUserFullName;

		/**
		 * Masks the password for every account, and also masks the username when the connector's
		 * password type is SECRET_KEY, since the username then holds a key. The display name falls
		 * back to the raw last-change username when the map holds no user for it.
		 */
		public ExternalCredentialsData(ExternalCredentials externalCredentials, Map<String, User> userNameToUser) {
			this.credentialsName = externalCredentials.credentialsName;
			this.uri = externalCredentials.uri;
			this.password = MASKED_PASSWORD;
			this.connectorTypeInfo = new ConnectorTypeInfoData(externalCredentials.connectorTypeInfo);
			if (externalCredentials.connectorTypeInfo.connectorEnum.getPasswordType() == EPasswordType.SECRET_KEY) {
				this.username = MASKED_PASSWORD;
			} else {
				this.username = externalCredentials.username;
			}
			this.lastChangeTimestamp = externalCredentials.getLastChangeTimestamp();
			User user = userNameToUser.get(externalCredentials.getLastChangeUser());
			if (user != null) {
				this.lastChangeUserFullName = user.getFullName();
			} else {
				this.lastChangeUserFullName = externalCredentials.getLastChangeUser();
			}
		}

		/**
		 * Jackson creator for request bodies. The last-change fields are accepted, but conversion
		 * to the stored form ignores them and stamps fresh values.
		 */
		@JsonCreator
		public ExternalCredentialsData(
				@JsonProperty(CREDENTIALS_NAME_PROPERTY) String credentialsName,
				@JsonProperty(URI_PROPERTY) String uri,
				@JsonProperty(USERNAME_PROPERTY) String username,
				@JsonProperty(PASSWORD_PROPERTY) String password,
				@JsonProperty(CONNECTOR_TYPE_INFO_PROPERTY) ConnectorTypeInfoData connectorTypeInfo,
				@JsonProperty(LAST_CHANGE_TIMESTAMP_PROPERTY) long lastChangeTimestamp,
				@JsonProperty(LAST_CHANGE_USER_PROPERTY) String lastChangeUserFullName) {
			this.credentialsName = credentialsName;
			this.uri = uri;
			this.username = username;
			this.password = password;
			this.connectorTypeInfo = connectorTypeInfo;
			this.lastChangeTimestamp = lastChangeTimestamp;
			this.lastChangeUserFullName = lastChangeUserFullName;
		}

	}
}
