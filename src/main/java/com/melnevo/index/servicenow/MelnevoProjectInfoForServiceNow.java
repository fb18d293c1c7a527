package com.melnevo.index.servicenow;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.solmerio.engine.index.shared.PublicProjectId;

/**
 * Information on the exported project that is sent to ServiceNow along with the exported items.
 *
 * @param primaryProjectId
 *            the primary public id of the project
 * @param serviceNowExportProjectId
 *            the project id under which the export was requested
 * @param projectProperties
 *            the user-defined properties of the project configuration
 */
public record MelnevoProjectInfoForServiceNow(@JsonProperty("primaryProjectId") PublicProjectId primaryProjectId,
											  @JsonProperty("serviceNowExportProjectId") PublicProjectId serviceNowExportProjectId,
											  @JsonProperty("projectProperties") Map<String, String> projectProperties) {
}
