package com.melnevo.index.metadata.abap;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Reads the metadata files that accompany ABAP files in a repository (e.g. "a/b.abap.metadata" for "a/b.abap"). A
 * metadata file holds one "key:value" pair per line, as written by the ABAP import into Git, e.g.
 * "creationDate:1700000000000" or "programType:CLASS_POOL".
 */
public class AbapFileMetadataReader {

	/** The languages whose files have metadata files. */
	public static final Set<ELanguage> LANGUAGES_WITH_ABAP_METADATA_FILES = EnumSet.of(ELanguage.ABAP,
			ELanguage.ABAP_DDIC, ELanguage.ABAP_CDS);

	/** The extension of a metadata file, appended to the name of the file it describes. */
	private static final String METADATA_FILE_EXTENSION = ".metadata";

	/** The extensions of the files that have metadata files. */
	private static final String[] FILE_EXTENSIONS_WITH_METADATA = { ".abap", ".abap_ddic", ".abap_cds" };

	private AbapFileMetadataReader() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the given path is the path of a metadata file of an ABAP file. */
	public static boolean isMetadataFile(String uniformPath) {
		if (!uniformPath.endsWith(METADATA_FILE_EXTENSION)) {
			return false;
		}
		return StringUtils.endsWithOneOf(getFileNameFromMetadataFile(uniformPath), FILE_EXTENSIONS_WITH_METADATA);
	}

	/** Returns the path of the file that the metadata file with the given path describes. */
	public static String getFileNameFromMetadataFile(String metadataFileUniformPath) {
		return StringUtils.stripSuffix(metadataFileUniformPath, METADATA_FILE_EXTENSION);
	}

	/**
	 * Parses the contents of the metadata file with the given path. Lines that are no "key:value" pair, unknown keys
	 * and values that cannot be read are reported to the given warning consumer and left out.
	 */
	public static AbapFileMetadata parseFileContents(String metadataFileUniformPath, String contents,
			Consumer<String> warningConsumer) {
		Map<String, String> values = new HashMap<>();
		for (String line : StringUtils.splitLinesAsList(contents)) {
			if (StringUtils.isEmpty(line.strip())) {
				continue;
			}
			int separatorIndex = line.indexOf(':');
			if (separatorIndex < 0) {
				warningConsumer.accept("Ignoring line without key in ABAP metadata file " + metadataFileUniformPath
						+ ": " + line);
				continue;
			}
			values.put(line.substring(0, separatorIndex).strip(), line.substring(separatorIndex + 1).strip());
		}

		Reader reader = new Reader(metadataFileUniformPath, values, warningConsumer);
		ReleaseContract releaseContract = null;
		if (values.containsKey(ReleaseContract.USE_IN_KEY_USER_APPS_PROPERTY)
				|| values.containsKey(ReleaseContract.USE_IN_SAP_CLOUD_PLATFORM_PROPERTY)) {
			releaseContract = new ReleaseContract(values.remove(ReleaseContract.SUB_OBJECT_NAME_PROPERTY),
					values.remove(ReleaseContract.SUB_OBJECT_TYPE_PROPERTY), reader.readCompatibilityContract(),
					reader.readEnum(ReleaseContract.RELEASE_STATE_PROPERTY, EReleaseState.class),
					reader.readBoolean(ReleaseContract.USE_IN_KEY_USER_APPS_PROPERTY),
					reader.readBoolean(ReleaseContract.USE_IN_SAP_CLOUD_PLATFORM_PROPERTY));
		}
		AbapFileMetadata metadata = new AbapFileMetadata(getFileNameFromMetadataFile(metadataFileUniformPath),
				reader.readLong(AbapFileMetadata.CREATION_DATE_PROPERTY),
				reader.readLong(AbapFileMetadata.LAST_UPDATE_DATE_TIME_PROPERTY),
				values.remove(AbapFileMetadata.ORIGINATING_SYSTEM_PROPERTY),
				reader.readEnum(AbapFileMetadata.PROGRAM_TYPE_PROPERTY, EAbapProgramType.class),
				values.remove(AbapFileMetadata.AUTHORIZATION_GROUP_PROPERTY),
				reader.readEnum(AbapFileMetadata.LANGUAGE_VERSION_PROPERTY, EAbapLanguageVersion.class),
				releaseContract, reader.readBoolean(AbapFileMetadata.IS_RFC_ENABLED_PROPERTY),
				reader.readBoolean(AbapFileMetadata.IS_GENERATED_CODE_PROPERTY));

		for (String unknownKey : values.keySet()) {
			warningConsumer.accept("Ignoring unknown key " + unknownKey + " in ABAP metadata file "
					+ metadataFileUniformPath);
		}
		return metadata;
	}

	/** Reads (and removes) the values of the keys of a metadata file, reporting values that cannot be read. */
	private record Reader(String metadataFileUniformPath, Map<String, String> values,
			Consumer<String> warningConsumer) {

		/** Returns the number of the given key, or 0 if it is missing or no number. */
		private long readLong(String key) {
			String value = values.remove(key);
			if (value == null) {
				return 0;
			}
			try {
				return Long.parseLong(value);
			} catch (NumberFormatException e) {
				warnAboutValue(key, value);
				return 0;
			}
		}

		/** Returns the truth value of the given key, false if it is missing. */
		private boolean readBoolean(String key) {
			String value = values.remove(key);
			if (value != null && !"true".equals(value) && !"false".equals(value)) {
				warnAboutValue(key, value);
			}
			return Boolean.parseBoolean(value);
		}

		/** Returns the enum constant named by the given key, or null if it is missing or unknown. */
		private <E extends Enum<E>> @Nullable E readEnum(String key, Class<E> enumClass) {
			String value = values.remove(key);
			if (value == null) {
				return null;
			}
			E constant = EnumUtils.valueOf(enumClass, value);
			if (constant == null) {
				warnAboutValue(key, value);
			}
			return constant;
		}

		/** Returns the compatibility contract given by its id, or null if it is missing. */
		private @Nullable ECompatibilityContract readCompatibilityContract() {
			String value = values.remove(ReleaseContract.COMPATIBILITY_CONTRACT_PROPERTY);
			if (value == null) {
				return null;
			}
			return ECompatibilityContract.getCompatibilityContract(value);
		}

		/** Reports a value that cannot be read. */
		private void warnAboutValue(String key, String value) {
			warningConsumer.accept("Ignoring invalid value " + value + " of key " + key + " in ABAP metadata file "
					+ metadataFileUniformPath);
		}
	}
}
