package org.solmerio.lib.commons.filesystem;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.file.PathUtils;
import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Static helpers for files, directories and paths. Paths returned as strings use forward slashes unless
 * stated otherwise.
 */
public class FileSystemUtils {

	/** The default charset of the platform. */
	public static final Charset SYSTEM_CHARSET = Charset.defaultCharset();

	/** The path of the temporary directory of the JVM ({@code java.io.tmpdir}). */
	public static final String TEMP_DIR_PATH = System.getProperty("java.io.tmpdir");

	/** Names of files created by operating systems or file managers rather than by users. */
	private static final Set<String> SYSTEM_FILE_NAMES = Set.of(".DS_Store", "Thumbs.db", "desktop.ini",
			"__MACOSX");

	/** Characters not allowed in file names on common file systems. */
	private static final Pattern INVALID_FILE_NAME_CHARACTERS = Pattern.compile("[\\\\/:*?\"<>|\\p{Cntrl}]");

	/** Characters other than ASCII letters, digits, dot, dash and underscore. */
	private static final Pattern UNSAFE_FILE_NAME_CHARACTERS = Pattern.compile("[^a-zA-Z0-9._-]");

	/** A data size such as "3 GB", "1MB" or "1024". */
	private static final Pattern DATA_SIZE_PATTERN = Pattern.compile("\\s*(-?\\d+(?:\\.\\d+)?)\\s*([a-zA-Z]*)\\s*");

	/** Path prefix of an absolute Windows path, such as "C:". */
	private static final Pattern WINDOWS_DRIVE_PREFIX = Pattern.compile("^[a-zA-Z]:.*", Pattern.DOTALL);

	/** The two magic bytes at the start of GZIP data. */
	private static final int GZIP_MAGIC = 0x8b1f;

