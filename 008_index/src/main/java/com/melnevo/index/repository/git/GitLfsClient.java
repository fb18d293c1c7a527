package com.melnevo.index.repository.git;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kotlin.io.ByteStreamsKt;

import org.apache.http.impl.client.HttpClients;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.EGitProtocol;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

import ru.bozaro.gitlfs.client.AuthHelper;
import ru.bozaro.gitlfs.client.Client;
import ru.bozaro.gitlfs.client.auth.AuthProvider;
import ru.bozaro.gitlfs.client.auth.BasicAuthProvider;
import ru.bozaro.gitlfs.client.internal.JsonPost;
import ru.bozaro.gitlfs.common.data.BatchItem;
import ru.bozaro.gitlfs.common.data.BatchReq;
import ru.bozaro.gitlfs.common.data.BatchRes;
import ru.bozaro.gitlfs.common.data.Link;
import ru.bozaro.gitlfs.common.data.LinkType;
import ru.bozaro.gitlfs.common.data.Links;
import ru.bozaro.gitlfs.common.data.Meta;
import ru.bozaro.gitlfs.common.data.Operation;
import ru.bozaro.gitlfs.pointer.Pointer;

/** Provides a simple client for the Git Large File Storage (LFS) API. */
public final class GitLfsClient implements Closeable {

	private static final Logger LOGGER = LogManager.getLogger();
	private final Client client;
	private Link auth;

	/**
	 * Constructs the GitLfsClient with the URI of the repository, the username and the password.
	 *
	 * @throws RepositoryException      If the protocol of the location is not supported for Git LFS.
	 * @throws URISyntaxException       If the location cannot be parsed to a repository URI.
	 */
	public GitLfsClient(URI location, String username, String password) throws RepositoryException, URISyntaxException {
		// The LFS endpoint is derived from the repository location, so an unsupported protocol
		// fails here before any HTTP client is created.
		AuthProvider authProvider = getLfsAuthProvider(location, username, password);
		client = new Client(authProvider, HttpClients.createSystem());
	}

	private static AuthProvider getLfsAuthProvider(URI location, String username, String password) throws RepositoryException, URISyntaxException {
		var protocol = EGitProtocol.fromUri(location)
				.orElse(null);
		// Switching on a null enum value is allowed only because the "case null" label below
		// handles it; without that label the switch would throw NullPointerException.
		switch (protocol) {
			// SSH locations are rejected: only these three protocols get basic authentication
			// against the derived LFS URI.
			case HTTP, HTTPS, GIT -> {
				return new BasicAuthProvider(resolveLfsUri(location), username, password);
			}
			case null, default -> throw new RepositoryException(
					"Melnevo does not support Git LFS for the URI: \"" + location + "\"");
		}
	}

	/**
	 * Checks the connection to Git LFS by sending a test batch request to the LFS server.
	 * Throws an exception if the request fails.
	 */
	public void checkConnection() throws IOException {
		refreshAuth();
		// The placeholder object only exercises authentication and the batch endpoint; the result
		// is discarded and only a thrown IOException signals failure.
		Meta meta = new Meta("0", 1L);
		requestBatch(meta);
	}

	/** Downloads the large file specified by the given {@code pointer} from the Git LFS server. */
	public byte[] downloadFromLfs(Map<String, String> pointer) throws IOException {
		CCSMAssert.isNotNull(pointer);
		CCSMAssert.isNotNull(pointer.get("oid"));
		CCSMAssert.isNotNull(pointer.get("size"));

		try {
			refreshAuth();
			// The oid value is expected to carry a seven-character prefix before the hash, which
			// is cut off here; a shorter value raises IndexOutOfBoundsException and is reported as
			// an invalid pointer.
			Meta meta = new Meta(pointer.get("oid").substring(7), Long.parseLong(pointer.get("size")));
			BatchRes batchRes = requestBatch(meta);
			// Only one object is requested, so only the first batch item is read; an empty object
			// list also ends up as an invalid-pointer error.
			BatchItem response = batchRes.getObjects().getFirst();

			LOGGER.debug("Downloading Git LFS file with size {}.", pointer.get("size"));
			// The whole object is read into memory, so its size is bounded only by what the server
			// returns.
			return client.getObject(meta, addCredentialsToDownloadLink(response, auth), stream -> ByteStreamsKt.readBytes(stream));
		} catch (NumberFormatException | IndexOutOfBoundsException e) {
			throw new IllegalArgumentException("Melnevo is unable to process an invalid Git LFS pointer.", e);
		}
	}

