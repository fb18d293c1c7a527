package com.melnevo.index.report;

import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A bloom filter implementation that uses the MurmurHash3 128-bit hash function and double hashing to compute
 * k-hashes based on two base hashes (h1, h2). It stores byte array data in a long[] bit container.
 */
@IndexValueClass
public class ByteArrayBloomFilter implements Serializable {

	private static final HashFunction HASH_FUNCTION = Hashing.murmur3_128();
	private static final long serialVersionUID = 1L;
	private int hashFunctionCount;
	private long[] data;

	private ByteArrayBloomFilter(int numberOfBytesInMemory, int hashFunctionCount) {
		if (numberOfBytesInMemory < 8) {
			throw new IllegalArgumentException("Size must be a power of 2 and at least 8 bytes.");
		}
		this.hashFunctionCount = hashFunctionCount;
		this.data = new long[(int) Math.ceil(numberOfBytesInMemory / 8.0)];
	}

	/**
	 * Adds a byte array element to the bloom filter.
	 *
	 * @param element The byte[] to add.
	 */
	public void add(byte[] element) {
		HashCode hashCode = HASH_FUNCTION.hashBytes(element);

		long hash1 = hashCode.asLong();
		long hash2 = ByteBuffer.wrap(hashCode.asBytes()).getLong(8);

		// Gives the highest bit index, for example 2 longs give 128 bits and mask 127. The AND
		// acts as a modulo only when the bit count is a power of two; for other sizes some bits
		// can never be reached.
		int bitMask = (data.length << 6) - 1;

		for (int i = 0; i < hashFunctionCount; i++) {
			// Double hashing: the i-th hash is h1 + i*h2, so k positions come from a single
			// murmur3 call. Overflow wraps silently, which is harmless because only the low bits
			// are used.
			long combinedHash = hash1 + (i * hash2);
			int bitIdx = (int) (combinedHash & bitMask);

			// Upper bits pick the long and the low 6 bits pick the bit inside it (64 bits per
			// long).
			int longIdx = bitIdx >>> 6;
			int bitWithinLong = bitIdx & 63;

			data[longIdx] |= (1L << bitWithinLong);
		}
	}

	/**
	 * Checks the membership of a byte array element.
	 *
	 * @param element The byte[] to check.
	 * @return true if the element is possibly in the set, false if it is definitely not.
	 */
	public boolean contains(byte[] element) {
		HashCode hashCode = HASH_FUNCTION.hashBytes(element);

		long hash1 = hashCode.asLong();
		long hash2 = ByteBuffer.wrap(hashCode.asBytes()).getLong(8);

		int bitMask = (data.length << 6) - 1;

		// Must derive positions exactly as add() does, so a stored element always tests true;
		// false positives are still possible.
		for (int i = 0; i < hashFunctionCount; i++) {
			long combinedHash = hash1 + (i * hash2);
			int bitIdx = (int) (combinedHash & bitMask);

			int longIdx = bitIdx >>> 6;
			int bitWithinLong = bitIdx & 63;

			if ((data[longIdx] & (1L << bitWithinLong)) == 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks if the current bloom filter likely intersects with the given filter.
	 *
	 * @throws IllegalArgumentException if the filters are not compatible.
	 */
	public boolean likelyIntersectsWith(ByteArrayBloomFilter other) {
		if (!isCompatibleWith(other)) {
			throw new IllegalArgumentException("Filters must be same size to intersect.");
		}

		// Reports an overlap as soon as any bit is set in both filters. That only means the sets
		// likely share an element, not that they certainly do.
		for (int i = 0; i < data.length; i++) {
			if ((data[i] & other.data[i]) != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Two `ByteArrayBloomFilter` instances are only compatible if they have the same capacity and hash count.
	 */
	public boolean isCompatibleWith(ByteArrayBloomFilter other) {
		if (other == null) {
			return false;
		}
		// Filters can only be compared bit by bit when the array length and the hash count match,
		// since otherwise the same element maps to different bits.
		return this.data.length == other.data.length && this.hashFunctionCount == other.hashFunctionCount;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		ByteArrayBloomFilter that = (ByteArrayBloomFilter) o;
		if (hashFunctionCount != that.hashFunctionCount) return false;

		return Arrays.equals(data, that.data);
	}

	@Override
	public int hashCode() {
		return Objects.hash(hashFunctionCount, Arrays.hashCode(data));
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// This is a custom wire format of count, length and then the raw longs. readObject must
		// read these fields in the same order.
		out.writeInt(hashFunctionCount);
		out.writeInt(data.length);

		for (long value : data) {
			out.writeLong(value);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		hashFunctionCount = in.readInt();
		int dataLength = in.readInt();
		data = new long[dataLength];

		for (int i = 0; i < dataLength; i++) {
			data[i] = in.readLong();
		}
	}

	/**
	 * Creates a bloom filter with optimal characteristics for a given number of insertions and target false positive
	 * rate.
	 *
	 * @param expectedElements       The expected number of elements to be inserted.
	 * @param targetFalsePositiveRate The desired false positive probability (e.g., 0.01 for 1%).
	 * @return The created bloom filter.
	 */
	public static ByteArrayBloomFilter create(int expectedElements, double targetFalsePositiveRate) {
		// This is the standard bloom sizing m = -n*ln(p)/(ln 2)^2. For example, n=1000 and p=0.01
		// gives about 9585 bits, which rounds up to 1199 bytes.
		double numberOfBitsRequired = -(expectedElements * Math.log(targetFalsePositiveRate))
				/ (Math.log(2) * Math.log(2));
		int bytesRequired = (int) Math.ceil(numberOfBitsRequired / 8.0);

		// Ensure minimum size (8 bytes = 64 bits)
		bytesRequired = Math.max(bytesRequired, 8);

		// Calculate optimal number of hash functions (k)
		int numberOfHashFunctions = (int) Math.round(((bytesRequired * 8.0) / expectedElements) * Math.log(2));
		// Ensure at least 1 hash function
		numberOfHashFunctions = Math.max(1, numberOfHashFunctions);

		return new ByteArrayBloomFilter(bytesRequired, numberOfHashFunctions);
	}
}
