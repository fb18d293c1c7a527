package com.melnevo.service.servicenow;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.service.framework.IMelnevoServiceInfo;

import org.solmerio.engine.persistence.store.StorageException;

/** Utilities shared by the ServiceNow services. */
public final class ServiceNowServiceUtils {

	private ServiceNowServiceUtils() {
		throw new UnsupportedOperationException("Utility class");
	}

	/**
	 * Collects the information on this instance that goes into every ServiceNow response. The base URL is the
	 * configured one; without one, the base URI under which the request reached the server.
	 */
	public static MelnevoInfoForServiceNow collectRelevantMelnevoInfo(IMelnevoServiceInfo serviceInfo,
			ServerOptionIndex serverOptionIndex) throws StorageException {
		String baseUrl = BaseUrlOption.getBaseUrl(serverOptionIndex);
		if (baseUrl == null) {
			baseUrl = serviceInfo.getRequestBaseUri().toString();
		}
		return new MelnevoInfoForServiceNow(baseUrl, EMelnevoVersion.CURRENT_VERSION.toString());
	}
}
