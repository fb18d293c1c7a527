package com.melnevo.index.tests.information_retrieval.data;

import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageAbbreviation;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;

/** Representation of a term. */
@IndexValueClass
public class Term {

	/** ID for this term. */
	private final int termId;

	/**
	 * Temporary storage for the {@link StorageAbbreviation} to save lookups.
	 */
	private transient StorageAbbreviation abbreviation;

	/** Constructor. */
	public Term(int termId) {
		// No abbreviation is stored here; getAbbreviation creates it lazily when first needed.
		this.termId = termId;
	}

	/** Constructor. */
	public Term(StorageAbbreviation abbreviation) {
		termId = abbreviation.getId();
		this.abbreviation = abbreviation;
	}

	@Override
	public boolean equals(Object o) {
		// Equality and hash depend only on the id, so a cached abbreviation never affects
		// comparisons or map keys.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		Term term = (Term) o;
		return termId == term.termId;
	}

	@Override
	public int hashCode() {
		return termId;
	}

	/** Returns the ID. */
	public int getTermId() {
		return termId;
	}

	/**
	 * Returns a {@link StorageAbbreviation} instance that can be used for
	 * expanding this term.
	 */
	public StorageAbbreviation getAbbreviation() {
		// The cache is transient and not part of the key bytes, so deserialized terms always
		// rebuild it here on demand.
		if (abbreviation == null) {
			abbreviation = StorageAbbreviation.of(termId);
		}
		return abbreviation;
	}

	/** Key for storing the Term via ISerializer */
	private byte[] getAsKey() {
		// The serialized form is just the int id, so serialize and deserialize round-trip only the
		// id.
		return ByteArrayUtils.intToByteArray(termId);
	}

	/** Serializer for term */
	public static class Serializer implements ISerializer<Term, byte[]> {

		/** {@inheritDoc} */
		@Override
		public byte @NonNull [] serialize(@NonNull Term value) throws StorageException {
			return value.getAsKey();
		}

		/** {@inheritDoc} */
		@Override
		public @NonNull Term deserialize(byte @NonNull [] value) throws StorageException {
			return new Term(ByteArrayUtils.byteArrayToInt(value));
		}
	}
}
