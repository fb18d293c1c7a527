package eu.galriro.check.framework.core.registry;

import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Loads the Markdown descriptions of checks from the class path. */
public class CheckDescriptionLoader {

	/** The class path folder, next to this class, holding the shared check descriptions. */
	public static final String CHECK_DESCRIPTIONS_FOLDER = "check-descriptions";

	private CheckDescriptionLoader() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the description stored at the given path relative to the given class, or an empty
	 * optional if there is no such resource.
	 */
	public static Optional<String> getCheckDescription(Class<?> anchor, String path) {
		return Resource.asOptional(anchor, path).map(Resource::getContent);
	}

	/**
	 * Returns the directory of the file system at the given path below the
	 * {@link #CHECK_DESCRIPTIONS_FOLDER}, or an empty optional if it does not exist as a directory
	 * (e.g. because the descriptions are packed in a jar).
	 */
	public static Optional<Path> getDirectoryInCheckDescriptions(String path) {
		URL url = CheckDescriptionLoader.class.getResource(CHECK_DESCRIPTIONS_FOLDER + "/" + path);
		if (url == null || !"file".equals(url.getProtocol())) {
			return Optional.empty();
		}
		try {
			return Optional.of(Path.of(url.toURI())).filter(Files::isDirectory);
		} catch (URISyntaxException e) {
			return Optional.empty();
		}
	}
}
