package com.melnevo.index.tracking.index;

import com.melnevo.index.report.ByteArrayBloomFilter;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;
import java.util.OptionalLong;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Stores global state for remote finding tracking, like the remote finding lookup URL used to lookup findings on the
 * remote Melnevo instance. One instance per project.
 */
@Index(name = RemoteTrackingStateIndex.INDEX_NAME, options = {EStorageOption.NO_ROLLBACK}, valueClasses = {byte[].class})
public class RemoteTrackingStateIndex extends IndexBase implements IProjectIndex {

	public static final String INDEX_NAME = "remote-tracking-state";

	/** The URL to use when creating the index lookup URLs */
	private static final String FINDING_LOOKUP_URL_KEY = "finding-lookup-url";

	/**
	 * Epoch millis at which the remote Melnevo instance was first observed to fail while tracking. Present while the
	 * remote-tracking circuit breaker is open.
	 */
	private static final String CIRCUIT_BREAKER_OPENED_AT_KEY = "circuit-breaker-opened-at-epoch-millis";

	private static final String BLOOM_FILTER_KEY = "finding-id-bloom-filter";

	public RemoteTrackingStateIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the lookup URL or {@link Optional#empty()}
	 */
	public Optional<URI> getFindingLookupURL() throws StorageException {
		byte[] value = store.getWithString(FINDING_LOOKUP_URL_KEY);
		if (value == null) {
			return Optional.empty();
		}

		try {
			// Stored as ASCII by setFindingLookupURL, so this parse only fails if the stored bytes
			// were written some other way.
			return Optional.of(new URI(StringUtils.bytesToString(value)));
		} catch (URISyntaxException e) {
			// A malformed stored URL surfaces as a storage error rather than an empty result.
			throw new StorageException(e);
		}
	}

	/**
	 * Sets the lookup URL on the index
	 */
	public void setFindingLookupURL(URI url) throws StorageException {
		// toASCIIString percent-encodes non-ASCII characters, so the stored bytes round-trip
		// through new URI in getFindingLookupURL.
		store.putWithString(FINDING_LOOKUP_URL_KEY, StringUtils.stringToBytes(url.toASCIIString()));
	}

	/**
	 * Returns the epoch millis at which the remote-tracking circuit breaker was opened, if it is currently open. Used
	 * by {@link com.melnevo.index.tracking.RemoteTrackingCircuitBreaker}.
	 */
	public OptionalLong getCircuitBreakerOpenedAtEpochMillis() throws StorageException {
		// Absent key yields an empty OptionalLong, which callers read as the breaker being closed.
		return ByteArrayUtils.byteArrayToOptionalLong(store.getWithString(CIRCUIT_BREAKER_OPENED_AT_KEY));
	}

	/**
	 * Opens the remote-tracking circuit breaker at the given time, recording when the remote instance was first
	 * observed to fail.
	 */
	public void setCircuitBreakerOpenedAt(long nowEpochMillis) throws StorageException {
		store.putWithString(CIRCUIT_BREAKER_OPENED_AT_KEY, ByteArrayUtils.longToByteArray(nowEpochMillis));
	}

	/**
	 * Closes the remote-tracking circuit breaker.
	 */
	public void clearCircuitBreaker() throws StorageException {
		// Removing an absent key is how the breaker closes; callers do not check whether it was
		// open first.
		store.removeWithString(CIRCUIT_BREAKER_OPENED_AT_KEY);
	}

	/**
	 * Retrieves the Bloom filter from the index, or {@link Optional#empty()} if none is stored.
	 */
	public Optional<ByteArrayBloomFilter> getBloomFilter() throws StorageException {
		byte[] value = store.getWithString(BLOOM_FILTER_KEY);
		if (value == null) {
			return Optional.empty();
		}
		try {
			// Uses Java serialization; a filter stored by an incompatible ByteArrayBloomFilter
			// class makes this throw instead of returning empty.
			return Optional.of((ByteArrayBloomFilter) SerializationUtils.deserializeFromByteArray(value));
		} catch (IOException | ClassNotFoundException e) {
			throw new StorageException("Failed to deserialize Bloom filter", e);
		}
	}

	/**
	 * Persists the given Bloom filter, overwriting any previously stored filter.
	 */
	public void setBloomFilter(ByteArrayBloomFilter bloomFilter) throws StorageException {
		try {
			store.putWithString(BLOOM_FILTER_KEY, SerializationUtils.serializeToByteArray(bloomFilter));
		} catch (IOException e) {
			throw new StorageException("Failed to serialize Bloom filter", e);
		}
	}

	/**
	 * Removes the stored Bloom filter.
	 */
	public void removeBloomFilter() throws StorageException {
		store.removeWithString(BLOOM_FILTER_KEY);
	}
}
