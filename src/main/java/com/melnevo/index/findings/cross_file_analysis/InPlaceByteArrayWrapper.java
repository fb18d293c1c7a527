package com.melnevo.index.findings.cross_file_analysis;

import java.io.Serial;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Wraps a byte array in place, i.e. without copying it, so that it can be used as key or value of the
 * byte-array based indexes. Equality and hash code go by the content of the array and the class of the wrapper.
 * The wrapped array must not be changed while wrapped.
 */
@IndexValueClass
public class InPlaceByteArrayWrapper implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Stores lists of wrapped byte arrays, each array with its length. */
	public static final ISerializer<List<InPlaceByteArrayWrapper>, byte[]> LIST_OF_BYTE_ARRAY_SERIALIZER = ISerializer
			.forList(ISerializer.of(InPlaceByteArrayWrapper::getBytes, InPlaceByteArrayWrapper::new));

	/** The wrapped bytes. */
	private final byte[] bytes;

	/** Constructor. */
	public InPlaceByteArrayWrapper(byte[] bytes) {
		this.bytes = bytes;
	}

	/** Returns the wrapped bytes (not a copy). */
	public byte[] getBytes() {
		return bytes;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || getClass() != other.getClass()) {
			return false;
		}
		return Arrays.equals(bytes, ((InPlaceByteArrayWrapper) other).bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}

	@Override
	public String toString() {
		return Arrays.toString(bytes);
	}
}
