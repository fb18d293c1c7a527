package org.solmerio.engine.persistence.store.crypto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.crypto.spec.SecretKeySpec;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.engine.persistence.store.capability.IStoreCapability;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Store wrapper keeping the values of the wrapped store encrypted (see {@link EncryptedStorageHandler}): values are
 * encrypted when written and decrypted when read, keys are unchanged. The store is also its own capability, so that
 * wrappers can tell that a store already decrypts.
 */
public class EncryptingStore extends DelegatingStore implements IStoreCapability {

	/**
	 * Constructor.
	 *
	 * @throws IllegalStateException
	 *             if the encryption key cannot be determined, e.g. the configured primary key is invalid.
	 */
	public EncryptingStore(IStore store) {
		super(store);
		// fail early on an invalid key configuration
		determineEncryptionKey();
	}

	private static SecretKeySpec determineEncryptionKey() {
		try {
			return EncryptedStorageHandler.getEncryptionKey();
		} catch (IOException e) {
			throw new IllegalStateException("No valid encryption key", e);
		}
	}

	private static byte[] encrypt(byte[] value) throws StorageException {
		return EncryptedStorageHandler.encrypt(value, determineEncryptionKey());
	}

	/** Decrypts the value with the first key that fits. */
	private static byte @Nullable [] decrypt(byte @Nullable [] value) throws StorageException {
		if (value == null) {
			return null;
		}
		List<SecretKeySpec> keys;
		try {
			keys = EncryptedStorageHandler.getAllKeys();
		} catch (IOException e) {
			throw new StorageException("No valid encryption key", e);
		}
		StorageException lastException = null;
		for (SecretKeySpec key : keys) {
			try {
				return EncryptedStorageHandler.decrypt(value, key);
			} catch (StorageException e) {
				lastException = e;
			}
		}
		throw new StorageException("No key decrypts the stored value", lastException);
	}

	/** Scan callback passing the decrypted values to the given callback. */
	private static class DecryptingCallback extends ExceptionHandlingKeyValueCallbackBase {

		/** The callback receiving the decrypted values. */
		private final IKeyValueCallback callback;

		private DecryptingCallback(IKeyValueCallback callback) {
			this.callback = callback;
		}

		/** {@inheritDoc} */
		@Override
		protected void callbackWithException(byte[] key, byte @Nullable [] value) throws StorageException {
			callback.callback(key, decrypt(value));
		}
	}

	/** {@inheritDoc} */
	@Override
	public byte @Nullable [] get(byte @NonNull [] key) throws StorageException {
		return decrypt(store.get(key));
	}

	/** {@inheritDoc} */
	@Override
	public List<byte @Nullable []> get(List<byte @NonNull []> keys) throws StorageException {
		List<byte @Nullable []> values = new ArrayList<>(keys.size());
		for (byte[] value : store.get(keys)) {
			values.add(decrypt(value));
		}
		return values;
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
		store.put(key, encrypt(value));
	}

	/** {@inheritDoc} */
	@Override
	public void put(PairList<byte @NonNull [], byte @NonNull []> keysValues) throws StorageException {
		PairList<byte[], byte[]> encrypted = new PairList<>(keysValues.size());
		for (int i = 0; i < keysValues.size(); i++) {
			encrypted.add(keysValues.getFirst(i), encrypt(keysValues.getSecond(i)));
		}
		store.put(encrypted);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte @NonNull [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
			throws StorageException {
		DecryptingCallback decryptingCallback = new DecryptingCallback(callback);
		store.scan(beginKey, endKey, decryptingCallback);
		decryptingCallback.throwCaughtException();
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte @NonNull [] prefix, IKeyValueCallback callback) throws StorageException {
		DecryptingCallback decryptingCallback = new DecryptingCallback(callback);
		store.scan(prefix, decryptingCallback);
		decryptingCallback.throwCaughtException();
	}

	/** {@inheritDoc} */
	@Override
	public void scan(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks)
			throws StorageException {
		List<DecryptingCallback> decryptingCallbacks = callbacks.stream().map(DecryptingCallback::new).toList();
		store.scan(prefixes, decryptingCallbacks);
		for (DecryptingCallback decryptingCallback : decryptingCallbacks) {
			decryptingCallback.throwCaughtException();
		}
	}

	/** Supports itself as capability besides the capabilities of the wrapped store. */
	@Override
	public <T extends IStoreCapability> Optional<T> getCapability(Class<T> capability) {
		if (capability.isInstance(this)) {
			return Optional.of(capability.cast(this));
		}
		return super.getCapability(capability);
	}
}
