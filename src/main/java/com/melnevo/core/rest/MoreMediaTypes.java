package com.melnevo.core.rest;

import jakarta.ws.rs.core.MediaType;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Media types that {@link MediaType} does not define, as a {@link String} for annotations such as
 * {@code @Produces} and as a {@link MediaType} for building responses.
 */
public class MoreMediaTypes {

	/** Comma separated values (RFC 4180). */
	public static final String TEXT_CSV = "text/csv";

	/** Comma separated values (RFC 4180). */
	public static final MediaType TEXT_CSV_TYPE = new MediaType("text", "csv");

	/** Markdown text (RFC 7763). */
	public static final MediaType TEXT_MARKDOWN_TYPE = new MediaType("text", "markdown");

	/** ZIP archive. */
	public static final MediaType APPLICATION_ZIP_TYPE = new MediaType("application", "zip");

	/** ZIP archive; the same media type as {@link #APPLICATION_ZIP_TYPE}. */
	public static final MediaType ZIP_TYPE = APPLICATION_ZIP_TYPE;

	/** PNG image. */
	public static final MediaType IMAGE_PNG_TYPE = new MediaType("image", "png");

	private MoreMediaTypes() {
		// Only holds constants.
		throw new UtilsInstantiationNotSupportedException();
	}
}
