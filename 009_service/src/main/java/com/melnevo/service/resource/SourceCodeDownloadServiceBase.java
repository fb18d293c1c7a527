/*
 * Builds a file-download response for a uniform path at a chosen point in history, and leaves the
 * content transformation to subclasses. doGetCode strips an architecture prefix, then getEntity
 * asks the binary index first and the token element index second; the first hit goes through
 * processBinaryElement or processTokenElement. The media type is negotiated against the request's
 * acceptable types: binary content is offered only as octet-stream, text as plain text or
 * octet-stream. The entity is wrapped in a download response named after the path's last segment,
 * and an empty Optional means neither index holds the file.
 */
package com.melnevo.service.resource;

import com.melnevo.index.resource.BinaryElementIndex;
import com.melnevo.index.resource.ResourceServiceUtils;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.util.ResponseUtils;

import jakarta.ws.rs.NotAcceptableException;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Abstract service class without any language specific part
 */
public abstract class SourceCodeDownloadServiceBase extends ApiBase {
	/**
	 * Injected per request; supplies the acceptable media types used in negotiation.
	 */
	@Context
	private ContainerRequestContext requestContext;

	/**
	 * Returns the download response for the file identified by the given uniform path at the given commit, if it
	 * exists.
	 */
	protected Optional<Response> doGetCode(UniformPath uniformPath, HistoryAccessOption historyOption)
			throws StorageException {
		// Architecture paths are turned back into a plain uniform path first, so both indexes are
		// queried with the same path.
		if (uniformPath.isArchitecturePath()) {
			uniformPath = UniformPathCompatibilityUtil
					.convert(ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath.toString()));
		}
		Optional<Entity<?>> entity = getEntity(uniformPath, historyOption);
		if (entity.isEmpty()) {
			return Optional.empty();
		}
		// The suggested download file name is only the last path segment, without its folders.
		String downloadedFileName = uniformPath.getLastSegment();

		MediaType contentType = entity.get().getMediaType();
		return Optional
				.of(ResponseUtils.getFileDownloadResponse(entity.get().getEntity(), contentType, downloadedFileName));
	}

	private Optional<Entity<?>> getEntity(UniformPath uniformPath, HistoryAccessOption historyOption)
			throws StorageException {

		// The binary index is checked first; a path found there never reaches the token element
		// lookup.
		byte[] binaryElement = getBinaryElement(uniformPath, historyOption);
		if (binaryElement != null) {
			// The subclass hook runs before media-type negotiation, so its rejection (for example,
			// of an anonymization request) wins over a NotAcceptable error.
			byte[] entity = processBinaryElement(binaryElement);
			// Binaries are offered only as octet-stream, so a request that accepts only text/plain
			// gets NotAcceptable for a binary file.
			List<MediaType> possibleMediaTypes = List.of(MediaType.APPLICATION_OCTET_STREAM_TYPE);
			return Optional.of(
					Entity.entity(entity, getMatchingMediaTypeOrFailWithNotAcceptable(uniformPath, possibleMediaTypes)));
		}
		TokenElementInfo tokenElement = getTokenElement(uniformPath, historyOption);
		if (tokenElement != null) {
			String responseText = processTokenElement(tokenElement);
			// Text content may be served either as plain text or as raw bytes, depending on what
			// the request accepts.
			List<MediaType> possibleMediaTypes = List.of(MediaType.TEXT_PLAIN_TYPE,
					MediaType.APPLICATION_OCTET_STREAM_TYPE);
			return Optional.of(
					Entity.entity(responseText, getMatchingMediaTypeOrFailWithNotAcceptable(uniformPath, possibleMediaTypes)));
		}
		// Neither index has the path; the caller decides between a 404 and a null response.
		return Optional.empty();
	}

	private MediaType getMatchingMediaTypeOrFailWithNotAcceptable(UniformPath uniformPath,
			List<MediaType> possibleMediaTypes) {
		Iterable<MediaType> acceptableTypes = requestContext.getAcceptableMediaTypes();
		// If no offered type matches the accepted types, a NotAcceptableException is thrown whose
		// message names the file and the offered types.
		return ResponseUtils.getBestMatchingType(acceptableTypes, possibleMediaTypes)
				.orElseThrow(() -> mediaTypeNotAcceptableException(uniformPath, possibleMediaTypes));
	}

	private static NotAcceptableException mediaTypeNotAcceptableException(UniformPath uniformPath,
			List<MediaType> possibleMediaTypes) {
		return new NotAcceptableException(
				String.format("File \"%s\" can only be provided with media types: %s", uniformPath, possibleMediaTypes));
	}

	/**
	 * Returns a binary representation byte array, or null if there is none.
	 */
	private byte[] getBinaryElement(UniformPath uniformPath, HistoryAccessOption historyOption)
			throws StorageException {
		// The index is opened at the given history option, so the content reflects the requested
		// commit.
		BinaryElementIndex binaryElementIndex = openProjectIndex(BinaryElementIndex.class, historyOption);
		return binaryElementIndex.getContent(uniformPath);
	}

	/**
	 * Returns a token element representation, or null if there is none.
	 */
	private TokenElementInfo getTokenElement(UniformPath uniformPath, HistoryAccessOption historyOption)
			throws StorageException {
		// ResourceServiceUtils picks the content index from the path and the history option.
		TokenElementIndex tokenElementIndex = ResourceServiceUtils.openContentIndex(uniformPath, historyOption,
				getProjectStorageSystem());
		return tokenElementIndex.getTokenElementByPath(uniformPath);
	}

	/**
	 * Processes a token element that should be returned through the service.
	 */
	protected abstract String processTokenElement(TokenElementInfo tokenElement);

	/**
	 * Processes a byte array that should be returned through the service.
	 */
	protected abstract byte[] processBinaryElement(byte[] binaryElement);
}
