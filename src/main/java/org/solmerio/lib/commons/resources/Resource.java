package org.solmerio.lib.commons.resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * A resource on the class path, located relative to an anchor class as {@link Class#getResource(String)}
 * does (a path starting with a slash is relative to the class path root). Text content is read as UTF-8.
 * Reading methods throw the unchecked {@link ResourceException} when the resource cannot be read.
 */
public class Resource {

	/** Matches Windows and old Mac line breaks. */
	private static final Pattern LINE_BREAK_PATTERN = Pattern.compile("\r\n?");

	/** The class the path is resolved against. */
	private final Class<?> anchor;

	/** The path relative to the anchor class (or absolute, when starting with a slash). */
	private final String path;

	/** The location of the resource. */
	private final URL url;

	private Resource(Class<?> anchor, String path, URL url) {
		this.anchor = anchor;
		this.path = path;
		this.url = url;
	}

	/**
	 * Creates a resource for an already resolved URL, e.g. one found through another class loader. The
	 * anchor and path describe the resource, e.g. for its name and in messages.
	 */
	public static Resource of(Class<?> anchor, String path, URL url) {
		return new Resource(anchor, path, Objects.requireNonNull(url, "url"));
	}

	/**
	 * Creates the resource at the given path relative to the anchor class.
	 *
	 * @throws ResourceException
	 *             if there is no such resource.
	 */
	public static Resource of(Class<?> anchor, String path) {
		return asOptional(anchor, path).orElseThrow(() -> new ResourceException(
				"Resource " + path + " does not exist relative to " + anchor.getName()));
	}

	/** Returns the resource at the given path relative to the anchor class, or empty if there is none. */
	public static Optional<Resource> asOptional(Class<?> anchor, String path) {
		return Optional.ofNullable(anchor.getResource(path)).map(url -> new Resource(anchor, path, url));
	}

	/** Returns whether a resource exists at the given path relative to the anchor class. */
	public static boolean exists(Class<?> anchor, String path) {
		return anchor.getResource(path) != null;
	}

	/** Returns the path of the resource as given on creation (relative to the anchor class or absolute). */
	public String getPath() {
		return path;
	}

	/** Returns the URL of the resource. */
	public URL getUrl() {
		return url;
	}

	/** Returns the file name of the resource, i.e. the last segment of its path. */
	public String getName() {
		return FileSystemUtils.getLastPathSegment(path);
	}

	/**
	 * Returns the path of the resource from the class path root, starting with a slash (e.g.
	 * {@code /org/example/data.txt}).
	 */
	public String getAbsolutePath() {
		if (path.startsWith("/")) {
			return path;
		}
		String packageName = anchor.getPackageName();
		if (packageName.isEmpty()) {
			return "/" + path;
		}
		return "/" + packageName.replace('.', '/') + "/" + path;
	}

	/** Returns whether the file name has the given extension (without dot, case-insensitive). */
	public boolean hasExtension(String extension) {
		return extension.equalsIgnoreCase(FileSystemUtils.getFileExtension(getName()));
	}

	/** Opens a new stream on the resource; the caller closes it. */
	public InputStream getAsStream() {
		try {
			return url.openStream();
		} catch (IOException e) {
			throw readFailure(e);
		}
	}

	/** Returns the whole content as bytes. */
	public byte[] getAsByteArray() {
		try (InputStream in = url.openStream()) {
			return in.readAllBytes();
		} catch (IOException e) {
			throw readFailure(e);
		}
	}

	/**
	 * Returns the whole content as UTF-8 text with all line breaks (\r\n, \r) normalized to \n, so that the
	 * result does not depend on the platform the resource was created on.
	 */
	public String getContent() {
		return LINE_BREAK_PATTERN.matcher(getContentAsRawString()).replaceAll("\n");
	}

	/** Returns the whole content as UTF-8 text exactly as stored, i.e. with its original line breaks. */
	public String getContentAsRawString() {
		return new String(getAsByteArray(), StandardCharsets.UTF_8);
	}

	/** Returns the lines of the UTF-8 text content (without line terminators). */
	public List<String> getLines() {
		return getContentAsRawString().lines().toList();
	}

	/** Copies the content to the given file, replacing it and creating its parent directory if needed. */
	public void copyTo(File target) throws IOException {
		FileSystemUtils.ensureParentDirectoryExists(target);
		try (InputStream in = url.openStream()) {
			Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private ResourceException readFailure(IOException e) {
		return new ResourceException("Could not read resource " + path + " relative to " + anchor.getName(), e);
	}

	@Override
	public String toString() {
		return url.toString();
	}
}
