package com.melnevo.core.utils;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response.Status;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.ByteUnit;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.io.ChunkOutputStream;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.VisibleForTesting;
import org.jsoup.Jsoup;

/**
 * Various utilities for dealing with HTTP requests and sending HTTP responses.
 */
public class HttpRequestUtils {

	/**
	 * The maximum size allowed for an HTTP multi-part entry part, defined as the largest safe array list size across
	 * all Java VMs. See {@link ArrayList} how this value was derived.
	 */
	private static final int MAX_PART_SIZE = Integer.MAX_VALUE - 8;

	/** The size of the buffer used to read HTTP input streams with. */
	private static final int BUFFER_SIZE = (int) ByteUnit.BYTES.toBytes(1024);

	/**
	 * Consumes and stores the entire content from the passed {@code inputStream}. To this end, this method repeatedly
	 * reads the input stream with a buffer of {@link HttpRequestUtils#BUFFER_SIZE} bytes.
	 *
	 * @param inputStream a byte stream to read from.
	 * @param fileName    the partName associated with this file upload. Used for error messages only.
	 */
	public static byte[] readInputStreamEnsuringSizeLimit(InputStream inputStream, String fileName) throws IOException {
		// Uses the largest array size that is safe on all VMs, because the parts are concatenated
		// into one array.
		return readInputStreamEnsuringSizeLimit(inputStream, fileName, MAX_PART_SIZE);
	}

	/**
	 * This method enables more fine grained size control for testing than {@link
	 * HttpRequestUtils#readInputStreamEnsuringSizeLimit(InputStream, String)} using a modifiable <code>sizeLimit</code>.
	 * The size limit of this method defaults to {@link #MAX_PART_SIZE} if
	 * {@link #readInputStreamEnsuringSizeLimit(InputStream, String)} is being used.
	 */
	@VisibleForTesting
	public static byte[] readInputStreamEnsuringSizeLimit(InputStream inputStream, String fileName,
			int sizeLimitInBytes) throws IOException, BadRequestException {

		try (ChunkOutputStream outputStream = new ChunkOutputStream()) {
			boolean streamEnded = false;
			byte[] buffer = new byte[BUFFER_SIZE];

			// This is a long so that adding one more buffer cannot overflow near the int-sized
			// limit.
			long bytesReadTotal = 0;
			do {
				int bytesRead = inputStream.read(buffer);

				if (bytesRead == -1) {
					streamEnded = true;
				} else {
					bytesReadTotal += bytesRead;
					outputStream.write(buffer, 0, bytesRead);
				}
			} while (!streamEnded && bytesReadTotal <= sizeLimitInBytes);

			List<byte[]> chunks = outputStream.getChunks();

			if (chunks.isEmpty()) {
				// An empty stream yields no chunks, which truncateLastChunk could not handle, so
				// it is answered here.
				return new byte[0];
			}

			// The last chunk is only partly filled and is cut to its used length so that the
			// concatenated result has no trailing zero bytes.
			truncateLastChunk(chunks, outputStream.getLastChunkSize(), outputStream.getChunkSize());

			// The check runs after reading, so a part of exactly the limit passes while one byte
			// more is rejected.
			if (bytesReadTotal > sizeLimitInBytes) {
				throw new BadRequestException("Size of request part '" + fileName + "' exceeds maximum allowed size of "
						+ ByteUnit.BYTES.toMebiBytes(sizeLimitInBytes) + " " + ByteUnit.MEBIBYTES.getAbbreviation());
			}

			return ByteArrayUtils.concat(chunks);
		}
	}

	/**
	 * A chunk with lastChunkSize equal to chunkSize is full and is left unchanged.
	 */
	private static void truncateLastChunk(List<byte[]> chunks, int lastChunkSize, int chunkSize) {
		if (lastChunkSize < chunkSize) {
			int lastChunkIndex = chunks.size() - 1;
			byte[] truncatedLastChunk = ByteArrayUtils.truncate(chunks.get(lastChunkIndex), lastChunkSize);
			chunks.set(lastChunkIndex, truncatedLastChunk);
		}
	}

	/** Reads the content of the given Request. */
	public static String readContent(ContainerRequestContext request) throws IOException {
		InputStream inputStream = request.getEntityStream();
		// Uses the charset parameter of the Content-Type header when present, otherwise UTF-8; an
		// unknown charset name makes Charset.forName throw.
		Charset charset = Optional.ofNullable(request.getMediaType())
				.map(mediaType -> mediaType.getParameters().get("charset")).map(Charset::forName)
				.orElse(StandardCharsets.UTF_8);
		return FileSystemUtils.readStream(inputStream, charset);
	}

