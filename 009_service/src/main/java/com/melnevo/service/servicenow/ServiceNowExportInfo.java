package com.melnevo.service.servicenow;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.servicenow.ServiceNowExportItem;
import com.melnevo.index.servicenow.MelnevoProjectInfoForServiceNow;

import java.util.List;

/**
 * Data transfer object used to export the security output of a Melnevo
 * project to the ServiceNow REST API.
 *
 */
public record ServiceNowExportInfo(@JsonProperty("instanceInfo") MelnevoInfoForServiceNow instanceInfo,
								   @JsonProperty("projectInfo") MelnevoProjectInfoForServiceNow projectInfo,
								   @JsonProperty("results") List<ServiceNowExportItem> results) {
}