	private FileSystemUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Reads the whole file as bytes. */
	public static byte[] readFileBinary(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	/** Reads the whole file as text in the given charset. */
	public static String readFile(File file, Charset charset) throws IOException {
		return readFile(file.toPath(), charset);
	}

	/** Reads the whole file as text in the given charset. */
	public static String readFile(Path path, Charset charset) throws IOException {
		return Files.readString(path, charset);
	}

	/** Reads the whole file as UTF-8 text. */
	public static String readFileUTF8(File file) throws IOException {
		return readFile(file, StandardCharsets.UTF_8);
	}

	/** Reads the whole file as UTF-8 text. */
	public static String readFileUTF8(Path path) throws IOException {
		return readFile(path, StandardCharsets.UTF_8);
	}

	/** Reads the lines of the UTF-8 text file (without line terminators). */
	public static List<String> readLinesUTF8(File file) throws IOException {
		return readLinesUTF8(file.toPath());
	}

	/** Reads the lines of the UTF-8 text file (without line terminators). */
	public static List<String> readLinesUTF8(Path path) throws IOException {
		return Files.readAllLines(path, StandardCharsets.UTF_8);
	}

	/** Reads the rest of the stream as bytes. The stream is not closed. */
	public static byte[] readStreamBinary(InputStream stream) throws IOException {
		return stream.readAllBytes();
	}

	/** Reads the rest of the stream as text in the given charset. The stream is not closed. */
	public static String readStream(InputStream stream, Charset charset) throws IOException {
		return new String(stream.readAllBytes(), charset);
	}

	/** Reads the rest of the stream as UTF-8 text. The stream is not closed. */
	public static String readStreamUTF8(InputStream stream) throws IOException {
		return readStream(stream, StandardCharsets.UTF_8);
	}

	/**
	 * Fills the whole buffer from the stream.
	 *
	 * @throws EOFException
	 *             if the stream ends before the buffer is full.
	 */
	public static void safeRead(InputStream stream, byte[] buffer) throws IOException {
		IOUtils.readFully(stream, buffer);
	}

	/** Copies the rest of the input stream to the output stream. Neither stream is closed. */
	public static void copy(InputStream input, OutputStream output) throws IOException {
		input.transferTo(output);
	}

	/**
	 * Returns a stream that decompresses the given stream if it starts with GZIP data, or the stream itself
	 * otherwise. The stream must support {@link InputStream#mark(int)}; others are wrapped in a buffer first.
	 */
	public static InputStream autoDecompressStream(InputStream stream) throws IOException {
		InputStream markable = stream;
		if (!markable.markSupported()) {
			markable = new BufferedInputStream(markable);
		}
		markable.mark(2);
		int first = markable.read();
		int second = markable.read();
		markable.reset();
		if (first >= 0 && second >= 0 && (first | (second << 8)) == GZIP_MAGIC) {
			return new GZIPInputStream(markable);
		}
		return markable;
	}

	/** Writes the text to the file in the given charset, creating parent directories as needed. */
	public static void writeFile(File file, String content, Charset charset) throws IOException {
		writeFile(file.toPath(), content, charset);
	}

	/** Writes the text to the file in the given charset, creating parent directories as needed. */
	public static void writeFile(Path path, String content, Charset charset) throws IOException {
		ensureParentDirectoryExists(path.toFile());
		Files.writeString(path, content, charset);
	}

	/** Writes the text to the file as UTF-8, creating parent directories as needed. */
	public static void writeFileUTF8(File file, String content) throws IOException {
		writeFile(file, content, StandardCharsets.UTF_8);
	}

	/** Writes the text to the file as UTF-8, creating parent directories as needed. */
	public static void writeFileUTF8(Path path, String content) throws IOException {
		writeFile(path, content, StandardCharsets.UTF_8);
	}

	/** Writes the bytes to the file, creating parent directories as needed. */
	public static void writeFileBinary(File file, byte[] content) throws IOException {
		ensureParentDirectoryExists(file);
		Files.write(file.toPath(), content);
	}

	/**
	 * Writes the lines to the file in the given charset, each terminated by the platform line separator,
	 * creating parent directories as needed.
	 */
	public static void writeLines(File file, List<String> lines, Charset charset) throws IOException {
		writeLines(file.toPath(), lines, charset);
	}

	/**
	 * Writes the lines to the file in the given charset, each terminated by the platform line separator,
	 * creating parent directories as needed.
	 */
	public static void writeLines(Path path, List<String> lines, Charset charset) throws IOException {
		ensureParentDirectoryExists(path.toFile());
		Files.write(path, lines, charset);
	}

	/** Writes the lines to the file as UTF-8, creating parent directories as needed. */
	public static void writeLinesUTF8(Path path, List<String> lines) throws IOException {
		writeLines(path, lines, StandardCharsets.UTF_8);
	}

	/** Creates the directory and its missing parents. Does nothing if it already exists. */
	public static void ensureDirectoryExists(File directory) throws IOException {
		ensureDirectoryExists(directory.toPath());
	}

	/** Creates the directory and its missing parents. Does nothing if it already exists. */
	public static void ensureDirectoryExists(Path directory) throws IOException {
		Files.createDirectories(directory);
	}

	/** Creates the parent directory of the file (and its missing parents) if needed. */
	public static void ensureParentDirectoryExists(File file) throws IOException {
		ensureParentDirectoryExists(file.toPath());
	}

	/** Creates the parent directory of the file (and its missing parents) if needed. */
	public static void ensureParentDirectoryExists(Path file) throws IOException {
		Path parent = file.toAbsolutePath().getParent();
		if (parent != null) {
			ensureDirectoryExists(parent);
		}
	}

	/** Creates the directory and its missing parents. Does nothing if it already exists. */
	public static void mkdirs(File directory) throws IOException {
		ensureDirectoryExists(directory);
	}

	/**
	 * Deletes the file or directory with all its contents. Does nothing if it does not exist.
	 *
	 * @throws IOException
	 *             if something could not be deleted.
	 */
	public static void deleteRecursively(File file) throws IOException {
		deleteRecursively(file.toPath());
	}

	/**
	 * Deletes the file or directory with all its contents. Does nothing if it does not exist.
	 *
	 * @throws IOException
	 *             if something could not be deleted.
	 */
	public static void deleteRecursively(Path path) throws IOException {
		if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
			PathUtils.delete(path);
		}
	}

	/**
	 * Deletes the file (or empty directory). Does nothing if it does not exist.
	 *
	 * @throws IOException
	 *             if the file exists but cannot be deleted.
	 */
	public static void deleteFile(File file) throws IOException {
		Files.deleteIfExists(file.toPath());
	}

	/**
	 * Deletes the directory if it is empty and then its parents, as long as they become empty in turn.
	 *
	 * @throws IOException
	 *             if an empty directory could not be deleted.
	 */
	public static void recursivelyRemoveDirectoryIfEmpty(File directory) throws IOException {
		Path current = directory.toPath();
		while (current != null && Files.isDirectory(current) && PathUtils.isEmptyDirectory(current)) {
			Files.delete(current);
			current = current.getParent();
		}
	}

	/**
	 * Renames (moves) the file to the destination, creating the parent directory of the destination if
	 * needed. An existing destination is not replaced.
	 *
	 * @throws IOException
	 *             if the file could not be renamed.
	 */
	public static void renameFileTo(File file, File destination) throws IOException {
		ensureParentDirectoryExists(destination);
		Files.move(file.toPath(), destination.toPath());
	}

