package com.melnevo.index.project;

import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyValueCollectingCallback;
import org.solmerio.engine.persistence.store.util.ResultListCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index for storing all external finding types and groups. Each key has one of the following formats:
 * <ul>
 * <li>group:{analysisTool}:{groupName}
 * <li>description:{analysisTool}:{typeId}
 * </ul>
 */
@Index(name = ExternalFindingsGroupDescriptionIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BACKUP }, valueClasses = { ExternalAnalysisGroup.class, ExternalFindingsDescription.class })
public class ExternalFindingsGroupDescriptionIndex extends IndexBase implements IGlobalIndex {

	/** The name under which the index is registered in the index library. */
	public static final String INDEX_NAME = "external-findings-groups-descriptions";
	// Tool names and IDs are joined with ":" and nothing is escaped, so the scans in this class
	// rely on the prefix up to and including the tool's separator.
	public static final String KEY_SEGMENT_SEPARATOR = ":";
	public static final String GROUP_PREFIX = "group:";
	public static final String DESCRIPTION_PREFIX = "description:";

	/** Constructor */
	public ExternalFindingsGroupDescriptionIndex(IStore store) {
		super(store);
	}

	/**
	 * Get the finding group with the given name for a given tool
	 */
	public ExternalAnalysisGroup getGroup(String name, EAnalysisTool analysisTool)
			throws StorageException {
		return StorageUtils.deserialize(
				store.getWithString(deriveGroupKey(name, analysisTool)));
	}

	/** Adds or updates the given groups */
	public void storeGroups(List<ExternalAnalysisGroup> groups, EAnalysisTool analysisTool)
			throws IOException, StorageException {
		PairList<byte[], byte[]> byteKeysValues = new PairList<>(groups.size());
		for (ExternalAnalysisGroup group : groups) {
			String key = deriveGroupKey(group.getGroupName(), analysisTool);
			byteKeysValues.add(StringUtils.stringToBytes(key),
					SerializationUtils.serializeToByteArray(group));
		}
		store.put(byteKeysValues);
	}

	/** Removes the group with the given name. */
	public void deleteGroup(String name, EAnalysisTool analysisTool) throws StorageException {
		store.removeWithString(deriveGroupKey(name, analysisTool));
	}

	/**
	 * A key for the group.
	 */
	private static String deriveGroupKey(String name, EAnalysisTool analysisTool)
			throws StorageException {
		if (name == null) {
			throw new StorageException("Finding group has no name.");
		}
		return GROUP_PREFIX + analysisTool.getReadableName() + KEY_SEGMENT_SEPARATOR + name;
	}

	/**
	 * A key for the description.
	 */
	private static String deriveDescriptionKey(String typeId, EAnalysisTool analysisTool)
			throws StorageException {
		if (typeId == null) {
			// The message names a group, but this check is on the description type ID; a null ID
			// is rejected before any key is built.
			throw new StorageException("Finding group has no name.");
		}
		return DESCRIPTION_PREFIX + analysisTool.getReadableName() + KEY_SEGMENT_SEPARATOR + typeId;
	}

	/** Returns all storred descriptions for an analysis tool */
	public List<ExternalFindingsDescription> getDescriptions(EAnalysisTool analysisTool)
			throws StorageException {
		ResultListCallback<ExternalFindingsDescription> callback = new ResultListCallback<>();
		// The trailing separator keeps the scan from matching tools whose readable name merely
		// starts with this one.
		store.scan(DESCRIPTION_PREFIX + analysisTool.getReadableName()
				+ KEY_SEGMENT_SEPARATOR, callback);
		return callback.getResultOrThrowException();
	}

	/** Returns all storred descriptions */
	public List<ExternalFindingsDescription> getAllDescriptions() throws StorageException {
		ResultListCallback<ExternalFindingsDescription> callback = new ResultListCallback<>();
		store.scan(DESCRIPTION_PREFIX, callback);
		return callback.getResultOrThrowException();
	}

