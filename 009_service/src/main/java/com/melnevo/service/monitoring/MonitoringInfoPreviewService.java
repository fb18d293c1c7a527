/*
 * Serves an admin endpoint that builds the monitoring upload JSON from the index layer and returns
 * it pretty-printed. If formatting throws, the unformatted JSON is returned instead.
 */
package com.melnevo.service.monitoring;

import com.melnevo.index.monitoring.MonitoringDataUploader;
import com.melnevo.service.base.ApiBase;

import jakarta.ws.rs.Path;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A preview of the data we send to our monitoring back-end.
 */
@Path("api/monitoring-info")
public class MonitoringInfoPreviewService extends ApiBase implements MonitoringInfoPreviewServiceApi {

	@Override
	public String getMonitoringPreview() throws StorageException {
		String plainJson = MonitoringDataUploader.buildMonitoringInfoJson(getIndexLayer());
		try {
			return JsonUtils.prettyPrintJSON(plainJson);
		} catch (SolmeRioException e) {
			// A formatting failure still returns the same data, just without indentation.
			return plainJson;
		}
	}
}
