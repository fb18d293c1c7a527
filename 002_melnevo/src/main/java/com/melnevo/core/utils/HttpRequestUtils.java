package com.melnevo.core.utils;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.ByteUnit;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.io.ChunkOutputStream;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.VisibleForTesting;
import org.jsoup.Jsoup;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Utilities related to and for HTTP data processing. */
public final class HttpRequestUtils {

	/** Maximum allowed size for request parts. */
	private static final int MAX_PART_SIZE = Integer.MAX_VALUE - 8;

	/** Buffer size for writing the content when reading request parts/body. */
	private static final int BUFFER_SIZE = (int) ByteUnit.BYTES.toBytes(1024);

	/**
	 * Reads the byte content of a multipart request part, limited to {@link #MAX_PART_SIZE} bytes.
	 *
	 * @param formInputStream
	 *            The input stream for a multipart request.
	 * @param fileName
	 *            The part filename, used only in the error message.
	 * @throws IOException
	 *             if an error occurs while reading the stream.
	 */
	public static byte[] readInputStreamEnsuringSizeLimit(InputStream formInputStream, String fileName) throws IOException {
		// Delegates with a cap just below Integer.MAX_VALUE, so the total read can still be
		// counted and compared against the cap without the loop stopping early on int overflow.
		return readInputStreamEnsuringSizeLimit(formInputStream, fileName, MAX_PART_SIZE);
	}

	/**
	 * Reads the byte content of the given stream and throws a {@link BadRequestException} if it exceeds
	 * {@code sizeLimitInBytes}.
	 */
	@VisibleForTesting
	public static byte[] readInputStreamEnsuringSizeLimit(
			InputStream formInputStream, String fileName, int sizeLimitInBytes)
			throws IOException, BadRequestException {
		// The try-with-resources closes only the collecting output stream. The caller keeps
		// ownership of formInputStream, which stays open.
		try (ChunkOutputStream outputStream = new ChunkOutputStream()) {
			byte[] buffer = new byte[BUFFER_SIZE];
			// The total is a long so that adding one more buffer to a total near the int cap
			// cannot overflow the comparison.
			long bytesReadTotal = 0;
			boolean streamEnded = false;
			// The loop stops after the first read that pushes the total past the limit. At most
			// one buffer beyond the limit is read, never the rest of an oversized stream. For
			// example, with a limit of 2000 and 1024-byte reads, the loop stops after the second
			// read at 2048 bytes.
			do {
				// A read may return fewer than BUFFER_SIZE bytes, or even 0, without the stream
				// having ended. Only -1 marks the end.
				int bytesRead = formInputStream.read(buffer);
				if (bytesRead == -1) {
					streamEnded = true;
				} else {
					bytesReadTotal += bytesRead;
					outputStream.write(buffer, 0, bytesRead);
				}
			} while (!streamEnded && bytesReadTotal <= sizeLimitInBytes);

			// An empty stream produces no chunks. That case returns early because
			// truncateLastChunk would otherwise index chunks.size() - 1 = -1.
			List<byte[]> chunks = outputStream.getChunks();
			if (chunks.isEmpty()) {
				return new byte[0];
			}

			// The last chunk is trimmed before the size check. This has no effect on the exception
			// path, but it keeps the concatenated result free of unused trailing buffer bytes.
			truncateLastChunk(chunks, outputStream.getLastChunkSize(), outputStream.getChunkSize());

			// A total exactly equal to the limit is accepted. Only a strictly larger total is
			// rejected.
			if (bytesReadTotal > sizeLimitInBytes) {
				throw new BadRequestException(
						"Size of request part '" + fileName + "' exceeds maximum allowed size of " +
								ByteUnit.BYTES.toMebiBytes(sizeLimitInBytes) + " " + ByteUnit.MEBIBYTES.getAbbreviation());
			} else {
				return ByteArrayUtils.concat(chunks);
			}
		}
	}

	/**
	 * Truncates the last chunk in case it is only partly filled.
	 *
	 * @param lastChunkSize
	 *            Determines up to which point the last chunk is filled with data.
	 */
	private static void truncateLastChunk(List<byte[]> chunks, int lastChunkSize, int chunkSize) {
		// A full last chunk is kept as it is. Only a partly filled one is copied down to
		// lastChunkSize bytes.
		if (lastChunkSize < chunkSize) {
			int lastChunkIndex = chunks.size() - 1;
			byte[] truncatedLastChunk = ByteArrayUtils.truncate(chunks.get(lastChunkIndex), lastChunkSize);
			chunks.set(lastChunkIndex, truncatedLastChunk);
		}
	}

	/**
	 * Creates a string representation of the request's parameters and their values where each parameter has the form
	 * parameter=[value1,value2,...,valueX]
	 *
	 * @param requestContext the received ContainerRequestContext
	 */
	public static @NonNull String createParameterString(ContainerRequestContext requestContext) {
		StringBuilder message = new StringBuilder();
		MultivaluedMap<String, String> parameterMap = requestContext.getUriInfo().getQueryParameters();

		// With no query parameters the result is the empty string, never null.
		if (!parameterMap.isEmpty()) {
			List<String> parameters = new ArrayList<>(parameterMap.keySet());
			// Entries are separated by single spaces, with none before the first. For example,
			// a=[1,2] b=[x].
			for (int i = 0; i < parameters.size(); i++) {
				if (i != 0) {
					message.append(' ');
				}
				message.append(parameters.get(i)).append("=[")
						.append(StringUtils.concat(parameterMap.get(parameters.get(i)), ","))
						.append("]");
			}
		}
		return message.toString();
	}

