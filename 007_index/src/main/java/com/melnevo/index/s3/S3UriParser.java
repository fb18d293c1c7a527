package com.melnevo.index.s3;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.net.URI;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility to parse S3, GCS and HTTP(S) storage URIs
 */
public class S3UriParser {

	public static final String S3_SCHEME = "s3";
	public static final String GS_SCHEME = "gs";
	public static final String GOOGLE_CLOUD_STORAGE_ENDPOINT = "https://storage.googleapis.com";
	private static final Pattern BUCKET_STYLE_GCS_ENDPOINT_PATTERN =
			Pattern.compile("https://([^.]+)\\.storage\\.googleapis\\.com");

	/**
	 * Parses the given URI and uses its scheme to determine the resulting endpoint. Depending on the URI scheme, the
	 * formats of S3, GCS and HTTP(S) URIs can be utilized.
	 */
	public static ParsedUri parseUri(URI uri) {
		// Mapping the scheme first makes unsupported or missing schemes fail before the host is
		// read.
		String scheme = mapScheme(uri);
		if (scheme.equalsIgnoreCase(S3_SCHEME)) {
			return parseGlobalS3Uri(uri);
		}

		if (scheme.equalsIgnoreCase(GS_SCHEME)) {
			return parseGsUri(uri);
		}

		// A single first host label followed by ".s3." or ".s3-" marks virtual-host style, e.g.
		// "data.s3.eu-west-1.amazonaws.com" gives bucket "data".
		if (uri.getHost().matches("[^.]+\\.s3[.-].*")) {
			return parseVirtualHostStyleS3HttpUri(uri);
		}
		// The endpoint is built with the full host so the pattern sees the bucket label; a port
		// makes the full match fail and the URI falls through to path style.
		var matcher = BUCKET_STYLE_GCS_ENDPOINT_PATTERN.matcher(parseEndpoint(uri, true));
		if (matcher.matches()) {
			return parseGcsBucketStyleUri(uri, matcher);
		}

		return parsePathStyleS3HttpUri(uri);
	}

	private static String mapScheme(URI uri) {
		Preconditions.checkArgument(uri.getScheme() != null, "URI scheme should not be null.");

		// The s3+ prefixed schemes fold into plain HTTP(S); matching here is case-sensitive, so
		// "HTTPS" is rejected as unsupported.
		return switch (uri.getScheme()) {
			case "s3+http", "http" -> "http";
			case "s3+https", "https" -> "https";
			case "s3" -> S3_SCHEME;
			case GS_SCHEME -> GS_SCHEME;
			default -> throw new IllegalArgumentException("Unsupported URI scheme: " + uri.getScheme());
		};
	}

	/**
	 * Parses a global s3-uri. This assumes that the bucket is the host. Everything in the URI after the host will be
	 * interpreted as the key and will be appended accordingly.
	 */
	private static ParsedUri parseGlobalS3Uri(URI uri) {
		String bucket = uri.getAuthority();
		String key = "";
		String path = uri.getPath();
		if (!StringUtils.isEmpty(path)) {
			key = dropLeadingSlash(path);
		}
		return new ParsedUri(parseEndpoint(uri, true), bucket, key);
	}

	private static ParsedUri parseGsUri(URI uri) {
		return new ParsedUri(GOOGLE_CLOUD_STORAGE_ENDPOINT, uri.getAuthority(), dropLeadingSlash(uri.getPath()));
	}

	/**
	 * Parses a URI of the format <code>http[s]://[accessKey:secretKey@]myBucket.host.domain[:port]/myPrefix</code>.
	 */
	private static ParsedUri parseVirtualHostStyleS3HttpUri(URI uri) {
		String endpoint = parseEndpoint(uri, false);
		AuthKeys authKeys = parseAuthKeys(uri);

		String host = uri.getHost();
		String bucket = StringUtils.getFirstPart(host, '.');

		// Here the whole path is the key, e.g. "/a/b" becomes "a/b", since the bucket came from
		// the host.
		String key = StringUtils.stripPrefix(uri.getPath(), "/");
		return new ParsedUri(endpoint, authKeys.accessKey, authKeys.secretKey, bucket, key);
	}

	private static ParsedUri parseGcsBucketStyleUri(URI uri, Matcher matcher) {
		return new ParsedUri(GOOGLE_CLOUD_STORAGE_ENDPOINT, matcher.group(1), dropLeadingSlash(uri.getPath()));
	}

	private static ParsedUri parsePathStyleS3HttpUri(URI uri) {
		String endpoint = parseEndpoint(uri, true);
		AuthKeys authKeys = parseAuthKeys(uri);

		BucketAndKey bucketAndKey = extractBucketAndKeyFromPath(uri);
		return new ParsedUri(endpoint, authKeys.accessKey, authKeys.secretKey, bucketAndKey.bucket, bucketAndKey.key);
	}

