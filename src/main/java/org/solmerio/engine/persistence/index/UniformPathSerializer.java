package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.IStorageAbbreviator;
import org.solmerio.engine.persistence.store.util.StorageAbbreviation;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Serializer of {@link UniformPath}s as store keys or values.
 */
public abstract class UniformPathSerializer implements ISerializer<UniformPath, byte[]> {

	/**
	 * Returns a serializer storing a uniform path as the 4 bytes of the abbreviation of its whole string form. Lists
	 * of paths are abbreviated in one batch.
	 */
	public static UniformPathSerializer fullAbbreviatingSerializer(IStorageAbbreviator abbreviator) {
		return new FullAbbreviatingSerializer(abbreviator);
	}

	/** Serializer storing the abbreviation of the whole string form of a path. */
	private static class FullAbbreviatingSerializer extends UniformPathSerializer {

		/** The abbreviator of the path strings. */
		private final IStorageAbbreviator abbreviator;

		/** Constructor. */
		private FullAbbreviatingSerializer(IStorageAbbreviator abbreviator) {
			this.abbreviator = abbreviator;
		}

		/** {@inheritDoc} */
		@Override
		public byte[] serialize(UniformPath value) throws StorageException {
			return abbreviator.abbreviate(value.toString()).toByteArray();
		}

		/** {@inheritDoc} */
		@Override
		public UniformPath deserialize(byte[] serialized) throws StorageException {
			return deserializeAll(List.of(serialized)).get(0);
		}

		/** {@inheritDoc} */
		@Override
		public List<byte[]> serializeAll(Collection<? extends UniformPath> values) throws StorageException {
			List<String> paths = new ArrayList<>(values.size());
			for (UniformPath value : values) {
				paths.add(value.toString());
			}
			List<byte[]> result = new ArrayList<>(values.size());
			for (StorageAbbreviation abbreviation : abbreviator.abbreviateAll(paths)) {
				result.add(abbreviation.toByteArray());
			}
			return result;
		}

		/** {@inheritDoc} */
		@Override
		public List<UniformPath> deserializeAll(Collection<? extends byte[]> serializedValues)
				throws StorageException {
			List<StorageAbbreviation> abbreviations = new ArrayList<>(serializedValues.size());
			for (byte[] serialized : serializedValues) {
				abbreviations.add(StorageAbbreviation.readFrom(serialized, 0));
			}
			List<UniformPath> result = new ArrayList<>(abbreviations.size());
			for (String path : abbreviator.unabbreviateAll(abbreviations)) {
				result.add(UniformPath.parse(path));
			}
			return result;
		}
	}
}
