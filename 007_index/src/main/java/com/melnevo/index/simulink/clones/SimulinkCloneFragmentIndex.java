package com.melnevo.index.simulink.clones;

import com.melnevo.index.utils.StringPoolDeserializer;
import com.melnevo.index.utils.StringPoolSerializer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index for storing Simulink clone fragments by their raw key.
 */
@Index(name = SimulinkCloneFragmentIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED }, valueClasses = byte[].class)
public class SimulinkCloneFragmentIndex extends IndexBase implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "simulink-clone-fragments";

	/** Constructor. */
	public SimulinkCloneFragmentIndex(IStore store) {
		super(store);
	}

	/** Inserts the given fragments, grouped by their raw key. */
	public void insertFragments(List<SimulinkCloneFragment> fragments) throws StorageException {
		Map<String, List<SimulinkCloneFragment>> fragmentByRawKey = fragments.stream()
				.collect(Collectors.groupingBy(SimulinkCloneFragment::getRawKey));

		PairList<String, byte[]> keysValues = new PairList<>();
		for (Map.Entry<String, List<SimulinkCloneFragment>> entry : fragmentByRawKey.entrySet()) {
			// All fragments of one parent share one stored value, so a later insert for the same
			// raw key replaces the whole group.
			keysValues.add(entry.getKey(), serializeFragments(entry.getValue()));
		}
		store.putWithStrings(keysValues);
	}

	/** Remove all fragments for the given uniform paths. */
	public void deleteFragmentsForModels(List<String> uniformPaths) throws StorageException {
		for (String uniformPath : uniformPaths) {
			// The separator is part of the prefix so that removing "a" does not also remove
			// fragments of a path such as "ab".
			store.removeByPrefix(StringUtils.stringToBytes(uniformPath + SimulinkCloneFragment.SEPARATOR));
		}
	}

	/** Returns the fragments for the given raw keys. */
	public List<List<SimulinkCloneFragment>> getFragmentsForRawKeys(List<String> rawKeys) throws StorageException {
		// Values are matched to keys by position, so a missing key needs a null value in its slot;
		// deserializeFragments returns an empty list for it.
		List<byte[]> values = store.getWithStrings(rawKeys);

		List<List<SimulinkCloneFragment>> result = new ArrayList<>();
		for (int i = 0; i < rawKeys.size(); i++) {
			Pair<String, String> uniformPathAndParentId = SimulinkCloneFragment.splitRawKey(rawKeys.get(i));
			result.add(deserializeFragments(uniformPathAndParentId.getFirst(), uniformPathAndParentId.getSecond(),
					values.get(i)));
		}
		return result;
	}

	/**
	 * Returns the fragments for the given uniform path using a prefix scan on raw keys. Returns a list of parent IDs
	 * and their corresponding fragments.
	 */
	public PairList<String, List<SimulinkCloneFragment>> getFragmentsForUniformPath(String uniformPath)
			throws StorageException {
		String prefix = uniformPath + SimulinkCloneFragment.SEPARATOR;
		PairList<String, List<SimulinkCloneFragment>> result = new PairList<>();
		store.scan(prefix, (key, value) -> {
			String parentId = StringUtils.bytesToString(key).substring(prefix.length());
			List<SimulinkCloneFragment> fragments = deserializeFragments(uniformPath, parentId, value);
			// Access is synchronized because the scan callback may run concurrently. The result
			// order is then not fixed, which is why callers sort it.
			synchronized (result) {
				result.add(parentId, fragments);
			}
		});
		return result;
	}

	/** Takes a list of {@link SimulinkCloneFragment} and serializes it into a byte array. */
	private static byte[] serializeFragments(List<SimulinkCloneFragment> fragments) {
		// This sorts the caller's list in place, so the list must be mutable. Sorting by hash
		// makes the stored bytes independent of input order.
		fragments.sort(Comparator.comparing(SimulinkCloneFragment::getHash));
		StringPoolSerializer serializer = new StringPoolSerializer() {
			@Override
			protected void serializeData(DataOutputStream dos) throws IOException {
				dos.writeInt(fragments.size());

				for (SimulinkCloneFragment fragment : fragments) {
					dos.writeLong(fragment.getHash());

					List<String> blockNames = fragment.getBlockNames();
					// Only one byte is written for the block count, and it is read back as a
					// signed byte. Counts above 127 therefore come back wrong.
					dos.writeByte(blockNames.size());

					for (String blockName : blockNames) {
						writeString(blockName, dos);
					}
				}
			}
		};
		// Every block name is added to the string pool before serialize runs, so that writeString
		// can refer to it.
		fragments.stream().flatMap(f -> f.getBlockNames().stream()).forEach(serializer::addString);
		return serializer.serialize();
	}

	/** Takes a byte array and deserializes it into a list of {@link SimulinkCloneFragment}. */
	private static List<SimulinkCloneFragment> deserializeFragments(String uniformPath, String parentId, byte[] data) {
		List<SimulinkCloneFragment> result = new ArrayList<>();
		if (data == null) {
			// no entry stored for this key
			return result;
		}
		new StringPoolDeserializer() {
			@Override
			protected void deserializeData(DataInputStream din) throws IOException {
				int size = din.readInt();
				for (int i = 0; i < size; ++i) {
					long hash = din.readLong();
					int blockCount = din.readByte();
					List<String> blockNames = new ArrayList<>();
					for (int j = 0; j < blockCount; ++j) {
						blockNames.add(readString(din));
					}
					result.add(new SimulinkCloneFragment(uniformPath, parentId, blockNames, hash));
				}
			}
		}.deserialize(data);
		return result;
	}
}
