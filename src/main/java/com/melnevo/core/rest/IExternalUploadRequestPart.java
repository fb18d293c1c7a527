package com.melnevo.core.rest;

/**
 * Marker for one part of an external upload request (an uploaded report file, or one entry of a JSON request body),
 * so that the parts of all upload services can be handed to the shared session processing as one list. Each service
 * casts the parts back to the type it created them as.
 */
public interface IExternalUploadRequestPart {
	// Marker interface
}
