package com.melnevo.index.simulink.clones;

import com.melnevo.index.utils.StringPoolDeserializer;
import com.melnevo.index.utils.StringPoolSerializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Index that stores {@link SimulinkCloneFragment}s per block hash. Keys are the
 * block hash and values are a list with all {@link SimulinkCloneFragment}s
 * (that is the corresponding file information) that contain a block with the
 * given hash.
 */
@Index(name = InvertedSimulinkCloneFragmentIndex.INDEX_NAME, options = {
		EStorageOption.BRANCHED, EStorageOption.COMPRESSED }, valueClasses = { SimulinkCloneFragment.class })
public class InvertedSimulinkCloneFragmentIndex extends IndexBase implements IProjectIndex {

	/** The index name. */
	public static final String INDEX_NAME = "inverted-simulink-clone-fragments";

	/** Creates the index for the given store. */
	public InvertedSimulinkCloneFragmentIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns a list with all passed keys with corresponding clone fragment lists.
	 */
	public List<List<SimulinkCloneFragment>> getFragmentLists(List<Long> hashes) throws StorageException {
		// The store returns values in key order; index i of values belongs to hashes.get(i), with
		// null for absent keys.
		List<byte[]> values = store.get(CollectionUtils.map(hashes, ByteArrayUtils::longToByteArray));

		List<List<SimulinkCloneFragment>> result = new ArrayList<>();
		for (int i = 0; i < hashes.size(); i++) {
			// Missing entries become empty lists, so the result always has one list per hash.
			result.add(deserializeFragments(hashes.get(i), values.get(i)));
		}
		return result;
	}

	/**
	 * Updates the list of clone fragments for each hash. If the list is empty, the
	 * entry is removed.
	 */
	public void updateFragmentLists(List<Long> hashes, List<List<SimulinkCloneFragment>> fragments) throws StorageException {
		// Lists are matched by position, so differing sizes would pair fragments with the wrong
		// hash.
		CCSMAssert.isTrue(hashes.size() == fragments.size(), "Hashes and fragments must have same size!");

		List<byte[]> toDelete = new ArrayList<>();
		PairList<byte[], byte[]> toAdd = new PairList<>();
		for (int i = 0; i < hashes.size(); i++) {
			byte[] key = ByteArrayUtils.longToByteArray(hashes.get(i));
			// Null or empty lists delete the entry instead of storing an empty value.
			if (CollectionUtils.isNullOrEmpty(fragments.get(i))) {
				toDelete.add(key);
			} else {
				toAdd.add(key, serializeFragments(fragments.get(i)));
			}
		}
		// Store calls are skipped for empty batches.
		if (!toDelete.isEmpty()) {
			store.remove(toDelete);
		}
		if (!toAdd.isEmpty()) {
			store.put(toAdd);
		}
	}

	/** Removes the entry for the given keys. */
	public void deleteFragmentLists(List<Long> keys) throws StorageException {
		if (!keys.isEmpty()) {
			store.remove(keys.stream().map(ByteArrayUtils::longToByteArray).toList());
		}
	}

	/**
	 * Converts the list of fragments to a byte array.
	 *
	 * <p>
	 * Since many string-based data is present, we use a {@link StringPoolSerializer} to optimize the
	 * size of the generated serialization. This also requires that we use a fixed order.
	 */
	private static byte[] serializeFragments(List<SimulinkCloneFragment> fragments) {
		// Sorts the caller's list in place; equal content then serializes to identical bytes.
		fragments.sort(Comparator.comparing(SimulinkCloneFragment::getUniformPath).thenComparing(SimulinkCloneFragment::getParentId));

		StringPoolSerializer serializer = new StringPoolSerializer() {
			@Override
			protected void serializeData(DataOutputStream dos) throws IOException {
				dos.writeInt(fragments.size());
				for (SimulinkCloneFragment fragment : fragments) {
					writeString(fragment.getUniformPath(), dos);
					writeString(fragment.getParentId(), dos);

					List<String> blockNames = fragment.getBlockNames();
					// The count is written as one byte, so the format holds at most 127 block
					// names per fragment when read back as a signed byte.
					dos.writeByte(blockNames.size());
					for (String blockName : blockNames) {
						writeString(blockName, dos);
					}
				}
			}
		};

		// All strings must be registered in the pool before serialize() writes the data that
		// refers to them.
		for (SimulinkCloneFragment fragment : fragments) {
			serializer.addString(fragment.getUniformPath());
			serializer.addString(fragment.getParentId());
			fragment.getBlockNames().forEach(serializer::addString);
		}

		return serializer.serialize();
	}

	/** Converts the byte array to a list of fragments. */
	private static List<SimulinkCloneFragment> deserializeFragments(long hash, byte[] data) {
		List<SimulinkCloneFragment> result = new ArrayList<>();
		if (data == null) {
			return result;
		}

		new StringPoolDeserializer() {
			@Override
			protected void deserializeData(DataInputStream din) throws IOException {
				int size = din.readInt();
				for (int i = 0; i < size; i++) {
					String uniformPath = readString(din);
					String parentId = readString(din);

					// Read as signed byte, matching the single byte written during serialization.
					int blockCount = din.readByte();
					List<String> blockNames = new ArrayList<>();
					for (int j = 0; j < blockCount; j++) {
						blockNames.add(readString(din));
					}

					// The hash is not stored in the value; it is taken from the key used for the
					// lookup.
					result.add(new SimulinkCloneFragment(uniformPath, parentId, blockNames, hash));
				}
			}
		}.deserialize(data);

		return result;
	}
}