	/** Returns all storred descriptions including the tool information */
	public PairList<ExternalFindingsDescription, EAnalysisTool> getAllDescriptionsWithTools() throws StorageException {
		PairList<ExternalFindingsDescription, EAnalysisTool> result = new PairList<>();

		// Get bytes first, to extract tool information from the keys
		PairList<byte[], byte[]> rawExternalFindings = new PairList<>();
		// Raw keys are scanned instead of using a deserializing callback, because the tool can
		// only be recovered from the key.
		store.scan(DESCRIPTION_PREFIX, new KeyValueCollectingCallback(rawExternalFindings));

		for (Pair<byte[], byte[]> rawExternalFinding : rawExternalFindings) {
			String key = StringUtils.bytesToString(rawExternalFinding.getFirst());
			EAnalysisTool tool = extractToolFromDescriptionKey(key);
			ExternalFindingsDescription findingsDescription = StorageUtils
					.deserialize(rawExternalFinding.getSecond());
			result.add(findingsDescription, tool);
		}
		return result;
	}

	/**
	 * Gets the tool ID from a full key for a description.
	 * @param descriptionKey a key like:
	 *                       "description:CheckStyle:checkstyle:JavadocMethod"
	 * @return The analys tool this description refers to
	 */
	private static EAnalysisTool extractToolFromDescriptionKey(String descriptionKey) {
		String keyWithoutPrefix = StringUtils.stripPrefix(descriptionKey, DESCRIPTION_PREFIX);
		// Only the first segment after the prefix is the tool, and the rest is the type ID, which
		// may itself contain ":". This requires the tool's readable name to contain no ":".
		String toolName = keyWithoutPrefix.split(KEY_SEGMENT_SEPARATOR)[0];
		// The lookup uses the readable name written into the key, so it has to match the name that
		// EAnalysisTool.fromName accepts.
		return EAnalysisTool.fromName(toolName);
	}

	/** Returns all stored groups for an analysis tool */
	public List<ExternalAnalysisGroup> getGroups(EAnalysisTool analysisTool)
			throws StorageException {
		ResultListCallback<ExternalAnalysisGroup> callback = new ResultListCallback<>();
		store.scan(GROUP_PREFIX + analysisTool.getReadableName() + KEY_SEGMENT_SEPARATOR,
				callback);
		return callback.getResultOrThrowException();
	}
	
	/** Returns all stored groups */
	public List<ExternalAnalysisGroup> getAllGroups()
			throws StorageException {
		ResultListCallback<ExternalAnalysisGroup> callback = new ResultListCallback<>();
		store.scan(GROUP_PREFIX, callback);
		return callback.getResultOrThrowException();
	}

	/**
	 * Get the description for a type.
	 */
	public ExternalFindingsDescription getDescription(String typeId, EAnalysisTool analysisTool)
			throws StorageException {
		return StorageUtils.deserialize(store
				.getWithString(deriveDescriptionKey(typeId, analysisTool)));
	}

	/** Adds or updates the given findings descritpions. */
	public void storeDescriptions(List<ExternalFindingsDescription> descriptions,
								  EAnalysisTool analysisTool)
			throws StorageException, IOException {
		// Descriptions with the same type ID in one call map to the same key, and the store
		// decides which one is kept.
		PairList<byte[], byte[]> byteKeysValues = new PairList<>();
		for (ExternalFindingsDescription description : descriptions) {
			String key = deriveDescriptionKey(description.getTypeId(), analysisTool);
			byteKeysValues.add(StringUtils.stringToBytes(key),
					SerializationUtils.serializeToByteArray(description));

		}
		store.put(byteKeysValues);
	}

	/**
	 * Removes the given description.
	 */
	public void deleteDescription(String typeId, EAnalysisTool analysisTool)
			throws StorageException {
		store.removeWithString(deriveDescriptionKey(typeId, analysisTool));
	}

	/** Copies the content of the given index to this index. */
	public void copyContentFrom(ExternalFindingsGroupDescriptionIndex otherIndex)
			throws StorageException {
		// Copies the entire store of the other index into this one, whatever the key prefixes.
		StorageUtils.copyStore(otherIndex.store, store);
	}
}