	/**
	 * Returns the html source code for the error page with status code 404 (Not Found).
	 */
	public static String getHttp404ErrorPageHtml(ContainerRequestContext requestContext) {

		// The full request URI, including the query, is passed to the template as "url".
		String requestUrl = requestContext.getUriInfo().getRequestUri().toString();
		return VelocityEngineUtils.renderTemplate("html_pages/NotFoundPage.vm",
				Map.of("url", requestUrl));
	}

	/**
	 * Returns the message to be displayed for the given exception.
	 */
	public static String getHttpExceptionPage(ContainerRequestContext requestContext, Response.Status code,
			Throwable e) {
		StringBuilder builder = new StringBuilder();

		// Outside dev mode, 5xx responses show only the status line. This check must come first,
		// because shouldHideStacktrace is also true outside dev mode and would otherwise show the
		// exception message for server errors.
		if (shouldHideServerErrorDetails(code)) {
			// Hide message of exception
			builder.append("HTTP Status Code: ").append(code.getStatusCode()).append(" ")
					.append(code.getReasonPhrase());
			return builder.toString();
		}

		// This branch shows the status and message but no stack trace. It applies to 413 in every
		// mode, and to non-5xx codes when dev mode is off.
		if (shouldHideStacktrace(code)) {
			// Hide stack trace
			builder.append("HTTP Status Code: ").append(code.getStatusCode()).append(" ")
					.append(code.getReasonPhrase());
			builder.append(StringUtils.LINE_SEPARATOR);

			builder.append("Message: ").append(extractMessage(e));
			return builder.toString();
		}

		// Show all information on exception
		builder.append("Request: ").append(requestContext.getMethod())
				.append(" ").append(requestContext.getUriInfo().getRequestUri())
				.append(StringUtils.LINE_SEPARATOR);

		builder.append("Headers:").append(StringUtils.LINE_SEPARATOR);
		// Header names are sorted so the dump has a stable order. Only the first value of each
		// header is printed.
		for (String headerName : CollectionUtils.sort(requestContext
				.getHeaders().keySet())) {
			String headerValue = requestContext.getHeaderString(headerName);

			// The name comparison ignores case because HTTP header names are case-insensitive.
			// This keeps credentials out of the page regardless of how the client spelled the
			// header.
			if (headerName.equalsIgnoreCase("Authorization")) {
				headerValue = "<REMOVED>"; // REMOVE CREDENTIALS
			}
			builder.append("\t").append(headerName).append(" = ")
					.append(headerValue).append(StringUtils.LINE_SEPARATOR);
		}
		builder.append(StringUtils.LINE_SEPARATOR);

		builder.append("HTTP Status Code: ").append(code.getStatusCode()).append(" ")
				.append(code.getReasonPhrase()).append(StringUtils.LINE_SEPARATOR);
		builder.append("Message: ").append(extractMessage(e)).append(StringUtils.LINE_SEPARATOR);

		builder.append("Exception:").append(StringUtils.LINE_SEPARATOR)
				.append(StringUtils.LINE_SEPARATOR);
		builder.append(StringUtils.obtainStackTrace(e));

		return builder.toString();
	}

	/**
	 * @return {@code true}, if the messages of exception causing the code {@code code} should be hidden in the exception
	 * page. The message of {@link Response.Status} is sufficient in this case.
	 */
	public static boolean shouldHideServerErrorDetails(Response.Status code) {
		// Without dev mode every status in the 5xx family is hidden. With dev mode enabled nothing
		// is hidden by this check.
		return !EFeatureToggle.ENABLE_DEV_MODE.isEnabled() &&
				code.getFamily() == Response.Status.Family.SERVER_ERROR;
	}

	/**
	 * @return {@code true}, if the stack trace of the exception should be hidden in the exception
	 *         page. Depending on the code, one of either the exception message or the message of
	 *         {@link Response.Status} may then be displayed as well.
	 */
	private static boolean shouldHideStacktrace(Response.Status code) {
		// 413 hides the stack trace even in dev mode, so the user sees a short message instead of
		// a trace.
		if (code == Response.Status.REQUEST_ENTITY_TOO_LARGE) {
			// Hide stack trace and display a friendly message to the user
			return true;
		}

		return !EFeatureToggle.ENABLE_DEV_MODE.isEnabled();
	}

	/**
	 * This can return null when the exception, or the chosen cause, has no message. The caller
	 * then appends the text "null".
	 */
	private static String extractMessage(Throwable e) {
		// This assumes a WebApplicationException always carries a non-null message. A null message
		// would throw a NullPointerException here.
		if (e instanceof WebApplicationException && e.getMessage().startsWith("HTTP ")
				&& e.getCause() != null) {
			// HTTP exceptions contain a message built from the status code and reason, but also
			// the encapsulated exception's message is stored in the cause. We want the latter in
			// this case.
			return e.getCause().getMessage();
		} else {
			return e.getMessage();
		}
	}

	/**
	 * Returns true if the request is an HTML request, i.e. it is accepting HTML.
	 */
	public static boolean isHtmlRequest(ContainerRequestContext requestContext) {
		return requestContext.getAcceptableMediaTypes().stream().anyMatch(m -> m.isCompatible(MediaType.TEXT_HTML_TYPE))
				// Requests below "p/" and "api/" never count as HTML requests
				&& !requestContext.getUriInfo().getPath().startsWith("p/")
				&& !requestContext.getUriInfo().getPath().startsWith("api/");
	}

	/**
	 * Removes any HTML tags and unescapes HTML-escapes before trimming the whitespace from the start and end of the
	 * string.
	 */
	@Contract("null -> null; !null -> !null")
	public static String removeHtmlTags(@Nullable String text) {
		if (text == null) {
			return null;
		}
		// wholeText keeps the document's text including whitespace, with entities decoded. Only
		// the outer whitespace is trimmed.
		return Jsoup.parse(text).wholeText().trim();
	}

	private HttpRequestUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
