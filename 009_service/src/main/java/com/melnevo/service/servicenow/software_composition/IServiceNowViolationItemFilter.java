/*
 * Contract for one step that takes violation items and returns the items to keep.
 */
package com.melnevo.service.servicenow.software_composition;

import java.util.List;

@FunctionalInterface
public interface IServiceNowViolationItemFilter {

	List<ServiceNowViolationItem> apply(List<ServiceNowViolationItem> items);

}