	private static AuthKeys parseAuthKeys(URI uri) {
		String userInfo = uri.getUserInfo();
		if (userInfo == null) {
			return new AuthKeys(null, null);
		}
		Pair<String, String> accessKeyAndSecretKey = StringUtils.splitAtFirst(userInfo, ':');
		return new AuthKeys(accessKeyAndSecretKey.getFirst(), accessKeyAndSecretKey.getSecond());
	}

	private static BucketAndKey extractBucketAndKeyFromPath(URI uri) {
		String path = uri.getPath();
		if (StringUtils.isEmpty(path)) {
			// A URI with no path yields an empty bucket and key instead of failing.
			return new BucketAndKey("", "");
		}
		path = dropLeadingSlash(path);

		// The first segment is the bucket and the remainder the key, e.g. "bucket/a/b" gives
		// "bucket" and "a/b".
		Pair<String, String> bucketAndKey = StringUtils.splitAtFirst(path, '/');
		return new BucketAndKey(bucketAndKey.getFirst(), bucketAndKey.getSecond());
	}

	private static @NonNull String dropLeadingSlash(String path) {
		return StringUtils.stripPrefix(StringUtils.emptyIfNull(path), "/");
	}

	/** Extracts everything up to and including the host */
	private static String parseEndpoint(URI uri, boolean pathStyle) {
		String scheme = mapScheme(uri);
		StringBuilder endpoint = new StringBuilder();
		endpoint.append(scheme).append("://");
		if (scheme.equals(S3_SCHEME)) {
			return endpoint.toString();
		}

		String host = uri.getHost();
		if (pathStyle) {
			endpoint.append(host);
		} else {
			// the bucket name ends at the first '.'
			int indexOfDot = host.indexOf('.');
			// cut off the bucket and start with the domain
			endpoint.append(host.substring(indexOfDot + 1));
		}
		// getPort returns -1 when the URI names no port, so a default port stays implicit in the
		// endpoint.
		if (uri.getPort() >= 0) {
			endpoint.append(':').append(uri.getPort());
		}
		return endpoint.toString();
	}

	private record AuthKeys(@Nullable String accessKey, @Nullable String secretKey) {
	}

	private record BucketAndKey(String bucket, String key) {
	}

	/**
	 * Parse result carrying endpoint, bucket and object prefix key.
	 */
	@SuppressWarnings("hiding")
	public static class ParsedUri {

		private final @NonNull String endpoint;
		private final @Nullable String accessKey;
		private final @Nullable String secretKey;
		private final @NonNull String bucket;
		private final @NonNull String key;

		public ParsedUri(@NonNull String endpoint, @Nullable String accessKey, @Nullable String secretKey,
				@NonNull String bucket, @NonNull String key) {
			// Endpoint, bucket and key must be non-null; the two keys may be null and are then
			// left out of toString.
			this.endpoint = Objects.requireNonNull(endpoint);
			this.accessKey = accessKey;
			this.secretKey = secretKey;
			this.bucket = Objects.requireNonNull(bucket);
			this.key = Objects.requireNonNull(key);
		}

		public ParsedUri(String endpoint, String bucket, String key) {
			this(endpoint, null, null, bucket, key);
		}

		public @NonNull String getEndpoint() {
			return endpoint;
		}

		public @Nullable String getAccessKey() {
			return accessKey;
		}

		public @Nullable String getSecretKey() {
			return secretKey;
		}

		public @NonNull String getBucket() {
			return bucket;
		}

		public @NonNull String getKey() {
			return key;
		}

		@Override
		public final int hashCode() {
			return Objects.hash(endpoint, accessKey, secretKey, bucket, key);
		}

		@Override
		public final boolean equals(Object other) {
			if (this == other)
				return true;
			if (other == null)
				return false;
			if (other instanceof ParsedUri that) {
				return Objects.equals(this.endpoint, that.endpoint) &&
						Objects.equals(this.accessKey, that.accessKey) &&
						Objects.equals(this.secretKey, that.secretKey) &&
						Objects.equals(this.bucket, that.bucket) &&
						Objects.equals(this.key, that.key);
			}
			return false;
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this)
					.add("endpoint", endpoint)
					.add("accessKey", accessKey)
					.add("secretKey", secretKey)
					.add("bucket", bucket)
					.add("key", key)
					.omitNullValues()
					.toString();
		}

		public boolean isGlobalS3Uri() {
			return endpoint.equals(S3_SCHEME + "://");
		}

		public boolean isGoogleCloudStorageUri() {
			return GOOGLE_CLOUD_STORAGE_ENDPOINT.equals(endpoint);
		}

		/**
		 * Provides a endpoint/bucket identifier string that is compatible with AWS SDK lookups (e.g. in the AWS
		 * credential file).
		 */
		public String toLookupKey() {
			if (isGlobalS3Uri()) {
				return "https://" + bucket + ".s3.amazonaws.com/";
			}
			String virtualHostUrl = StringUtils.ensureStartsWith(URI.create(endpoint).getHost(), "s3.");
			return StringUtils.ensureEndsWith("https://" + bucket + "." + virtualHostUrl, "/");
		}
	}
}
