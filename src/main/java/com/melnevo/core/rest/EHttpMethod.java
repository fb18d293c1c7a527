package com.melnevo.core.rest;

/**
 * The HTTP method of a REST request, e.g. as logged for the processing steps of an upload.
 */
public enum EHttpMethod {

	/** HTTP POST. */
	POST,

	/** HTTP DELETE. */
	DELETE
}