	/** Copies the file, replacing the target and creating its parent directory if needed. */
	public static void copyFile(Path source, Path target) throws IOException {
		ensureParentDirectoryExists(target.toFile());
		Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Copies all files below the source directory that are accepted by the filter to the target directory,
	 * keeping their paths relative to the source directory.
	 */
	public static void copyFiles(File sourceDirectory, File targetDirectory, FileFilter filter) throws IOException {
		Path source = sourceDirectory.toPath();
		for (File file : listFilesRecursively(sourceDirectory, filter)) {
			if (file.isFile()) {
				copyFile(file.toPath(), targetDirectory.toPath().resolve(source.relativize(file.toPath())));
			}
		}
	}

	/**
	 * Returns all files and directories below the given directory (not the directory itself) that are accepted
	 * by the filter. All subdirectories are searched, whether accepted or not. Returns an empty list if the
	 * directory does not exist.
	 */
	public static List<File> listFilesRecursively(File directory, FileFilter filter) {
		List<File> result = new ArrayList<>();
		listFilesRecursively(directory, filter, result);
		return result;
	}

	/**
	 * Returns all regular files (no directories) below the given directory. Returns an empty list if the
	 * directory does not exist.
	 */
	public static List<File> listFilesRecursively(File directory) {
		return listFilesRecursively(directory, File::isFile);
	}

	private static void listFilesRecursively(File directory, FileFilter filter, List<File> result) {
		File[] children = directory.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (filter.accept(child)) {
				result.add(child);
			}
			if (child.isDirectory()) {
				listFilesRecursively(child, filter, result);
			}
		}
	}

	/**
	 * Returns the total size of all files below the directory. Files that cannot be read (e.g. as they are
	 * deleted during the walk) are skipped and passed to the handler at the end, if there are any.
	 */
	public static long calculateDirectorySize(Path directory, Consumer<List<Path>> failedFilesHandler) {
		long[] size = { 0 };
		List<Path> failedFiles = new ArrayList<>();
		try {
			Files.walkFileTree(directory, new SimpleFileVisitor<>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) {
					size[0] += attributes.size();
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed(Path file, IOException e) {
					failedFiles.add(file);
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult postVisitDirectory(Path dir, @Nullable IOException e) {
					if (e != null) {
						failedFiles.add(dir);
					}
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (IOException e) {
			failedFiles.add(directory);
		}
		if (!failedFiles.isEmpty()) {
			failedFilesHandler.accept(failedFiles);
		}
		return size[0];
	}

	/**
	 * Extracts all files of the ZIP whose entry names start with the given prefix into the target directory,
	 * with the prefix removed from their paths. Entries without the prefix and directory entries are skipped.
	 * A {@code null} or empty prefix extracts all files.
	 *
	 * @return the paths of the extracted files relative to the target directory.
	 */
	public static List<String> unzip(ZipFile zip, File targetDirectory, @Nullable String prefix) throws IOException {
		List<String> extractedPaths = new ArrayList<>();
		Path target = targetDirectory.toPath().toAbsolutePath().normalize();
		for (ZipArchiveEntry entry : java.util.Collections.list(zip.getEntries())) {
			String name = entry.getName();
			if (entry.isDirectory() || (prefix != null && !name.startsWith(prefix))) {
				continue;
			}
			if (prefix != null) {
				name = name.substring(prefix.length());
			}
			Path file = target.resolve(name).normalize();
			if (!file.startsWith(target)) {
				throw new IOException("Entry " + entry.getName() + " would be extracted outside of " + target);
			}
			ensureParentDirectoryExists(file.toFile());
			try (InputStream in = zip.getInputStream(entry)) {
				Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
			}
			extractedPaths.add(name);
		}
		return extractedPaths;
	}

	/** Closes the given resource (e.g. a {@link ZipFile}) if it is not {@code null}, ignoring failures. */
	public static void close(@Nullable AutoCloseable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (Exception e) {
			// closing is best effort
		}
	}

	/**
	 * Writes the content to the file at the given relative path below the base directory, creating parent
	 * directories as needed, and returns the file.
	 */
	public static File createFileRelativeToBaseDirectory(String baseDirectory, String relativePath, String content)
			throws IOException {
		File file = new File(baseDirectory, relativePath);
		writeFileUTF8(file, content);
		return file;
	}

	/** Returns the JVM's temporary directory ({@code java.io.tmpdir}). */
	public static File getTmpDir() {
		return new File(TEMP_DIR_PATH);
	}

	/** Returns the home directory of the user running the JVM. */
	public static File getUserHomeDir() {
		return new File(System.getProperty("user.home"));
	}

	/**
	 * Returns the working directory of the JVM, or the temporary directory in dev mode and in JUnit tests (so
	 * that these do not write into the source checkout).
	 */
	public static File getJvmWorkingDirOrTempForDevMode() {
		if (isDevModeOrJunitTest()) {
			return getTmpDir();
		}
		return new File(System.getProperty("user.dir"));
	}

	/**
	 * Returns whether the code runs in dev mode or in a JUnit test, i.e. from a directory of compiled classes
	 * (as in an IDE or a build) instead of from a jar.
	 */
	public static boolean isDevModeOrJunitTest() {
		CodeSource codeSource = FileSystemUtils.class.getProtectionDomain().getCodeSource();
		return codeSource != null && codeSource.getLocation() != null
				&& !codeSource.getLocation().getPath().endsWith(".jar");
	}

	/** Creates a new temporary directory whose name starts with the prefix. Close it to delete it. */
	public static TemporaryDirectory getTemporaryDirectory(String prefix) throws IOException {
		return new TemporaryDirectory(Files.createTempDirectory(prefix));
	}

	/**
	 * Creates a new temporary directory in the given parent directory (which is created if needed), with a
	 * name starting with the prefix. Close it to delete it.
	 */
	public static TemporaryDirectory getTemporaryDirectoryIn(Path parentDirectory, String prefix) throws IOException {
		ensureDirectoryExists(parentDirectory);
		return new TemporaryDirectory(Files.createTempDirectory(parentDirectory, prefix));
	}

	/**
	 * Creates a new temporary directory whose name starts with the prefix and that is deleted when the JVM
	 * shuts down.
	 */
	public static TemporaryDirectory getTemporaryDirectoryDeletedOnShutdown(String prefix) throws IOException {
		TemporaryDirectory directory = getTemporaryDirectory(prefix);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				directory.close();
			} catch (IOException e) {
				// nobody is left to handle this during shutdown
			}
		}));
		return directory;
	}

