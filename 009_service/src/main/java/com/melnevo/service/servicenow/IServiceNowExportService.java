package com.melnevo.service.servicenow;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.servicenow.ServiceNowExportItem;
import com.melnevo.index.servicenow.MelnevoProjectInfoForServiceNow;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Endpoint for the ServiceNow export.
 * Provide a means to collect data about security findings and composition
 * violations in the AVR format.
 *
 */
public interface IServiceNowExportService {

	/**
	 * Starts an export and returns its ID and the number of parts, which the client then fetches
	 * one by one through getVulnerabilities.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Request export of findings and violations for ServiceNow import", tags = "Miscellaneous", description = "Initiates an export of security-relevant findings and composition violations. The export is split into multiple parts to comply with ServiceNow's payload size limits. Returns an export ID and the number of parts the export is split into.")
	VulnerabilitiesExportRequestResponse requestExport() throws StorageException, ServiceNowConfigurationException;

	/**
	 * Each call hands out one part, which cannot be fetched again; remaining tells how many parts
	 * are still to come.
	 */
	@GET
	@Path("{exportId}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get one part of the exported findings and violations", tags = "Miscellaneous", description = "Retrieves the next batch of vulnerability items for the specified export ID. Each response contains a subset of the total vulnerabilities and will not exceed 10 MiB in size. The response includes a 'remaining' field indicating how many more parts are available. Once retrieved, each part is cannot be accessed again. The response data formatted to be directly imported into ServiceNow's Application Vulnerability Response (AVR) feature.")
	VulnerabilityItemsResponse getVulnerabilities(@PathParam("exportId") String exportId) throws StorageException;

	/**
	 * Builds a Markdown report of all vulnerability items at the commit given by the query
	 * parameter t, independent of any paged export.
	 */
	@GET
	@Path("markdown")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Export findings and violations as Markdown", tags = "Findings", description = "Exports all vulnerability items as a Markdown report. The report includes code connector upload status with missing partition information, followed by a table of vulnerabilities with columns for ID, Type ID, Message, Description, Severity, Due Date, and any additional properties configured for the vulnerabilities.")
	@Produces("text/markdown")
	Response getVulnerabilitiesMarkdown(@QueryParam("t") UnresolvedCommitDescriptor commitDescriptor)
			throws StorageException, ProjectConfigurationException;

	/**
	 * A response to the initial request of data to be exported to ServiceNow.
	 * Contains an export ID if the data was calculated successfully,
	 * as well as meta data to identify the Melnevo instance and project that the
	 * export is for.
	 */
	record VulnerabilitiesExportRequestResponse(@JsonProperty("instanceInfo") MelnevoInfoForServiceNow instanceInfo,
												@JsonProperty("projectInfo") MelnevoProjectInfoForServiceNow projectInfo,
												@JsonProperty("exportId") String exportId,
												@JsonProperty("numberOfParts") int numberOfParts) {
	}

	/**
	 * A response to a request for one part of an export. Contains a list of
	 * results to be exported to ServiceNow as well as meta data to identify the
	 * Melnevo instance and project that the export is for. It also contains the
	 * number of remaining requests
	 */
	record VulnerabilityItemsResponse(@JsonProperty("instanceInfo") MelnevoInfoForServiceNow instanceInfo,
									  @JsonProperty("projectInfo") MelnevoProjectInfoForServiceNow projectInfo,
									  @JsonProperty("results") List<ServiceNowExportItem> results,
									  @JsonProperty("remaining") int remaining) {
	}
}
