/*
 * JSON shape pairing a business application name with its list of ServiceNowAvit entries.
 */
package com.melnevo.service.servicenow;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public record ServiceNowApplicationAvits(
		@JsonProperty("business_application_name") String businessApplicationName,
		@JsonProperty("avit") List<ServiceNowAvit> avits) {
}
