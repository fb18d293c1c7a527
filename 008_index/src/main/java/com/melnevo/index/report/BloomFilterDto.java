package com.melnevo.index.report;

/**
 * Simple data transport object for {@link ByteArrayBloomFilter}s. A version is stored along with the filter data.
 */
public record BloomFilterDto(int version, int hashFunctionCount, long[] data) {

	/**
	 * Filters stored with any other version are rejected by toFilter.
	 */
	private static final int CURRENT_VERSION = 1;

	/**
	 * Try to parse the serialized filter.
	 */
	public ByteArrayBloomFilter toFilter() {
		if (version != CURRENT_VERSION) {
			throw new IllegalArgumentException(
					"Unsupported bloom filter version " + version + " (supported: " + CURRENT_VERSION + ")");
		}

		// The data is cloned so the filter does not share its array with this record.
		return new ByteArrayBloomFilter(hashFunctionCount, data.clone());
	}

	/**
	 * Serializes the given filter.
	 */
	public static BloomFilterDto fromFilter(ByteArrayBloomFilter filter) {
		return new BloomFilterDto(CURRENT_VERSION, filter.getHashFunctionCount(), filter.getData());
	}

}
