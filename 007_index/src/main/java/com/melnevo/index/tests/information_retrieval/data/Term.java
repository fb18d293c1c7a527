package com.melnevo.index.tests.information_retrieval.data;

import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageAbbreviation;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;

/**
 * A {@link Term} is a unique term used in the index. It contains a unique id for the term.
 */
@IndexValueClass
public class Term implements Comparable<Term> {

    /**
     * A term in extracted IR terms.
     */
    private final int termId;

    /**
     * Creates a {@link Term} from a given term Id
     */
    public Term(int termId) {
        this.termId = termId;
    }

    @Override
    public boolean equals(Object o) {
        // Exact class comparison keeps equality symmetric should a subclass appear.
        if (o == null || getClass() != o.getClass()) return false;
        Term term = (Term) o;
        return termId == term.termId;
    }

    @Override
    public int hashCode() {
        // The id itself is the hash, which agrees with equals on termId.
        return termId;
    }

    /** Returns the id of the {@link Term}. */
    public int getTermId() {
        return this.termId;
    }

    /** Returns a {@link StorageAbbreviation} that can be used for expanding this term. */
    public StorageAbbreviation getAbbreviation() {
        return StorageAbbreviation.of(termId);
    }

    /** Gets the binary representation of the {@link #termId}. */
    private byte[] getAsKey() {
        // The key is the id as a single int in byte form; deserialize reads it back from offset 0,
        // so both sides must use the same ByteArrayUtils layout.
        return ByteArrayUtils.intsToByteArray(new int[]{this.termId});
    }

    @Override
    public int compareTo(@NonNull Term other) {
        return Integer.compare(this.termId, other.termId);
    }

    /**
     * Makes the {@link Term} serializable for storage to disk.
     */
    public static class Serializer implements ISerializer<Term, byte[]> {

        @Override
        public byte @NonNull [] serialize(@NonNull Term value) throws StorageException {
            return value.getAsKey();
        }

        @Override
        public @NonNull Term deserialize(byte @NonNull [] value) throws StorageException {
            // Only the first int of the array is read; extra bytes are ignored.
            return new Term(ByteArrayUtils.getIntFromByteArray(value, 0));
        }
    }

}
