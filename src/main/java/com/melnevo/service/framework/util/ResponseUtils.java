package com.melnevo.service.framework.util;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for building service responses. */
public class ResponseUtils {

	/** Media types of the asset file extensions that the services deliver. */
	private static final Map<String, String> MEDIA_TYPES_BY_EXTENSION = Map.ofEntries(Map.entry("woff", "font/woff"),
			Map.entry("woff2", "font/woff2"), Map.entry("eot", "application/vnd.ms-fontobject"),
			Map.entry("ttf", "font/ttf"), Map.entry("js", "text/javascript"),
			Map.entry("svg", "image/svg+xml"), Map.entry("ico", "image/x-icon"), Map.entry("png", "image/png"),
			Map.entry("css", "text/css"), Map.entry("txt", "text/plain"), Map.entry("jpg", "image/jpeg"),
			Map.entry("jpeg", "image/jpeg"), Map.entry("gif", "image/gif"), Map.entry("webp", "image/webp"),
			Map.entry("zip", "application/zip"));

	private ResponseUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns an OK response with the given content of an asset file, typed by the extension of its name
	 * ({@code application/octet-stream} for unknown extensions).
	 */
	public static Response getResponseForAsset(String fileName, byte[] content) {
		String mediaType = MEDIA_TYPES_BY_EXTENSION.getOrDefault(FilenameUtils.getExtension(fileName).toLowerCase(),
				MediaType.APPLICATION_OCTET_STREAM);
		return Response.ok(content, mediaType).build();
	}
}