	/**
	 * Returns the jar file that a {@code jar:} URL (e.g. from {@link ClassPathUtils#obtainClassFileURL(Class)})
	 * points into.
	 *
	 * @throws IllegalArgumentException
	 *             if the URL is no {@code jar:} URL of a local jar file.
	 */
	public static File extractJarFileFromJarURL(URL jarUrl) {
		String url = jarUrl.toString();
		int separatorIndex = url.indexOf("!/");
		if (!url.startsWith("jar:") || separatorIndex < 0) {
			throw new IllegalArgumentException("Not a jar URL: " + jarUrl);
		}
		try {
			return new File(new URI(url.substring("jar:".length(), separatorIndex)));
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Not a jar URL of a local file: " + jarUrl, e);
		}
	}

	/** Returns the last modification time of the file in milliseconds since the epoch. */
	public static long getLastModifiedTimestamp(File file) throws IOException {
		return Files.getLastModifiedTime(file.toPath()).toMillis();
	}

	/** Returns whether the path denotes an existing regular file that can be read. */
	public static boolean isReadableFile(File file) {
		return isReadableFile(file.toPath());
	}

	/** Returns whether the path denotes an existing regular file that can be read. */
	public static boolean isReadableFile(Path path) {
		return Files.isRegularFile(path) && Files.isReadable(path);
	}

	/**
	 * Returns whether files can be created at the path, i.e. whether it (or its closest existing ancestor) is a
	 * writable directory.
	 */
	public static boolean isPathWriteable(Path path) {
		Path existing = path.toAbsolutePath();
		while (existing != null && !Files.exists(existing)) {
			existing = existing.getParent();
		}
		return existing != null && Files.isDirectory(existing) && Files.isWritable(existing);
	}

	/** Returns whether the string can be parsed as a path on this platform. */
	public static boolean isValidPath(String path) {
		try {
			Paths.get(path);
			return true;
		} catch (InvalidPathException e) {
			return false;
		}
	}

	/**
	 * Returns whether the path is absolute on any platform, i.e. starts with a (back)slash or a Windows drive
	 * letter.
	 */
	public static boolean isAbsolutePath(String path) {
		return path.startsWith("/") || path.startsWith("\\") || WINDOWS_DRIVE_PREFIX.matcher(path).matches();
	}

