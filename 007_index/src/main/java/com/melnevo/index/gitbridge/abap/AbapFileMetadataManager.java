package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.ZipToGitImporter;
import com.melnevo.index.metadata.abap.AbapFileMetadata;
import com.melnevo.index.metadata.abap.ReleaseContract;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Class coordinating the handling of .metadata files during the import.
 * Metadata files will be moved, deleted or created depending on the content of the particular zip file.
 * All actions will be executed on file and git level.
 */
public class AbapFileMetadataManager {
	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The zipToGitImporter responsible for any move, delete and create actions on the repo. */
	private final ZipToGitImporter zipToGitImporter;

	/** The resulting pair list collected during the import run. */
	private final PairList<String, AbapFileMetadata> metadataForAddedAndModifiedFiles;

	/** Constructor */
	public AbapFileMetadataManager(ZipToGitImporter zipToGitImporter) {
		this.zipToGitImporter = zipToGitImporter;
		metadataForAddedAndModifiedFiles = new PairList<>();
	}

	/** Returns the derived metadata file path from the given file. */
	public static String deriveMetadataFileNameForFile(String file) {
		// Only ABAP source, DDIC and CDS files get a sidecar, for example "a/b.abap" maps to
		// "a/b.abap.metadata"; other files yield null.
		if (!file.endsWith(".abap_ddic") && !file.endsWith(".abap_cds")
				&& !file.endsWith(".abap")) {
			return null;
		}
		return file + ".metadata";
	}

	/**
	 * Updates all metadata files in git located in the work tree depending on the given {@code gitChanges}:
	 * <ul>
	 * <li>For {@code movedFiles} the related metadata files will be moved to their new destination.</li>
	 * <li>For {@code deleted} files the related metadata files will be deleted in the work tree.</li>
	 * <li>For {@code addedAndChangedFiles} metadata files will be written in the work tree
	 * and will be added to the index, if the corresponding object was provided in the given {@code objectMetaData}.</li>
	 * </ul>
	 * 
	 * @param gitChanges
	 *            the {@link ZipToGitImporter.IntroducedGitChanges changes} introduced by the current zip file.
	 * @param objectMetaData
	 *            the {@link ObjectMetaData metadata} extracted from the {@code export_meta_data.xml} file.
	 */
	public void updateMetadataFilesInGitRepo(ZipToGitImporter.IntroducedGitChanges gitChanges,
			ObjectMetaData objectMetaData) throws GitBridgeException {
		// Moves run before deletions and additions so that sidecars follow their objects before
		// any new content is written.
		if (gitChanges.hasMoves()) {
			gitChanges.movedFiles().forEach(this::moveMetadataFileInGit);
		}
		if (gitChanges.hasDeletions()) {
			List<String> metadataFilesToDelete = new ArrayList<>();
			for (String file : gitChanges.deletedFiles()) {
				if (!hasMetadataRelevance(file)) {
					continue;
				}
				String metadataFile = deriveMetadataFileNameForFile(file);
				if (metadataFile != null) {
					metadataFilesToDelete.add(metadataFile);
				}
			}
			// Called even when the list is empty, for instance when every deleted file is
			// irrelevant.
			zipToGitImporter.delete(metadataFilesToDelete, true);
		}
		if (gitChanges.hasAdditionsAndModifications()) {
			createAndAddMetadataFilesToGit(gitChanges.addedAndChangedFiles(), objectMetaData);
		}
	}

	/** Moves metadata file from source to destination path in git's work tree. */
	private void moveMetadataFileInGit(String oldFile, String newFile) {
		String sourceMetadataFileName = deriveMetadataFileNameForFile(oldFile);
		String destinationMetadataFileName = deriveMetadataFileNameForFile(newFile);
		if (sourceMetadataFileName == null || destinationMetadataFileName == null) {
			return;
		}
		try {
			zipToGitImporter.move(sourceMetadataFileName, destinationMetadataFileName, true);
		} catch (GitBridgeException e) {
			// A failed sidecar move is only logged, so the import of the moved source file still
			// goes ahead.
			LOGGER.warn("File " + oldFile + " has moved to " + newFile + " but could not move metadata file " +
					sourceMetadataFileName + " to new one " + destinationMetadataFileName + ". " + e.getMessage(), e);
		}
	}

	/** Returns if this file is relevant to have a metadata file. */
	public static boolean hasMetadataRelevance(String file) {
		return file.endsWith(".abap") || file.endsWith(".abap_ddic") ||
				file.endsWith(".abap_cds");
	}