	/**
	 * Most LFS servers return an absolute Link to download LFS objects without embedding any
	 * authentication information, meaning that a second, follow-up request to the LFS server must be
	 * performed to authenticate.
	 *
	 * <p>This method inlines the authentication credentials into the {@link LinkType#Download}
	 * datastructure, effectively answering the authentication request for the download link.
	 *
	 * @return A new {@link Links} object where the authentication information from {@code auth} was
	 *     added to the {@link LinkType#Download} datastructure. If {@code Download} does not exist in
	 *     {@link Links#getLinks()} don't return a new {@link Links} object but {@code links} itself.
	 */
	@NullMarked
	@VisibleForTesting
	static Links addCredentialsToDownloadLink(Links links, Link auth) {
		Link download = links.getLinks().get(LinkType.Download);
		// Credentials are copied only to a download link with the same host, scheme and effective
		// port, so they are never sent to a different origin.
		if (download != null && isSameOrigin(download.getHref(), auth.getHref())) {
			TreeMap<String, String> headers = new TreeMap<>(auth.getHeader());
			// overwrite all "auth" headers with the headers from the download link.
			headers.putAll(download.getHeader());

			// The links are copied rather than changed in place, so the original response stays
			// untouched.
			EnumMap<LinkType, Link> mergedLinks = new EnumMap<>(links.getLinks());
			mergedLinks.put(LinkType.Download, new Link(download.getHref(), headers, download.getExpiresAt()));
			return () -> mergedLinks;
		}
		return links;
	}

	/**
	 * Checks if two URIs are from the same origin.
	 */
	private static boolean isSameOrigin(URI first, URI second) {
		// A URI without a host or scheme never matches, which keeps relative or opaque links from
		// receiving credentials.
		return first.getHost() != null && first.getHost().equalsIgnoreCase(second.getHost()) &&
				first.getScheme() != null && first.getScheme().equalsIgnoreCase(second.getScheme()) &&
				getEffectivePort(first) == getEffectivePort(second);
	}

	/**
	 * Gets the effective port of a URI, considering default ports for HTTP and HTTPS.
	 */
	private static int getEffectivePort(URI uri) {
		if (uri.getPort() != -1) {
			return uri.getPort();
		}
		// Only called once the scheme is known to be non-null, because isSameOrigin checks it
		// first.
		return switch (uri.getScheme().toLowerCase()) {
			case "http" -> 80;
			case "https" -> 443;
			// Both URIs returning -1 still counts as equal ports, so two unknown schemes with no
			// explicit port are treated as the same origin.
			default -> -1; // Default to -1 for unknown schemes
		};
	}

	private BatchRes requestBatch(Meta... meta) throws IOException {
		JsonPost<BatchReq, BatchRes> postRequest = new JsonPost<>(new BatchReq(Operation.Download, List.of(meta)),
				BatchRes.class);
		// The batch URL is resolved against the current auth link, so refreshAuth must run before
		// any batch request or auth is still null.
		URI postUri = AuthHelper.INSTANCE.join(auth.getHref(), "objects/batch");

		return client.doRequest(auth, postRequest, postUri, Client.ConnectionClosePolicy.Close);
	}

	private void refreshAuth() throws IOException {
		auth = client.getAuthProvider().getAuth(Operation.Download);
	}

	/**
	 * Creates a Git LFS pointer based on the given file contents and size. If the file size
	 * exceeds a certain threshold (1KB in this case), the LFS pointer is not created, and null
	 * is returned.
	 */
	public static @Nullable Map<String, String> getLfsPointer(byte[] fileContents, long fileSize) {
		// Larger content is treated as a real file rather than a pointer, so it is never parsed;
		// the cast below is safe because the size is at most 1024.
		if (fileSize > 1024L) {
			return null;
		}
		return Pointer.INSTANCE.parsePointer(fileContents, 0, (int) fileSize);
	}

	// Creates the expected LFS URI by appending ".git" if necessary, and appending "info/lfs"
	private static URI resolveLfsUri(URI location) throws URISyntaxException {
		return new URI(location.getScheme(), location.getUserInfo(), location.getHost(), location.getPort(),
				StringUtils.ensureEndsWith(StringUtils.stripSuffix(location.getPath(), "/"), ".git") + "/info/lfs",
				location.getQuery(), location.getFragment());
	}

	@Override
	public void close() throws IOException {
		client.close();
	}
}
