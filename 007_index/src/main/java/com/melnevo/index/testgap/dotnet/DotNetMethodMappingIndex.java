/*
 * Maps .NET profiler ids, keyed by lowercased assembly name plus "#!#" plus method token, to a
 * SourceLocation of uniform path and line region. Reads, bulk writes and deletes go through a
 * ValueIndex that uses the shared serializer. replaceMappings works on the same underlying store
 * directly. It prefix-scans one assembly's raw bytes, writes only entries whose serialized bytes
 * differ, and deletes keys no longer mapped. Both paths wrap one IStore and depend on the same key
 * format and byte layout.
 */
package com.melnevo.index.testgap.dotnet;

import com.melnevo.index.testgap.SourceLocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;

@Index(name = DotNetMethodMappingIndex.INDEX_NAME, options = { EStorageOption.BACKUP, EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED, EStorageOption.NO_ROLLBACK })
/**
 * Index holding the profiler id &lt;-&gt; uniform path and region mappings.
 */
public class DotNetMethodMappingIndex implements IProjectIndex {

	/** Branched Index */
	public static final String INDEX_NAME = "dot-net-method-mappings";

	// The byte layout is writeUTF of the path, then the region start and end as ints; deserialize
	// must read them back in this exact order. Equal locations must give equal bytes, because
	// replaceMappings compares these bytes to skip unchanged entries.
	private static final ISerializer<SourceLocation, byte[]> SERIALIZER = new ISerializer<SourceLocation, byte[]>() {
		@Override
		public byte @NonNull [] serialize(@NonNull SourceLocation location) throws StorageException {
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos)) {
				dos.writeUTF(location.getUniformPath());
				dos.writeInt(location.getRegion().getStart());
				dos.writeInt(location.getRegion().getEnd());
				dos.flush();
				return baos.toByteArray();
			} catch (IOException e) {
				throw new StorageException(e);
			}
		}

		@Override
		public @NonNull SourceLocation deserialize(byte @NonNull [] bytes) throws StorageException {
			try (DataInputStream din = new DataInputStream(new ByteArrayInputStream(bytes))) {
				String sourceFile = din.readUTF();
				LineBasedRegion region = new LineBasedRegion(din.readInt(), din.readInt());
				return new SourceLocation(region, sourceFile);
			} catch (IOException e) {
				throw new StorageException(e);
			}
		}
	};

	/**
	 * This index is a row sorted index which has as row key the pattern
	 * [lowercased_assembly_name]#!#[method_token] and as value the serialization of
	 * (uniform_path, region)
	 */
	private final ValueIndex<SourceLocation> delegate;
	// Raw view of the same store that backs the delegate, used by replaceMappings for prefix scans
	// and byte-level puts and removes.
	private final ConvenientStore store;

	public DotNetMethodMappingIndex(IStore store) {
		this.store = new ConvenientStore(store);
		this.delegate = ValueIndex.of(store, SERIALIZER);
	}

	/**
	 * Fetches the list of source locations for the given list of profiler id
	 * assembly pairs.
	 */
	public List<SourceLocation> getSourceLocations(List<ProfilerIdFeature> features) throws StorageException {
		// Each feature becomes a key in the same format that replaceMappings writes.
		List<String> keys = CollectionUtils.map(features,
				feature -> createKey(feature.getAssemblyName(), feature.getMethodToken()));
		return delegate.getValues(keys);
	}

	private static String createKey(String assemblyName, String methodToken) {
		// Only the assembly name is lowercased, so ("MyLib", "0600001") becomes "mylib#!#0600001".
		// An empty token gives the prefix "mylib#!#" that covers all keys of that assembly.
		return assemblyName.toLowerCase() + "#!#" + methodToken;
	}

	/**
	 * Replaces the existing mappings for the given assembly name.
	 */
	public void replaceMappings(String assemblyName, PairList<String, SourceLocation> mappings)
			throws StorageException {
		Map<String, byte[]> existingValues = new HashMap<>();
		store.scan(createKey(assemblyName, ""), (key, value) -> {
			// The HashMap is guarded so its puts stay consistent if the store invokes the callback
			// from more than one thread.
			synchronized (existingValues) {
				existingValues.put(StringUtils.bytesToString(key), value);
			}
		});

		PairList<String, byte[]> valuesToSet = new PairList<>();
		// Every existing key starts out as a removal candidate. Each key in the new mappings is
		// struck out, and whatever remains is deleted, so empty mappings clear the assembly.
		Set<String> keysToRemove = new HashSet<>(existingValues.keySet());
		for (int i = 0; i < mappings.size(); ++i) {
			String key = createKey(assemblyName, mappings.getFirst(i));
			keysToRemove.remove(key);

			byte[] value = SERIALIZER.serialize(mappings.getSecond(i));
			// For a new key the existing value is null, so Arrays.equals is false and the key is
			// written.
			if (!Arrays.equals(existingValues.get(key), value)) {
				valuesToSet.add(key, value);
			}
		}
		// Both empty checks skip the store call when nothing changed. A key never lands in both
		// sets, because every mapped key was taken out of keysToRemove.
		if (!valuesToSet.isEmpty()) {
			store.putWithStrings(valuesToSet);
		}
		if (!keysToRemove.isEmpty()) {
			store.removeWithStrings(new ArrayList<>(keysToRemove));
		}
	}

	/**
	 * Removes the mappings for the given assembly from the index.
	 */
	public void clearAssemblyInfo(String assemblyName) throws StorageException {
		// Deletes every entry under this assembly's key prefix.
		delegate.removeEntriesStartingWith(List.of(createKey(assemblyName, "")));
	}

	/**
	 * Gets all mappings in the index.
	 */
	public PairList<String, SourceLocation> getAllMappings() throws StorageException {
		return delegate.getAllEntries();
	}

	/** Remove all index entries. */
	public void removeAllMappings() throws StorageException {
		delegate.removeAllEntries();
	}

	/** Set index entries. */
	public void setMappings(PairList<String, SourceLocation> mappings) throws StorageException {
		delegate.setValues(mappings);
	}
}
