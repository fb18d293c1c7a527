/*
 * One ServiceNow vulnerability item whose fields are all plain strings. Each field is bound by
 * Jackson to the exact snake_case key named in its annotation.
 */
package com.melnevo.service.servicenow;

import com.fasterxml.jackson.annotation.JsonProperty;

public record ServiceNowAvit(@JsonProperty("avit_number") String avitNumber, @JsonProperty("id") String id,
							 @JsonProperty("source") String source,
							 @JsonProperty("short_description") String shortDescription,
							 @JsonProperty("type_id") String typeId, @JsonProperty("risk_rating") String riskRating,
							 @JsonProperty("state") String state, @JsonProperty("vulnerability") String vulnerability,
							 @JsonProperty("remediation_target_rule") String remediationTargetRule,
							 @JsonProperty("remediation_target") String remediationTarget,
							 @JsonProperty("remediation_status") String remediationStatus) {
}