	/**
	 * Returns whether the last segment of the path names a file that the operating system or a file manager
	 * creates (such as ".DS_Store" or "Thumbs.db"), or whether the path lies in a "__MACOSX" folder.
	 */
	public static boolean isSystemFileName(String path) {
		String normalized = normalizeSeparatorsPlatformIndependently(path);
		String name = getLastPathSegment(normalized);
		return SYSTEM_FILE_NAMES.contains(name) || name.startsWith("._") || normalized.startsWith("__MACOSX/")
				|| normalized.contains("/__MACOSX/");
	}

	/** Replaces the platform's file separator with forward slashes. */
	public static String normalizeSeparators(String path) {
		return path.replace(File.separatorChar, '/');
	}

	/** Replaces backslashes with forward slashes, regardless of the platform. */
	public static String normalizeSeparatorsPlatformIndependently(String path) {
		return path.replace('\\', '/');
	}

	/** Joins the paths with forward slashes. */
	public static String concatenatePaths(String firstPath, String... furtherPaths) {
		StringBuilder result = new StringBuilder(firstPath);
		for (String path : furtherPaths) {
			result.append('/').append(path);
		}
		return result.toString();
	}

	/** Splits the path at (forward or backward) slashes. */
	public static String[] getPathSegments(String path) {
		return normalizeSeparatorsPlatformIndependently(path).split("/");
	}

	/** Returns the part of the path after the last (forward or backward) slash. */
	public static String getLastPathSegment(String path) {
		String normalized = normalizeSeparatorsPlatformIndependently(path);
		return normalized.substring(normalized.lastIndexOf('/') + 1);
	}

	/**
	 * Returns the extension of the file name (without dot), or {@code null} if the name has none.
	 */
	public static @Nullable String getFileExtension(String path) {
		String name = getLastPathSegment(path);
		int dotIndex = name.lastIndexOf('.');
		if (dotIndex < 0) {
			return null;
		}
		return name.substring(dotIndex + 1);
	}

	/**
	 * Returns the extension of the file name (without dot), or {@code null} if the name has none.
	 */
	public static @Nullable String getFileExtension(File file) {
		return getFileExtension(file.getName());
	}

	/** Returns the last segment of the path without its extension. */
	public static String getFilenameWithoutExtension(String path) {
		return FilenameUtils.getBaseName(normalizeSeparatorsPlatformIndependently(path));
	}

	/** Returns the name of the file without its extension. */
	public static String getFilenameWithoutExtension(File file) {
		return getFilenameWithoutExtension(file.getName());
	}

	/** Returns the file name of the path without its extension. */
	public static String getFilenameWithoutExtension(Path path) {
		return getFilenameWithoutExtension(path.getFileName().toString());
	}

	/** Replaces the last segment of the path (the file name) with the given file name. */
	public static String replaceFilePathFilenameWith(String path, String newFilename) {
		String normalized = normalizeSeparatorsPlatformIndependently(path);
		return normalized.substring(0, normalized.lastIndexOf('/') + 1) + newFilename;
	}

	/**
	 * Replaces all characters that are not allowed in file names on common file systems (slashes, colons,
	 * wildcards, quotes, angle brackets, pipes and control characters) with underscores.
	 */
	public static String toValidFileName(String name) {
		return INVALID_FILE_NAME_CHARACTERS.matcher(name).replaceAll("_");
	}

	/**
	 * Replaces all characters other than ASCII letters, digits, dots, dashes and underscores with
	 * underscores, so the result is safe as file name and ZIP entry name everywhere.
	 */
	public static String toSafeFilename(String name) {
		return UNSAFE_FILE_NAME_CHARACTERS.matcher(name).replaceAll("_");
	}

	/**
	 * Parses a data size such as "3 GB", "1MB" or "1024" (bytes) into bytes. Units (case-insensitive) are B,
	 * KB, MB, GB and TB (also written KiB etc.), all as powers of 1024. The number may be negative or have a
	 * fractional part.
	 *
	 * @throws NumberFormatException
	 *             if the text is no valid data size.
	 */
	public static long parseDataSize(String dataSize) {
		Matcher matcher = DATA_SIZE_PATTERN.matcher(dataSize);
		if (!matcher.matches()) {
			throw new NumberFormatException("Not a valid data size: " + dataSize);
		}
		double amount = Double.parseDouble(matcher.group(1));
		String unit = matcher.group(2).toLowerCase(Locale.ROOT);
		int exponent = switch (unit) {
			case "", "b" -> 0;
			case "k", "kb", "kib" -> 1;
			case "m", "mb", "mib" -> 2;
			case "g", "gb", "gib" -> 3;
			case "t", "tb", "tib" -> 4;
			default -> throw new NumberFormatException("Unknown data size unit in: " + dataSize);
		};
		return (long) (amount * Math.pow(1024, exponent));
	}
}
