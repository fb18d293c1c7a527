package com.melnevo.ui.security;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.List;

import org.jspecify.annotations.Nullable;

/** Service providing the administrator-configured column lists for the security columns config in the UI. */
@Path("api/security/column-config")
public class SecurityColumnConfigService extends ApiBase {

	/** Returns the configured columns for security findings and violations tables, if system properties are set. */
	@GET
	@Operation(summary = "Get security view column configuration", description = "Returns the " +
			"configured columns for security findings and violations tables, if system properties are set.",
			tags = "Security Analysis")
	@RequiresNoPermission
	public SecurityColumnConfig getColumnConfig() {
		// An unset property becomes null in the DTO, so the UI can tell "not configured" apart
		// from an empty list.
		return new SecurityColumnConfig(
				MelnevoSystemProperties.SECURITY_VIEW_FINDINGS_COLUMNS.getValue().orElse(null),
				MelnevoSystemProperties.SECURITY_VIEW_VIOLATIONS_COLUMNS.getValue().orElse(null));
	}

	/**
	 * DTO wrapping the administrator-configured column lists for the security findings and violations tables.
	 * Either list is null if the corresponding system property is not set.
	 */
	public record SecurityColumnConfig(@JsonProperty @Nullable List<String> findingsColumns,
									   @JsonProperty @Nullable List<String> violationsColumns) {
	}
}
