package com.melnevo.index.servicenow;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One page (part) of a ServiceNow export: the items that are handed out in one response.
 *
 * @param items
 *            the items of the page
 */
public record ServiceNowExportPage(@JsonProperty("items") List<ServiceNowExportItem> items) {
}
