package com.melnevo.index.resource;

import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * An index capable of holding compile command strings. For more information see {@link CompilationCommand}.
 */
@Index(name = CompileCommandIndex.INDEX_NAME, valueClasses = {
		CompilationCommand.class}, options = {EStorageOption.BRANCHED, EStorageOption.COMPRESSED})
public class CompileCommandIndex extends IndexBase implements IProjectIndex {

	/** The index name. */
	public static final String INDEX_NAME = "compile-commands";

	/**
	 * Constructor.
	 *
	 * @param store
	 *              the store to be used for the index
	 */
	public CompileCommandIndex(IStore store) {
		// Values are CompilationCommand objects, stored through Java serialization under uniform
		// path keys.
		super(store);
	}

	/**
	 * Returns the compile commands for the given uniform paths.
	 */
	public List<CompilationCommand> getCommands(List<String> uniformPaths) throws StorageException {
		// The result is parallel to the input; paths with no stored command come back as null.
		return CollectionUtils.mapWithException(store.getWithStrings(uniformPaths),
				value -> StorageUtils.<CompilationCommand>deserialize(value));
	}

	/**
	 * Stores the given compile commands under the given uniform paths, skipping unchanged ones.
	 */
	public void putCommands(PairList<String, CompilationCommand> pathAndCommand) throws StorageException {
		// The current values are read first, so only changed commands are written again.
		List<byte[]> currentValues = store.getWithStrings(pathAndCommand.getFirstList());
		PairList<String, byte[]> keysValues = new PairList<>();
		for (int i = 0; i < pathAndCommand.size(); i++) {
			byte[] serializedValue = StorageUtils.serialize(pathAndCommand.getSecond(i));
			// Comparing serialized bytes means equal commands with identical serialized form are
			// skipped; a missing current value never equals, so new paths are always written.
			if (!Arrays.equals(currentValues.get(i), serializedValue)) {
				keysValues.add(pathAndCommand.getFirst(i), serializedValue);
			}
		}
		store.putWithStrings(keysValues);
	}
}
