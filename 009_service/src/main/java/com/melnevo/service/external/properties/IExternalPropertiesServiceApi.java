/*
 * Declares the JAX-RS and OpenAPI contract for the external properties endpoints, which
 * ExternalPropertiesService implements. Findings and violations get the same set of operations:
 * list the IDs that carry due dates or properties, and get, set and delete a due date or a
 * property map. Single-item sets use PUT and bulk sets use POST. Read calls need the VIEW project
 * permission, and every write or delete needs EXTERNAL_UPLOADS. The two ID-list calls per entity
 * are published from a later version than the rest.
 */
package com.melnevo.service.external.properties;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.versioning.PublicApi;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

public interface IExternalPropertiesServiceApi {

	/**
	 * Together with the properties-ids call, this lets a client find out which finding IDs to
	 * query without knowing them beforehand.
	 */
	@Operation(
			summary = "Get IDs of all findings with due dates",
			description = "Gets the IDs of all findings that have due dates.",
			tags = {"Findings"}
	)
	@GET
	@Path("findings/due-date-ids")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_2026_4_0)
	List<String> getAllFindingIdsWithDueDates() throws StorageException;

	/**
	 * Has one segment after findings, so it cannot be matched by the {findingId}/properties
	 * routes, which have two.
	 */
	@Operation(
			summary = "Get IDs of all findings with external properties",
			description = "Gets the IDs of all findings that have external properties.",
			tags = {"Findings"}
	)
	@GET
	@Path("findings/properties-ids")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_2026_4_0)
	List<String> getAllFindingIdsWithGenericProperties() throws StorageException;

	@Operation(
			summary = "Get due date",
			description = "Gets the due date for a finding.",
			tags = {"Findings"}
	)
	@ApiResponse(
			responseCode = "204",
			description = "No due date is set for this finding"
	)
	@GET
	@Path("findings/{findingId}/due-date")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_2025_9_0)
	@Nullable Long getFindingDueDate(@PathParam("findingId") @Parameter(description = "The ID of the finding") String findingId) throws StorageException;

	@Operation(
			summary = "Set due date",
			description = "Sets the due date for a finding as a Unix timestamp in milliseconds.",
			tags = {"Findings"}
	)
	@PUT
	@Path("findings/{findingId}/due-date")
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@PublicApi(since = EMelnevoVersion.VERSION_2025_9_0)
	void setFindingDueDate(
			@PathParam("findingId") @Parameter(description = "The ID of the finding") String findingId,
			@Parameter(description = "Due date as Unix timestamp in milliseconds") long dueDate
	) throws StorageException;

	/**
	 * The bulk variant uses POST on the plural due-dates path. Its body is a JSON object keyed by
	 * finding ID, as in the schema example, and it is passed whole to the index.
	 */
	@Operation(
			summary = "Set due dates for multiple findings",
			description = "Sets due dates for multiple findings in a single request.",
			tags = {"Findings"}
	)
	@POST
	@Path("findings/due-dates")
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@PublicApi(since = EMelnevoVersion.VERSION_2025_9_0)
	void setFindingDueDates(
			@Schema(
					description = "Map of finding ID to due date (Unix timestamp in milliseconds)",
					example = "{\"finding1\": 1640995200000, \"finding2\": 1640995300000}"
			) Map<String, Long> dueDates
	) throws StorageException;

	/**
	 * The implementation checks for an existing due date first and, if there is none, only logs a
	 * warning, so deleting twice does not produce an error.
	 */
	@Operation(
			summary = "Delete due date",
			description = "Deletes the due date for a finding.",
			tags = {"Findings"}
	)
	@DELETE
	@Path("findings/{findingId}/due-date")
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@PublicApi(since = EMelnevoVersion.VERSION_2025_9_0)
	void deleteFindingDueDate(@PathParam("findingId") @Parameter(description = "The ID of the finding") String findingId) throws StorageException;

	/**
	 * The stored properties come back as a flat string-to-string JSON object; nested values cannot
	 * be expressed in this type.
	 */
	@Operation(
			summary = "Get generic external properties",
			description = "Gets generic external properties for a finding.",
			tags = {"Findings"}
	)
	@GET
	@Path("findings/{findingId}/properties")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_2025_9_0)
	Map<String, String> getFindingGenericProperties(@PathParam("findingId") @Parameter(description = "The ID of the finding") String findingId) throws StorageException;

	/**
	 * The property map is taken from the request body, since only findingId is bound from the
	 * path.
	 */
	@Operation(
			summary = "Set generic external properties",
			description = "Sets generic external properties for a finding. This replaces all existing properties.",
			tags = {"Findings"}
	)
	@PUT
	@Path("findings/{findingId}/properties")
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@PublicApi(since = EMelnevoVersion.VERSION_2025_9_0)
	void setFindingGenericProperties(
			@PathParam("findingId") @Parameter(description = "The ID of the finding") String findingId,
			@Parameter(description = "Map of key-value properties to set") Map<String, String> properties
	) throws StorageException;

	/**
	 * Each top-level key is a finding ID and each inner map holds that finding's properties.
	 * Unlike the single setter, the implementation hands these nested maps to the index without a
	 * PairList conversion.
	 */
	@Operation(
			summary = "Set generic properties for multiple findings",
			description = "Sets generic properties for multiple findings in a single request.",
			tags = {"Findings"}
	)
	@POST
	@Path("findings/properties")
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@PublicApi(since = EMelnevoVersion.VERSION_2025_9_0)
	void setMultipleFindingGenericProperties(
			@Schema(
					description = "Map of finding ID to properties (key-value pairs)",
					example = "{\"finding1\": {\"priority\": \"high\", \"owner\": \"john\"}, \"finding2\": {\"priority\": \"low\"}}"
			) Map<String, Map<String, String>> properties
	) throws StorageException;

	/**
	 * No existence check guards this delete in the implementation, in contrast to
	 * deleteFindingDueDate.
	 */
	@Operation(
			summary = "Delete generic external properties",
			description = "Deletes generic external properties for a finding.",
			tags = {"Findings"}
	)
	@DELETE
	@Path("findings/{findingId}/properties")
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@PublicApi(since = EMelnevoVersion.VERSION_2025_9_0)
	void deleteFindingGenericProperties(@PathParam("findingId") @Parameter(description = "The ID of the finding") String findingId) throws StorageException;

	/**
	 * The violation endpoints repeat the finding ones under the violations segment and the
	 * Software Composition tag, with the same permissions and versions.
	 */
	@Operation(
			summary = "Get IDs of all violations with due dates",
			description = "Gets the IDs of all violations that have due dates.",
			tags = {"Software Composition"}
	)
	@GET
	@Path("violations/due-date-ids")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_2026_4_0)
	List<String> getAllViolationIdsWithDueDates() throws StorageException;

	/**
	 * Published from the same version as the other ID-listing calls, which is later than the
	 * per-violation operations.
	 */
	@Operation(
			summary = "Get IDs of all violations with external properties",
			description = "Gets the IDs of all violations that have external properties.",
			tags = {"Software Composition"}
	)
	@GET
	@Path("violations/properties-ids")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_2026_4_0)
	List<String> getAllViolationIdsWithGenericProperties() throws StorageException;

	/**
	 * A violation with no due date yields null and therefore the documented 204 rather than a JSON
	 * value.
	 */
	@Operation(
			summary = "Get due date",
			description = "Gets the due date for a violation.",
			tags = {"Software Composition"}
	)
	@ApiResponse(
			responseCode = "204",
			description = "No due date is set for this violation"
	)
	@GET
	@Path("violations/{violationId}/due-date")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_2025_9_0)
	@Nullable Long getViolationDueDate(@PathParam("violationId") @Parameter(description = "The ID of the violation") String violationId) throws StorageException;

	/**
	 * As for findings, the timestamp in milliseconds is the raw request body and the violation ID
	 * comes from the path.
	 */
	@Operation(
			summary = "Set due date",
			description = "Sets the due date for a violation as a Unix timestamp in milliseconds.",
			tags = {"Software Composition"}
	)
	@PUT
	@Path("violations/{violationId}/due-date")
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@PublicApi(since = EMelnevoVersion.VERSION_2025_9_0)
	void setViolationDueDate(
			@PathParam("violationId") @Parameter(description = "The ID of the violation") String violationId,
			@Parameter(description = "Due date as Unix timestamp in milliseconds") long dueDate
	) throws StorageException;

	/**
	 * A bulk due-date write following the same POST-on-plural-path pattern; the whole map is
	 * forwarded to the index in one call.
	 */
	@Operation(
			summary = "Set due dates for multiple violations",
			description = "Sets due dates for multiple violations in a single request.",
			tags = {"Software Composition"}
	)
	@POST
	@Path("violations/due-dates")
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@PublicApi(since = EMelnevoVersion.VERSION_2025_9_0)
	void setViolationDueDates(
			@Schema(
					description = "Map of violation ID to due date (Unix timestamp in milliseconds)",
					example = "{\"violation1\": 1640995200000, \"violation2\": 1640995300000}"
			) Map<String, Long> dueDates
	) throws StorageException;

	/**
	 * Deleting a missing violation due date only logs a warning in the implementation and still
	 * returns successfully.
	 */
	@Operation(
			summary = "Delete due date",
			description = "Deletes the due date for a violation.",
			tags = {"Software Composition"}
	)
	@DELETE
	@Path("violations/{violationId}/due-date")
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@PublicApi(since = EMelnevoVersion.VERSION_2025_9_0)
	void deleteViolationDueDate(@PathParam("violationId") @Parameter(description = "The ID of the violation") String violationId) throws StorageException;

	/**
	 * Reads the index's PairList for the violation and returns it converted to a map.
	 */
	@Operation(
			summary = "Get generic external properties",
			description = "Gets generic external properties for a violation.",
			tags = {"Software Composition"}
	)
	@GET
	@Path("violations/{violationId}/properties")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_2025_9_0)
	Map<String, String> getViolationGenericProperties(@PathParam("violationId") @Parameter(description = "The ID of the violation") String violationId) throws StorageException;

	/**
	 * Shares its Java name with the bulk setter below. JAX-RS routes the two by HTTP method and
	 * path: PUT on a single violation versus POST on the collection.
	 */
	@Operation(
			summary = "Set generic external properties",
			description = "Sets generic external properties for a violation. Replaces all existing properties.",
			tags = {"Software Composition"}
	)
	@PUT
	@Path("violations/{violationId}/properties")
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@PublicApi(since = EMelnevoVersion.VERSION_2025_9_0)
	void setViolationGenericProperties(
			@PathParam("violationId") @Parameter(description = "The ID of the violation") String violationId,
			@Schema(
					description = "Map of property key to value",
					example = "{\"key1\": \"value1\", \"key2\": \"value2\"}"
			) Map<String, String> properties
	) throws StorageException;

	/**
	 * Each key is a violation ID mapped to its full property map; the nested maps reach the index
	 * unconverted.
	 */
	@Operation(
			summary = "Set properties for multiple violations",
			description = "Sets generic external properties for multiple violations in a single request.",
			tags = {"Software Composition"}
	)
	@POST
	@Path("violations/properties")
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@PublicApi(since = EMelnevoVersion.VERSION_2025_9_0)
	void setViolationGenericProperties(
			@Schema(
					description = "Map of violation ID to property map",
					example = "{\"violation1\": {\"key1\": \"value1\"}, \"violation2\": {\"key2\": \"value2\"}}"
			) Map<String, Map<String, String>> properties
	) throws StorageException;

	/**
	 * Removes the property map outright, without first checking that one exists.
	 */
	@Operation(
			summary = "Delete all generic external properties",
			description = "Deletes all generic external properties for a violation.",
			tags = {"Software Composition"}
	)
	@DELETE
	@Path("violations/{violationId}/properties")
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@PublicApi(since = EMelnevoVersion.VERSION_2025_9_0)
	void deleteViolationGenericProperties(@PathParam("violationId") @Parameter(description = "The ID of the violation") String violationId) throws StorageException;
}