	/**
	 * Creates metadata files in git for the given files. The metadata files will be created
	 * according to the given {@link ObjectMetaData}. The metadata file is added to the index
	 * as soon the corresponding file in git is added or modified as well.
	 */
	public void createAndAddMetadataFilesToGit(List<String> addedAndModifiedFiles, ObjectMetaData objectMetaData)
			throws GitBridgeException {
		// Without export metadata no sidecars are written or added, and existing ones stay as they
		// are.
		if (objectMetaData == null) {
			return;
		}
		List<String> createdFiles = new ArrayList<>();
		for (String path : addedAndModifiedFiles) {
			if (!hasMetadataRelevance(path)) {
				continue;
			}
			// Keys in the export metadata carry the "sources/" prefix, while work-tree paths
			// don't.
			AbapFileMetadata abapFileMetadata = objectMetaData.getMetadataForObject(AbapGitImporterUtils.ABAP_SOURCES_PREFIX + path);
			if (abapFileMetadata == null) {
				continue;
			}
			// Objects with no metadata entry are skipped, so their sidecar is neither created nor
			// overwritten.
			String metadataFile = createNewMetadataFile(abapFileMetadata, path);
			if (metadataFile != null) {
				// The pair is recorded only when the file was actually written, which keeps it in
				// step with createdFiles.
				metadataForAddedAndModifiedFiles.add(Pair.createPair(path, abapFileMetadata));
				createdFiles.add(metadataFile);
			}
		}
		// All sidecars written in this run are staged together in one call.
		zipToGitImporter.add(createdFiles);
	}

	/**
	 * Creates a new metadata file for the given metadata and returns its file path, relative to the repository's root.
	 * The metadata key-value pairs will be separated by a new line.
	 */
	private String createNewMetadataFile(AbapFileMetadata metadata, String filePath) {
		try {
			String stringBuilder = "creationDate:"
					+ metadata.getCreationDate() + "\n"
					+ "lastUpdateDateTime:"
					+ metadata.getLastUpdateDateTime() + "\n";
			if (metadata.getOriginatingSystem() != null) {
				stringBuilder += "originatingSystem:"
						+ metadata.getOriginatingSystem() + "\n";
			}
			if (metadata.getProgramType() != null) {
				stringBuilder += "programType:"
						+ metadata.getProgramType() + "\n";
			}
			if (metadata.getLanguageVersion() != null) {
				stringBuilder += "languageVersion:"
						+ metadata.getLanguageVersion() + "\n";
			}
			if (metadata.getAuthorizationGroup() != null) {
				stringBuilder += "authorizationGroup:"
						+ metadata.getAuthorizationGroup() + "\n";
			}
			if (metadata.getReleaseContract() != null) {
				stringBuilder += buildValuesFromReleaseContract(metadata.getReleaseContract());
			}
			// The last line has no trailing newline, while every earlier key-value line ends with
			// "\n".
			stringBuilder += "isRfcEnabled:"
					+ metadata.isRfcEnabled() + "\n"
					+ "isGeneratedCode:"
					+ metadata.isCodeGenerated();

			String metadataFile = deriveMetadataFileNameForFile(filePath);
			if (metadataFile == null) {
				return null;
			}
			File file = new File(zipToGitImporter.getWorkTree(), metadataFile);
			// Any existing sidecar at this path is overwritten with the new content.
			Files.writeString(file.toPath(), stringBuilder);
			return metadataFile;
		} catch (IOException e) {
			// The failure is logged and null is returned, so one unwritable sidecar doesn't stop
			// the rest of the batch.
			LOGGER.error("Could not create metadata file for " + filePath + ". " + e.getMessage(), e);
			return null;
		}
	}

	/** Builds a string representation of all given values from a {@link ReleaseContract}. */
	private static String buildValuesFromReleaseContract(ReleaseContract releaseContract) {
		String result = "";
		if (releaseContract.getCompatibilityContract() != null) {
			result += "compatibilityContract:"
					+ releaseContract.getCompatibilityContract().getId() + "\n";
		}
		if (releaseContract.getSubObjectName() != null) {
			result += "subObjectName:"
					+ releaseContract.getSubObjectName() + "\n";
		}
		if (releaseContract.getSubObjectType() != null) {
			result += "subObjectType:"
					+ releaseContract.getSubObjectType() + "\n";
		}
		if (releaseContract.getReleaseState() != null) {
			result += "releaseState:"
					+ releaseContract.getReleaseState() + "\n";
		}
		// These two flags are always written, even when the optional contract fields above are
		// absent.
		result += "useInKeyUserApps:"
				+ releaseContract.isUseInKeyUserApps() + "\n"
				+ "useInSapCloudPlatform:"
				+ releaseContract.isUseInSapCloudPlatform() + "\n";
		return result;
	}
}
