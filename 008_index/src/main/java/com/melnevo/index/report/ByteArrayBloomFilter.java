package com.melnevo.index.report;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serial;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A simple, fast, and compact Bloom filter implementation specifically designed
 * for byte arrays.
 * <p>
 * This implementation is optimized for memory usage, with a configurable size
 * and a calculated number of hash functions based on the desired size. It uses
 * MurmurHash3 to generate two base hash values, which are then combined using
 * the Kirsch-Mitzenmacher optimization to generate the k hash outputs required
 * for the Bloom filter. This approach avoids the need for k separate hash
 * functions.
 * </p>
 * <p>
 * The filter's bit array is backed by a `long[]` for efficiency.
 * </p>
 */
@IndexValueClass
public class ByteArrayBloomFilter implements Serializable {

    private static final HashFunction HASH_FUNCTION = Hashing.murmur3_128();
    private static final long serialVersionUID = 1L;
    /**
     * The number of hash functions to be used, calculated from the Bloom filter size.
     */
    private int hashFunctionCount;
    /**
     * The Bloom filter's bit array, backed by a long array for efficiency.
     */
    private long[] data;

    /**
     * Constructs a Bloom filter with a specific size in bytes and a calculated
     * number of hash functions. It is recommended to use the
     * 'create' factory method instead.
     *
     * @param numberOfBytesInMemory The total memory size of the filter in bytes. Must be a power of 2
     *                        and at least 8 bytes.
     * @param hashFunctionCount    The number of hash functions to use for each element.
     */
    private ByteArrayBloomFilter(int numberOfBytesInMemory, int hashFunctionCount) {
        if (numberOfBytesInMemory < Long.BYTES) {
            throw new IllegalArgumentException("Size must be a power of 2 and at least 8 bytes.");
        }
        this.hashFunctionCount = hashFunctionCount;
        // The array length is the byte size divided by 8, rounded up; with a power-of-two byte
        // size of at least 8 it is a power of two, so the bit count is too and masking with bitLen
        // - 1 stays in range. Other sizes pass this check and break that rule.
        this.data = new long[(int) Math.ceil((double) numberOfBytesInMemory / Long.BYTES)];
    }

    /**
     * Constructs a Bloom filter from a pre-existing long[] data array and a known number of hash functions.
     *
     * <p>The provided dataArray's length must be a power of 2 and at least 1 long (8 bytes).</p>
     *
     * @param hashFunctionCount The number of hash functions used by this Bloom filter. Must be at least 1.
     * @param data   The pre-existing long[] byte array. Its length must be a power of 2 and at least 1.
     * @see #create(int, double) For a factory method to create a new Bloom filter based on desired parameters.
     */
    ByteArrayBloomFilter(int hashFunctionCount, long[] data) {
        if (hashFunctionCount < 1) {
            throw new IllegalArgumentException("hashFunctionCount must be >= 1, was " + hashFunctionCount);
        }
        // A power-of-two length makes bitLen - 1 an all-ones mask, so masking spreads indices
        // evenly over every bit and never goes past the array.
        if (data.length < 1 || Integer.bitCount(data.length) != 1) {
            throw new IllegalArgumentException("data length must be a power of 2 and >= 1, was " + data.length);
        }

        this.hashFunctionCount = hashFunctionCount;
        this.data = data;
    }

    /**
     * Provides access to the internal hash function count of this Bloom filter.
     *
     * @return The number of hash functions used.
     */
    @VisibleForTesting
    int getHashFunctionCount() {
        return hashFunctionCount;
    }

    /**
     * Provides access to the internal data array of this Bloom filter.
     *
     * @return The long[] array representing the filter's bit data.
     */
    @VisibleForTesting
    long[] getData() {
        return data;
    }

    /**
     * Adds a byte array element to the Bloom filter.
     * The element is hashed using MurmurHash3 and the i-th hash is calculated using the formula from the Kirsch-Mitzenmacher optimization:
     * h(i) = h1 + i*h2 mod m.
     *
     * @param byteArrayElement The byte array element to add.
     */
    public void add(byte [] byteArrayElement) {
        HashCode hashCode = HASH_FUNCTION.hashBytes(byteArrayElement);

        // The first 64 bits of the 128-bit Murmur3 hash form h1; the second half, read at byte
        // offset 8 below, forms h2.
        long hash64 = hashCode.asLong();

        byte[] secondHashBytes = hashCode.asBytes();
        long hash64b = ByteBuffer.wrap(secondHashBytes).getLong(Long.BYTES);

        // Each long holds 64 bits, so the bit count is length times 64; for 2 longs that is 128
        // bits and a mask of 127. Lengths of 2^26 longs or more overflow int here.
        int bitLen = data.length << 6;
        int mask = bitLen - 1;
        for (int i = 0; i < hashFunctionCount; i++) {
            // Long arithmetic wraps on overflow, which is harmless because only the low bits under
            // the mask are kept.
            long combinedHash = hash64 + i * hash64b;
            int index = (int) (combinedHash & mask);

            // Upper bits select the long, the low six bits (0..63) select the bit within it; index
            // 70 maps to long 1, bit 6.
            int arrayIndex = index >>> 6;
            int bitIndex = index & 0x3F;

            data[arrayIndex] |= (1L << bitIndex);
        }
    }

