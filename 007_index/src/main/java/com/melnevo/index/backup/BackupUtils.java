package com.melnevo.index.backup;

import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.index.backup.write.BackupWriter;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Collection of utility methods used in backups
 */
public class BackupUtils {

	private static final String GROUPS_FILE_PATH_SUFFIX = "-finding-groups.json";
	private static final String FINDINGS_FILE_PATH_SUFFIX = "-finding-descriptions.json";

	/**
	 * Determines whether the given path represents data that is stored globally, i.e. whether it starts with one of the
	 * {@link BackupWriter#GLOBAL_DATA_PREFIXES}.
	 */
	public static boolean isGlobalDataPath(String zipEntryName) {
		// Zip entry names are matched by prefix only, with no normalization of separators.
		return StringUtils.startsWithOneOf(zipEntryName, BackupWriter.GLOBAL_DATA_PREFIXES);
	}

	/**
	 * Returns the finding descriptions path for the external analysis tool in the backup.
	 */
	public static String getExternalFindingDescriptionsPath(EAnalysisTool externalTool) {
		return getExternalFilePath(externalTool, FINDINGS_FILE_PATH_SUFFIX);
	}

	/**
	 * Returns the finding descriptions filename for the external analysis tool in the backup.
	 */
	public static String getExternalFindingDescriptionsFilename(EAnalysisTool externalTool) {
		return getExternalFileName(externalTool, FINDINGS_FILE_PATH_SUFFIX);
	}

	/** Returns the finding groups path for the external analysis tool in the backup. */
	public static String getExternalFindingGroupsPath(EAnalysisTool externalTool) {
		return getExternalFilePath(externalTool, GROUPS_FILE_PATH_SUFFIX);
	}

	/** Returns the finding groups filename for the external analysis tool in the backup. */
	public static String getExternalFindingGroupsFilename(EAnalysisTool externalTool) {
		return getExternalFileName(externalTool, GROUPS_FILE_PATH_SUFFIX);
	}

	private static String getExternalFilePath(EAnalysisTool externalTool, String suffix) {
		return "custom-external-findings/" + getExternalFileName(externalTool, suffix);
	}

	private static String getExternalFileName(EAnalysisTool externalTool, String suffix) {
		// The enum name is lower-cased and underscores become dashes, giving names like
		// "my-tool-finding-groups.json" for MY_TOOL. toLowerCase uses the default locale.
		return externalTool.name().toLowerCase().replace("_", "-") + suffix;
	}

	/** Determines whether the entry is a store file */
	public static boolean isStoreFile(String pathInsideZipFile) {
		// Store files are top-level entries only: anything in a folder, hidden entries, the
		// metadata entries and the external findings files are excluded.
		return pathInsideZipFile.indexOf('/') == -1
				&& !pathInsideZipFile.startsWith(".")
				&& !"Melnevo-Version".equals(pathInsideZipFile)
				&& !"Backup-Zip-File-Version".equals(pathInsideZipFile)
				&& !"Encrypted-Stores".equals(pathInsideZipFile)
				&& !pathInsideZipFile.endsWith(FINDINGS_FILE_PATH_SUFFIX)
				&& !pathInsideZipFile.endsWith(GROUPS_FILE_PATH_SUFFIX);
	}
}
