package com.melnevo.service.license;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.license.License;
import com.melnevo.core.license.LicenseManager;
import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;

/** Provides information about the current license and allows reloading it. */
@Path("api/license-info")
public class LicenseInfoService extends ApiBase {

	/** A structure which is sent in the response for the GET /api/license-info path. */
	public static class LicenseInfo {

		/** The current license */
		@JsonProperty("license")
		public @Nullable License license;

		/** The location where the license was found. */
		@JsonProperty("licenseLocation")
		public @Nullable String licenseLocation;

		/** Any errors found while reading the license. */
		@JsonProperty("errors")
		public List<String> errors;

		/** Constructor of {@link LicenseInfo} */
		public LicenseInfo(@Nullable License license, @Nullable String licenseLocation, List<String> errors) {
			this.license = license;
			this.licenseLocation = licenseLocation;
			// The errors are copied, so later changes to the manager's list do not alter this
			// response.
			this.errors = new ArrayList<>(errors);
		}
	}

	/**
	 * Retrieves information about the currently loaded license, optionally reloading it first.
	 */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Returns information about the license.", description = "Returns license information. If the reload parameter is set this reloads the license and logs any errors into the service log.", tags = { "License" })
	@ApiResponse(responseCode = "204", description = "No licenses has been found.")
	public LicenseInfo getLicenseInfo(
			@Parameter(description = "Reload license information") @QueryParam("reload") boolean isReloadLicense) {
		LicenseManager licenseManager = LicenseManager.getInstance();
		if (isReloadLicense) {
			// After a reload the default analysis profiles are created again, which may depend on
			// the newly loaded license.
			licenseManager.reloadLicense();
			try {
				AnalysisProfileUtils.createDefaultAnalysisProfiles(getGlobalStorageSystem());
			} catch (StorageException | MigrationException e) {
				// A failure here turns the whole request into a server error, even though the
				// license reload already happened.
				throw new InternalServerErrorException("Error creating default analysis profiles: " + e, e);
			}
		}

		// License and location may be null when no license was found.
		return new LicenseInfo(licenseManager.getLicense(), licenseManager.getLicenseLocation(),
				licenseManager.getErrors());
	}
}
