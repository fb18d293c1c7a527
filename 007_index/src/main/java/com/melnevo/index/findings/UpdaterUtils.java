package com.melnevo.index.findings;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.transport.URIish;

public class UpdaterUtils {

	/**
	 * Downloads the repository at the given version to the target directory.
	 *
	 * @return the directory the repository was cloned to
	 */
	public static File cloneOrUpdateRepository(String repoUrl, Path targetDir, String version) throws IOException {
		// Cloning clones into a fresh repository at targetDir: init, add origin, fetch only the
		// tag, then check it out.
		System.out.println("Cloning: " + repoUrl + " to " + targetDir);

		// Create an empty Git repository at the target directory
		try (Git git = Git.init().setDirectory(targetDir.toFile()).call()) {

			git.remoteAdd().setName("origin").setUri(new URIish(repoUrl)).call();

			// fetch the specified version
			git.fetch().setRefSpecs("refs/tags/" + version).call();

			git.checkout().setName(version).call();

		} catch (GitAPIException | URISyntaxException e) {
			// Git and URI errors are wrapped so callers only deal with IOException.
			throw new IOException("Failed to clone: %s".formatted(repoUrl), e);
		}

		return targetDir.toFile();
	}

	/** Downloads the current JSON schema from the given URL. */
	public static JsonNode downloadJsonSchemaFromUrl(String url, boolean preserveNewLine)
			throws IOException, JsonSerializationException {
		String schema = downloadContentFromUrl(url, preserveNewLine);
		return JsonUtils.deserializeFromJson(schema);
	}

	/** Downloads the content from the given URL. */
	public static String downloadContentFromUrl(String rawUrl, boolean preserveNewLine) throws IOException {
		URL url = new URL(rawUrl);
		// The header is set on this connection, but the body is read through url.openStream(),
		// which opens a separate connection.
		URLConnection connection = url.openConnection();
		connection.setRequestProperty("accept-encoding", "gzip, deflate, br");
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
			StringBuilder result = new StringBuilder();

			String line = reader.readLine();

			// Lines are concatenated. Without preserveNewLine, line breaks vanish, which is fine
			// for JSON but merges text lines.
			while (line != null) {
				result.append(line);
				if (preserveNewLine) {
					result.append("\n");
				}
				line = reader.readLine();
			}

			return result.toString();
		}
	}
}
