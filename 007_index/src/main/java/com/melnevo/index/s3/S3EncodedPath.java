package com.melnevo.index.s3;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NullMarked;

/**
 * Encodes the path components ".", ".." and empty components of a Melnevo path into an S3 key and decodes them
 * again.
 * <p>
 * Components which already look like an encoded component are escaped, so that decoding yields the original path.
 */
@NullMarked
final class S3EncodedPath {

	/**
	 * Keys are the path components that cannot be stored as they are; the empty component comes
	 * from "//" or a leading slash.
	 */
	private static final Map<String, String> ENCODING = Map.of(
			".", "%2E",
			"..", "%2E%2E",
			"", "%20"
	);
	private static final Map<String, String> DECODING = CollectionUtils.inverseMap(ENCODING);
	/**
	 * The Java literal is two backslash characters, which prefix a component that already equals
	 * an encoded value.
	 */
	private static final String ENCODING_ESCAPE_SEQUENCE = "\\\\";

	private final String s3Key;
	private final String melnevoPath;

	private S3EncodedPath(String s3Key, String melnevoPath) {
		this.s3Key = s3Key;
		this.melnevoPath = melnevoPath;
	}

	public static S3EncodedPath fromMelnevoPath(String melnevoPath) {
		return new S3EncodedPath(encodeComponents(melnevoPath), melnevoPath);
	}

	public static S3EncodedPath fromS3Key(String s3Key) {
		return new S3EncodedPath(s3Key, decodeComponents(s3Key));
	}

	private static String encodeComponents(String path) {
		// For example, "a/./b/" encodes to "a/%2E/b/": a single trailing slash is kept literally
		// instead of becoming an encoded empty component.
		if (StringUtils.isEmpty(path) || "/".equals(path)) {
			// The empty string and the root-path are not encoded.
			return path;
		}
		if (path.endsWith("/")) {
			return mapParts(StringUtils.stripSuffix(path, "/"), S3EncodedPath::encodeComponent) + "/";
		}
		return mapParts(path, S3EncodedPath::encodeComponent);
	}

	private static String encodeComponent(String part) {
		// For example, a literal "%2E" component becomes "\\%2E" so that decoding does not turn it
		// into ".".
		if (DECODING.containsKey(part)) {
			return ENCODING_ESCAPE_SEQUENCE + part;
		}
		return ENCODING.getOrDefault(part, part);
	}

	private static String decodeComponents(String path) {
		return mapParts(path, S3EncodedPath::decodeComponent);
	}

	private static String decodeComponent(String part) {
		// Components that already looked like encoded ones were prefixed with "\\" when encoding, preventing
		// false-positives by naive encoding-/decoding: '$ ./f/ -> $ %2E/f/ -> $ \\%2E/f/'
		if (part.startsWith(ENCODING_ESCAPE_SEQUENCE)) {
			return StringUtils.stripPrefix(part, ENCODING_ESCAPE_SEQUENCE);
		}
		return DECODING.getOrDefault(part, part);
	}

	private static String mapParts(String path, Function<String, String> mapper) {
		// The -1 limit keeps trailing empty strings, so "a//" keeps both empty components.
		return Arrays.stream(path.split("/", -1)).map(mapper).collect(Collectors.joining("/"));
	}

	public String getS3Key() {
		return s3Key;
	}

	public String getMelnevoPath() {
		return melnevoPath;
	}
}
