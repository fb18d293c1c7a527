/*
 * Exposes REST endpoints that create, extend, shrink and list the SNC credentials file built from
 * PSE files. Each endpoint requires the global administrative permission. Each one first resolves
 * and checks the SAPCrypto SNC service library through the private helper, gets the
 * SncCredentialsManager for that library and delegates to it. The String the manager returns is
 * passed back unchanged as the response. If the library cannot be resolved or fails validation, an
 * SncException is thrown before the manager is touched.
 */
package com.melnevo.service.abap;

import static com.melnevo.service.Tags.ADMINISTRATION;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.repository.sap.abapsystem.GlobalSapSystemConnectionOption;
import com.melnevo.index.repository.sap.abapsystem.snc.SncCredentialsManager;
import com.melnevo.index.repository.sap.abapsystem.snc.SncException;
import com.melnevo.index.repository.sap.abapsystem.snc.SncUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service to manage the SNC credentials built from PSE files.
 */
@Path("api/abap-snc-credentials")
public class SncCredentialsService extends ApiBase {

	/**
	 * Create credentials file from PSE files. Any existing credentials file will be backed up.
	 */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Creates SNC credentials", description = "Backups existing credentials and creates a new one from available PSE files.", tags = {
			ADMINISTRATION })
	public String createCredentials() throws SncException, StorageException {
		// The library is resolved on every request, so a change to the environment variable or the
		// global option takes effect without a restart of this service.
		String serviceLibrary = getValidatedSapCryptoSncServiceLibrary();
		SncCredentialsManager sncCredentialsManager = SncCredentialsManager.getInstance(serviceLibrary);
		// The PSE files are validated before the credentials are created, so an invalid PSE stops
		// the request before createCredentials runs.
		sncCredentialsManager.validatePseFiles();
		return sncCredentialsManager.createCredentials();
	}

	/**
	 * Registers the given PSE file in the credentials file.
	 */
	@PUT
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Registers a single PSE file into cred_v2", description = "Registers a PSE file into cred_v2", tags = {
			ADMINISTRATION })
	@Path("{pseFile}")
	public String addPseFileIntoCredentials(
			@Parameter(description = "Name of the PSE file") @PathParam("pseFile") String pseFile)
			throws SncException, StorageException {
		String serviceLibrary = getValidatedSapCryptoSncServiceLibrary();
		SncCredentialsManager sncCredentialsManager = SncCredentialsManager.getInstance(serviceLibrary);
		// pseFile is the name taken from the URL path segment. The PUT endpoint and the DELETE
		// endpoint below share the same path and differ only in HTTP method.
		return sncCredentialsManager.addPseIntoCredentials(pseFile);
	}

	/**
	 * Update credentials file by removing a PSE file.
	 */
	@DELETE
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Unregisters a single PSE file from cred_v2", description = "unregisters a PSE file from cred_v2", tags = {
			ADMINISTRATION })
	@Path("{pseFile}")
	public String removePseFileFromCredentials(
			@Parameter(description = "Name of the PSE file") @PathParam("pseFile") String pseFile)
			throws SncException, StorageException {
		String serviceLibrary = getValidatedSapCryptoSncServiceLibrary();
		SncCredentialsManager sncCredentialsManager = SncCredentialsManager.getInstance(serviceLibrary);
		return sncCredentialsManager.removePseFromCredentials(pseFile);
	}

	/**
	 * View all the PSE files in a credentials file.
	 */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Returns all PSEs in a credentials file.", description = "Reads credentials and returns details of all PSEs.", tags = {
			ADMINISTRATION })
	public String viewCredentials() throws SncException, StorageException {
		String serviceLibrary = getValidatedSapCryptoSncServiceLibrary();
		SncCredentialsManager sncCredentialsManager = SncCredentialsManager.getInstance(serviceLibrary);
		return sncCredentialsManager.viewCredentials();
	}

	/**
	 * Determines the SNC service library from the environment or, if not set there, from the global SAP option, and
	 * validates it.
	 */
	private String getValidatedSapCryptoSncServiceLibrary() throws SncException, StorageException {
		// The environment variable takes precedence. The global server option is read only when
		// the variable yields an empty value.
		String serviceLibrary = SncUtils.getSncServiceLibraryFromEnvVar();

		if (StringUtils.isEmpty(serviceLibrary)) {
			ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);
			// Reads the server option stored under the key "sap.abap.global" from the global
			// option index, typed as GlobalSapSystemConnectionOption.
			GlobalSapSystemConnectionOption globalSapOption = ServerOptionRegistry.getInstance()
					.getServerOption("sap.abap.global", GlobalSapSystemConnectionOption.class, optionIndex);
			serviceLibrary = globalSapOption.jcoSncLibrary;
		}

		// Two checks must both pass. The library must be recognized as a SAPCrypto SNC OS library,
		// and validateServiceLibrary must return an empty Optional. A present Optional holds the
		// error message, which becomes the exception text.
		if (SncUtils.isSapCryptoSncOsLibrary(serviceLibrary)) {
			Optional<String> optValidation = SncUtils.validateServiceLibrary(serviceLibrary);
			if (optValidation.isPresent()) {
				throw new SncException(optValidation.get());
			}
			return serviceLibrary;
		}

		// Reached when the library is not recognized as a SAPCrypto library. The message appends
		// the path that was checked, which may be the value from either source.
		throw new SncException(
				"A valid SNC SAPCrypto service library is needed for managing PSE credentials and none was found. Please provide it preferably in the `SNC_LIB` environment variable otherwise in the SAP ABAP System Connection - Global Settings. Provided library path: "
						+ serviceLibrary);
	}
}
