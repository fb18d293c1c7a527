package org.solmerio.lib.commons.resources;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Lists class path resources in a directory, both for directories on the file system and inside jar files.
 */
public class ResourceUtils {

	private ResourceUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the resources (files only) directly in the directory at the given path relative to the anchor
	 * class, sorted by path; none if there is no such directory.
	 *
	 * @throws ResourceException
	 *             if the directory cannot be listed.
	 */
	public static List<Resource> listResources(Class<?> anchor, String directory) {
		return list(anchor, directory, false);
	}

	/**
	 * Returns the resources (files only) anywhere below the directory at the given path relative to the anchor
	 * class, sorted by path; none if there is no such directory.
	 *
	 * @throws ResourceException
	 *             if the directory cannot be listed.
	 */
	public static List<Resource> listResourcesRecursively(Class<?> anchor, String directory) {
		return list(anchor, directory, true);
	}

	private static List<Resource> list(Class<?> anchor, String directory, boolean recursive) {
		String directoryPath = directory.endsWith("/") ? directory : directory + "/";
		URL directoryUrl = anchor.getResource(directoryPath);
		if (directoryUrl == null) {
			return List.of();
		}
		try {
			List<String> relativePaths;
			if ("jar".equals(directoryUrl.getProtocol())) {
				relativePaths = listInJar(directoryUrl, recursive);
			} else {
				relativePaths = listInDirectory(Paths.get(directoryUrl.toURI()), recursive);
			}
			Collections.sort(relativePaths);
			List<Resource> result = new ArrayList<>();
			for (String relativePath : relativePaths) {
				result.add(Resource.of(anchor, directoryPath + relativePath));
			}
			return result;
		} catch (IOException | URISyntaxException e) {
			throw new ResourceException("Could not list resource directory " + directoryUrl, e);
		}
	}

	private static List<String> listInDirectory(Path directory, boolean recursive) throws IOException {
		try (Stream<Path> files = recursive ? Files.walk(directory) : Files.list(directory)) {
			return new ArrayList<>(files.filter(Files::isRegularFile)
					.map(file -> directory.relativize(file).toString().replace('\\', '/')).toList());
		}
	}

	private static List<String> listInJar(URL directoryUrl, boolean recursive) throws IOException {
		JarURLConnection connection = (JarURLConnection) directoryUrl.openConnection();
		connection.setUseCaches(false);
		String prefix = connection.getEntryName();
		List<String> result = new ArrayList<>();
		try (JarFile jarFile = connection.getJarFile()) {
			for (JarEntry entry : Collections.list(jarFile.entries())) {
				String name = entry.getName();
				if (entry.isDirectory() || !name.startsWith(prefix)) {
					continue;
				}
				String relativePath = name.substring(prefix.length());
				if (recursive || !relativePath.contains("/")) {
					result.add(relativePath);
				}
			}
		}
		return result;
	}
}
