package com.melnevo.service.framework.util;

import com.melnevo.core.migration.IJsonFileVersion;
import com.melnevo.core.migration.MelnevoVersionContainer;

import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.FilenameUtils;
import org.glassfish.jersey.media.multipart.ContentDisposition;
import org.solmerio.engine.commons.util.JsonSerializationException;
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

	/**
	 * Returns an OK response that makes the client download the given entity (e.g. bytes, a string or a
	 * {@link jakarta.ws.rs.core.StreamingOutput}) as a file with the given name.
	 */
	public static Response getFileDownloadResponse(Object entity, MediaType mediaType, String fileName) {
		return Response.ok(entity, mediaType).header(HttpHeaders.CONTENT_DISPOSITION, attachment(fileName)).build();
	}

	/**
	 * Returns an OK response that makes the client download the given entity as a file with the given name and the
	 * given size in bytes, so the client can show the download's progress.
	 */
	public static Response getFileDownloadResponse(Object entity, MediaType mediaType, String fileName,
			long fileSize) {
		return Response.ok(entity, mediaType).header(HttpHeaders.CONTENT_DISPOSITION, attachment(fileName))
				.header(HttpHeaders.CONTENT_LENGTH, fileSize).build();
	}

	/**
	 * Returns an OK response that makes the client download the given object as a JSON file with the given name, in
	 * the versioned format of {@link MelnevoVersionContainer} that the import of such files reads back (migrating it if
	 * it comes from an older version).
	 *
	 * @throws InternalServerErrorException
	 *             if the object cannot be serialized.
	 */
	public static <T, VERSION extends Enum<VERSION> & IJsonFileVersion<T>> Response toFileDownload(T payload,
			VERSION version, String fileName) {
		try {
			return getFileDownloadResponse(MelnevoVersionContainer.toJson(payload, version),
					MediaType.APPLICATION_JSON_TYPE, fileName);
		} catch (JsonSerializationException e) {
			throw new InternalServerErrorException("Could not serialize " + fileName + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Returns the first of the possible media types that the most preferred acceptable media type admits, going
	 * through the acceptable types in the order given (the client's preference, as from
	 * {@link HttpHeaders#getAcceptableMediaTypes()}); empty if none of the possible types is acceptable.
	 */
	public static Optional<MediaType> getBestMatchingType(Iterable<MediaType> acceptableTypes,
			List<MediaType> possibleTypes) {
		for (MediaType acceptableType : acceptableTypes) {
			for (MediaType possibleType : possibleTypes) {
				if (acceptableType.isCompatible(possibleType)) {
					return Optional.of(possibleType);
				}
			}
		}
		return Optional.empty();
	}

	/** Returns the value of the {@code Content-Disposition} header that makes the client save a file of this name. */
	private static String attachment(String fileName) {
		return ContentDisposition.type("attachment").fileName(fileName).build().toString();
	}
}
