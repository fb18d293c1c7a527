package com.melnevo.index.servicenow;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.properties.ExternalProperties;

import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.PublicProjectId;

/**
 * One vulnerability item (a security finding or a composition violation) as it is exported to ServiceNow's
 * Application Vulnerability Response.
 *
 * @param projectId
 *            the ServiceNow export project id the item is assigned to
 * @param type
 *            whether the item is a finding or a violation
 * @param id
 *            the id of the finding or violation
 * @param typeId
 *            the type id of the finding, or the vulnerability id of the violation
 * @param message
 *            the message of the finding or the summary of the violation
 * @param description
 *            the plain-text description of the finding type or vulnerability
 * @param severity
 *            the severity (assessment) of the item
 * @param dueDate
 *            the due date set from outside (milliseconds since the epoch), or {@code null} if there is none
 * @param properties
 *            the generic properties set from outside
 * @param link
 *            the link to the item in Melnevo
 * @param cveInfo
 *            the CVE the item refers to, or {@code null}
 * @param exclusionState
 *            the readable exclusion state (e.g. "Pending False Positive"), or {@code null} if the item is not excluded
 */
public record ServiceNowExportItem(@JsonProperty("projectId") PublicProjectId projectId,
								   @JsonProperty("type") EServiceNowItemType type,
								   @JsonProperty("id") String id,
								   @JsonProperty("typeId") String typeId,
								   @JsonProperty("message") String message,
								   @JsonProperty("description") String description,
								   @JsonProperty("severity") String severity,
								   @JsonProperty("dueDate") @Nullable Long dueDate,
								   @JsonProperty("properties") Map<String, String> properties,
								   @JsonProperty("link") String link,
								   @JsonProperty("cveInfo") @Nullable ServiceNowCveInfo cveInfo,
								   @JsonProperty("exclusionState") @Nullable String exclusionState) {

	/**
	 * Creates an item, taking due date and generic properties from the given external properties (none if
	 * {@code null}).
	 */
	public static ServiceNowExportItem from(PublicProjectId projectId, EServiceNowItemType type, String id,
			String typeId, String message, String description, String severity,
			@Nullable ExternalProperties externalProperties, String link, @Nullable ServiceNowCveInfo cveInfo,
			@Nullable String exclusionState) {
		Long dueDate = null;
		Map<String, String> properties = Map.of();
		if (externalProperties != null) {
			dueDate = externalProperties.dueDate();
			properties = externalProperties.genericProperties();
		}
		return new ServiceNowExportItem(projectId, type, id, typeId, message, description, severity, dueDate,
				properties, link, cveInfo, exclusionState);
	}
}