	/**
	 * Builds a string listing all query parameters, separated by spaces.
	 */
	public static @NonNull String createParameterString(ContainerRequestContext requestContext) {
		StringBuilder message = new StringBuilder();
		MultivaluedMap<String, String> parameterMap = requestContext.getUriInfo().getQueryParameters();
		if (!parameterMap.isEmpty()) {
			List<String> parameters = new ArrayList<>(parameterMap.keySet());
			for (int i = 0; i < parameters.size(); i++) {
				if (i != 0) {
					message.append(' ');
				}

				// Formats each parameter as name=[v1,v2], for example "a=[1,2] b=[x]".
				message.append(parameters.get(i)).append("=[")
						.append(StringUtils.concat(parameterMap.get(parameters.get(i)), ","))
						.append("]");
			}
		}
		return message.toString();
	}

	/**
	 * Get the HTML code for our 404 page filled with variable information.
	 */
	public static String getHttp404ErrorPageHtml(ContainerRequestContext requestContext) {
		String requestUrl = requestContext.getUriInfo().getRequestUri().toString();
		return VelocityEngineUtils.renderTemplate("html_pages/NotFoundPage.vm", Map.of("url", requestUrl));
	}

	public static String getHttpExceptionPage(ContainerRequestContext requestContext, Status code, Throwable e) {
		StringBuilder builder = new StringBuilder();

		// In the hidden form only the status and message are returned, with no request line,
		// headers or stack trace.
		if (shouldHideStacktrace(code)) {
			builder.append("HTTP Status Code: ").append(code.getStatusCode()).append(" ")
					.append(code.getReasonPhrase()).append(StringUtils.LINE_SEPARATOR);
			builder.append("Message: ").append(extractMessage(e));
			return builder.toString();
		}

		builder.append("Request: ").append(requestContext.getMethod()).append(" ")
				.append(requestContext.getUriInfo().getRequestUri()).append(StringUtils.LINE_SEPARATOR);
		builder.append("Headers:").append(StringUtils.LINE_SEPARATOR);

		Set<String> headerNames = requestContext.getHeaders().keySet();
		for (String headerName : CollectionUtils.sort(headerNames)) {
			String headerValue = requestContext.getHeaderString(headerName);

			// The Authorization header value is masked so that credentials never appear on the
			// error page; the name match is case-sensitive.
			if (headerName.equals(HttpHeaders.AUTHORIZATION)) {
				headerValue = "<REMOVED>";
			}

			builder.append("\t").append(headerName).append(" = ").append(headerValue)
					.append(StringUtils.LINE_SEPARATOR);
		}

		builder.append(StringUtils.LINE_SEPARATOR);
		builder.append("HTTP Status Code: ").append(code.getStatusCode()).append(" ").append(code.getReasonPhrase())
				.append(StringUtils.LINE_SEPARATOR);
		builder.append("Message: ").append(extractMessage(e)).append(StringUtils.LINE_SEPARATOR);

		builder.append("Exception:").append(StringUtils.LINE_SEPARATOR).append(StringUtils.LINE_SEPARATOR);
		builder.append(StringUtils.obtainStackTrace(e));

		return builder.toString();
	}

	private static boolean shouldHideStacktrace(Status code) {
		if (code == Status.REQUEST_ENTITY_TOO_LARGE) {
			// Never show the stack trace for 413s.
			return true;
		}

		// Show it to the client only if we are in developer mode.
		return !EFeatureToggle.ENABLE_DEV_MODE.isEnabled();
	}

	private static String extractMessage(Throwable e) {
		// Messages that start with "HTTP " are generic status texts, so the message of the cause
		// is shown instead.
		if (e instanceof WebApplicationException && e.getMessage().startsWith("HTTP ") && e.getCause() != null) {
			return e.getCause().getMessage();
		}
		return e.getMessage();
	}

	/**
	 * Generally determines, if the user requested a html page (given by the 'Accept'-Header) and the request does not
	 * go to an API endpoint.
	 *
	 * @return true, if this request was an html request, false else.
	 */
	public static boolean isHtmlRequest(ContainerRequestContext requestContext) {
		// Requests for the /p/ and /api/ paths never count as HTML, even if the client accepts
		// text/html.
		return requestContext.getAcceptableMediaTypes().stream()
				.anyMatch(m -> m.isCompatible(MediaType.TEXT_HTML_TYPE))
				&& !StringUtils.ensureStartsWith(requestContext.getUriInfo().getPath(), "/").contains("/p/")
				&& !StringUtils.ensureStartsWith(requestContext.getUriInfo().getPath(), "/").contains("/api/");
	}

	/**
	 * Removes all html tags from a string.
	 *
	 * @return null for null input, otherwise the text without html tags
	 */
	@Contract("null -> null; !null -> !null")
	public static String removeHtmlTags(@Nullable String text) {
		if (text == null) {
			return null;
		}

		// Jsoup keeps only the text content and drops tags; surrounding whitespace is trimmed.
		return Jsoup.parse(text).wholeText().trim();
	}
}
