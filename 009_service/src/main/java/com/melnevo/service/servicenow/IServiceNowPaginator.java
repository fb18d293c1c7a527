/*
 * Contract for splitting a flat list of export items into pages; implementations choose the
 * boundaries.
 */
package com.melnevo.service.servicenow;

import com.melnevo.index.servicenow.ServiceNowExportItem;
import com.melnevo.index.servicenow.ServiceNowExportPage;

import java.util.List;

@FunctionalInterface
public interface IServiceNowPaginator {

	public List<ServiceNowExportPage> paginate(List<ServiceNowExportItem> items);
}