    /**
     * Tests whether an element is present in the Bloom filter.
     *
     * @param element The byte array element to check.
     * @return True if the element is "probably" in the set, false if it is definitely not.
     */
    public boolean contains(byte[] element) {
        HashCode hashCode = HASH_FUNCTION.hashBytes(element);
        long hash64 = hashCode.asLong();
        byte[] secondHashBytes = hashCode.asBytes();
        // Hashing and index derivation must match add exactly, or elements that were added would
        // not be found.
        long hash64b = ByteBuffer.wrap(secondHashBytes).getLong(Long.BYTES);

        int bitLen = data.length << 6;
        int mask = bitLen - 1;

        for (int i = 0; i < hashFunctionCount; i++) {
            long combinedHash = hash64 + i * hash64b;
            int index = (int) (combinedHash & mask);
            int arrayIndex = index >>> 6;
            int bitIndex = index & 0x3F;

            // One clear bit proves the element was never added; only when all bits are set is the
            // answer "probably present".
            if ((data[arrayIndex] & (1L << bitIndex)) == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if this Bloom filter likely intersects with another. This is true if
     * they have at least one element in common. Note: a true intersection does not
     * guarantee a common element exists, due to possible false positives. However,
     * a false intersection (returning false) is guaranteed to have no common
     * elements.
     *
     * @param other The other Bloom filter to check against. Must be the same size and have
     *              the same number of hash functions.
     * @return true if there is a likely intersection, false otherwise.
     * @throws IllegalArgumentException if the filters have different sizes or
     *                                  hash function counts.
     */
    public boolean likelyIntersectsWith(ByteArrayBloomFilter other) {
        if (!isCompatibleWith(other)) {
            throw new IllegalArgumentException("Filters must be same size to intersect.");
        }
        for (int i = 0; i < data.length; i++) {
            // A shared set bit in any word is enough for true; filters with no overlapping bits
            // cannot share an element, since a common element would set the same bits in both.
            if ((this.data[i] & other.data[i]) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if another Bloom filter is compatible with this one. Two Bloom
     * filters are considered compatible if they have the same size (data length)
     * and the same number of hash functions. Compatible filters can be combined
     * using bitwise operations like intersection (likelyIntersectsWith) or union.
     *
     * @param other The other Bloom filter to check for compatibility.
     * @return true if the filters are compatible, false otherwise.
     */
    public boolean isCompatibleWith(ByteArrayBloomFilter other) {
        if (other == null) {
            return false;
        }
        // Equal length and hash count are required for bitwise combination, because the same
        // element only maps to the same bits under those conditions.
        return this.data.length == other.data.length && this.hashFunctionCount == other.hashFunctionCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ByteArrayBloomFilter that = (ByteArrayBloomFilter) o;
        if (hashFunctionCount != that.hashFunctionCount)
            return false;
        return Arrays.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hashFunctionCount,Arrays.hashCode(data));
    }

    @Serial
    private void writeObject(ObjectOutputStream out) throws IOException {
        // The stream format is the hash count, then the array length, then each long in order;
        // readObject reads the fields back in this same order.
        out.writeInt(hashFunctionCount);
        out.writeInt(data.length);
        for (long value : data) {
            out.writeLong(value);
        }
    }

    @Serial
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Deserialized values are not run through the constructor checks, so a stream can yield a
        // zero hash count or a length that is not a power of two.
        this.hashFunctionCount = in.readInt();
        int dataLength = in.readInt();
        this.data = new long[dataLength];
        for (int i = 0; i < dataLength; i++) {
            this.data[i] = in.readLong();
        }
    }

    /**
     * Creates a Bloom filter with optimal size and number of hash functions for
     * a given number of expected insertions and a desired false positive
     * probability.
     *
     * @param expectedInsertions        The estimated number of elements you expect to add to the filter.
     * @param falsePositiveProbability The desired false positive rate (a value between 0 and 1, exclusive).
     * @return A new ByteArrayBloomFilter instance with the calculated parameters.
     */
    public static ByteArrayBloomFilter create(int expectedInsertions, double falsePositiveProbability) {
        int sizeInBytes = calculateOptimalSizeInBytes(expectedInsertions, falsePositiveProbability);
        // Optimal k is (m / n) * ln 2 using the rounded-up size; 1024 bytes for 1000 insertions
        // gives 8192 / 1000 * 0.693, which is about 5.68 and rounds to 6. Zero insertions divides
        // by zero here.
        int numHashFunctions = (int) Math.round((sizeInBytes * 8.0 / expectedInsertions) * Math.log(2));
        // At least one hash function is kept so every add sets a bit and contains can reject.
        numHashFunctions = Math.max(1, numHashFunctions);

        return new ByteArrayBloomFilter(sizeInBytes, numHashFunctions);
    }

    /**
     * Calculates the optimal size of the Bloom filter's bit array based on the expected number of insertions and the desired false positive rate.
     * The size is guaranteed to be a power of 2 and at least 64 bits.
     *
     * @param expectedInsertions        The estimated number of elements you expect to add to the filter.
     * @param falsePositiveProbability The desired false positive rate.
     * @return The optimal size in bytes.
     */
    private static int calculateOptimalSizeInBytes(int expectedInsertions, double falsePositiveProbability) {
        // The standard optimum is m = -n ln p / (ln 2)^2 bits; 1000 insertions at p = 0.01 give
        // about 9585 bits, or 1199 bytes.
        double sizeInBits = -(expectedInsertions * Math.log(falsePositiveProbability)) / (Math.log(2) * Math.log(2));
        int sizeInBytes = (int) Math.ceil(sizeInBits / 8.0);
        sizeInBytes = Math.max(sizeInBytes, Long.BYTES);
        // This rounds up to the next power of two and keeps exact powers unchanged: 1199 becomes
        // 2048, and 8 stays 8. Sizes above 2^30 overflow int.
        int powerOfTwo = Integer.highestOneBit(sizeInBytes - 1) << 1;
        return powerOfTwo;
    }
}
