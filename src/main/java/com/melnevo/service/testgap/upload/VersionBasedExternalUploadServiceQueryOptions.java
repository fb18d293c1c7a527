package com.melnevo.service.testgap.upload;

import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceQueryOptions;

import jakarta.ws.rs.QueryParam;

/**
 * Upload options of the version-based upload endpoints, which name the program version that the uploaded data
 * belongs to instead of a commit; the commit is resolved from the version.
 */
public class VersionBasedExternalUploadServiceQueryOptions extends SessionBasedExternalAnalysisServiceQueryOptions {

	/** The program version the uploaded data belongs to. */
	@QueryParam("version")
	private String version;

	/** @see #version */
	public void setVersion(String version) {
		this.version = version;
	}
}
