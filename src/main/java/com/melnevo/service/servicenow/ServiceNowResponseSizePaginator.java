package com.melnevo.service.servicenow;

import com.melnevo.index.servicenow.ServiceNowExportItem;
import com.melnevo.index.servicenow.ServiceNowExportPage;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Splits export items into pages whose JSON form stays below ServiceNow's payload limit of 10 MiB per response. An
 * item that alone exceeds the limit gets a page of its own.
 */
public final class ServiceNowResponseSizePaginator {

	/** The maximum size of one response in bytes. */
	private static final long MAX_RESPONSE_SIZE_BYTES = 10L * 1024 * 1024;

	/** The part of a response kept free for the instance and project info around the items. */
	private static final long RESPONSE_ENVELOPE_RESERVE_BYTES = 64L * 1024;

	private ServiceNowResponseSizePaginator() {
		throw new UnsupportedOperationException("Utility class");
	}

	/**
	 * Splits the items into pages in their order. No items give one empty page, so that an export always has a page
	 * to hand out.
	 */
	public static List<ServiceNowExportPage> paginate(List<ServiceNowExportItem> items) {
		long pageBudget = MAX_RESPONSE_SIZE_BYTES - RESPONSE_ENVELOPE_RESERVE_BYTES;
		List<ServiceNowExportPage> pages = new ArrayList<>();
		List<ServiceNowExportItem> currentItems = new ArrayList<>();
		long currentSize = 0;
		for (ServiceNowExportItem item : items) {
			// One byte more for the comma between the items of the JSON array.
			long itemSize = StringUtils.stringToBytes(JsonUtils.serializeToJSON(item)).length + 1;
			if (!currentItems.isEmpty() && currentSize + itemSize > pageBudget) {
				pages.add(new ServiceNowExportPage(currentItems));
				currentItems = new ArrayList<>();
				currentSize = 0;
			}
			currentItems.add(item);
			currentSize += itemSize;
		}
		if (!currentItems.isEmpty() || pages.isEmpty()) {
			pages.add(new ServiceNowExportPage(currentItems));
		}
		return pages;
	}
}
