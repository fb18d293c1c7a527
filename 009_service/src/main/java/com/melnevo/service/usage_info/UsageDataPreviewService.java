package com.melnevo.service.usage_info;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.usage_data.UsageDataCollector;
import com.melnevo.index.usage_data.UsageDataReportingOption;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Provides a JSON preview of the data that is sent if the user opts in to sending aggregate usage information.
 */
@Path("api/usage-data/preview")
public class UsageDataPreviewService extends ApiBase {

	/** Returns the data that we collect if opt-in to usage reporting */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Preview of usage data", description = "Returns a preview of the data we collect if you opt-in to provide that data.", tags = "System")
	public UsageDataPreview getUsageDataPreview(@RequestBody UsageDataReportingOption option)
			throws StorageException, JsonSerializationException {
		// Collects the same content the reporting option would send and pretty-prints it. Nothing
		// is sent by this call.
		String content = new UsageDataCollector(serviceInfo.getIndexLayer()).collect(option);
		return new UsageDataPreview(JsonUtils.prettyPrintJSON(content));
	}

	/** DTO for the usage data response */
	public static class UsageDataPreview {
		/**
		 * The target is a fixed constant, so the preview always shows the same destination
		 * regardless of the option passed.
		 */
		@JsonProperty("targetUrl")
		private final String targetUrl = "https://usage.example/";
		@JsonProperty("content")
		private final String content;

		/**
		 * Private constructor, so only this service creates instances. Jackson only needs to
		 * serialize them, through the annotated fields.
		 */
		private UsageDataPreview(String content) {
			this.content = content;
		}
	}
}
