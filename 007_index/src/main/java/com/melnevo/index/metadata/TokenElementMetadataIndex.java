package com.melnevo.index.metadata;

import com.melnevo.index.metadata.abap.AbapFileMetadata;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Stores the {@link IFileMetadata} for files.
 */
@Index(name = TokenElementMetadataIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED,
	EStorageOption.ABBREVIATE_STRINGS}, valueClasses = IFileMetadata.class)
public class TokenElementMetadataIndex extends IndexBase implements IProjectIndex {

	public static final String INDEX_NAME = "token-elements-metadata";

	/**
	 * List containing all implementations of {@link IFileMetadata}. We use the *position* of the classes in this list
	 * to index them below.
	 *
	 * <p><b>Important</b>: Only ever add new implementations to the list, **never change/remove existing entries** as
	 * that would make the index inconsistent.</p>
	 */
	private static final List<Class<? extends IFileMetadata>> META_DATA_CLASSES = List.of(AbapFileMetadata.class);
	// Maps each class to its position in META_DATA_CLASSES; the byte cast limits the list to 128
	// entries before positions turn negative.
	private static final Map<Class<? extends IFileMetadata>, Byte> META_DATA_CLASS_INDEX = new HashMap<>();

	static {
		for (int i = 0; i < META_DATA_CLASSES.size(); i++) {
			META_DATA_CLASS_INDEX.put(META_DATA_CLASSES.get(i), (byte) i);
		}
	}

	public TokenElementMetadataIndex(IStore store) {
		super(store);
	}

	/** Stores the metadata using the provided uniform paths as keys. */
	public void storeMetadata(PairList<String, ? extends IFileMetadata> filesToMetadata) throws StorageException {
		PairList<byte[], byte[]> keysValues = new PairList<>();

		// One abbreviation per path, in the same order, so index i still refers to the i-th pair.
		List<Integer> abbreviated = store.getAbbreviator().abbreviate(filesToMetadata.extractFirstList());
		for (int i = 0; i < filesToMetadata.size(); i++) {
			byte[] key = makeKey(abbreviated.get(i), filesToMetadata.getSecond(i).getClass());
			keysValues.add(key, StorageUtils.serialize((Serializable) filesToMetadata.getSecond(i)));
		}
		store.put(keysValues);
	}

	/**
	 * Builds index keys consisting of the abbreviated path of the uniform path and a byte indicating the implemented
	 * meta data (in the range of {@code MetaDataClasses.size()}).
	 */
	private static byte[] makeKey(int abbreviatedUniformPath,
								 Class<? extends IFileMetadata> metaDataClass) {
		Byte metaDataClassByte = META_DATA_CLASS_INDEX.get(metaDataClass);
		// Classes not listed in META_DATA_CLASSES cannot be stored, as they have no key byte.
		if (metaDataClassByte == null) {
			throw new AssertionError(
					"Trying to insert meta-data class " + metaDataClass + " which was not registered in this index!");
		}
		return makeKey(abbreviatedUniformPath, metaDataClassByte);
	}

	/**
	 * Builds index keys consisting of the abbreviated path of the uniform path and a byte indicating the implemented
	 * meta data (in the range of {@code
	 * MetaDataClass.size()}).
	 */
	private static byte[] makeKey(int abbreviatedUniformPath, byte metaDataClassByte) {
		// Key layout is a 4-byte abbreviated path followed by 1 class byte, 5 bytes in all;
		// unabbreviateKeys reads the leading int back.
		byte[] key = new byte[Integer.BYTES + Byte.BYTES];
		ByteArrayUtils.putIntIntoByteArray(key, 0, abbreviatedUniformPath);
		key[Integer.BYTES] = metaDataClassByte;
		return key;
	}

	/**
	 * Retrieves metadata for the provided uniform paths or an empty list if no meta-data could be found. The order of
	 * the returned list is guaranteed to match the order of the list of uniform paths.
	 */
	public List<List<IFileMetadata>> getMetadataForFiles(List<String> uniformPaths) throws StorageException {
		// Values come back grouped per path: with two classes, path i uses slots 2i and 2i+1.
		List<byte[]> values = store.get(getAllMetaDataKeys(uniformPaths));

		List<List<IFileMetadata>> result = new ArrayList<>();
		for (int i = 0; i < uniformPaths.size(); i++) {
			List<IFileMetadata> metadata = null;
			for (byte metaDataIndex = 0; metaDataIndex < META_DATA_CLASSES.size(); metaDataIndex++) {
				byte[] value = values.get(i * META_DATA_CLASSES.size() + metaDataIndex);
				if (value != null) {
					if (metadata == null) {
						metadata = new ArrayList<>(1);
					}
					metadata.add(StorageUtils.deserialize(value));
				}
			}
			// Paths without any metadata get an empty list, never null, so the result always has
			// one entry per path.
			result.add(Objects.requireNonNullElse(metadata, Collections.emptyList()));
		}

		return result;
	}

	/**
	 * Retrieves metadata for the provided uniform path with the provided type.
	 */
	public <T extends IFileMetadata> Optional<T> getMetadataOfTypeForFile(String uniformPath,
																		  Class<T> fileMetadataClass)
			throws StorageException {
		byte[] value = store
				.get(makeKey(store.getAbbreviator().abbreviate(uniformPath), fileMetadataClass));
		// A missing key yields an empty Optional when deserialize returns null for a null value.
		return Optional.ofNullable(StorageUtils.deserialize(value));
	}

	/**
	 * Removes all metadata for the provided uniform paths.
	 */
	public void removeMetadata(List<String> files) throws StorageException {
		store.remove(getAllMetaDataKeys(files));
	}

	/**
	 * Returns all index keys for the provided paths and all meta data classes.
	 *
	 * @see #makeKey(int, byte)
	 */
	private List<byte[]> getAllMetaDataKeys(List<String> files) throws StorageException {
		List<byte[]> allMetaDataKeys = new ArrayList<>();

		for (int abbreviated : store.getAbbreviator().abbreviate(files)) {
			// Every registered class gets a key even when the path holds no metadata of that
			// class; removing such keys is harmless.
			for (byte metaDataIndex = 0; metaDataIndex < META_DATA_CLASSES.size(); metaDataIndex++) {
				allMetaDataKeys.add(makeKey(abbreviated, metaDataIndex));
			}
		}
		return allMetaDataKeys;
	}

	public ListMap<String, IFileMetadata> getMetadataForKeys(List<StorageKey> keys) throws StorageException {
		List<String> uniformPaths = unabbreviateKeys(keys);

		// Values are expected in the same order as keys so that uniformPaths and values line up by
		// index.
		List<byte[]> values = store.get(keys.stream().map(StorageKey::getKey).toList());

		ListMap<String, IFileMetadata> result = new ListMap<>();
		for (int i = 0; i < uniformPaths.size(); i++) {
			byte[] value = values.get(i);
			if (value != null) {
				result.add(uniformPaths.get(i), StorageUtils.deserialize(value));
			}
		}
		return result;
	}

	public List<String> unabbreviateKeys(List<StorageKey> keys) throws StorageException {
		return store.getAbbreviator()
				.unabbreviate(keys.stream().map(key -> ByteBuffer.wrap(key.getKey()).getInt()).toList());
	}
}
