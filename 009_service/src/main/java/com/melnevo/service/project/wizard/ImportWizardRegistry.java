package com.melnevo.service.project.wizard;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;
import com.fasterxml.jackson.dataformat.toml.TomlMapper;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.resources.Resource;

/** Registry for import wizard backups. */
public class ImportWizardRegistry {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Keyed by project id, so a later registration with the same folder or resource parent name
	 * replaces the earlier backup. The map is static and unsynchronized and is shared by every
	 * caller.
	 */
	private static final Map<String, ImportWizardService.Backup> AVAILABLE_BACKUPS = new HashMap<>();

	/**
	 * Adds the given path as register for backups. It assumes that in the folders under the path there are backup zips
	 * in the given format to be imported by the wizard.
	 */
	public static void registerPath(Path path, EProjectType projectType) {
		// A failure to list the directory is logged and swallowed, so nothing is registered and no
		// exception reaches the caller.
		try (DirectoryStream<Path> projectFolders = Files.newDirectoryStream(path)) {
			for (Path projectDirectory : projectFolders) {
				String projectId = projectDirectory.getFileName().toString();
				// Skips file system entries such as hidden metadata files so they are not read as
				// project folders.
				if (FileSystemUtils.isSystemFileName(projectId)) {
					continue;
				}
				// The zip path is recorded as given and is not checked for existence; only the
				// TOML file has to be readable.
				Path backup = projectDirectory.resolve("backup.zip");
				String backupPath = backup.toAbsolutePath().toString();
				Path tomlPath = projectDirectory.resolve("description.toml");
				// A missing or unreadable TOML throws IOException here, which leaves the whole
				// loop and skips the remaining folders.
				ProjectDescription parsedToml = getParsedToml(tomlPath);
				if (parsedToml == null) {
					LOGGER.warn("Could not read TOML file: " + tomlPath);
					continue;
				}
				AVAILABLE_BACKUPS.put(projectId,
						new ImportWizardService.Backup(parsedToml.title, parsedToml.description, backupPath,
								parsedToml.languages, parsedToml.logo, projectType));
			}
		} catch (IOException e) {
			LOGGER.error("Error reading available projects under path: " + path.toAbsolutePath(), e);
		}
	}

	/**
	 * Returns all available backups.
	 */
	public static Map<String, ImportWizardService.Backup> getAvailableBackups() {
		// Returns the live map, so callers see later registrations and could modify the registry.
		return AVAILABLE_BACKUPS;
	}

	/**
	 * Only the file name goes into the parse error log, not the full path.
	 */
	private static @Nullable ProjectDescription getParsedToml(Path melnevoTomlFile) throws IOException {
		String melnevoToml = Files.readString(melnevoTomlFile);
		return getParsedToml(melnevoTomlFile.getFileName().toString(), melnevoToml);
	}

	/**
	 * Only format errors are turned into null; other IOExceptions from parsing propagate to the
	 * caller.
	 */
	private static @Nullable ProjectDescription getParsedToml(String melnevoTomlFile, String melnevoToml) throws IOException {
		ProjectDescription parsedDescription = null;
		try {
			parsedDescription = ProjectDescription.parse(melnevoToml);
		} catch (InvalidFormatException e) {
			LOGGER.error("Could not parse TOML " + melnevoTomlFile, e);
		}
		return parsedDescription;
	}

	/**
	 * Adds the given resources as register for backups. It assumes that in the resources there are toml files with
	 * `backupUrl` pointing to backups in the given format to be imported by the wizard.
	 */
	public static void registerResources(List<Resource> resources, EProjectType projectType) {
		try {
			for (Resource resource : resources) {
				// The resource path serves only as a label for log messages here.
				ProjectDescription parsedToml = getParsedToml(resource.getPath(), resource.getContentAsRawString());
				if (parsedToml == null) {
					LOGGER.warn("Could not read TOML: " + resource.getPath());
					continue;
				}
				// The id is the name of the resource's parent folder, for example
				// "samples/foo/description.toml" gives "foo". A path with no parent folder fails
				// here with a NullPointerException. The backup is the TOML's backupUrl, which may
				// be null.
				AVAILABLE_BACKUPS.put(Path.of(resource.getPath()).getParent().getFileName().toString(), new ImportWizardService.Backup(parsedToml.title, parsedToml.description,
						parsedToml.backupUrl, parsedToml.languages, parsedToml.logo, projectType));
			}
		} catch (IOException e) {
			LOGGER.error("Error reading available projects from resource folder.", e);
		}
	}

	/**
	 * The content of the <code>description.toml</code> file in the backup folder
	 *
	 * @param title       The title of the project to be shown in the UI.
	 * @param description A longer description of the project to be shown in the UI as a tooltip.
	 * @param languages   The languages used in the project.
	 * @param logo        An optional logo/emoji to be shown in the UI.
	 * @param backupUrl   The url to a remote backup.
	 */
	public record ProjectDescription(@JsonProperty("title") String title,
									 @JsonProperty("description") String description,
									 @JsonProperty("languages") List<ELanguage> languages,
									 @JsonProperty("logo") @Nullable String logo,
									 @JsonProperty("backupUrl") @Nullable String backupUrl) {

		/** Parses the toml into a project description record. */
		public static ProjectDescription parse(String toml) throws IOException {
			// Unknown keys are ignored so description files can carry extra entries without
			// failing the parse.
			TomlMapper mapper = TomlMapper.builder()
					.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
					.build();
			return mapper.readValue(toml, ProjectDescription.class);
		}

	}

	/** Describes the type of project that is available in the import wizard. */
	@ExportToTypeScript
	public enum EProjectType {
		PUBLIC, DEV, USER
	}
}
